package Common;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.DefaultListModel;

/**
 * The page templates and what the pages say about files.
 */
public class CSource {

    /** The page template site/NAME from the classpath, "" when there is none. */
    public static String getSiteSource(String name) {
        try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
            if (in == null) {
                CLog.log("Missing page template: " + name);
                return "";
            }
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            CLog.logStackTrace(e);
            return "";
        }
    }

    public static String getFooter() {
        return getSiteSource("footer.html").replace("###network###", "");
    }

    public static String getFooter(boolean online) {
        return getSiteSource("footer.html").replace("###network###", "<div class=\"networkstatus\">Network: " + (online ? "Online" : "Offline") + "</div>");
    }

    /** The last part of a path or URL. */
    public static String getFilename(String path) {
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** The file's extension without the dot, "" when it has none. */
    public static String getExtension(String path) {
        String name = getFilename(path);
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
    }

    public static String getContentType(String path) {
        switch (getExtension(path).toLowerCase()) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "mp4":
                return "video/mp4";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }

    /** Width over height of the image file, 1 when it can't be read. */
    public static double getAspectRatio(String path) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new File(path))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(iis);
                return (double) reader.getWidth(0) / reader.getHeight(0);
            }
        } catch (Exception e) {
            CLog.passiveLog("No aspect ratio for " + path + ": " + e);
        }
        return 1;
    }

    /** The page's image ids in order, for the viewer's previous and next buttons. */
    public static String scrollImages(DefaultListModel<String> ids) {
        String list = "";
        for (int i = 0; i < ids.size(); i++) {
            list += (i > 0 ? "," : "") + ids.get(i);
        }
        return "<div id=\"scrollimages\" style=\"display: none;\">" + list + "</div>";
    }
}
