package Common;

import Bamboo.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs to the console and to a daily log file in the log folder.
 */
public class CLog {

    /** Logs to the console and the log file. */
    public static void log(String message) {
        System.out.println(message);
        passiveLog(message);
    }

    /** Logs to the log file only. */
    public static synchronized void passiveLog(String message) {
        Date now = new Date();
        File logfile = new File(Config.DEFAULT_LOG_FOLDER, "Bamboo-" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
        logfile.getParentFile().mkdirs();
        try (FileWriter fw = new FileWriter(logfile, true)) {
            fw.write(new SimpleDateFormat("HH:mm:ss.SSS").format(now) + " " + message + System.lineSeparator());
        } catch (Exception e) {
            System.out.println("Unable to write log: " + e);
        }
    }

    public static void logStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }
}
