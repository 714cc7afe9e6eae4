package Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.swing.DefaultListModel;

/**
 * Files and folders: the photo folders, the data files and the cart.
 */
public class CFile {

    private static final Random RANDOM = new Random();

    /** Today's photo folder name. */
    public static String currentDateFolder() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** A photo's code: the start of its file name up to the first _ */
    public static String getCodeFromFilename(String name) {
        int end = name.indexOf('_');
        if (end < 0) {
            end = name.contains(".") ? name.indexOf('.') : name.length();
        }
        return name.substring(0, end);
    }

    /** A photo or video, not a video's .mp4.jpg poster. */
    private static boolean isPhoto(String name) {
        String lower = name.toLowerCase();
        return lower.matches(".*\\.(jpg|jpeg|png|gif|mp4)") && !lower.endsWith(".mp4.jpg");
    }

    /** The files below the folder, as paths relative to it, sorted. */
    private static void listPhotos(File folder, String relative, DefaultListModel<String> found, String[] codes, long start, long end) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String path = relative + file.getName();
            if (file.isDirectory()) {
                listPhotos(file, path + File.separator, found, codes, start, end);
            } else if (isPhoto(file.getName())) {
                if (codes == null) {
                    if (file.lastModified() >= start && file.lastModified() < end) {
                        found.addElement(path);
                    }
                } else {
                    for (String code : codes) {
                        if (code.trim().length() > 0 && file.getName().toUpperCase().contains(code.trim().toUpperCase())) {
                            found.addElement(path);
                            break;
                        }
                    }
                }
            }
        }
    }

    /** The photos and videos below the folder whose names carry one of the comma-separated codes. */
    public static DefaultListModel<String> searchFolder(String folder, String codes) {
        DefaultListModel<String> found = new DefaultListModel<>();
        listPhotos(new File(folder), "", found, codes.split(","), 0, 0);
        return found;
    }

    /** The photos and videos below the folder taken from start until end (yyyy-MM-dd HH:mm:ss). */
    public static DefaultListModel<String> searchFolderDT(String folder, String start, String end) {
        DefaultListModel<String> found = new DefaultListModel<>();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            listPhotos(new File(folder), "", found, null, format.parse(start).getTime(), format.parse(end).getTime());
        } catch (ParseException e) {
            CLog.log("Invalid date search: " + start + " to " + end);
        }
        return found;
    }

    /**
     * Whether the photo has been edited: an edit keeps the original beside the photo as PHOTO.orig
     */
    public static boolean hasOriginal(String path) {
        return new File(path + ".orig").isFile();
    }

    public static int getRandomNumber() {
        return 100000000 + RANDOM.nextInt(900000000);
    }

    /** The names of the images in the folder. */
    public static DefaultListModel<String> getFolderImages(String folder) {
        DefaultListModel<String> images = new DefaultListModel<>();
        DefaultListModel<String> contents = getFolderContents(folder);
        for (int i = 0; i < contents.size(); i++) {
            String name = new File(contents.get(i)).getName();
            if (isPhoto(name) && !name.toLowerCase().endsWith(".mp4")) {
                images.addElement(name);
            }
        }
        return images;
    }

    /** The full paths of the files in the folder, sorted. */
    public static DefaultListModel<String> getFolderContents(String folder) {
        DefaultListModel<String> contents = new DefaultListModel<>();
        File[] files = new File(folder).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    contents.addElement(file.getPath());
                }
            }
        }
        return contents;
    }

    /** The text of the file, "" when it can't be read. */
    public static String getFileContents(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes the files in the folder, keeping the folder. */
    public static void deleteFolderContents(String folder) {
        DefaultListModel<String> contents = getFolderContents(folder);
        for (int i = 0; i < contents.size(); i++) {
            deleteFile(contents.get(i));
        }
    }

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /** Saves the stream to the file; true when length bytes (or, for length < 1, all of it) were saved. */
    public static boolean saveInputStreamToFile(InputStream in, String path, long length) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        long saved = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                saved += read;
            }
            in.close();
        } catch (Exception e) {
            CLog.logStackTrace(e);
            return false;
        }
        return length < 1 || saved == length;
    }

    /** Writes the text to the file, creating its folders. */
    public static void writeToFile(String data, String path) {
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            CLog.log("Unable to write " + path);
            CLog.logStackTrace(e);
        }
    }

    /** The HTTP date the given seconds from now. */
    public static String getGMTTime(int seconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }
}
