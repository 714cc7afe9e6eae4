/*
 * Tests the transit XML service of the running test server. It covers creating and extending
 * ticket groups under group codes, looking them up, resetting the start code, and storing print
 * jobs and capture sessions posted as XML, with results checked in the database through sql. Group
 * codes are the three-character transitstartcode followed by six more characters, and the test
 * that resets that preference puts ABC back in finally. Other tests cover error answers, recovery
 * after the database driver is unregistered, and 401 refusals while licensevalid is false.
 */
package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.TestServer;
import Common.CDatabase;
import Common.CPrefs;

import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransitTest {

    @BeforeClass
    public static void up() throws Exception {
        TestServer.start();
        CPrefs.setStringPref("licensevalid", "true");
    }

    /** The first group code of a transit answer. */
    static String code(Resp r) {
        // Takes the first code element of the body; assertTrue prints the whole body if none is
        // found.
        Matcher m = Pattern.compile("<code>([^<]+)</code>").matcher(r.body);
        assertTrue(r.body, m.find());
        return m.group(1);
    }

    @Test
    public void aboutTellsStatusVersionAndName() throws Exception {
        has(get("/transit/about").body, "<status>OK</status><version>4.10.0</version><appname>Bamboo</appname>");
    }

    @Test
    public void createStoresTicketsUnderNewCode() throws Exception {
        Resp r = get("/transit/create?ids=TC-1,TC-2");
        assertEquals(200, r.status);
        String code = code(r);
        // ABC is the start code held in the preferences, followed by six letters or digits.
        assertTrue(code, code.matches("ABC[0-9A-Z]{6}"));
        r = get("/transit/search?code=" + code);
        assertEquals(200, r.status);
        has(r.body, "<ids><id>TC-1</id><id>TC-2</id></ids>");
        // A second create gets a different code.
        assertNotEquals(code, code(get("/transit/create?ids=TC-3")));
    }

    @Test
    public void addPutsTicketsUnderExistingCodeFoundByTicket() throws Exception {
        String code = code(get("/transit/create?ids=TA-1"));
        // add extends an existing code; the search by one ticket id then returns the group code
        // and all three ids in the order they were added.
        assertEquals(200, get("/transit/add?ids=TA-2,TA-3&code=" + code).status);
        Resp r = get("/transit/search?id=TA-3");
        assertEquals(200, r.status);
        has(r.body, "<groupcodes><code>" + code + "</code></groupcodes><ids><id>TA-1</id><id>TA-2</id><id>TA-3</id></ids>");
    }

    @Test
    public void resetMakesNextCreateAskKeyServices() throws Exception {
        try {
            // reset sets the start code to Not Set!, so the next create has to obtain a new one.
            assertEquals(200, get("/transit/reset").status);
            assertEquals("Not Set!", CPrefs.getStringPref("transitstartcode"));
            String code = code(get("/transit/create?ids=TR-1"));
            String start = CPrefs.getStringPref("transitstartcode");
            assertTrue(start, start.matches("[0-9A-Z]{3}") && code.startsWith(start) && code.length() == 9);
            // The key service stub writes the start code it issued into
            // target/stubs/startcodes.txt as a line ending in =code.
            has(new String(Files.readAllBytes(Paths.get("target/stubs/startcodes.txt"))), "=" + start + "\n");
        } finally {
            CPrefs.setStringPref("transitstartcode", "ABC");
        }
    }

    /**
     * id is raw attribute text including its leading space, so an empty string leaves the print
     * element without an id.
     */
    static String print(String id, String sheets) {
        return "<print" + id + "><ticket>TP-1</ticket><timezone>-05:00</timezone><groupcode>ABCPRINT1</groupcode>"
                + "<printcode>4X6</printcode><sheets>" + sheets + "</sheets><printtime>2024-05-01 10:00:00</printtime><printname>Front</printname></print>";
    }

    @Test
    public void saveprintsStoresRecordAndReplacesSameId() throws Exception {
        String id = "PJ-" + System.nanoTime();
        assertEquals(200, post("/transit/saveprints", "data", print(" id=\"" + id + "\"", "2")).status);
        List<Map<String, Object>> rows = sql("SELECT * FROM printjobs WHERE printid = ?", id);
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList("TP-1", "ABCPRINT1", "4X6", "Front", 2), Arrays.asList(rows.get(0).get("TICKETNUMBER"),
                rows.get(0).get("GROUPCODE"), rows.get(0).get("PRINTCODE"), rows.get(0).get("PRINTNAME"), rows.get(0).get("SHEETS")));
        // Posting the same print id again replaces the record: still one row, now with 3 sheets.
        assertEquals(200, post("/transit/saveprints", "data", print(" id=\"" + id + "\"", "3")).status);
        rows = sql("SELECT * FROM printjobs WHERE printid = ?", id);
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).get("SHEETS"));
    }

    @Test
    public void savesessionStoresSessionTicketsAndImages() throws Exception {
        String id = "SES-" + System.nanoTime();
        String xml = "<session id=\"" + id + "\"><starttime>2024-05-01 10:00:00</starttime><endtime>2024-05-01 10:05:30</endtime>"
                + "<timezone>EST</timezone><name>Morning</name><photographer>Pat</photographer><room>R2</room><tickets>"
                + "<ticket id=\"TS-1\"><img capturetime=\"2024-05-01 10:01:00\">a.jpg</img><img capturetime=\"2024-05-01 10:02:00\">b.jpg</img></ticket>"
                + "<ticket id=\"TS-2\"><img capturetime=\"2024-05-01 10:03:00\">c.jpg</img></ticket></tickets></session>";
        assertEquals(200, post("/transit/savesession", "data", xml).status);
        List<Map<String, Object>> s = sql("SELECT * FROM capturesessions WHERE sessionid = ?", id);
        assertEquals(1, s.size());
        // LENGTH is the duration in seconds, and five and a half minutes from starttime to endtime
        // gives 330; IMAGES counts the images of both tickets, 2 plus 1.
        assertEquals(Arrays.asList(330, 3, "Pat", "R2", "Morning"), Arrays.asList(s.get(0).get("LENGTH"), s.get(0).get("IMAGES"),
                s.get(0).get("PHOTOGRAPHER"), s.get(0).get("ROOM"), s.get(0).get("NAME")));
        // Ordering by filename gives a.jpg, b.jpg, c.jpg, so index 1 is b.jpg under TS-1 and index
        // 2 is c.jpg under TS-2.
        List<Map<String, Object>> images = sql("SELECT t.ticketnumber, i.filename, i.capturetime FROM capturetickets t, captureimages i"
                + " WHERE t.csid = ? AND i.ctid = t.ctid ORDER BY i.filename", s.get(0).get("CSID"));
        assertEquals(3, images.size());
        assertEquals(Arrays.asList("TS-1", "b.jpg", "TS-2", "c.jpg"), Arrays.asList(images.get(1).get("TICKETNUMBER"),
                images.get(1).get("FILENAME"), images.get(2).get("TICKETNUMBER"), images.get(2).get("FILENAME")));
        has(images.get(2).get("CAPTURETIME").toString(), "2024-05-01 10:03:00");
    }

    @Test
    public void errorPaths() throws Exception {
        // Requests lacking a needed parameter, and create with ids=X, are answered with 400.
        for (String path : new String[]{"create", "create?ids=X", "add?ids=TE-1", "search"}) {
            assertEquals(path, 400, get("/transit/" + path).status);
        }
        Resp r = get("/transit/add?ids=TE-1&code=ABCNOCODE");
        assertEquals(400, r.status);
        has(r.body, "Code not found");
        // The failed add must leave no ticket stored.
        assertEquals(0, sql("SELECT * FROM tickets WHERE ticketnumber = 'TE-1'").size());
        // Posts without a data field are refused with 400.
        assertEquals(400, post("/transit/saveprints", "other", "x").status);
        assertEquals(400, post("/transit/savesession", "other", "x").status);
        r = post("/transit/saveprints", "data", print("", "1"));
        assertEquals(400, r.status);
        has(r.body, "No print id");
        r = post("/transit/savesession", "data", "<session><name>x</name></session>");
        assertEquals(400, r.status);
        has(r.body, "No session id");
        // Unknown group codes and ticket ids get 404, unlike the 400 for missing parameters.
        assertEquals(404, get("/transit/search?code=ABCNOCODE").status);
        assertEquals(404, get("/transit/search?id=NO-SUCH-TICKET").status);
    }

    @Test
    public void searchWorksAgainAfterDatabaseFailedToOpen() throws Exception {
        String code = code(get("/transit/create?ids=TD-1"));
        CDatabase.stopDB(); // stopping Derby unregisters its driver, so the next open fails
        // Any non-200 answer is accepted while the database cannot be opened.
        assertNotEquals(200, get("/transit/search?code=" + code).status);
        // Creating an instance of the embedded driver registers it again, after which search must
        // reopen the database and find the group.
        Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
        has(get("/transit/search?code=" + code).body, "<ids><id>TD-1</id></ids>");
    }

    @Test
    public void invalidLicenceGets401() throws Exception {
        try {
            CPrefs.setStringPref("licensevalid", "false");
            assertEquals(401, get("/transit/about").status);
            assertEquals(401, get("/transit/create?ids=TL-1").status);
            // The refused create must have stored nothing.
            assertEquals(0, sql("SELECT * FROM tickets WHERE ticketnumber = 'TL-1'").size());
        } finally {
            CPrefs.setStringPref("licensevalid", "true");
        }
    }
}
