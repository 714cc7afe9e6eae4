/*
 * Settings are read from the settings file on every get and rewritten whole on every set, with no
 * cache, so edits to the file take effect at the next read.
 */
package Common;

import Bamboo.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings: a plain key=value file in the data folder.
 */
public class CPrefs {

    private static Map<String, String> readPrefs() {
        Map<String, String> prefs = new LinkedHashMap<>();
        // A missing or unreadable file gives "", which splits into one empty line and yields an
        // empty map.
        for (String line : CFile.getFileContents(Config.SETTINGS_FILE).split("\r?\n")) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no key; the value splits at the first '=', so a=b=c gives
            // key a and value b=c; a later duplicate key overrides an earlier one.
            if (eq > 0 && !line.startsWith("#")) {
                prefs.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return prefs;
    }

    /** The setting's value, or "Not Set!" when it is not there. */
    public static synchronized String getStringPref(String key) {
        String value = readPrefs().get(key);
        return value == null ? "Not Set!" : value;
    }

    public static boolean getBooleanPref(String key) {
        return getStringPref(key).equalsIgnoreCase("true");
    }

    /**
     * Synchronized with getStringPref so a read-modify-write inside this process can't interleave
     * with another.
     */
    public static synchronized void setStringPref(String key, String value) {
        Map<String, String> prefs = readPrefs();
        prefs.put(key, value);
        String data = "";
        // Rewriting drops comment and malformed lines; LinkedHashMap keeps the file's order and
        // puts new keys at the end.
        for (Map.Entry<String, String> pref : prefs.entrySet()) {
            data += pref.getKey() + "=" + pref.getValue() + "\n";
        }
        CFile.writeToFile(data, Config.SETTINGS_FILE);
    }
}
