/*
 * Checks the customer search pages of the running test server: which photos, videos, product
 * buttons and cart a code search shows, and how preferences switch these on and off. It also
 * checks how scanned input is turned into a code, and how an invalid licence or a missing search
 * is answered. Photos are looked up under the TODAY and OLD_DAY folders named by TestServer. Most
 * preference changes are undone in finally blocks so later tests see the same settings.
 */
package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.TestServer;
import Common.CPrefs;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest {

    @BeforeClass
    public static void up() throws Exception {
        TestServer.start();
        // Set once here because tests below switch the licence off; each of them turns it back on
        // in finally.
        CPrefs.setStringPref("licensevalid", "true");
    }

    /**
     * Builds the query part of a media link up to its closing attribute quote, so a match cannot
     * be a prefix of a longer filename.
     */
    static String link(String path) throws Exception {
        return "?filename=" + enc(path) + "\"";
    }

    @Test
    public void searchShowsPhotosVideoProductsCartAndTimeout() throws Exception {
        try {
            CPrefs.setStringPref("packages", "true");
            CPrefs.setStringPref("shoppingcart", "true");
            CPrefs.setStringPref("releasecode", "4321");
            CPrefs.setStringPref("timeout", "45");
            // Three codes separated by commas are searched at once, and results for all three must
            // appear in the one page.
            Resp r = get("/search/?search=ALPHA,BRAVO,CLIP");
            assertEquals(200, r.status);
            // The video is offered through a source element, with a poster made by appending .jpg
            // to the video's path.
            String video = TODAY + "/CLIP_0001.mp4";
            has(r.body, "<source src=\"/images/video/CLIP_0001.mp4" + link(video) + " type=\"video/mp4\">",
                    "poster=\"/images/image/CLIP_0001.mp4.jpg?filename=" + enc(video) + ".jpg\"", "!", "src=\"/images/image/CLIP_0001.mp4.jpg");
            // Product buttons and the cart appear because packages and shoppingcart are on;
            // startTimeout takes the timeout preference, here 45.
            has(r.body, "/images/image/ALPHA_0001.jpg" + link(TODAY + "/ALPHA_0001.jpg"), "/images/image/ALPHA_0002.jpg" + link(TODAY + "/ALPHA_0002.jpg"),
                    "/images/image/BRAVO_0001.jpg" + link(TODAY + "/BRAVO_0001.jpg"),
                    "<div class=\"shoppingButtonName\">Framed Print</div><div class=\"shoppingButtonPrice\">$24.00</div>",
                    "<div id=\"cart\">", "name=\"releasecode\"", "startTimeout(45);");
        } finally {
            CPrefs.setStringPref("releasecode", "Not Set!");
            CPrefs.setStringPref("timeout", "0");
        }
    }

    @Test
    public void optionsOffLeaveOutProductsCartAndTimeout() throws Exception {
        try {
            // Products and then the cart are switched off one after the other, so each option's
            // effect is seen separately.
            CPrefs.setStringPref("packages", "false");
            has(get("/search/?search=BRAVO").body, "<div id=\"cart\">", "!", "name=\"releasecode\"", "shoppingButton", "Framed Print");
            CPrefs.setStringPref("shoppingcart", "false");
            has(get("/search/?search=BRAVO").body, "BRAVO_0001.jpg" + link(TODAY + "/BRAVO_0001.jpg"), "!", "<div id=\"cart\">", "startTimeout(");
        } finally {
            CPrefs.setStringPref("packages", "true");
            CPrefs.setStringPref("shoppingcart", "true");
        }
    }

    @Test
    public void noPhotoTodayFallsBackToWholeFolderUnlessSearchtoday() throws Exception {
        // OLDIE has no photo in the TODAY folder, so the search falls back to the whole folder and
        // finds it under OLD_DAY.
        has(get("/search/?search=OLDIE").body, "OLDIE_0001.jpg" + link(OLD_DAY + "/OLDIE_0001.jpg"));
        has(get("/search/?search=ALPHA").body, "ALPHA_0001.jpg", "!", "OLDIE");
        try {
            // With searchtoday on, only today's folder is searched, so OLDIE gives the no-photos
            // page.
            CPrefs.setStringPref("searchtoday", "true");
            has(get("/search/?search=OLDIE").body, "No photos were found", "!", "OLDIE_0001");
        } finally {
            CPrefs.setStringPref("searchtoday", "false");
        }
    }

    @Test
    public void scannedUrlAndMarksGiveTheCode() throws Exception {
        // Both a scanned URL ending in the code and a code wrapped in spaces and tildes find the
        // same photo as the bare code.
        has(get("/search/?search=" + enc("https://photos.example/c/BRAVO")).body, "BRAVO_0001.jpg");
        has(get("/search/?search=" + enc(" ~BRAVO~ ")).body, "BRAVO_0001.jpg");
    }

    @Test
    public void scanAddcodeAndCheckoutcomplete() throws Exception {
        Resp r = get("/search/scan");
        assertEquals("Start", r.header("PhotoTouch-Plus-Scanner"));
        // The Scan-Return template carries any prior search, so a further scanned code is appended
        // after a comma.
        assertEquals("/search/?search=[code]", r.header("Scan-Return"));
        assertEquals("/search/?search=ALPHA,[code]", get("/search/scan?search=ALPHA").header("Scan-Return"));
        has(get("/search/addcode?search=ALPHA").body, "name=\"priorsearch\" id=\"priorsearch\" value=\"ALPHA\"");
        // The thank-you page refreshes back to the root after 5000 ms.
        has(get("/search/checkoutcomplete").body, "Thank you", "setRefresh(\"/\",5000)");
        try {
            CPrefs.setStringPref("releasecode", "Rel4321");
            has(get("/search/?search=ALPHA").body, "name=\"releasecode\"", "!", "Rel4321");
            // Once a release code is set, checkout completes only with the matching code; a wrong
            // one gets 401.
            assertEquals(401, get("/search/checkoutcomplete?releasecode=1234").status);
            has(get("/search/checkoutcomplete?releasecode=Rel4321").body, "Thank you");
        } finally {
            CPrefs.setStringPref("releasecode", "Not Set!");
        }
    }

    @Test
    public void searchTextWithQuoteStaysInsideItsStrings() throws Exception {
        try {
            CPrefs.setStringPref("editenabled", "true");
            // Inside single-quoted script strings the apostrophe becomes \&#39;, while the plain
            // attribute value on the addcode page below gets just &#39;.
            has(get("/search/?search=" + enc("ALPHA,O'NEIL")).body, "'ALPHA,O\\&#39;NEIL')\">EDIT", "/search/addcode/?search=ALPHA,O\\&#39;NEIL'\"");
        } finally {
            CPrefs.setStringPref("editenabled", "false");
        }
        has(get("/search/addcode?search=" + enc("ALPHA,O'NEIL")).body, "id=\"priorsearch\" value=\"ALPHA,O&#39;NEIL\"");
    }

    @Test
    public void rootLeadsToSearchFieldBehindLicence() throws Exception {
        Resp r = get("/");
        assertEquals(200, r.status);
        // (?s) lets the dot cross line breaks, so the whole body is replaced by the one captured
        // redirect URL.
        String to = r.body.replaceAll("(?s).*window.location=\"([^\"]*)\".*", "$1");
        has(get(to).body, "<form action=\"/search\"", "id=\"searchfield\"");
        try {
            CPrefs.setStringPref("licensevalid", "false");
            // The page behind the redirect is refused with 401 while the licence is invalid.
            assertEquals(401, get(to).status);
        } finally {
            CPrefs.setStringPref("licensevalid", "true");
        }
    }

    @Test
    public void noMatchNoSearchAndInvalidLicence() throws Exception {
        Resp r = get("/search/?search=ZZNOTHING");
        assertEquals(200, r.status);
        has(r.body, "No photos were found", "!", "imgBox");
        // A search request with no search parameter is answered with 400.
        assertEquals(400, get("/search/").status);
        try {
            CPrefs.setStringPref("licensevalid", "false");
            r = get("/search/?search=ALPHA");
            assertEquals(401, r.status);
            has(r.body, "!", "ALPHA_0001");
        } finally {
            CPrefs.setStringPref("licensevalid", "true");
        }
    }
}
