package Bamboo;

import Common.CLog;
import Common.CPrefs;

/**
 * Reports the server's status on the console and in the log.
 */
public class StatusWindow {

    public static void statusError(String message) {
        CLog.log("Status: " + message);
    }

    public static void statusRunning() {
        CLog.log("Status: Running");
    }

    /**
     * Called by CDatabase.startDB while it holds the database, before it creates the tables
     * of schema 3.8.1, so it only records that version.
     */
    public static void updateDatabase() {
        CLog.log("Status: Updating database to 3.8.1");
        CPrefs.setStringPref("dbversion", "3.8.1");
    }
}
