/*
 * Exercises the server's general pages: the status table, the photo edit page with its crop
 * choices, photo and video downloads with HTTP range requests, the folder limits on image links,
 * and the 404 page. Each test sends plain requests through the TestServer helpers and checks
 * status codes, headers, bytes and page text. The transit start code changed for the status test
 * is reset to ABC, the prefix TransitTest expects on generated codes.
 */
package Site;

import static Bamboo.TestServer.*;
import static org.junit.Assert.*;

import Bamboo.Config;
import Bamboo.TestServer;
import Common.CPrefs;

import java.io.IOException;
import java.nio.file.*;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SiteTest {

    @BeforeClass
    public static void up() throws Exception {
        TestServer.start();
    }

    @Test
    public void statusShowsClientVersionPortAndStartCode() throws Exception {
        try {
            // The start code is set to a known value so the status table can be seen echoing it
            // next to client address, version and port.
            CPrefs.setStringPref("transitstartcode", "ST9");
            Resp r = get("/status");
            assertEquals(200, r.status);
            has(r.body, "<td>127.0.0.1</td>", "<td>4.10.0</td>", "<td>" + port + "</td>", "<td>ST9</td>");
        } finally {
            CPrefs.setStringPref("transitstartcode", "ABC");
        }
    }

    @Test
    public void editShowsPhotoReturnAndOnlyEnabledCrops() throws Exception {
        // Landscape crops on and portrait off, with only 4x6 and 8x10 enabled among the sizes.
        String[][] prefs = {{"croplandscape", "true"}, {"cropportrait", "false"}, {"crop3x5", "false"}, {"crop4x6", "true"},
            {"crop5x7", "false"}, {"crop6x8", "false"}, {"crop8x10", "true"}};
        for (String[] p : prefs) {
            CPrefs.setStringPref(p[0], p[1]);
        }
        String path = TODAY + "/ALPHA_0001.jpg";
        // id and returnloc pass straight through into the page, and the code in the path is shown
        // as codevalue.
        Resp r = get("/Edit/VIEWCODE1?filepath=" + enc(path) + "&id=42&returnloc=" + enc("/kiosk/search?search=ALPHA"));
        assertEquals(200, r.status);
        has(r.body, "<img src=\"/images/image/ALPHA_0001.jpg?filename=" + enc(path) + "&v=", "window.location='/kiosk/search?search=ALPHA'",
                "value=\"4x6\"", "value=\"8x10\"", "id=\"codevalue\">VIEWCODE1<", "id=\"imageid\">42<", "!", "value=\"5x7\"", "value=\"3x5\"", "(Portrait)");
        // With portrait on instead, the enabled sizes are written with their sides swapped, 6x4
        // and 10x8, and without returnloc the back link goes to search.
        CPrefs.setStringPref("croplandscape", "false");
        CPrefs.setStringPref("cropportrait", "true");
        has(get("/Edit/VIEWCODE2?filepath=" + enc(path) + "&id=43").body, "value=\"6x4\"", "value=\"10x8\"", "window.location='search'",
                "!", "(Landscape)", "value=\"7x5\"");
        // A returnloc pointing at another site is replaced by the default search back link, and
        // the & in the file path is written as &amp;.
        has(get("/Edit/VIEWCODE3?filepath=" + enc(TODAY + "/A&B_0001.jpg") + "&id=44&returnloc=" + enc("https://example.org/")).body,
                "id=\"filepath\">" + TODAY + "/A&amp;B_0001.jpg<", "window.location='search'", "!", "example.org");
    }

    @Test
    public void photoLinkSendsFileAndRanges() throws Exception {
        String path = TODAY + "/ALPHA_0002.jpg";
        byte[] file = Files.readAllBytes(Paths.get(PHOTOS, path));
        String link = "/images/image/ALPHA_0002.jpg?filename=" + enc(path);
        Resp r = get(link);
        assertEquals(200, r.status);
        assertEquals("image/jpeg", r.header("Content-Type"));
        assertArrayEquals(file, r.bytes);
        // HTTP ranges are inclusive, so bytes=100-199 is 100 bytes, the same slice as copyOfRange
        // with its exclusive end 200.
        r = get(link, "Range", "bytes=100-199");
        assertEquals(206, r.status);
        assertEquals("bytes 100-199/" + file.length, r.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), r.bytes);
        r = get("/images/video/CLIP_0001.mp4?filename=" + enc(TODAY + "/CLIP_0001.mp4"));
        assertEquals("video/mp4", r.header("Content-Type"));
        assertEquals(2048, r.bytes.length);
        // A filename with no file behind it gives 404.
        assertEquals(404, get("/images/image/NONE.jpg?filename=" + enc(TODAY + "/NONE.jpg")).status);
    }

    @Test
    public void imageLinksServeOnlyTheirOwnFolders() throws Exception {
        // A product image from its own folder is served, while a file from the kiosk packages
        // folder and paths climbing out with ../ get 404.
        assertEquals(200, get("/images/product/?file=icon.png&folder=" + enc(Config.PRODUCTS_FOLDER + "/frame")).status);
        assertEquals(404, get("/images/product/?file=family.xml&folder=" + enc(Config.KIOSK_PACKAGES_FOLDER)).status);
        assertEquals(404, get("/images/image/settings.txt?filename=" + enc("../Bamboo/settings.txt")).status);
        assertEquals(404, get("/images/kiosk/?path=" + enc("../settings.txt")).status);
    }

    @Test
    public void rangePastEndIsAnsweredAndFileClosed() throws Exception {
        String path = TODAY + "/RANGE_0001.jpg";
        photo(path);
        // A range starting beyond the end of the file is answered with 500.
        assertEquals(500, get("/images/image/RANGE_0001.jpg?filename=" + enc(path), "Range", "bytes=999999-").status);
        // Lists this process's open file descriptors under /proc and fails if any still links to
        // the photo, which would mean the file stayed open after the failed range.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).endsWith(path);
                } catch (IOException e) {
                    // A descriptor that closes while the list is read cannot be resolved and
                    // counts as no match.
                    return false;
                }
            }));
        }
    }

    @Test
    public void unknownPathGets404Page() throws Exception {
        Resp r = get("/nosuchpage/at/all");
        assertEquals(404, r.status);
        has(r.body, "404 Not Found");
    }
}
