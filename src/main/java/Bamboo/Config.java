/*
 * Fixed paths of the data folder under the user's home directory, built once when the class loads
 * and shared by the file, log, settings and kiosk code.
 */
package Bamboo;

import java.io.File;

/**
 * The folders and files of the data folder, <user.home>/Bamboo/
 */
public class Config {

    /**
     * Ends with a separator so children can be appended by plain concatenation; with home /home/a
     * on Linux this is /home/a/Bamboo/.
     */
    public static final String DATA_FOLDER = System.getProperty("user.home") + File.separator + "Bamboo" + File.separator;

    public static final String SETTINGS_FILE = DATA_FOLDER + "settings.txt";
    /**
     * These folder paths carry no trailing separator, so callers must add one or use new
     * File(parent, child), as CLog does with the log folder.
     */
    public static final String DEFAULT_DATABASE_DIR = DATA_FOLDER + "database";
    /**
     * Exports and images end with a separator, unlike their neighbours, so a file name can be
     * concatenated directly.
     */
    public static final String DEFAULT_DATABASE_EXPORTS = DATA_FOLDER + "exports" + File.separator;
    public static final String DEFAULT_IMAGES_FOLDER = DATA_FOLDER + "images" + File.separator;
    public static final String DEFAULT_LOG_FOLDER = DATA_FOLDER + "logs";
    public static final String DEFAULT_ORDERS_FOLDER = DATA_FOLDER + "orders";
    public static final String DEFAULT_PRINTS_FOLDER = DATA_FOLDER + "prints";
    public static final String DEFAULT_FULFILLMENT_FOLDER = DATA_FOLDER + "fulfillment";

    public static final String PRODUCTS_FOLDER = DATA_FOLDER + "products";
    public static final String REG_PACKAGES_FILE = DATA_FOLDER + "regpackages.csv";
    public static final String REGISTRATIONS_CSV = DATA_FOLDER + "registrations.csv";

    /**
     * The kiosk folder and the cart end with a separator; the kiosk subfolders below are built on
     * it by concatenation.
     */
    public static final String KIOSK_FOLDER = DATA_FOLDER + "kiosk" + File.separator;
    public static final String KIOSK_CART = KIOSK_FOLDER + "cart" + File.separator;
    public static final String KIOSK_PACKAGES_FOLDER = KIOSK_FOLDER + "packages";
    public static final String KIOSK_PRODUCTS_FOLDER = KIOSK_FOLDER + "products";
    public static final String KIOSK_ALACART_FOLDER = KIOSK_FOLDER + "alacart";
    public static final String KIOSK_SCREENSAVERS = KIOSK_FOLDER + "screensavers";
}
