package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.Config;
import Bamboo.TestServer;
import Common.CFile;
import Common.CPrefs;

import java.io.File;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class KioskTest {

    static final File CART = new File(Config.KIOSK_CART + "127.0.0.1");

    @BeforeClass
    public static void up() throws Exception {
        TestServer.start();
        // Sets the license preference again because start returns at once when the server is
        // already up, skipping its own preference writes.
        CPrefs.setStringPref("licensevalid", "true");
    }

    static String[] cartFiles() {
        // list returns null while the cart folder does not exist, which becomes an empty array.
        String[] names = CART.list((dir, name) -> name.endsWith(".xml"));
        return names == null ? new String[0] : names;
    }

    static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        // Collects group 1 of each match, in order of appearance.
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); ) {
            found.add(m.group(1));
        }
        return found;
    }

    static String img(String name) throws Exception {
        // The photo link as pages write it, for example
        // ALPHA_0001.jpg?filename=<today>%2FALPHA_0001.jpg.
        return name + "?filename=" + enc(TODAY + "/" + name);
    }

    @Test
    public void attractScreenEmptiesCartAndShowsScreensaver() throws Exception {
        get("/kiosk/addProductToCart?codes=KATT&pcode=KEY1");
        assertEquals(1, cartFiles().length);
        Path saver = Paths.get(Config.KIOSK_SCREENSAVERS, "saver1.jpg");
        Files.createDirectories(saver.getParent());
        // REPLACE_EXISTING lets the copy succeed when a previous test run left the screensaver in
        // place.
        Files.copy(Paths.get(PHOTOS, TODAY, "BRAVO_0001.jpg"), saver, StandardCopyOption.REPLACE_EXISTING);
        Resp r = get("/kiosk/");
        assertEquals(200, r.status);
        assertEquals(0, cartFiles().length);
        has(r.body, "url('/images/kioskscreensaver/?path=saver1.jpg')");
        // The screensaver URL must serve exactly the copied bytes.
        assertArrayEquals(Files.readAllBytes(saver), get("/images/kioskscreensaver/?path=saver1.jpg").bytes);
    }

    @Test
    public void startCarriesPriorCodes() throws Exception {
        has(get("/kiosk/start?priorsearch=KA1,KA2").body, "name=\"priorsearch\" value=\"KA1,KA2\"", "Current Code(s): KA1,KA2");
        // With no prior codes the value is empty and the "Current Code(s)" line must be absent.
        has(get("/kiosk/start").body, "name=\"priorsearch\" value=\"\"", "!", "Current Code(s)");
        // An apostrophe in a code is written as &#39; in both the field value and the text.
        has(get("/kiosk/start?priorsearch=" + enc("KA1,O'B")).body, "value=\"KA1,O&#39;B\"", "Current Code(s): KA1,O&#39;B<");
    }

    @Test
    public void searchFindsPhotosOfCodesAndOfTicketsGroup() throws Exception {
        // The new code is merged with the prior ones, so the order link lists ALPHA,BRAVO.
        has(get("/kiosk/search?search=BRAVO&priorsearch=ALPHA").body, img("BRAVO_0001.jpg"), img("ALPHA_0001.jpg"), "/kiosk/order/?codes=ALPHA,BRAVO'");
        // A photo named with the code returned for ticket TK-77 must be found when searching by
        // the ticket id.
        String group = TransitTest.code(get("/transit/create?ids=TK-77"));
        photo(TODAY + "/" + group + "_0001.jpg");
        has(get("/kiosk/search?search=TK-77").body, img(group + "_0001.jpg"));
        has(get("/kiosk/search?search=KNONE").body, "No Images Found!");
        // Inside the page's quoted link the escaped apostrophe also gets a backslash.
        has(get("/kiosk/search?search=" + enc("O'B") + "&priorsearch=ALPHA").body, "/kiosk/order/?codes=ALPHA,O\\&#39;B'");
    }

    /**
     * Builds searchfields/searchfielde pairs for year, month, day and hour by taking the i-th
     * space-separated part of each formatted time. For example, with i = 3 and a start at 14:05,
     * the query gets searchfieldshh=14.
     */
    static String range(long start, long end) {
        String q = "/kiosk/resultsdt?x=0", f = "yyyy MM dd HH", n = "yy mm dd hh";
        for (int i = 0; i < 4; i++) {
            q += "&searchfields" + n.split(" ")[i] + "=" + new SimpleDateFormat(f).format(new Date(start)).split(" ")[i]
                    + "&searchfielde" + n.split(" ")[i] + "=" + new SimpleDateFormat(f).format(new Date(end)).split(" ")[i];
        }
        return q;
    }

    @Test
    public void searchByDateAndHourRange() throws Exception {
        long now = System.currentTimeMillis();
        // The date page's default end hour is one hour after now.
        has(get("/kiosk/searchdt").body, "name=\"searchfieldehh\" value=\"" + new SimpleDateFormat("HH").format(new Date(now + 3600000)) + "\"");
        // Two hours either side of now includes today's photos.
        has(get(range(now - 7200000, now + 7200000)).body, img("ALPHA_0001.jpg"));
        // A fixed range one day long (86 400 000 ms) must find nothing, and ALPHA_0001 in
        // particular.
        has(get(range(978307200000L, 978393600000L)).body, "No Images Found!", "!", "ALPHA_0001");
    }

    @Test
    public void orderListsProductsPackagesAndAlacarte() throws Exception {
        // The keychain links straight to addProductToCart, while the package and the 8x10 print
        // link to select, and the à la carte 8x10 also carries ac=y.
        has(get("/kiosk/order?codes=KORDL").body, "/kiosk/addProductToCart/?codes=KORDL&pcode=KEY1&ac=y'", "Keychain $9.50",
                "/kiosk/select/?codes=KORDL&pcode=FAM1'", "Family Package $29.99", "/kiosk/select/?codes=KORDL&pcode=AC810&ac=y'", "8x10 Print $12.00");
        has(get("/kiosk/order?codes=" + enc("O'B")).body, "/kiosk/select/?codes=O\\&#39;B&pcode=FAM1'", "/kiosk/search?search=O\\&#39;B'");
    }

    @Test
    public void selectShowsItemsAndPhotosFavouritesFirst() throws Exception {
        photo(TODAY + "/KSEL_0001.jpg");
        photo(TODAY + "/KSEL_0002.jpg");
        // A sidecar XML with marked=true makes KSEL_0002 a favourite, so it must appear before
        // "SHOW MORE" and the unmarked photo after it.
        Files.write(Paths.get(PHOTOS, TODAY, "KSEL_0002.jpg.xml"), "<image><marked>true</marked></image>".getBytes());
        Resp r = get("/kiosk/select?codes=KSEL&pcode=FAM1");
        has(r.body, "plucode=\"4X6\" name=\"4x6 Print\"", "plucode=\"5X7\" name=\"5x7 Print\"", "Family Package: $29.99");
        int marked = r.body.indexOf(img("KSEL_0002.jpg")), more = r.body.indexOf("SHOW MORE"), other = r.body.indexOf(img("KSEL_0001.jpg"));
        assertTrue(marked + " " + more + " " + other, marked > 0 && marked < more && more < other);
        has(get("/kiosk/select?codes=KSEL&pcode=AC810&ac=y").body, "plucode=\"8X10\"", "8x10 Print: $12.00", "!", "4x6 Print");
        // An unknown package code shows an error page instead of a package.
        has(get("/kiosk/select?codes=KSEL&pcode=NOPE").body, "Error Finding Package!", "!", "Family Package");
    }

    @Test
    public void wholeOrderFromCartToCheckoutFiles() throws Exception {
        String photo = TODAY + "/KORD_0001.jpg", url = "/images/image/KORD_0001.jpg?filename=" + photo;
        photo(photo);
        get("/kiosk/deleteCart?codes=KORD");
        get("/kiosk/addtocart?codes=KORD&pcode=FAM1&items=" + enc("4X6," + url + ",4x6 Print;5X7," + url + ",5x7 Print"));
        get("/kiosk/addtocart?codes=KORD&pcode=AC810&ac=y&items=" + enc("8X10," + url + ",8x10 Print"));
        has(get("/kiosk/addProductToCart?codes=KORD&pcode=KEY1").body, "/kiosk/cart/?codes=KORD");
        Resp r = get("/kiosk/cart?codes=KORD");
        // 51.49 = 29.99 package + 9.50 keychain + 12.00 print.
        has(r.body, "Family Package", "Keychain", "8x10 Print", "Total:</div><div class='kioskCartPrice'>$51.49</div>");
        // Captures the package id in the DELETE link just before the 8x10 item's markup, then
        // deletes that package.
        String alacarte = all("packageid=(PKG\\d+)&codes=KORD'\">DELETE</button></div></div><div class='kioskCartItem'>"
                + "<div class='kioskCartItemIcon'><img[^>]*></div><div class='kioskCartDescription'>8x10", r.body).get(0);
        get("/kiosk/deletepackage?packageid=" + alacarte + "&codes=KORD");
        assertFalse(new File(CART, alacarte + ".xml").exists());
        File other = new File(Config.KIOSK_CART, "other.xml");
        // A file one folder above the cart; deleting "../other" must leave it, which
        // other.delete() returning true confirms while removing it.
        Files.write(other.toPath(), "<package/>".getBytes());
        get("/kiosk/deletepackage?packageid=" + enc("../other") + "&codes=KORD");
        assertTrue(other.delete());
        // 39.49 = 51.49 − 12.00 for the removed 8x10.
        has(get("/kiosk/cart?codes=KORD").body, "Total:</div><div class='kioskCartPrice'>$39.49</div>", "!", "8x10 Print");

        List<String> photoItems = new ArrayList<>(), productItems = new ArrayList<>();
        // Cart files whose names start with PRD hold product items; all others hold photo items,
        // here the 4x6 and 5x7 of the package.
        for (String f : cartFiles()) {
            (f.startsWith("PRD") ? productItems : photoItems).addAll(all("<printid>(ITM\\d+)</printid>", CFile.getFileContents(new File(CART, f).getPath())));
        }
        assertEquals(Arrays.asList(2, 1), Arrays.asList(photoItems.size(), productItems.size()));
        try {
            // Turned back off in finally so later tests see receipts disabled.
            CPrefs.setStringPref("printreceipt", "true");
            r = get("/kiosk/receipt?codes=KORD");
            assertEquals("Receipt", r.header("PhotoTouch-Plus-Print"));
            assertEquals("/kiosk/checkout/?codes=KORD", r.header("Scan-Return"));
            has(r.body, "Order Number: KORD", "5x7 Print", "$39.49");
        } finally {
            CPrefs.setStringPref("printreceipt", "false");
        }
        has(get("/kiosk/checkout?codes=KORD").body, "Order Number: KORD");
        for (String id : photoItems) {
            // Each photo item must have a print file naming the photo and the code.
            has(CFile.getFileContents(Config.DEFAULT_PRINTS_FOLDER + "/" + id + ".xml"), "<imagepath>" + photo + "</imagepath>", "<imgcode>KORD</imgcode>");
        }
        // The keychain goes to the fulfillment folder, not to prints.
        assertTrue(new File(Config.DEFAULT_FULFILLMENT_FOLDER, productItems.get(0) + ".xml").isFile());
        assertFalse(new File(Config.DEFAULT_PRINTS_FOLDER, productItems.get(0) + ".xml").exists());
        File[] orders = new File(Config.DEFAULT_ORDERS_FOLDER).listFiles((d, n) -> n.startsWith("Order-KORD-"));
        assertEquals(1, orders.length);
        has(CFile.getFileContents(orders[0].getPath()), "<printid>" + photoItems.get(0) + "</printid>",
                "<printid>" + photoItems.get(1) + "</printid>", "<printid>" + productItems.get(0) + "</printid>");
        // Checkout leaves the cart empty.
        assertEquals(0, cartFiles().length);
    }

    @Test
    public void scanSendsScannerHeader() throws Exception {
        Resp r = get("/kiosk/scan");
        // The scan page tells the client to start the scanner and where to send the scanned code.
        assertEquals("Start", r.header("PhotoTouch-Plus-Scanner"));
        assertEquals("/registrationorders/scanreturn/?d=[code]", r.header("Scan-Return"));
    }
}
