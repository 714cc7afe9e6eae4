package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.TestServer;
import Common.CNetwork;
import Common.CPrefs;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FastPassTest {

    static final String R = "/registrationorders/";

    @BeforeClass
    public static void up() throws Exception {
        TestServer.start();
    }

    /**
     * Counts every row for the code, duplicates included, so tests compare before and after
     * counts.
     */
    static int preorders(String code) throws Exception {
        return sql("SELECT * FROM preorders WHERE code = ?", code).size();
    }

    /** A pre-order saved as the download saves it, of an order the service doesn't know. */
    static void savePreOrder(String code, String status, String total) throws Exception {
        sql("INSERT INTO preorders (orderid, marketid, code, status, payload, lastaction) VALUES (?,?,?,?,?,CURRENT_TIMESTAMP)",
                "ID-" + code, "7", code, status, order("ID-" + code, 7, code, status, "SV2", "AD1", total, "\"purchased_at\":\"" + at(-5) + "\""));
    }

    static Map<String, Object> regOrder(String code) throws Exception {
        return registration("code", code);
    }

    /** Whether the download mark is at or after the order time. */
    static boolean after(String pref, String at) {
        // Both sides are cut to "yyyy-MM-dd HH:mm:ss.SSS" after %3A becomes a colon and T a space,
        // so the string comparison follows time order. For example, a mark holding
        // T10%3A00%3A00.000Z compares as 10:00:00.000.
        return CPrefs.getStringPref(pref).replace("%3A", ":").replace("T", " ").substring(0, 23).compareTo(at.replace("T", " ").substring(0, 23)) >= 0;
    }

    @Test
    public void fastpassSavesMarketsPreOrdersAndMovesMarks() throws Exception {
        for (String mark : new String[]{"orderslastdownload", "orderslastprocessed", "orderslastrefunded"}) {
            // Clears the marks so the download starts with none set.
            CPrefs.setStringPref(mark, "Not Set!");
        }
        // The database outlives single tests and runs, so only the growth in row counts is
        // checked.
        int d1 = preorders("FPD1CODE"), d3 = preorders("FPD3CODE"), d4 = preorders("FPD4CODE");
        has(get(R + "fastpass").body, "Downloaded Pre Orders");
        // FP-D1 must gain 2 rows, FP-D3 1 and FP-D4 3, while the old FP-R1 and the market-8 FP-X1
        // gain none.
        assertEquals(Arrays.asList(d1 + 2, d3 + 1, d4 + 3, 0, 0), Arrays.asList(preorders("FPD1CODE"), preorders("FPD3CODE"),
                preorders("FPD4CODE"), preorders("FPR1CODE"), preorders("FPX1CODE")));
        Map<String, Object> row = sql("SELECT * FROM preorders WHERE code = 'FPD2CODE'").get(0);
        assertEquals(Arrays.asList("FP-D2", "7", "pending"), Arrays.asList(row.get("ORDERID"), row.get("MARKETID"), row.get("STATUS")));
        has(row.get("PAYLOAD").toString(), "\"register_total\":27");
        // The marks must reach the latest purchase (FP-D3, 90 minutes before T0), process (60) and
        // refund (30) times.
        assertTrue(after("orderslastdownload", at(-90)) && after("orderslastprocessed", at(-60)) && after("orderslastrefunded", at(-30)));
        get(R + "fastpass");
        // A second download must not save FP-D3 again.
        assertEquals(d3 + 1, preorders("FPD3CODE"));
    }

    @Test
    public void scanreturnOfSavedPreOrderRegistersIt() throws Exception {
        savePreOrder("FPL1", "completed", "43.00");
        has(get(R + "scanreturn?d=FPL1").body, "<p>Code: FPL1</p>", "Santa Photo Package", "Extra 5x7 Print",
                "Total Paid: </div><div class=\"formfieldvalue\">$43.00", "FP Status: completed");
        Map<String, Object> row = regOrder("FPL1");
        // The name FpIDFPL1 comes from order() stripping the hyphen of ID-FPL1.
        assertEquals(Arrays.asList("FpIDFPL1", true, "SV2", "AD1", true, 43.0), Arrays.asList(row.get("NAME"), row.get("OPTIN"),
                row.get("PACKAGES"), row.get("ADDONS"), row.get("FASTPASS"), row.get("TOTAL")));
        // Scanning the same code a second time is reported as a duplicate.
        has(get(R + "scanreturn?d=FPL1").body, "Duplicate Code");

        savePreOrder("FPL2", "pending", "43.00");
        // A pending pre-order registers with total and subtotal 0 even though its payload says
        // 43.00.
        has(get(R + "scanreturn?d=FPL2").body, "Total Paid: </div><div class=\"formfieldvalue\">$0.00");
        row = regOrder("FPL2");
        assertEquals(Arrays.asList(0.0, 0.0, "pending"), Arrays.asList(row.get("TOTAL"), row.get("SUBTOTAL"), row.get("FASTPASSSTATUS")));
    }

    @Test
    public void scanreturnOfOrderOnlyTheServiceKnows() throws Exception {
        // FPR1CODE is not in preorders, so the registration is built from the service's answer
        // without saving a pre-order row; returnloc=poslist answers with a script redirect to
        // posconfirm.
        has(get(R + "scanreturn?d=FPR1CODE&returnloc=poslist").body, "window.location=\"/registrationorders/posconfirm/?code=FPR1CODE\"");
        assertEquals(0, preorders("FPR1CODE"));
        Map<String, Object> row = regOrder("FPR1CODE");
        assertEquals(Arrays.asList("SV1", "AD2", true, 27.0), Arrays.asList(row.get("PACKAGES"), row.get("ADDONS"), row.get("FASTPASS"), row.get("TOTAL")));
    }

    @Test
    public void scanreturnOfUnknownOrderGets404() throws Exception {
        Resp r = get(R + "scanreturn?d=NOSUCHORDER");
        assertEquals(404, r.status);
        has(r.body, "Order not found");
        // FPX1CODE exists at the service but on market 8, so it too is not found and nothing is
        // registered.
        assertEquals(404, get(R + "scanreturn?d=FPX1CODE").status);
        assertEquals(0, sql("SELECT * FROM registrations WHERE code IN ('NOSUCHORDER', 'FPX1CODE')").size());
    }

    @Test
    public void posdataConfirmsTotalFromPreOrder() throws Exception {
        savePreOrder("FPL3", "completed", "28.00");
        get(R + "scanreturn?d=FPL3");
        // Zeroes the stored total so posdata must take 28.0 from the pre-order.
        sql("UPDATE registrationorders SET total = 0 WHERE regid = ?", regOrder("FPL3").get("REGID"));
        Resp r = get(R + "posdata?code=FPL3");
        assertEquals(Arrays.asList("28.0", "TRUE"), Arrays.asList(r.header("TEPS-REG-TOTAL"), r.header("TEPS-REG-FASTPASS")));
        // posdata also sets the order status to 2.
        assertEquals(2, regOrder("FPL3").get("ORDERSTATUS"));
    }

    @Test
    public void updatepreorderstatusSetsStatus() throws Exception {
        savePreOrder("FPL5", "completed", "10.00");
        assertEquals("OK", get(R + "updatepreorderstatus?code=FPL5&status=collected").body);
        assertEquals("collected", sql("SELECT status FROM preorders WHERE code = 'FPL5'").get(0).get("STATUS"));
    }

    @Test
    public void amFastPassRequestWithoutSessionAnswersError() {
        assertEquals("Unknown error", CNetwork.AMFastPassRequest("FPD1CODE")); // the service has no login: no session cookie
    }

    @Test
    public void macposShowsPosFile() throws Exception {
        has(get(R + "macpos").body, "<pos><package>PKG349068726</package><status>ready</status></pos>");
    }
}
