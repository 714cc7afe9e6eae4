/*
 * Holds one registration's customer details as public fields, along with an attempt count and the
 * linked order.
 */
package Common;

/**
 * A registered customer.
 */
public class TEPReg {

    public int regid;
    public String code;
    public String email;
    public String name;
    public String lastname;
    public String phone;
    public String postalcode;
    public boolean optin;
    public String streetAddress;
    public String dateOfBirth;
    public String ageRange;
    public String partySize;
    public String childName;
    public int attempts;
    public TEPRegOrder tro;

    /**
     * Assigns every field straight from the argument, so both objects then share the same
     * TEPRegOrder reference; a null argument throws NullPointerException.
     */
    public void copy(TEPReg reg) {
        regid = reg.regid;
        code = reg.code;
        email = reg.email;
        name = reg.name;
        lastname = reg.lastname;
        phone = reg.phone;
        postalcode = reg.postalcode;
        optin = reg.optin;
        streetAddress = reg.streetAddress;
        dateOfBirth = reg.dateOfBirth;
        ageRange = reg.ageRange;
        partySize = reg.partySize;
        childName = reg.childName;
        attempts = reg.attempts;
        tro = reg.tro;
    }
}
