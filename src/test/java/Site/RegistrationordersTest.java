/*
 * Drives the registration-order pages of the running test server over HTTP and checks the HTML,
 * headers, database rows and CSV file they produce. Each test makes its own registration through
 * save or saved. The last name is made unique with System.nanoTime so that reg can find the row by
 * last name without clashing with earlier saves. Together the tests follow a registration from the
 * form through saving, editing, the photo-station and point-of-sale data requests, and cancelling,
 * reading ORDERSTATUS back after each step. Preferences changed through CPrefs stay in force for
 * later requests, so tests set them back in finally blocks.
 */
package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.Config;
import Bamboo.TestServer;
import Common.CFile;
import Common.CPrefs;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationordersTest {

    /**
     * Path prefix of the registration-order pages; each request below is built by appending to it.
     */
    static final String R = "/registrationorders/";

    @BeforeClass
    public static void up() throws Exception {
        // Starts the server before any test here sends a request.
        TestServer.start();
    }

    /** Saves Ann LASTNAME with SV1, DG1 and AD2 (and the fields given first); the answer. */
    static Resp save(String returnloc, String lastname, String... more) throws Exception {
        List<String> fields = new ArrayList<>(Arrays.asList(more));
        fields.addAll(Arrays.asList("firstname", "Ann", "lastname", lastname, "email", lastname.toLowerCase() + "@example.com",
                "childname", "Timmy", "orderedpackages", "SV1,DG1", "orderedaddons", "AD2", "ordertext", "Merry Xmas"));
        // The fields go as name/value pairs in the post body, while returnloc rides in the query
        // string and decides where the answer sends the browser next.
        return post(R + "save/?returnloc=" + returnloc, fields.toArray(new String[0]));
    }

    /**
     * Looks the stored row up by last name; callers pass unique last names, so the match is the
     * registration they just saved.
     */
    static Map<String, Object> reg(String lastname) throws Exception {
        return registration("lastname", lastname);
    }

    /** A new registration's last name and code. */
    static String[] saved() throws Exception {
        // The nanoTime suffix keeps the last name unique, which the lookup by last name on the
        // next line depends on.
        String last = "L" + System.nanoTime();
        save("none", last);
        // Returns {lastName, code}; tests index the result as [0] and [1].
        return new String[]{last, (String) reg(last).get("CODE")};
    }

    @Test
    public void pageLengthCountsBytesSent() throws Exception {
        try {
            // The camera emoji is one surrogate pair: two Java chars but four bytes in UTF-8, so a
            // Content-Length counted in chars would fall short of the bytes actually sent.
            CPrefs.setStringPref("optintext", "Send me my photos \ud83d\udcf8");
            Resp r = save("none", "Len" + System.nanoTime());
            assertEquals(String.valueOf(r.bytes.length), r.header("Content-Length"));
        } finally {
            CPrefs.setStringPref("optintext", "Not Set!");
        }
    }

    @Test
    public void formListsGroupsPackagesAndAddons() throws Exception {
        // The form is requested with returnloc=poslist, and that value must appear both in the
        // form action and in the back link.
        Resp r = get(R + "?returnloc=poslist");
        assertEquals(200, r.status);
        has(r.body, "showPackages(\"Santa-Visit_group\")'>Santa Visit</div>", ">Digital</div>", "selectPackage(\"SV2\")'>Santa Photo Package<br>$35.00</div>",
                "<div id=\"addonslist\"><div class=\"formrow\"><div class=\"packageButton\" id=\"AD1_button\"", "Ornament<br>$12.00",
                "action=\"/registrationorders/save/?returnloc=poslist\"", "window.location='/registrationorders/poslist'", "!", ">_addons</div>");
        has(get(R + "?returnloc=photostationlist").body, "window.location='/registrationorders/photostationlist'");
        // Without returnloc the back link points at the bare prefix.
        has(get(R).body, "window.location='/registrationorders/'");
    }

    @Test
    public void saveStoresRegistrationOrderAndCsvLine() throws Exception {
        String last = "Save" + System.nanoTime();
        Resp r = save("none", last);
        Map<String, Object> row = reg(last);
        String code = (String) row.get("CODE");
        // The total is the sum of the three items save orders: SV1 at $15.00, DG1 at $20.00 (the
        // price photostationdata reports for Digital Download) and the $12.00 AD2 ornament, giving
        // $47.00.
        has(r.body, "<p>Code: " + code + "</p>", "Santa Photo 4x6</div><div class=\"formfieldvalue formborder\">$15.00", "Digital Download",
                "Ornament", "Total: </div><div class=\"formfieldvalue\">$47.00", "Timmy", "Merry Xmas");
        // ORDERSTATUS is 0 right after saving; photoStationThenPos and cancelAndSmallPages follow
        // how it changes.
        assertEquals(Arrays.asList("Ann", "SV1,DG1", "AD2", 0), Arrays.asList(row.get("NAME"), row.get("PACKAGES"), row.get("ADDONS"), row.get("ORDERSTATUS")));
        // Besides the database row, the save writes a quoted CSV line with code, email, first name
        // and last name to the registrations file.
        has(CFile.getFileContents(Config.REGISTRATIONS_CSV), "\"" + code + "\",\"" + last.toLowerCase() + "@example.com\",\"Ann\",\"" + last + "\"");
        // A second save must receive a different generated code.
        assertNotEquals(code, saved()[1]);
    }

    @Test
    public void duplicateCodeRefusedUnlessAllowed() throws Exception {
        // The nanoTime suffix makes the code unique, so the row counts below see only the saves
        // made here.
        String code = "DUP" + System.nanoTime();
        try {
            // With manualcode on, the form offers an empty code field and save uses the posted
            // code instead of generating one.
            CPrefs.setStringPref("manualcode", "true");
            has(get(R).body, "name=\"code\" value=\"\"");
            has(save("none", "D1" + code, "code", code).body, "<p>Code: " + code + "</p>");
            // The second save with the same code is refused with a Duplicate message, and the
            // count on the next line proves no second row was written.
            has(save("none", "D2" + code, "code", code).body, "Duplicate", "!", "Registration Saved");
            assertEquals(1, sql("SELECT * FROM registrations WHERE code = ?", code).size());
            // Once duplicates are allowed, the same code is accepted and a second row appears.
            CPrefs.setStringPref("allowduplicates", "true");
            has(save("none", "D3" + code, "code", code).body, "<p>Code: " + code + "</p>");
            assertEquals(2, sql("SELECT * FROM registrations WHERE code = ?", code).size());
        } finally {
            CPrefs.setStringPref("manualcode", "false");
            CPrefs.setStringPref("allowduplicates", "false");
        }
    }

    @Test
    public void saveWithListReturnGoesToConfirmPage() throws Exception {
        // Each pair is a list page passed as returnloc and the confirm page the saved registration
        // is then sent to, with its code in the query.
        for (String[] c : new String[][]{{"photostationlist", "photostationconfirm"}, {"poslist", "posconfirm"}}) {
            String last = "Ret" + System.nanoTime();
            has(save(c[0], last).body, "window.location=\"/registrationorders/" + c[1] + "/?code=" + reg(last).get("CODE") + "\"");
        }
    }

    @Test
    public void editThenUpdateChangesRegistrationAndOrder() throws Exception {
        String[] reg = saved();
        // The edit form is filled from the stored row. confloc=pos picks both the update target
        // and the back link to posconfirm, and each stored package is preselected by its own
        // selectPackage call on a separate line.
        has(get(R + "editregorder?code=" + reg[1] + "&confloc=pos").body, "name=\"firstname\" value=\"Ann\"",
                "name=\"lastname\" value=\"" + reg[0] + "\"", "name=\"orderedpackages\" id=\"orderedpackages\" value=\"SV1,DG1\"",
                "action=\"/registrationorders/updateregorder/?confloc=pos\"", "window.location='/registrationorders/posconfirm/?code=" + reg[1] + "'",
                "selectPackage(\"SV1\")\nselectPackage(\"DG1\")");
        // The update is keyed by the code field; the other posted fields replace the stored
        // values.
        Resp r = post(R + "updateregorder/?confloc=pos", "code", reg[1], "firstname", "Bob", "lastname", reg[0],
                "email", "bob@example.com", "orderedpackages", "SV2", "orderedaddons", "AD1", "ordertext", "New text");
        // SV2 is the $35.00 Santa Photo Package from the form, so the $43.00 total leaves $8.00
        // for AD1.
        has(r.body, "window.location=\"/registrationorders/posconfirm/?code=" + reg[1] + "\"", "Santa Photo Package", "$43.00");
        Map<String, Object> row = reg(reg[0]);
        assertEquals(Arrays.asList("Bob", "bob@example.com", "SV2", "AD1", "New text"),
                Arrays.asList(row.get("NAME"), row.get("EMAIL"), row.get("PACKAGES"), row.get("ADDONS"), row.get("PRODUCTTEXT")));
    }

    @Test
    public void photoStationThenPos() throws Exception {
        String[] reg = saved();
        has(get(R + "photostationlist").body, "Ann " + reg[0]);
        has(get(R + "poslist").body, "!", reg[0]);
        has(get(R + "photostationconfirm?code=" + reg[1]).body, R + "photostationdata/?code=" + reg[1] + "'");
        // Fetching photostationdata returns the registration in response headers, with packages as
        // name,price pairs joined by semicolons, and moves ORDERSTATUS from 0 to 1.
        Resp r = get(R + "photostationdata?code=" + reg[1]);
        assertEquals(Arrays.asList(reg[1], "Ann", reg[0], "Santa Photo 4x6,15.0;Digital Download,20.0", "FALSE"), Arrays.asList(r.header("TEPS-REG-CODE"),
                r.header("TEPS-REG-NAME"), r.header("TEPS-REG-LASTNAME"), r.header("TEPS-REG-PACKAGES"), r.header("TEPS-REG-FASTPASS")));
        assertEquals(1, reg(reg[0]).get("ORDERSTATUS"));
        has(get(R + "photostationlist").body, "!", reg[0]);
        has(get(R + "poslist").body, "Ann " + reg[0]);
        has(get(R + "posconfirm?code=" + reg[1]).body, R + "posdata/?code=" + reg[1] + "'");
        // Fetching posdata likewise answers in headers and moves ORDERSTATUS on to 2.
        r = get(R + "posdata?code=" + reg[1]);
        assertEquals(Arrays.asList(reg[1], "Timmy", "0.0"), Arrays.asList(r.header("TEPS-REG-CODE"), r.header("TEPS-REG-CHILDNAME"), r.header("TEPS-REG-TOTAL")));
        assertEquals(2, reg(reg[0]).get("ORDERSTATUS"));
        has(get(R + "poslist").body, "!", reg[0]);
    }

    @Test
    public void posdataRedirectsPerPostlistkiosk() throws Exception {
        try {
            // Each pair is a postlistkiosk value and the search page that posdata then redirects
            // to, with the code appended.
            for (String[] c : new String[][]{{"->Kiosk", "/kiosk/search/?search="}, {"->Standard Mode", "/search/?search="}}) {
                String[] reg = saved();
                CPrefs.setStringPref("postlistkiosk", c[0]);
                // In either redirect mode posdata answers with a script redirect instead of the
                // registration headers, yet still sets ORDERSTATUS to 2.
                Resp r = get(R + "posdata?code=" + reg[1]);
                assertNull(r.header("TEPS-REG-CODE"));
                has(r.body, "window.location=\"" + c[1] + reg[1] + "\";");
                assertEquals(2, reg(reg[0]).get("ORDERSTATUS"));
            }
        } finally {
            CPrefs.setStringPref("postlistkiosk", "Off");
        }
    }

    @Test
    public void registrationTextShowsAsWritten() throws Exception {
        // The apostrophe in the last name exercises escaping in each place the name is written
        // back.
        String last = "O'Brien" + System.nanoTime();
        // In page text the apostrophe is written as the entity &#39;.
        has(save("none", last).body, "Ann " + last.replace("'", "&#39;") + "<", "!", last);
        has(get(R + "photostationlist").body, "Ann " + last.replace("'", "&#39;") + " (", "!", last);
        // Inside the single-quoted script string of the search links it is also backslash-escaped,
        // giving \&#39;.
        has(get(R + "searchphotolist?searchfield=" + enc(last)).body, "searchfield=" + last.replace("'", "\\&#39;") + "'", "!", last);
        has(get(R + "searchposlist?searchfield=" + enc(last)).body, "searchfield=" + last.replace("'", "\\&#39;") + "'", "!", last);
    }

    @Test
    public void searchListsFindRecentRegistrations() throws Exception {
        String[] reg = saved();
        // Each search list is paired with the confirm page its result links lead to; the short and
        // long variants share a target.
        String[][] lists = {{"searchphotolist", "photostationconfirm"}, {"searchphotolistlong", "photostationconfirm"},
            {"searchposlist", "posconfirm"}, {"searchposlistlong", "posconfirm"}};
        for (String[] list : lists) {
            has(get(R + list[0] + "?searchfield=" + reg[0]).body, R + list[1] + "/?code=" + reg[1] + "'\">Ann (");
            // A name that matches nothing gives a No Results Found page rather than an error
            // status.
            has(get(R + list[0] + "?searchfield=NoSuchPerson").body, "No Results Found");
        }
    }

    @Test
    public void cancelAndSmallPages() throws Exception {
        String[] reg = saved();
        has(get(R + "cancel?code=" + reg[1]).body, "Registration Cancelled!");
        // Cancelling sets ORDERSTATUS to 9.
        assertEquals(9, reg(reg[0]).get("ORDERSTATUS"));
        has(get(R + "addnote").body, "<textarea name=\"notes\">");
        has(get(R + "searchldb").body, "Enter Search Criteria");
        has(get(R + "searchdt").body, "name=\"searchfieldsyy\"");
        has(get(R + "resultsdt").body, "results");
        has(get(R + "confirmsave").body, "Registration Saved!");
        // The scan page is checked only by its headers: a scanner start signal and a return URL
        // with a [code] placeholder.
        Resp r = get(R + "scan");
        assertEquals("Start", r.header("PhotoTouch-Plus-Scanner"));
        assertEquals(R + "scanreturn/?d=[code]", r.header("Scan-Return"));
    }
}
