/*
 * Keeps the program's local data in an embedded Derby database reached through one shared static
 * JDBC connection. Static methods store and look up registrations and their orders, preorders,
 * ticket groups, print jobs, capture sessions and client connections. Most public methods first
 * call startDB, which opens the connection and creates absent tables on first use, waiting while
 * another call holds the processing flag. SQL failures are logged through printSQLException and
 * come back as empty objects, null, false or 0 instead of being thrown. The upload getters and the
 * update...Uploaded methods form a retry queue driven by per-row flags and a shared attempts
 * counter, and logDatabase dumps the tables as comma-separated text files.
 */
package Common;

import Bamboo.Config;
import Bamboo.StatusWindow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.DefaultListModel;

/**
 * Holds only static state, so every caller shares the same connection, flags and connectionsList.
 */
public class CDatabase {

    /**
     * URL prefix for the embedded driver; startDB appends the database name and create=true, while
     * stopDB appends only shutdown=true, which addresses the whole Derby system rather than one
     * database.
     */
    private static final String PROTOCOL = "jdbc:derby:";
    /**
     * Set by startDB once a connection exists and cleared by stopDB; while true, startDB returns
     * at once, so the tables are only created on the first successful open after each stop.
     */
    private static boolean dbstarted = false;
    /**
     * Raised by startDB while it opens the connection and creates tables; other callers of startDB
     * poll it every 10 ms and wait until it drops. It is public, so code outside this class can
     * read or set it as well.
     */
    public static boolean processing = false;
    /**
     * The single connection used by every query; it stays null until startDB succeeds and is
     * closed and reset to null by stopDB.
     */
    private static Connection conn = null;

    /**
     * Filled by getConnections with one two-element String array per clientconnections row, the IP
     * address first and the last-connection time as text second; it is cleared before each refill
     * and left as it is when availableClient admits a client.
     */
    public static DefaultListModel connectionsList = new DefaultListModel();

    /**
     * Each registration carries three independent upload flags and one attempts counter; the
     * upload getters select rows where a flag is false and attempts is below 50, and
     * updateUploadedRegistration raises attempts by one on each mark.
     */
    private static final String CREATEREGTABLE = "CREATE TABLE registrations (REGID INT NOT NULL GENERATED ALWAYS AS IDENTITY, CODE VARCHAR(64), EMAIL VARCHAR(128), NAME VARCHAR(128), LASTNAME VARCHAR(128),"
            + "PHONE VARCHAR(64), POSTALCODE VARCHAR(64), STREETADDRESS VARCHAR(64), DATEOFBIRTH VARCHAR(32), AGERANGE VARCHAR(16), PARTYSIZE VARCHAR(8), CHILDNAME VARCHAR(128), "
            + "OPTIN BOOLEAN DEFAULT FALSE, EMAILUPLOADED BOOLEAN DEFAULT FALSE, "
            + "PHONEUPLOADED BOOLEAN DEFAULT FALSE, USERDATAUPLOADED BOOLEAN DEFAULT FALSE, LASTACTION TIMESTAMP, ATTEMPTS INT DEFAULT 0 )";

    /**
     * Images hang off a capture ticket through ctid, which insertSession fills with the generated
     * key of the capturetickets row and deleteSession uses to remove them.
     */
    private static final String CREATECAPTUREIMAGESTABLE = "CREATE TABLE captureimages (ciid INT NOT NULL GENERATED ALWAYS AS IDENTITY, "
            + "ctid INT, capturetime TIMESTAMP, filename VARCHAR(255) )";

    /**
     * One row per capture session; insertSession stores the session length in seconds in length
     * and the total image count over all its tickets in images.
     */
    private static final String createCaptureSessionsTable = "CREATE TABLE capturesessions (csid INT NOT NULL GENERATED ALWAYS AS IDENTITY, sessionid VARCHAR(64), "
            + "starttime TIMESTAMP,endtime TIMESTAMP,sessiondate DATE,timezone VARCHAR(32),photographer VARCHAR(128),room VARCHAR(128), "
            + "name VARCHAR(128), length INT, images INT )";
    
    /**
     * Links a ticket number to a capture session through csid, the generated key of
     * capturesessions.
     */
    private static final String createCaptureTicketsTable = "CREATE TABLE capturetickets (ctid INT NOT NULL GENERATED ALWAYS AS IDENTITY, csid INT, ticketnumber VARCHAR(255))";

    /**
     * A group is one generated code; createCode fills groupcode and creationtime, and tickets rows
     * point back to groupid.
     */
    private static final String createGroupsTable = "CREATE TABLE groups (groupid INT NOT NULL GENERATED ALWAYS AS IDENTITY, groupcode VARCHAR(16), creationtime TIMESTAMP )";

    /**
     * Print job rows are removed by printid, so deletePrintSession drops every row sharing that
     * value at once.
     */
    private static final String createPrintjobsTable = "CREATE TABLE printjobs (printjobid INT NOT NULL GENERATED ALWAYS AS IDENTITY, printid VARCHAR(64), "
            + "printtime TIMESTAMP, timezone VARCHAR(6), ticketnumber VARCHAR(64), groupcode VARCHAR(64), "
            + "printcode VARCHAR(64), printname VARCHAR(64), sheets INT )";

    /**
     * Ticket numbers belonging to a group; addIdsToCode and createCode add rows, and searchCode
     * and searchId join them to groups.
     */
    private static final String createTicketsTable = "CREATE TABLE tickets (ticketid INT NOT NULL GENERATED ALWAYS AS IDENTITY, ticketnumber VARCHAR(32),groupid INT )";

    /**
     * Orders are read and updated by regid rather than regorderid; orderstatus is the integer the
     * recent-order queries filter on, and santaslastaction is only set by updateRegOrderSantasLap.
     */
    private static final String CREATEREGISTRATIONORDERSTABLE = "CREATE TABLE registrationorders (regorderid INT NOT NULL"
            + " GENERATED ALWAYS AS IDENTITY, regid INT, packages VARCHAR(255), addons VARCHAR(255), producttext CLOB, orderstatus INT,"
            + " santaslastaction TIMESTAMP,notes LONG VARCHAR, fastpass BOOLEAN DEFAULT FALSE, fastpassstatus VARCHAR(128),"
            + " subtotal DOUBLE, tax DOUBLE, total DOUBLE, lastaction TIMESTAMP )";

    /**
     * Preorders are stored by code; several rows can share a code, and the status and payload
     * readers pick among them by preorderid order.
     */
    private static final String CREATEPREORDERSTABLE = "CREATE TABLE preorders (preorderid INT NOT NULL"
            + " GENERATED ALWAYS AS IDENTITY, orderid VARCHAR(64), marketid VARCHAR(64), code VARCHAR(64), status VARCHAR(32), payload LONG VARCHAR, lastaction TIMESTAMP )";

    /**
     * Tracks which client IP addresses hold one of the limited connection slots; availableClient
     * refreshes, purges and inserts these rows.
     */
    private static final String CREATECLIENTCONNECTIONSTABLE = "CREATE TABLE clientconnections (connectionid INT NOT NULL"
            + " GENERATED ALWAYS AS IDENTITY, ipaddress VARCHAR(32), lastconnection TIMESTAMP )";

    /**
     * Decides whether a client at this IP may connect. A known address has its timestamp refreshed
     * and is admitted; otherwise rows idle for over five minutes are purged, the rest are counted
     * and compared with the clientconns preference. With clientconns at 3 and two live rows a new
     * address is inserted and admitted; with three it is refused and connectionsList is reloaded.
     * Any SQL error also gives false.
     */
    public static boolean availableClient(String ipaddress) {

        startDB();
        try {
            String query = "SELECT * FROM clientconnections WHERE ipaddress = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, ipaddress);
            ResultSet rs = ps.executeQuery();

            // A row for this address admits it even when it is older than five minutes, because
            // the purge below only runs for unknown addresses.
            if (rs.next()) {
                //it already exists, update the time
                query = "UPDATE clientconnections SET lastconnection = CURRENT_TIMESTAMP WHERE ipaddress = ?";
                ps = conn.prepareStatement(query);
                ps.setString(1, ipaddress);
                ps.executeUpdate();

                return true;
            } else {
                //need to check time on connections
                query = "DELETE FROM clientconnections WHERE lastconnection < {fn TIMESTAMPADD(SQL_TSI_MINUTE, -5, CURRENT_TIMESTAMP)}";
                // Frees slots of clients silent for more than five minutes before counting, so the
                // limit only applies to recently seen addresses.
                ps = conn.prepareStatement(query);
                ps.executeUpdate();

                //check how many connections
                query = "SELECT * FROM clientconnections";
                ps = conn.prepareStatement(query);
                rs = ps.executeQuery();
                int conns = 0;
                while (rs.next()) {
                    conns++;
                }
                String strconns = CPrefs.getStringPref("clientconns");
                // The preference is stored as text and must hold a whole number; a
                // NumberFormatException from parseInt is not caught by this method.
                int numconns = Integer.parseInt(strconns);
                // Strictly less than: with a limit of 3, an address is admitted when two rows
                // remain and refused when three remain.
                if (conns < numconns) {
                    ///add new connection
                    query = "INSERT INTO clientconnections (ipaddress, lastconnection) VALUES (?,CURRENT_TIMESTAMP)";
                    ps = conn.prepareStatement(query);
                    ps.setString(1, ipaddress);
                    ps.executeUpdate();
                    return true;
                } else {
                    //there is an active limit of connections
                    getConnections(ipaddress);
                    // connectionsList now lists the addresses holding the slots, so the caller can
                    // show who is connected.
                    return false;
                }
            }
        } catch (SQLException sqle) {
            printSQLException(sqle);
        }
        return false;
    }

    /**
     * Replaces the contents of connectionsList with every clientconnections row; no purge runs
     * here, so rows older than five minutes can appear.
     */
    public static void getConnections(String ipaddress) {

        startDB();
        connectionsList.clear();
        try {
            String query = "SELECT * FROM clientconnections";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String[] connectionInfo = {rs.getString("ipaddress"), rs.getString("lastconnection")};
                connectionsList.addElement(connectionInfo);
            }
        } catch (SQLException sqle) {
            printSQLException(sqle);
        }

    }

    /**
     * Adds a preorder row stamped with the current time; nothing checks for an existing row with
     * the same code, so repeated calls create several rows that the readers below choose between
     * by preorderid.
     */
    public static void insertPreOrder(String orderid, String marketid, String code, String status, String payload) {
        startDB();
        try {
            String query = "INSERT INTO preorders (orderid, marketid, code, status, payload, lastaction) VALUES (?,?,?,?,?,CURRENT_TIMESTAMP)";
            PreparedStatement psInsert;
            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, orderid);
            psInsert.setString(2, marketid);
            psInsert.setString(3, code);
            psInsert.setString(4, status);
            psInsert.setString(5, payload);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Returns the status of the oldest preorder row for the code, by ascending preorderid, or null
     * when none matches or a query fails.
     */
    public static String getPreOrderStatus(String code) {
        startDB();
        try {
            String query = "SELECT status FROM preorders WHERE code = ? ORDER BY preorderid ASC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("status");
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting preorder status from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return null;
    }

    /**
     * Sets the status on every row sharing the code, so the oldest-row reader above sees the
     * change whichever row was added first.
     */
    public static void setPreOrderStatus(String code, String status) {
        startDB();
        try {
            String query = "UPDATE preorders SET status = ? "
                    + " WHERE code = ?";

            PreparedStatement psInsert;
            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, status);
            psInsert.setString(2, code);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Returns the payload of the newest preorder row for the code, by descending preorderid, so a
     * later insertPreOrder for the same code changes what callers get here; null when none match
     * or on error.
     */
    public static String getPreOrderPayload(String code) {
        startDB();
        try {
            String query = "SELECT * FROM preorders WHERE code = ? ORDER BY preorderid DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("payload");
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting preorder payload from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return null;
    }

    /**
     * Runs the same exact-match query as getPreOrderPayload with the search text bound to code; no
     * wildcard is added, so only a complete code matches.
     */
    public static String searchPreOrderPayload(String search) {
        startDB();
        try {
            String query = "SELECT * FROM preorders WHERE code = ? ORDER BY preorderid DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, search);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("payload");
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting preorder payload from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return null;
    }

    /**
     * Inserts a registration and returns its generated regid, or 0 when nothing was stored. An
     * email field holding several addresses is split and each address goes in as its own row
     * through a recursive call, returning the id of the last inner call. With allowduplicates off
     * a code already present blocks the insert: for "a;b" with a new code, a is stored, the call
     * for b finds the code and returns 0, so the whole call returns 0. reg.email must not be null.
     */
    public static int insertRegistration(TEPReg reg) {

        int insertid = 0;
        startDB();
        try {

            // Semicolons are split first: "a;b,c" gives "a" and "b,c", and the inner call on "b,c"
            // then takes the comma branch, so mixed separators still end as single addresses.
            if (reg.email.contains(";")) {

                //split into separate email addresses
                //make an individual insert for each one of them
                String[] emaillist = reg.email.split(";");
                // reg itself is not changed; every address passes through the one copy treg, whose
                // email is overwritten on each pass.
                TEPReg treg = new TEPReg();
                treg.copy(reg);
                for (String address : emaillist) {
                    treg.email = address;
                    insertid = CDatabase.insertRegistration(treg);
                }
                return insertid;

            } else if (reg.email.contains(",")) {

                //split into separate email addresses
                //make an individual insert for each one of them
                String[] emaillist = reg.email.split(",");
                TEPReg treg = new TEPReg();
                treg.copy(reg);
                for (String address : emaillist) {
                    treg.email = address;
                    insertid = CDatabase.insertRegistration(treg);
                }
                return insertid;
            }

            //if not already allowed, check for duplicates
            if (CPrefs.getBooleanPref("allowduplicates") == false) {
                //check if this code already exists in database. 
                //if it does, we dont want to allow it again
                String qquery = "SELECT * FROM registrations WHERE code = ?";
                // Duplicate detection compares the code only; email and name of the stored row
                // play no part.
                PreparedStatement ps = conn.prepareStatement(qquery);
                ps.setString(1, reg.code);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // 0 tells the caller nothing was stored, the same value as when no generated
                    // key comes back.
                    return 0;
                }
            }

            String query = "INSERT INTO registrations (CODE, EMAIL, NAME, PHONE, OPTIN, POSTALCODE, "
                    + "LASTNAME, STREETADDRESS, DATEOFBIRTH, AGERANGE, PARTYSIZE, LASTACTION, CHILDNAME) VALUES "
                    + "(?,?,?,?,?,?,?,?,?,?,?, CURRENT_TIMESTAMP, ?)";
            PreparedStatement psInsert;

            // RETURN_GENERATED_KEYS lets the identity REGID be read back below; LASTACTION is set
            // by the database, and the three upload flags and attempts take their column defaults
            // of false and 0.
            psInsert = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            psInsert.setString(1, reg.code);
            psInsert.setString(2, reg.email);
            psInsert.setString(3, reg.name);
            psInsert.setString(4, reg.phone);
            psInsert.setBoolean(5, reg.optin);
            psInsert.setString(6, reg.postalcode);
            psInsert.setString(7, reg.lastname);
            psInsert.setString(8, reg.streetAddress);
            psInsert.setString(9, reg.dateOfBirth);
            psInsert.setString(10, reg.ageRange);
            psInsert.setString(11, reg.partySize);
            psInsert.setString(12, reg.childName);
            psInsert.executeUpdate();

            // Without a key row insertid stays 0, and the phone-flag update below then targets
            // REGID 0.
            ResultSet rs = psInsert.getGeneratedKeys();
            if (rs.next()) {
                insertid = rs.getInt(1);
            }
            //if not sending text, mark that it's been sent
            if (CPrefs.getBooleanPref("sendtext") == false) {
                // updatePhoneUploaded also adds one to attempts and refreshes lastaction, so such
                // a row starts with the phone step done and attempts at 1.
                CDatabase.updatePhoneUploaded(insertid, true);
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
        return insertid;
    }

    /**
     * Stores a new order for trorder.regid with lastaction set by the database; notes and
     * santaslastaction stay null, so recentSantaReg does not return it until
     * updateRegOrderSantasLap has run for its registration.
     */
    public static void insertRegistrationOrder(TEPRegOrder trorder) {
        startDB();
        try {

            String query = "INSERT INTO registrationorders ("
                    + "regid, "
                    + "packages, "
                    + "addons, "
                    + "orderstatus, "
                    + "lastaction, producttext, subtotal, tax, total, fastpass, fastpassstatus) VALUES (?,?,?,?,CURRENT_TIMESTAMP,?,?,?,?,?,?)";

            PreparedStatement psInsert;
            psInsert = conn.prepareStatement(query);
            psInsert.setInt(1, trorder.regid);
            psInsert.setString(2, trorder.packagesString);
            psInsert.setString(3, trorder.addonsString);
            psInsert.setInt(4, trorder.orderstatus);
            psInsert.setString(5, trorder.ordertext);
            psInsert.setDouble(6, trorder.subtotal);
            psInsert.setDouble(7, trorder.tax);
            psInsert.setDouble(8, trorder.total);
            psInsert.setBoolean(9, trorder.fastpass);
            psInsert.setString(10, trorder.fastPassStatus);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Fills a new TEPRegOrder from the first order row with this regid; the query has no ORDER BY,
     * so with several orders for one regid the row chosen is not fixed. When nothing matches or an
     * error is logged, the unfilled object is returned rather than null.
     */
    public static TEPRegOrder getRegistrationOrder(int regid) {

        startDB();
        TEPRegOrder tro = new TEPRegOrder();
        try {

            String query = "SELECT * FROM registrationorders WHERE regid = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, regid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                tro.regorderid = rs.getInt("regorderid");
                tro.regid = rs.getInt("regid");
                tro.addonsString = rs.getString("addons");
                tro.packagesString = rs.getString("packages");
                tro.orderstatus = rs.getInt("orderstatus");
                tro.lastaction = rs.getString("lastaction");
                tro.ordertext = rs.getString("producttext");
                tro.notes = rs.getString("notes");
                tro.subtotal = rs.getDouble("subtotal");
                tro.tax = rs.getDouble("tax");
                tro.total = rs.getDouble("total");
                tro.fastpass = rs.getBoolean("fastpass");
                tro.fastPassStatus = rs.getString("fastpassstatus");

            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return tro;
    }

    /**
     * Records a bare registration with only code and email and USERDATAUPLOADED already true, so
     * getUserDataToUpload skips it while the email and phone flags keep their default false.
     * Address lists are split on ';' then ',' by recursion as in insertRegistration, but there is
     * no duplicate-code check and LASTACTION stays null.
     */
    public static void insertDigitalDownloadEmail(TEPReg reg) {
        startDB();
        try {

            if (reg.email.contains(";")) {

                //split into separate email addresses
                //make an individual insert for each one of them
                String[] emaillist = reg.email.split(";");
                TEPReg treg = new TEPReg();
                treg.copy(reg);
                for (String address : emaillist) {
                    treg.email = address;
                    CDatabase.insertDigitalDownloadEmail(treg);
                }
                return;

            } else if (reg.email.contains(",")) {

                //split into separate email addresses
                //make an individual insert for each one of them
                String[] emaillist = reg.email.split(",");
                TEPReg treg = new TEPReg();
                treg.copy(reg);
                for (String address : emaillist) {
                    treg.email = address;
                    CDatabase.insertDigitalDownloadEmail(treg);
                }
                return;
            }

            String query = "INSERT INTO registrations (CODE, EMAIL, USERDATAUPLOADED) VALUES (?,?,?)";
            PreparedStatement psInsert;

            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, reg.code);
            psInsert.setString(2, reg.email);

            //its a digital download so just mark the user data as uploaded
            psInsert.setBoolean(3, true);

            psInsert.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Overwrites every personal field of an existing registration and stamps LASTACTION. When
     * reg.regid is 0 the target comes from getRegistration, the newest row with that code.
     * Afterwards the email and user-data flags are cleared so both uploads run again with the new
     * data; the phone flag and attempts are left as they were.
     */
    public static void updateRegistration(TEPReg reg) {
        startDB();

        try {
            int regid = reg.regid;
            if (regid == 0) {
                regid = CDatabase.getRegistration(reg.code).regid;
            }
            String query = "UPDATE registrations SET EMAIL = ?, NAME = ?, LASTNAME = ?, PHONE = ?, POSTALCODE = ?, "
                    + "OPTIN = ?, STREETADDRESS = ?, DATEOFBIRTH = ?, AGERANGE = ?, PARTYSIZE = ?, CHILDNAME = ?, LASTACTION = CURRENT_TIMESTAMP WHERE regid = ?";
            PreparedStatement psInsert;

            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, reg.email);
            psInsert.setString(2, reg.name);
            psInsert.setString(3, reg.lastname);
            psInsert.setString(4, reg.phone);
            psInsert.setString(5, reg.postalcode);
            psInsert.setBoolean(6, reg.optin);
            psInsert.setString(7, reg.streetAddress);
            psInsert.setString(8, reg.dateOfBirth);
            psInsert.setString(9, reg.ageRange);
            psInsert.setString(10, reg.partySize);
            psInsert.setString(11, reg.childName);
            psInsert.setInt(12, regid);
            psInsert.executeUpdate();

            //set them to be resent
            CDatabase.resendEmail(regid);
            CDatabase.resendUserData(regid);
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Replaces packages, addons and product text on every order row of tro.regid; status, prices,
     * fast pass fields and timestamps are not touched.
     */
    public static void updateRegistrationOrder(TEPRegOrder tro) {
        startDB();

        try {
            String query = "UPDATE registrationorders SET packages = ?, addons = ?, producttext = ?  WHERE regid = ?";
            PreparedStatement psInsert;

            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, tro.packagesString);
            psInsert.setString(2, tro.addonsString);
            psInsert.setString(3, tro.ordertext);
            psInsert.setInt(4, tro.regid);
            psInsert.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }

    }

    /**
     * Replaces, rather than appends to, the notes of every order row with this regid; lastaction
     * is unchanged, so the recent-order queries are unaffected.
     */
    public static void addRegOrderNotes(int regid, String notes) {
        startDB();

        try {
            String query = "UPDATE registrationorders SET notes = ?  WHERE regid = ?";
            PreparedStatement psInsert;

            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, notes);
            psInsert.setInt(2, regid);
            psInsert.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }

    }

    /**
     * Loads the registration with this regid into a new TEPReg; unlike getRegistration it does not
     * copy regid into the result, and an unknown id gives an unfilled object.
     */
    public static TEPReg getRegistrationFromID(int id) {
        startDB();

        TEPReg reg = new TEPReg();
        try {

            String query = "SELECT * FROM registrations WHERE regid = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.postalcode = rs.getString("postalcode");
                reg.phone = rs.getString("phone");
                reg.optin = rs.getBoolean("optin");
                reg.streetAddress = rs.getString("streetaddress");
                reg.dateOfBirth = rs.getString("dateofbirth");
                reg.ageRange = rs.getString("agerange");
                reg.partySize = rs.getString("partysize");
                reg.childName = rs.getString("childname");
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return reg;
    }

    /**
     * Returns the order with the latest santaslastaction among orders whose lastaction is within
     * the last hour and whose orderstatus lies from status up to but not including 8; status 5
     * matches 5, 6 and 7. Only ids, packages, addons, status, lastaction and product text are
     * filled. With no match, reading columns from the empty result throws SQLException, which is
     * logged, and the unfilled object is returned.
     */
    public static TEPRegOrder recentSantaReg(int status) {
        startDB();

        TEPRegOrder regO = new TEPRegOrder();
        try {

            String query = "SELECT * FROM registrationorders WHERE lastaction > {fn TIMESTAMPADD(SQL_TSI_HOUR, -1, CURRENT_TIMESTAMP)} AND orderstatus >= ? AND orderstatus < 8 AND santaslastaction IS NOT NULL ORDER BY santaslastaction DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, status);
            // Only the top row of the descending santaslastaction order is needed, so the result
            // is capped at one row.
            ps.setMaxRows(1);
            ResultSet rs = ps.executeQuery();
            rs.next();

            regO.regorderid = rs.getInt("regorderid");
            regO.regid = rs.getInt("regid");
            regO.packagesString = rs.getString("packages");
            regO.addonsString = rs.getString("addons");
            regO.orderstatus = rs.getInt("orderstatus");
            regO.lastaction = rs.getString("lastaction");
            regO.ordertext = rs.getString("producttext");

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return regO;
    }

    /**
     * Lists up to 100 orders with exactly this status whose lastaction is within the last hour,
     * oldest first, so the order waiting longest comes first. fastpassstatus is loaded but prices,
     * notes and the fastpass flag are not. An empty model comes back when none match or on error.
     */
    public static DefaultListModel<TEPRegOrder> recentRegOrders(int status) {
        startDB();

        DefaultListModel<TEPRegOrder> dlmtro = new DefaultListModel<TEPRegOrder>();

        try {

            String query = "SELECT * FROM registrationorders WHERE lastaction > {fn TIMESTAMPADD(SQL_TSI_HOUR, -1, CURRENT_TIMESTAMP)} AND orderstatus = ? ORDER BY lastaction ASC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, status);
            ps.setMaxRows(100);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TEPRegOrder regO = new TEPRegOrder();
                regO.regorderid = rs.getInt("regorderid");
                regO.regid = rs.getInt("regid");
                regO.packagesString = rs.getString("packages");
                regO.addonsString = rs.getString("addons");
                regO.orderstatus = rs.getInt("orderstatus");
                regO.lastaction = rs.getString("lastaction");
                regO.ordertext = rs.getString("producttext");
                regO.fastPassStatus = rs.getString("fastpassstatus");
                dlmtro.addElement(regO);
            }

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return dlmtro;
    }

    /**
     * Searches the registrations active in the last seven days.
     */
    public static DefaultListModel<TEPReg> searchRegs(String qry) {
        return CDatabase.searchRegs(qry, 7);
    }

    /**
     * Finds registrations whose name, lastname, email, code or phone contains qry and whose
     * LASTACTION lies within searchdays days of now, sorted by name then last name. searchdays is
     * written into the SQL text as a number, while qry is wrapped as %qry% and bound five times.
     */
    public static DefaultListModel<TEPReg> searchRegs(String qry, int searchdays) {
        startDB();
        DefaultListModel<TEPReg> tdlm = new DefaultListModel<TEPReg>();

        try {

            // Name, last name and email compare case-insensitively, code only against the
            // upper-cased pattern and phone against the pattern as given; for qry "smi" the
            // pattern %smi% matches the name Smith through UPPER on both sides. Rows with a null
            // LASTACTION, such as digital-download rows, never pass the time test.
            String query = "SELECT * FROM registrations WHERE (UPPER(name) LIKE UPPER(?) OR LOWER(email) LIKE LOWER(?) OR code LIKE UPPER(?) OR UPPER(lastname) LIKE UPPER(?) or phone LIKE ?) AND lastaction > {fn TIMESTAMPADD(SQL_TSI_DAY, -" + searchdays + ", CURRENT_TIMESTAMP)} ORDER BY name, lastname";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            String qrystr = "%" + qry + "%";
            ps.setString(1, qrystr);
            ps.setString(2, qrystr);
            ps.setString(3, qrystr);
            ps.setString(4, qrystr);
            ps.setString(5, qrystr);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TEPReg reg = new TEPReg();
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.postalcode = rs.getString("postalcode");
                reg.phone = rs.getString("phone");
                reg.optin = rs.getBoolean("optin");
                reg.streetAddress = rs.getString("streetaddress");
                reg.dateOfBirth = rs.getString("dateofbirth");
                reg.ageRange = rs.getString("agerange");
                reg.partySize = rs.getString("partysize");
                reg.childName = rs.getString("childname");
                tdlm.addElement(reg);
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return tdlm;
    }

    /**
     * Sets orderstatus and refreshes lastaction on all orders of the newest registration with this
     * code, turning the code into a regid through getRegistration first. The refresh matters
     * because recentRegOrders and recentSantaReg only look at the last hour.
     */
    public static void updateRegOrderStatus(String code, int status) {
        startDB();
        try {
            TEPReg tr = CDatabase.getRegistration(code);
            String query = "UPDATE registrationorders SET orderstatus = ?, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, status);
            ps.setInt(2, tr.regid);
            ps.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
    }

    /**
     * Stamps santaslastaction with the current time on the orders of the newest registration with
     * this code, which makes them eligible for recentSantaReg and orders them there; lastaction
     * and orderstatus stay unchanged.
     */
    public static void updateRegOrderSantasLap(String code, int status) {
        startDB();
        try {
            TEPReg tr = CDatabase.getRegistration(code);
            String query = "UPDATE registrationorders SET santaslastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, tr.regid);
            ps.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
    }

    /**
     * Same update as updateRegOrderStatus but keyed directly by a regid given as text; a value
     * that is not a whole number makes Integer.valueOf throw, which the general catch logs, and
     * the table stays unchanged.
     */
    public static void updateRegIDOrderStatus(String regid, int status) {
        startDB();
        try {
            String query = "UPDATE registrationorders SET orderstatus = ?, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, status);
            ps.setInt(2, Integer.valueOf(regid));
            ps.executeUpdate();

        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
    }

    /**
     * Loads the registration with this code, taking the highest regid when several rows share it,
     * since rows are sorted by regid descending and only the first is read. Other methods use it
     * to turn a code into a regid; with no match the returned object has no fields read from the
     * database.
     */
    public static TEPReg getRegistration(String code) {
        startDB();

        TEPReg reg = new TEPReg();
        try {

            String query = "SELECT * FROM registrations WHERE code = ? ORDER BY regid DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, code);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.postalcode = rs.getString("postalcode");
                reg.phone = rs.getString("phone");
                reg.optin = rs.getBoolean("optin");
                reg.streetAddress = rs.getString("streetaddress");
                reg.dateOfBirth = rs.getString("dateofbirth");
                reg.ageRange = rs.getString("agerange");
                reg.partySize = rs.getString("partysize");
                reg.childName = rs.getString("childname");
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return reg;
    }

    /**
     * Picks the next registration whose email is not yet uploaded and whose attempts are below 50,
     * most recently active first, filling only the fields an email upload needs. attempts is
     * shared with the phone and user-data steps, so marks for any of them bring a row nearer the
     * limit of 50.
     */
    public static TEPReg getEmailToUpload() {
        startDB();
        TEPReg reg = new TEPReg();
        try {
            String query = "SELECT * FROM registrations WHERE emailuploaded = ? AND attempts < ? ORDER BY lastaction DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, false);
            ps.setInt(2, 50);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.phone = rs.getString("phone");
                reg.attempts = rs.getInt("attempts");
                reg.optin = rs.getBoolean("optin");
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
        return reg;
    }

    /**
     * Same selection on the phone flag; rows inserted while the sendtext preference is off already
     * have it set and never appear here.
     */
    public static TEPReg getPhoneToUpload() {
        startDB();
        TEPReg reg = new TEPReg();
        try {
            String query = "SELECT * FROM registrations WHERE phoneuploaded = ? AND attempts < ? ORDER BY lastaction DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, false);
            ps.setInt(2, 50);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.phone = rs.getString("phone");
                reg.attempts = rs.getInt("attempts");
                reg.optin = rs.getBoolean("optin");
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error getting phone for upload from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
        return reg;
    }

    /**
     * Same queue rule on the user-data flag, filling the full personal record because this upload
     * sends every field; digital-download rows start with the flag set and are skipped.
     */
    public static TEPReg getUserDataToUpload() {
        startDB();
        TEPReg reg = new TEPReg();
        try {
            String query = "SELECT * FROM registrations WHERE userdatauploaded = ? AND attempts < ? ORDER BY lastaction DESC";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, false);
            ps.setInt(2, 50);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.email = rs.getString("email");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.phone = rs.getString("phone");
                reg.postalcode = rs.getString("postalcode");
                reg.attempts = rs.getInt("attempts");
                reg.optin = rs.getBoolean("optin");
                reg.streetAddress = rs.getString("streetaddress");
                reg.dateOfBirth = rs.getString("dateofbirth");
                reg.ageRange = rs.getString("agerange");
                reg.partySize = rs.getString("partysize");
                reg.childName = rs.getString("childname");
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
        return reg;
    }

    /**
     * Records an email upload attempt; passing false keeps the row queued but still counts the
     * attempt.
     */
    public static void updateEmailUploaded(int regid, boolean uploaded) {
        CDatabase.updateUploadedRegistration(regid, uploaded, "emailuploaded");
    }

    /**
     * Records a user-data upload attempt through the shared counter.
     */
    public static void updateUserDataUploaded(int regid, boolean uploaded) {
        CDatabase.updateUploadedRegistration(regid, uploaded, "userdatauploaded");
    }

    /**
     * Records a phone upload attempt through the shared counter.
     */
    public static void updatePhoneUploaded(int regid, boolean uploaded) {
        CDatabase.updateUploadedRegistration(regid, uploaded, "phoneuploaded");
    }

    /**
     * Puts a registration back into the email queue by clearing its flag; attempts and lastaction
     * are unchanged, so a row already at 50 attempts is not picked up until resetAttempts lowers
     * it.
     */
    public static void resendEmail(int regid) {
        startDB();
        try {
            String query = "UPDATE registrations SET emailuploaded = ? WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, false);
            ps.setInt(2, regid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
    }

    /**
     * Clears the user-data flag the same way as resendEmail, leaving attempts and lastaction
     * unchanged.
     */
    public static void resendUserData(int regid) {
        startDB();
        try {
            String query = "UPDATE registrations SET userdatauploaded = ? WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, false);
            ps.setInt(2, regid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
    }

    /**
     * Sets one upload flag, adds one to attempts and refreshes lastaction. field goes into the SQL
     * text as a column name, so it must be a boolean column of registrations; the wrappers above
     * pass emailuploaded, userdatauploaded and phoneuploaded. Because attempts is one counter for
     * all three, a row marked 30 times for email and 20 for phone is at 50 and leaves every upload
     * queue.
     */
    public static void updateUploadedRegistration(int regid, boolean uploaded, String field) {
        startDB();
        try {
            String query = "UPDATE registrations SET " + field + " = ?, attempts = attempts + 1, lastaction = CURRENT_TIMESTAMP WHERE REGID = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setBoolean(1, uploaded);
            ps.setInt(2, regid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error updating db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
    }

    /**
     * Builds CSV text of all registrations, newest first, with a header line and CRLF line ends.
     * Unlike the methods above it does not call startDB, so the connection must already be open.
     * Values are joined with commas unquoted and nulls come out as the word null; on an SQL error
     * the text Error is returned. Closing the statement at the end of the try also closes its
     * result set.
     */
    public static String logRegistrationTable() {
        try (Statement s = conn.createStatement()) {
            String query = "SELECT * FROM registrations ORDER BY regid DESC";
            ResultSet rs = s.executeQuery(query);
            String w = "REGID,CODE,EMAIL,NAME,LASTNAME,PHONE,POSTALCODE,OPTIN,STREETADDRESS,DATEOFBIRTH,AGERANGE,PARTYSIZE,CHILDNAME,EMAILUPLOADED,PHONEUPLOADED,USERDATAUPLOADED,LASTACTION,ATTEMPTS";
            w += "\r\n";
            while (rs.next()) {
                w += rs.getInt("REGID");
                w += ",";
                w += rs.getString("code");
                w += ",";
                w += rs.getString("email");
                w += ",";
                w += rs.getString("name");
                w += ",";
                w += rs.getString("lastname");
                w += ",";
                w += rs.getString("phone");
                w += ",";
                w += rs.getString("postalcode");
                w += ",";
                w += (rs.getBoolean("optin") ? "true" : "false");
                w += ",";
                w += rs.getString("streetaddress");
                w += ",";
                w += rs.getString("dateofbirth");
                w += ",";
                w += rs.getString("agerange");
                w += ",";
                w += rs.getString("partysize");
                w += ",";
                w += rs.getString("childname");
                w += ",";
                w += (rs.getBoolean("emailuploaded") ? "true" : "false");
                w += ",";
                w += (rs.getBoolean("phoneuploaded") ? "true" : "false");
                w += ",";
                w += (rs.getBoolean("userdatauploaded") ? "true" : "false");
                w += ",";
                w += rs.getTimestamp("lastaction");
                w += ",";
                w += rs.getInt("attempts");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Same CSV pattern for groups: id, code and creation time per line, newest group first.
     */
    public static String logGroupsTable() {
        try (Statement s = conn.createStatement()) {
            String query = "SELECT * FROM groups ORDER BY groupid DESC";
            ResultSet rs = s.executeQuery(query);
            String w = "groupid, groupcode, creationtime";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("groupid");
                w += ",";
                w += rs.getString("groupcode");
                w += ",";
                w += rs.getTimestamp("creationtime");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Exports tickets newest first; the groupid column links each line to the Groups export.
     */
    public static String logTicketsTable() {
        try (Statement s = conn.createStatement()) {
            String query = "SELECT * FROM tickets ORDER BY ticketid DESC";
            ResultSet rs = s.executeQuery(query);
            String w = "ticketid, ticketnumber, groupid";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("ticketid");
                w += ",";
                w += rs.getString("ticketnumber");
                w += ",";
                w += rs.getInt("groupid");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Exports print jobs; every column but the key is read with getString, which also renders the
     * timestamp and sheet count as text.
     */
    public static String logPrintJobsTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM printjobs ORDER BY printjobid DESC");
            String w = "printjobid, printid, printtime, timezone, ticketnumber, groupcode, printcode, printname, sheets";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("printjobid");
                w += ",";
                w += rs.getString("printid");
                w += ",";
                w += rs.getString("printtime");
                w += ",";
                w += rs.getString("timezone");
                w += ",";
                w += rs.getString("ticketnumber");
                w += ",";
                w += rs.getString("groupcode");
                w += ",";
                w += rs.getString("printcode");
                w += ",";
                w += rs.getString("printname");
                w += ",";
                w += rs.getString("sheets");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";

    }

    /**
     * Exports capture images newest first; ctid links each line to the CaptureTickets export.
     */
    public static String logCaptureImagesTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM captureimages ORDER BY ciid DESC");
            String w = "ciid, ctid, capturetime, filename";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("ciid");
                w += ",";
                w += rs.getInt("ctid");
                w += ",";
                w += rs.getString("capturetime");
                w += ",";
                w += rs.getString("filename");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";

    }

    /**
     * Exports capture sessions; length holds the seconds computed by insertSession.
     */
    public static String logCaptureSessionsTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM capturesessions ORDER BY csid DESC");
            String w = "csid, sessionid, starttime, endtime, sessiondate, timezone, photographer, room, name, length, images";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("csid");
                w += ",";
                w += rs.getString("sessionid");
                w += ",";
                w += rs.getString("starttime");
                w += ",";
                w += rs.getString("endtime");
                w += ",";
                w += rs.getString("sessiondate");
                w += ",";
                w += rs.getString("timezone");
                w += ",";
                w += rs.getString("photographer");
                w += ",";
                w += rs.getString("room");
                w += ",";
                w += rs.getString("name");
                w += ",";
                w += rs.getString("length");
                w += ",";
                w += rs.getString("images");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";

    }

    /**
     * Exports capture tickets; csid links each line to the CaptureSessions export.
     */
    public static String logCaptureTicketsTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM capturetickets ORDER BY ctid DESC");
            String w = "ctid, csid, ticketnumber";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("ctid");
                w += ",";
                w += rs.getInt("csid");
                w += ",";
                w += rs.getString("ticketnumber");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Exports orders; only producttext is wrapped in double quotes, so that free text may hold
     * commas, while notes and the other columns are written as they are.
     */
    public static String logRegistrationOrdersTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM registrationorders ORDER BY regorderid DESC");
            String w = "regorderid, regid, packages, addons, orderstatus, fastpassstatus, notes, producttext, subtotal, tax, total, lastaction, santaslastaction";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("regorderid");
                w += ",";
                w += rs.getInt("regid");
                w += ", ";
                w += rs.getString("packages");
                w += ",";
                w += rs.getString("addons");
                w += ",";
                w += rs.getInt("orderstatus");
                w += ",";
                w += rs.getString("fastpassstatus");
                w += ",";
                w += rs.getString("notes");
                w += ",\"";
                w += rs.getString("producttext");
                w += "\",";
                w += rs.getDouble("subtotal");
                w += ",";
                w += rs.getDouble("tax");
                w += ",";
                w += rs.getDouble("total");
                w += ",";
                w += rs.getString("lastaction");
                w += ",";
                w += rs.getTimestamp("santaslastaction");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Exports preorders with the payload wrapped in single quotes; replace is called directly on
     * the value, so every row needs a non-null payload.
     */
    public static String logPreordersTable() {
        try (Statement s = conn.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT * FROM preorders ORDER BY preorderid DESC");
            String w = "preorderid, orderid, marketid, code, status, payload, lastaction";
            w += "\r\n";

            while (rs.next()) {
                w += rs.getInt("preorderid");
                w += ",";
                w += rs.getString("orderid");
                w += ",";
                w += rs.getString("marketid");
                w += ",";
                w += rs.getString("code");
                w += ",";
                w += rs.getString("status");
                w += ",";
                // Each single quote inside the payload becomes a tilde so the wrapping quotes stay
                // balanced: it's is written as 'it~s'.
                w += "'" + rs.getString("payload").replace("'", "~") + "'";
                w += ",";
                w += rs.getString("lastaction");
                w += "\r\n";
            }
            return w;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }
        return "Error";
    }

    /**
     * Writes nine CSV files, one per table except clientconnections, into a folder named after the
     * current date under the exports directory. One number from CFile.getRandomNumber is drawn
     * once and used in every file name, so the files of one dump match, as in
     * Registration-DATE-N.csv and Groups-DATE-N.csv. The log methods do not open the database, so
     * startDB must have run earlier; a table that fails still yields a file holding Error.
     */
    public static void logDatabase() {
        String csvdata;
        String filepath;

        String date = CFile.currentDateFolder();
        String exportNumber = String.valueOf(CFile.getRandomNumber());

        String basepath = Config.DEFAULT_DATABASE_EXPORTS + date + "/";

        csvdata = CDatabase.logRegistrationTable();
        filepath = basepath + "Registration-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logGroupsTable();
        filepath = basepath + "Groups-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logTicketsTable();
        filepath = basepath + "Tickets-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logPrintJobsTable();
        filepath = basepath + "PrintJobs-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logCaptureImagesTable();
        filepath = basepath + "CaptureImages-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logCaptureSessionsTable();
        filepath = basepath + "CaptureSessions-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logCaptureTicketsTable();
        filepath = basepath + "CaptureTickets-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logRegistrationOrdersTable();
        filepath = basepath + "RegistrationOrders-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);

        csvdata = CDatabase.logPreordersTable();
        filepath = basepath + "PreOrders-" + date + "-" + exportNumber + ".csv";
        CFile.writeToFile(csvdata, filepath);
    }

    /**
     * Opens the embedded database on first use and makes sure each table exists. derby.system.home
     * is set before connecting so the database folder lives under the configured directory. Each
     * CREATE TABLE is tried in turn with its exception ignored, so on an existing database they
     * fail quietly and the rest still run.
     */
    private static void startDB() {

        System.setProperty("derby.system.home", Config.DEFAULT_DATABASE_DIR);
        // The wait comes before the dbstarted test, so a caller arriving mid-start sees the
        // finished state instead of starting a second open.
        while (processing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                CLog.passiveLog(ex.getMessage());
            }
        }

        if (dbstarted == true) {
            return;
        }
        // Raised before connecting so other callers stay in the loop above until every table has
        // been created.
        processing = true;
        CLog.log("Starting database...");
        try {
            Properties props = new Properties(); // connection properties
            // providing a user name and password is optional in the embedded
            // and derbyclient frameworks
            props.put("user", "user1");
            props.put("password", "user1");

            String dbName = "BambooDB"; // the name of the database
            // create=true makes Derby create the database when it does not exist yet and simply
            // open it otherwise.
            conn = DriverManager.getConnection(PROTOCOL + dbName + ";create=true", props);

            CLog.log("Connected to and created database " + dbName);

            // commit each statement as soon as it runs
            conn.setAutoCommit(true);

            /*
             Creating a statement lets us issue commands against
             the connection.
             */
            Statement s = conn.createStatement();

            //update table for new settings
            String currentver = CPrefs.getStringPref("dbversion");
            // A stored version differing, ignoring case, from the one deleteDB writes triggers
            // StatusWindow.updateDatabase before the tables are created.
            if (currentver.equalsIgnoreCase("3.8.1") == false) {

                StatusWindow.updateDatabase();
            }

            try {
                s.execute(CDatabase.CREATECAPTUREIMAGESTABLE);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.createCaptureSessionsTable);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.createCaptureTicketsTable);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.createGroupsTable);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.createPrintjobsTable);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.createTicketsTable);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.CREATEREGTABLE);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.CREATEREGISTRATIONORDERSTABLE);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.CREATEPREORDERSTABLE);
            } catch (SQLException e) {
            }//table already exists

            try {
                s.execute(CDatabase.CREATECLIENTCONNECTIONSTABLE);
            } catch (SQLException e) {
            }//table already exists

            CLog.log("Created Database Tables");

        } catch (SQLException sqle) {
            // Errors with code 30000 are not printed; any other is passed to printSQLException,
            // and in both cases processing is cleared below.
            if (sqle.getErrorCode() != 30000) {
                printSQLException(sqle);
            }
        }//end catch

        processing = false;
        dbstarted = (conn != null); // a failed open is tried again at the next call
    }

    /**
     * Drops every table, ignoring any that does not exist, resets three order preferences to Not
     * Set!, stores the database version so the next start skips updateDatabase, and restarts so
     * startDB recreates empty tables. startDB runs first, so absent tables are created just before
     * being dropped.
     */
    public static void deleteDB() {
        CLog.log("Deleting Database...");
        startDB();
        try {
            Statement s = conn.createStatement();
            /*
             Calling execute dumbly on a statement works for any generic SQL command.
             It is convenient when the SQL code is unknown when you are writing your
             application.
             */
            try {
                // No foreign keys are declared in the table definitions, so the drop order does
                // not matter.
                s.execute("DROP TABLE registrations");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE printjobs");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE groups");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE capturetickets");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE capturesessions");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE captureimages");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE tickets");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE registrationorders");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE preorders");
            } catch (SQLException e) {
            }//table does not exist

            try {
                s.execute("DROP TABLE clientconnections");
            } catch (SQLException e) {
            }//table does not exist

            // These preferences are only reset when creating the statement succeeded; a failure
            // there jumps straight to the catch below.
            CPrefs.setStringPref("orderslastdownload", "Not Set!");
            CPrefs.setStringPref("orderslastrefunded", "Not Set!");
            CPrefs.setStringPref("orderslastprocessed", "Not Set!");
        } catch (SQLException sqle) {
            printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        }

        CLog.log("Database Deleted!");
        CPrefs.setStringPref("dbversion", "3.8.1");
        CDatabase.restartDB();
    }

    /**
     * Gives rows that hit the limit two more tries: attempts of exactly 50 become 48, below the 50
     * the upload getters require, so each such row can be marked twice more before it drops out
     * again. Rows above 50 are not changed.
     */
    public static void resetAttempts() {
        startDB();
        try {
            String query = "UPDATE registrations SET attempts = ? WHERE attempts = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setInt(1, 48);
            ps.setInt(2, 50);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
        } catch (Exception e) {
            CLog.log("Error resetting attempts in db");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
        }
    }

    /**
     * Shuts Derby down, loads the embedded driver class again and reopens through startDB, showing
     * the restart in the status window. After a system-wide Derby shutdown the embedded driver has
     * to be loaded again before new connections can be made, so the order stop, load, start is
     * needed.
     */
    public static void restartDB() {
        StatusWindow.statusError("Restarting DB...");
        CDatabase.stopDB();
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            CLog.log(ex.getMessage());
        }
        CDatabase.startDB();
        StatusWindow.statusRunning();
    }

    /**
     * Shuts down the whole Derby system, closes and clears conn, then clears dbstarted so the next
     * startDB opens a fresh connection and reruns table creation. Does nothing when the database
     * was not started.
     */
    public static void stopDB() {
        if (dbstarted == false) {
            return;
        }
        try {
            DriverManager.getConnection(PROTOCOL + ";shutdown=true");
        } catch (SQLException se) {
            // Derby reports a successful system shutdown by throwing an SQLException with state
            // XJ015 and code 50000, so that case is the normal outcome and is only logged.
            if (se.getErrorCode() == 50000 && "XJ015".equals(se.getSQLState())) {
                CLog.log("Derby shut down normally");
            } else {
                CLog.log("Derby did not shut down normally");
                printSQLException(se);
            }
        } finally {
            try {
                if (conn != null) {
                    // Closing in finally releases the connection even when the shutdown reported
                    // an error, and the null keeps later calls from reusing it.
                    conn.close();
                    conn = null;
                }
            } catch (SQLException sqle) {
                printSQLException(sqle);
            }
        }
        dbstarted = false;
    }

    /**
     * Logs state, vendor code, message and stack trace for the exception and for each one chained
     * behind it through getNextException, stopping at null, so a null argument logs nothing.
     */
    private static void printSQLException(SQLException e) {
        // Unwraps the entire exception chain to unveil the real cause of the
        // Exception.
        while (e != null) {
            CLog.log("\n----- SQLException -----");
            CLog.log("  SQL State:  " + e.getSQLState());
            CLog.log("  Error Code: " + e.getErrorCode());
            CLog.log("  Message:    " + e.getMessage());
            CLog.logStackTrace(e);
            e = e.getNextException();
        }
    }

    /**
     * Adds ticket numbers to an existing group, returning false when the group code is unknown or
     * any error occurs and true otherwise. Each id is inserted only when that ticket number is not
     * yet in the group, so an id repeated in the array or already linked is stored once. Inserts
     * made before a failure stay, since auto-commit commits every statement on its own.
     */
    public static boolean addIdsToCode(String groupcode, String[] ids) {

        startDB();
        try {
            String query = "SELECT * FROM groups WHERE groupcode = ? ";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, groupcode);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int groupid = rs.getInt("groupid");

                for (String id : ids) {
                    query = "SELECT * FROM tickets WHERE ticketnumber = ? AND groupid = ?";
                    ps = conn.prepareStatement(query);
                    ps.setString(1, id);
                    ps.setInt(2, groupid);
                    rs = ps.executeQuery();
                    if (!rs.next()) {
                        //not yet in database
                        query = "INSERT INTO tickets (ticketnumber,groupid) VALUES (?,?)";
                        ps = conn.prepareStatement(query);
                        ps.setString(1, id);
                        ps.setInt(2, groupid);
                        ps.execute();
                    }
                }

            } else {
                // group code not found
                return false;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            StatusWindow.statusError("Database Error!");
            return false;
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
            StatusWindow.statusError("Database Error!");
            return false;
        }
        return true;
    }

    /**
     * Creates a group with a fresh code and links the comma-separated ticket numbers in ids to it,
     * returning the code or null. The code is the transit code, which must be exactly three
     * characters, followed by CNetwork.generateCode(6). A code already in groups is skipped, and
     * the first code not yet present is inserted and its generated groupid kept.
     */
    public static String createCode(String ids) {
        String groupid;
        String startcode = CNetwork.getTransitCode();
        if (startcode.length() != 3) {
            return null;
        }

        try {
            startDB();
            String query;
            PreparedStatement ps;

            //check that code doesnt already exist. create here
            ResultSet rs;
            int attempts = 0;
            groupid = null;
            String code;
            // The loop leaves through break as soon as a group row is inserted and its key read;
            // after 100 collisions groupid is still null and the method returns null without
            // adding anything.
            do {
                ++attempts;
                code = startcode + CNetwork.generateCode(6);

                query = "SELECT * FROM groups WHERE groupcode = ?";
                ps = conn.prepareStatement(query);
                ps.setString(1, code);
                rs = ps.executeQuery();
                if (!rs.next()) {
                    query = "INSERT INTO groups (groupcode, creationtime) VALUES (?, CURRENT_TIMESTAMP)";
                    ps = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
                    ps.setString(1, code);
                    ps.execute();
                    rs = ps.getGeneratedKeys();
                    if (null != rs && rs.next()) {
                        groupid = String.valueOf(rs.getLong(1));
                        break;
                    }
                }
            } while (attempts < 100);
            //something went wrong, quit for now.
            if (groupid == null) {
                return null;
            }

            // ids is split on commas without trimming, so "12, 13" stores the second ticket as "
            // 13"; unlike addIdsToCode, no check for existing tickets is made, and the text
            // groupid is bound with setString.
            String[] idlist = ids.split(",");
            for (String id : idlist) {
                // we haveta add the ids to the list

                query = "INSERT INTO tickets (ticketnumber,groupid) VALUES (?,?)";
                ps = conn.prepareStatement(query);
                ps.setString(1, id);
                ps.setString(2, groupid);
                ps.execute();
            }
            return code;
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
            return null;
        } catch (Exception e) {
            CLog.log("Error getting code from DB");
            CLog.log(e.toString());
            CLog.logStackTrace(e);
        }
        return null;
    }

    /**
     * Returns the ticket numbers linked to a group code by joining groups and tickets on groupid.
     * Rows are only read when the result set reports a fetch size above zero; otherwise, and on an
     * SQL error, the empty model is returned.
     */
    public static DefaultListModel searchCode(String code) {
        ResultSet rs;
        DefaultListModel ids = new DefaultListModel();

        try {
            startDB();

            String query = "SELECT * FROM groups, tickets WHERE groups.groupcode  = ? AND tickets.groupid = groups.groupid";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, code);
            rs = ps.executeQuery();
            if (rs.getFetchSize() > 0) {
                //we found something, report it back.
                while (rs.next()) {
                    ids.addElement(rs.getString("ticketnumber"));
                }
            } else {
                // nothing found, send back the empty list
                return ids;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
        return ids;

    }

    /**
     * The reverse lookup: returns each group code the given ticket number belongs to, with the
     * same fetch-size test before reading.
     */
    public static DefaultListModel searchId(String id) {
        ResultSet rs;
        DefaultListModel ids = new DefaultListModel();

        try {
            startDB();

            String query = "SELECT * FROM groups, tickets WHERE tickets.ticketnumber  = ? AND tickets.groupid = groups.groupid";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, id);
            rs = ps.executeQuery();
            if (rs.getFetchSize() > 0) {
                //we found something, report it back.
                while (rs.next()) {
                    ids.addElement(rs.getString("groupcode"));
                }
            } else {
                // nothing found, send back the empty list
                return ids;
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
        return ids;

    }

    /**
     * Removes every print job row carrying this printid.
     */
    public static void deletePrintSession(String printid) {
        try {
            startDB();
            String query = "DELETE FROM printjobs WHERE printid = ?";
            PreparedStatement ps;
            ps = conn.prepareStatement(query);
            ps.setString(1, printid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Stores one print job record; every value is bound as a string, including printtime and
     * sheets, which are a TIMESTAMP and an INT column.
     */
    public static void insertPrintSession(TEPrintJobRecord pjr) {
        startDB();

        try {
            String query = "INSERT INTO printjobs (printid, printtime, timezone, ticketnumber, groupcode, printcode, printname, sheets) VALUES (?,?,?,?,?,?,?,?)";
            PreparedStatement psInsert;
            psInsert = conn.prepareStatement(query);
            psInsert.setString(1, pjr.printid);
            psInsert.setString(2, pjr.printtime);
            psInsert.setString(3, pjr.timezone);
            psInsert.setString(4, pjr.ticketnumber);
            psInsert.setString(5, pjr.groupcode);
            psInsert.setString(6, pjr.printcode);
            psInsert.setString(7, pjr.printname);
            psInsert.setString(8, pjr.sheets);
            psInsert.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }
    }

    /**
     * Removes a capture session with its tickets and their images, children first: the images of
     * each ticket by ctid, then the tickets by csid, then the session row. The final delete runs
     * even when no session with this id was found, and then removes nothing.
     */
    public static void deleteSession(TEPSession ts) {
        startDB();
        try {
            //first get the csid out of the sessionid
            String query = "SELECT * FROM capturesessions WHERE sessionid = ? ";
            PreparedStatement ps;
            ResultSet rs, rss;
            ps = conn.prepareStatement(query);
            ps.setString(1, ts.sessionid);
            rs = ps.executeQuery();
            if (rs.next()) {
                String csid = rs.getString("csid");

                query = "SELECT * FROM capturetickets WHERE csid = ?";
                PreparedStatement pss = conn.prepareStatement(query);
                pss.setString(1, csid);
                rss = pss.executeQuery();
                while (rss.next()) {
                    String ctid = rss.getString("ctid");

                    query = "DELETE FROM captureimages WHERE ctid = ?";
                    PreparedStatement psss = conn.prepareStatement(query);
                    psss.setString(1, ctid);
                    psss.executeUpdate();
                }
                query = "DELETE FROM capturetickets WHERE csid = ?";
                pss = conn.prepareStatement(query);
                pss.setString(1, csid);
                pss.executeUpdate();
            }

            query = "DELETE FROM capturesessions WHERE sessionid = ?";
            ps = conn.prepareStatement(query);
            ps.setString(1, ts.sessionid);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }

    }

    /**
     * Saves a capture session, its tickets and their images on three levels, each using the
     * generated key of the level above as its parent id. Start and end times must match yyyy-MM-dd
     * HH:mm:ss; length is their difference in seconds, so 10:00:00 to 10:05:30 gives 330, and
     * stays 0 if either time fails to parse. images is the sum of image counts over all tickets.
     */
    public static void insertSession(TEPSession ts) {
        long diff = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = formatter.parse(ts.starttime);
            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            long startTime = c.getTimeInMillis();
            Date endDate = formatter.parse(ts.endtime);
            c.setTime(endDate);
            long endTime = c.getTimeInMillis();
            // Dividing milliseconds by 1000 keeps whole seconds and drops the remainder.
            diff = (endTime - startTime) / 1000;
        } catch (Exception e) {
            CLog.log(e.getMessage());
        }

        int images = 0;
        for (int i = 0; i < ts.tickets.getSize(); ++i) {
            images += ts.tickets.get(i).images.getSize();
        }

        startDB();
        int csid = 0;
        try {
            String query = "INSERT INTO capturesessions (sessionid, starttime, endtime, sessiondate, "
                    + "timezone, photographer, room, length, images, name) VALUES (?,?,?,?,?,?,?,?,?,?)";
            PreparedStatement ps;
            ResultSet rs;
            ps = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            ps.setString(1, ts.sessionid);
            ps.setString(2, ts.starttime);
            ps.setString(3, ts.endtime);
            // The start time string fills sessiondate as well, since the session holds no separate
            // date.
            ps.setString(4, ts.starttime);
            ps.setString(5, ts.timezone);
            ps.setString(6, ts.photographer);
            ps.setString(7, ts.room);
            ps.setInt(8, (int) diff);
            ps.setInt(9, images);
            ps.setString(10, ts.name);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // Without a key csid stays 0, and the tickets below are still inserted with csid 0.
            if (null != rs && rs.next()) {
                csid = (int) rs.getLong(1);
            }
        } catch (SQLException sqle) {
            CDatabase.printSQLException(sqle);
        }

        // Each ticket has its own try block, so a failed ticket insert is logged, its images are
        // still stored with ctid 0, and the next ticket goes on.
        for (int i = 0; i < ts.tickets.getSize(); ++i) {
            int ctid = 0;
            try {
                String query = "INSERT INTO capturetickets (csid, ticketnumber) VALUES (?,?)";
                PreparedStatement ps;
                ResultSet rs;
                ps = conn.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, csid);
                ps.setString(2, ts.tickets.get(i).ticketnumber);
                ps.executeUpdate();
                rs = ps.getGeneratedKeys();
                if (null != rs && rs.next()) {
                    ctid = (int) rs.getLong(1);
                }
            } catch (SQLException sqle) {
                CDatabase.printSQLException(sqle);
            }

            for (int j = 0; j < ts.tickets.get(i).images.getSize(); ++j) {
                try {
                    String query = "INSERT INTO captureimages (ctid, capturetime, filename) VALUES (?,?,?)";
                    PreparedStatement ps;
                    ps = conn.prepareStatement(query);
                    ps.setInt(1, ctid);
                    ps.setString(2, ts.tickets.get(i).images.get(j).capturetime);
                    ps.setString(3, ts.tickets.get(i).images.get(j).filename);
                    ps.executeUpdate();
                } catch (SQLException sqle) {
                    CDatabase.printSQLException(sqle);
                }
            }

        }

    }
}
