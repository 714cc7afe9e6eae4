/*
 * Builds the HTML pages for the photo search screen from request parameters and preferences, and
 * writes them straight to the HTTP response. go is the only entry point: it checks the license,
 * routes the scan, checkoutcomplete and addcode actions to short pages, and otherwise searches the
 * image folder and builds one box per match. The helpers below append fragments for each image or
 * video, for product packages and layers, and for the cart, timeout and add-code controls. The
 * static fields products, productList and search are set at the start of each go call and read by
 * the helpers afterwards, so they must be set before any fragment is built.
 */
package Site;

import Common.CFile;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPAR;
import Common.TEPLayer;
import Common.TEProduct;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Handles Search client traffic.
 *
 */
public class Search {

    /**
     * Set from the "packages" preference on every search request; when true, getImageContent adds
     * the package side panel to each fullscreen view.
     */
    private static boolean products = false; //used to determine if we are in product mode.
    /**
     * Loaded from CProducts only when products mode is on; getPackages and productInfo read it,
     * and both treat null or empty as no products.
     */
    private static DefaultListModel<TEProduct> productList;
    /**
     * Holds the current request's search so getPackages can pass it to the add-to-cart and print
     * handlers; it is rewritten on each call, so it is only valid inside one go call.
     */
    private static String search = "";

    /**
     * Declared synchronized on the class because the static fields above carry per-request state
     * from go into the helpers; two concurrent requests would otherwise mix their product lists
     * and search text.
     */
    public static synchronized void go(Request request, Response response) {
        // One 8-character code per response, shared by every image on the page; it is added as the
        // v parameter only to images that have an original, so edited images get a different URL
        // on each page load.
        String code = CNetwork.generateCode(8);
        String action = CNetwork.getAction(request.getPath());
        search = CNetwork.getQuery("search", request);
        String view = CNetwork.getQuery("view", request);
        String sf = null;
        // The license check runs before any action, so even scan and checkout pages return 401
        // when the "licensevalid" preference is false.
        if (!CPrefs.getBooleanPref("licensevalid")) {
            ErrorPage.go(401, request, response);
            return;
        }
        if (action.equalsIgnoreCase("scan")) {
            String data = CSource.getSiteSource("header.html");
            data += CSource.getSiteSource("scan.html");
            String returnURL;
            // The scan page returns to a new search that keeps earlier codes. With no search the
            // return URL is "/search/?search=[code]"; with search "A1" it is
            // "/search/?search=A1,[code]", so the scanned code is appended after a comma and the
            // [code] token is left for sendScan.
            if (search == null) {
                returnURL = "/search/?search=[code]";
            }else{
                returnURL = "/search/?search=" + search + ",[code]";
            }
            CNetwork.sendScan(response, data, returnURL, "text/html", 200);
            return;
        }
        if (action.equalsIgnoreCase("checkoutcomplete")) {
            String releasecode = CPrefs.getStringPref("releasecode");
            // The release code is only enforced when the preference is longer than one character
            // and is not "Not Set!"; a one-character value such as "7" is ignored. This uses the
            // same condition as getCart, which decides whether the password field is shown at all.
            if (releasecode.length() > 1 && !releasecode.equalsIgnoreCase("Not Set!") && !releasecode.equals(CNetwork.getQuery("releasecode", request))) {
                ErrorPage.go(401, request, response); // the release code is checked here, never sent to the page
                return;
            }
            String data = CSource.getSiteSource("header.html");
            data += CSource.getSiteSource("checkoutcomplete.html");
            // The URL is passed with its own double quotes because the two-argument setTimeout
            // inserts it verbatim into JavaScript; this sends the browser back to "/" after 5000
            // ms.
            data += setTimeout("\"/\"", "5000");
            CNetwork.send(response, data, 200);
            return;
        }
        if (action.equalsIgnoreCase("addcode")) {
            String data = CSource.getSiteSource("header.html");
            // Reads the raw query again instead of the static search field, so the prior search
            // reaches the form without the trimming and cleanup below.
            data += showAddCode(CNetwork.getQuery("search", request));
            CNetwork.send(response, data, 200);
            return;
        }
        // Any action other than the three above is treated as a search, and a search needs a
        // search parameter.
        if (search == null) {
            //no search submitted.
            ErrorPage.go(400, request, response); //bad or invalid query.
            return;
        }
        // Trimming, removing "~" and extracting the code from a URL all happen before the value is
        // used for the folder search, the log line and every handler argument built into the page.
        search = search.trim(); //remove leading and trailing spaces.
        search = search.replace("~", ""); //strip any ~ from the search.
        search = CNetwork.getCodeFromURL(search);
        String data = CSource.getSiteSource("header.html");
        data += CSource.getSiteSource("working.html");
        // The separator is appended here so that joining it with relative image paths later needs
        // no further checks.
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        // Only the exact string "true" (any case) turns products mode on; any other value,
        // including "Not Set!", leaves it off.
        products = CPrefs.getStringPref("packages").equalsIgnoreCase("true");
        if (products) {
            productList = CProducts.getProducts();
            data += "<div id=\"fsproductpreview\" class=\"preview\" style=\"display: none;\" onclick=\"closeProductPreview();\"></div>";
            data += productInfo();
            // Each product gets two hidden templates, one for landscape and one for portrait
            // layouts; for product id "12" the ids are "landscapebaseproductdata12" and
            // "portraitbaseproductdata12".
            for (int i = 0; i < productList.size(); i++) {
                TEProduct tp = productList.getElementAt(i);
                data += "<div style=\"display: none; position: relative;\" id=\"landscapebaseproductdata" + tp.productid + "\">";
                data += getTeparLayers(tp.landscape, tp.productfolder, tp.productid);
                data += "</div>";
                data += "<div style=\"display: none; position: relative;\" id=\"portraitbaseproductdata" + tp.productid + "\">";
                data += getTeparLayers(tp.portrait, tp.productfolder, tp.productid);
                data += "</div>";
            }
        }
        // searchbase is today's date folder as a relative prefix. Results are found under sf, but
        // imageBox and getImageContent resolve paths against searchFolder, so each result must
        // carry this prefix.
        searchbase = CFile.currentDateFolder() + File.separator;
        sf = searchFolder + CFile.currentDateFolder() + File.separator;
        CLog.log("Searching for " + search + " in " + sf);
        DefaultListModel<String> images = CFile.searchFolder(sf, search);
        // When today's folder has no match, the whole search folder is searched unless
        // "searchtoday" is "true". searchbase is reset to empty because those results are already
        // relative to the search folder root.
        if (images.size() == 0 && !CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) { //if nothing retrieved from today then...
            sf = searchFolder; //reset
            searchbase = ""; //reset
            images = CFile.searchFolder(sf, search);
        }
        DefaultListModel<String> imagelist = new DefaultListModel<>();
        // Each image box returns its HTML and its random DOM id; the ids are collected in page
        // order so scrollImages can emit the list used for navigation.
        if (images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                String[] ibd = imageBox(searchbase + images.getElementAt(i), code, searchFolder, search, view);
                data += ibd[0];
                imagelist.addElement(ibd[1]);
            }
            data += CSource.scrollImages(imagelist);
            // The list is local, so clearing it only drops the strings once scrollImages has used
            // them.
            imagelist.clear(); //clean up the imagelist
            data += CSource.getSiteSource("search.html");
        } else {
            data += CSource.getSiteSource("search-no-results.html");
        }
        // The cart markup is added only when shopping cart mode is on; getPackages uses the same
        // preference to choose cart buttons or print buttons.
        if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {
            data += getCart();
        }
        String timeout = CPrefs.getStringPref("timeout");
        // "0", an empty string and "Not Set!" all mean no inactivity timeout; any other value is
        // inserted unquoted as the argument to startTimeout.
        if (timeout.equalsIgnoreCase("0") || timeout.length() == 0 || timeout.equalsIgnoreCase("Not Set!")) {
            //do nothing
        } else {
            data += setTimeout(timeout);
        }
        // The hidden poskioskr div gives the page script either the literal false or the POS path,
        // depending on whether "postlistkiosk" is "Off" or "Not Set!".
        if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Off") || CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Not Set!")) {
            data += "<div id=\"poskioskr\" style=\"display:none;\">false</div>";
        }else{
            data += "<div id=\"poskioskr\" style=\"display:none;\">/registrationorders/pos/</div>";
        }
        // Clients that send the PhotoTouch-Scan header with "yes" (any case) get a tab that opens
        // the scan action; all others get a button that opens the manual addcode form. Both carry
        // the current search so a new code is appended to it.
        String scanner = CNetwork.getHeader(request, "PhotoTouch-Scan");
        if (scanner != null && scanner.equalsIgnoreCase("yes")) {
            data += addCode(search);
        } else {
            data += addCodeManually(search);
        }        
        // printreceipt becomes a page-level JavaScript global set to true or false from the
        // preference.
        data += "<script>printreceipt=" + (CPrefs.getBooleanPref("printreceipt")?"true":"false") + "</script>";
        data += CSource.getFooter();
        CNetwork.send(response, data, 200);
    }//end go()

    /**
     * Returns a two-element array: index 0 is the box HTML, index 1 is the random id used for
     * every element id and handler in that box, as a string.
     */
    private static String[] imageBox(String filepath, String viewCode, String sf, String search, String view) {
        int id = CFile.getRandomNumber(); //get a random number for usage on the htmlpage.
        // The flag state is read once here and passed down, so the thumbnail flag and the
        // fullscreen flag always start in the same state.
        boolean marked = CXml.fileMarked(filepath);
        String s = "<div class=\"imgBox\">";
        String contentType = CSource.getContentType(filepath);
        // Any content type starting with "video" gets the video layout; everything else, including
        // unknown types, is rendered as an image.
        if (contentType.startsWith("video")) {
            s += getVideoContent(filepath, id, contentType, marked);
        } else {
            s += getImageContent(filepath, id, contentType, marked, viewCode, sf, search, view);
        }
        s += "</div>";
        
        String [] rts = new String[2];
        rts[0] = s;
        rts[1] = String.valueOf(id);
        
        return rts;
    }
    
    /**
     * Builds a thumbnail video plus a hidden fullscreen block with the same id. The poster frame
     * is requested by adding ".jpg" to both the file name and the file path. UTF-8 is a charset
     * every Java runtime supports, so the catch only logs, and whatever was built so far is
     * returned.
     */
    protected static String getVideoContent(String filepath, int id, String contentType, boolean marked) {
        String s = "";
        try {
            s += "<video class=\"videoIcon\" onclick=\"";
            // The "videofullscreen" preference picks which page function the thumbnail calls;
            // either way setVideo runs next with the same id.
            if (CPrefs.getStringPref("videofullscreen").equalsIgnoreCase("true")){
                s += "showvideo";
            }else{
                s += "showimage";
            }
            s += "(" + id + ");setVideo(" + id + ")\" poster=\"/images/image/"
                    + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
            } else {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
            }
            s += "</div>";
            s += CSource.getFilename(filepath);
            s += "</div></div>";
            //Add HTML fullscreen video support
            s += "<div class=\"fullscreen\" id=\"" + id + "\">";
            s += " <div class=\"fullscreenbutton\">\n"
                    + "     <button class=\"buttonSmallLight\" style=\"z-position: 9999\" onclick=\"pausevid(" + id + ");hideimage(" + id + ");\">CLOSE</button>\n"
                    + " </div>";
            s += "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/"
                    + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + ".jpg?filename=" + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";
            s += "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            s += "\" type=\"" + contentType + "\">";
            s += "</video>";
            //now add in markings
            s += getMarked(filepath, id, marked);

        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    /**
     * Builds the thumbnail, the fullscreen view, the tap-to-zoom preview, the cart preview and a
     * hidden encoded file path. The aspect ratio is read from searchFolder plus the relative path
     * and is only used to filter the packages shown in products mode.
     */
    private static String getImageContent(String filepath, int id, String contentType, boolean marked, String viewCode, String sf, String search, String view) {
        String s = "";
        double imgar = CSource.getAspectRatio(sf + filepath);
        try {
            s += "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/"
                    + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            //append random number to defeat browser image caching.
            //Added special support for original file names
            if (CFile.hasOriginal(sf + filepath)) {
                s += "&v=" + viewCode;
            }
            s += "\" onclick=\"showimage(" + id + ")\">";
            // Any watermark setting other than "Not Set!" adds an overlay div on top of the image;
            // the same test repeats for the fullscreen, preview and cart preview images.
            if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {

            } else {
                s += "<div class='imgwatermark' onclick='showimage(" + id + ")'>&nbsp;</div>";
            }
            // The thumbnail flag uses id "icon" plus the box id, while getMarked uses "full" plus
            // the id, so the page can update both flags separately.
            s += "<div class=\"imagedata\"><div class=\"flaglabel\" id=\"icon" + id + "\">";
            if (marked) {
                s += "<img src=\"/images/flag-on.png\" class=\"flagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
            } else {
                s += "<img src=\"/images/flag-off.png\" class=\"flagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
            }
            s += "</div>";
            s += CSource.getFilename(filepath);
            s += "</div></div>";
            // In products mode the fullscreen view is split into a left image area and a right
            // package panel from getPackages; otherwise the image fills the whole fullscreen
            // block.
            if (products) {
                s += "<div class=\"fullscreen\" id=\"" + id + "\">";
                s += "<div class=\"fullscreenleft\">";
                s += " <div class=\"fullscreenbutton\">\n"
                        + "     <button class=\"buttonSmallLight\" style=\"z-position: 9999;\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                //only include edit button is enabled by user
                if (CPrefs.getBooleanPref("editenabled")) {
                    // The search is escaped with SiteWorker.script because it is placed inside a
                    // single-quoted JavaScript string in the handler.
                    s += "     <button class=\"buttonSmallLight\" onclick=\"editimage(" + id + ",'" + SiteWorker.script(search) + "')\">EDIT</button>\n";
                }
                //only include revert button if image has been modified.
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + SiteWorker.script(search) + "')\">REVERT</button>";
                }
                s += " </div>";
                s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
                // Only the products-mode fullscreen image gets the "src" plus id attribute, which
                // gives page scripts a handle on the image being ordered.
                s += "<img id=\"src" + id + "\" class=\"fullscreenimage\" src=\"/images/image/"
                        + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s += URLEncoder.encode(filepath, "UTF-8");
                //append random number to defeat browser image caching.
                //Added special support for original file names
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "&v=" + viewCode;
                }
                s += "\" onclick=\"showpreview(" + id + ")\">";
                if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {

                } else {
                    s += "<div class='imgwatermark' onclick='showpreview(" + id + ")'>&nbsp;</div>";
                }
                s += getMarked(filepath, id, marked);
                s += "</div>";
                s += getPackages(id, imgar);
                s += "</div>";
            } else {
                s += "<div class=\"fullscreen\" id=\"" + id + "\">";
                s += " <div class=\"fullscreenbutton\">\n"
                        + "     <button class=\"buttonSmallLight\" style=\"z-position: 9999;\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
                //only include edit button is enabled by user
                if (CPrefs.getBooleanPref("editenabled")) {
                    s += "     <button class=\"buttonSmallLight\" onclick=\"editimage(" + id + ",'" + SiteWorker.script(search) + "')\">EDIT</button>\n";
                }
                //only include revert button if image has been modified.
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "<button class=\"buttonSmallLight\" onclick=\"revertimage(" + id + ",'" + SiteWorker.script(search) + "')\">REVERT</button>";
                }
                s += " </div>";
                s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
                s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
                s += "<img class=\"fullscreenimage\" src=\"/images/image/"
                        + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
                s += URLEncoder.encode(filepath, "UTF-8");
                //append random number to defeat browser image caching.
                if (CFile.hasOriginal(sf + filepath)) {
                    s += "&v=" + viewCode;
                }
                s += "\" onclick=\"showpreview(" + id + ")\">";
                if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {

                } else {
                    s += "<div class='imgwatermark' onclick='showpreview(" + id + ")'>&nbsp;</div>";
                }
                s += getMarked(filepath, id, marked);
                s += "</div>";
            }
            s += "<div class=\"preview\" id=\"preview" + id + "\">";
            s += "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s += "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s += "<img class=\"previewImg\" src=\"/images/image/"
                    + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s += URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s += "&v=" + viewCode;
            }
            s += "\" onclick=\"hidepreview(" + id + ")\">";
            if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {

            } else {
                s += "<div class='imgwatermark' onclick='hidepreview(" + id + ")'>&nbsp;</div>";
            }
            s += "</div>";
            s += "<div class=\"preview\" id=\"cartpreview\">";
            s += "<img class=\"previewImg\" id=\"cartpreviewimg\" src=\"\" onclick=\"hidecartpreview()\">";
            if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {

            } else {
                s += "<div class='imgwatermark' onclick='hidecartpreview()'>&nbsp;</div>";
            }
            s += "</div>";
            // The encoded path is stored in a hidden div keyed by id, so page scripts can find the
            // file for a box from its id alone.
            s += "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
            // When the view parameter matches this path (ignoring case), a script opens this image
            // fullscreen as soon as the page loads; for example view "2024/a.jpg" opens the box
            // whose path is "2024/a.jpg".
            if (filepath.equalsIgnoreCase(view)) {
                s += addView(id);
            }
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        return s;
    }

    /**
     * Builds the flag and file name shown under the fullscreen image; the flag image calls
     * markImage or unmarkImage with the path and id, matching the thumbnail flag.
     */
    private static String getMarked(String filepath, int id, boolean marked) {
        String s = "";
        s += "<div class=\"fullscreenimagedata\"><div class=\"flaglabel\" id=\"full" + id + "\">";
        if (marked) {
            s += "<img src=\"/images/flag-on.png\" class=\"fullscreenflagimg\" onclick=\"unmarkImage('" + filepath + "','" + id + "')\">";
        } else {
            s += "<img src=\"/images/flag-off.png\" class=\"fullscreenflagimg\" onclick=\"markImage('" + filepath + "','" + id + "')\">";
        }
        s += "</div>";
        s += CSource.getFilename(filepath);
        s += "</div>";
        return s;
    }

    /**
     * Uses an aspect ratio of 1, which is not greater than 1, so the portrait bounds are the ones
     * checked.
     */
    private static String getPackages(int id) {
        return getPackages(id, 1);
    }

    /**
     * Builds the right-side package panel: a button list, then one hidden tool panel per product
     * that the button opens. Any exception, such as a product with no price entry, is logged and
     * the partly built HTML is returned.
     */
    private static String getPackages(int id, double ar) {
        // "#0.00" keeps at least one integer digit and exactly two decimals, so 5 prints as "5.00"
        // and 0.5 as "0.50".
        NumberFormat priceFormatter = new DecimalFormat("#0.00");
        String s = "";
        boolean showProduct = true; // toggle if we show the product based on product size constraints.
        try {
            s += "<div class=\"fullscreenright\">";
            if (productList != null && productList.size() > 0) {
                s += "<div class=\"packagesBox\" id=\"productsbox" + id + "\">";
                for (int i = 0; i < productList.size(); i++) { //build the package buttons for the right side menu
                    TEProduct tp = productList.getElementAt(i);
                    showProduct = true; //reset
                    if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {
                        // Only in cart mode are products filtered by the image's aspect ratio. A
                        // ratio above 1 is checked against the landscape bounds and anything else
                        // against the portrait bounds; for ratio 1.5 with landscape bounds 1.2 to
                        // 1.6 the product is shown, with bounds 1.6 to 2.0 it is hidden.
                        if (ar > 1) {
                            if (ar > tp.landscape.maxaspectratio || ar < tp.landscape.minaspectratio) {
                                showProduct = false;
                            }
                        } else {
                            if (ar > tp.portrait.maxaspectratio || ar < tp.portrait.minaspectratio) {
                                showProduct = false;
                            }
                        }
                        if (showProduct) {
                            s += "<div class=\"shoppingButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\" " +
                                    "lminar=\"" + tp.landscape.minaspectratio + "\" lmaxar=\"" + tp.landscape.maxaspectratio + "\" " +
                                    "pminar=\"" + tp.portrait.minaspectratio + "\" pmaxar=\"" + tp.portrait.maxaspectratio + "\">";
                            s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" +  URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                            s += "<div class=\"shoppingButtonName\">" + tp.name + "</div>";
                            // The button price is the first entry of the product's price list, so
                            // every product needs at least one price entry.
                            s += "<div class=\"shoppingButtonPrice\">$" + priceFormatter.format(tp.price.get(0).price) + "</div>";
                            s += "</div>";
                        }
                    }else{
                        s += "<div class=\"productButton\" onclick=\"displayProductTools('" + id + "','" + tp.productid + "');\">";
                        s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" +  URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                        s += "<div class=\"productName\">" + tp.name + "</div>";
                        s += "</div>";                        
                    }
                }
                s += "</div>"; //close packageBox
                for (int i = 0; i < productList.size(); i++) { //build the product tools for the right side menu
                    TEProduct tp = productList.getElementAt(i);
                    // Element ids join the box id and product id with no separator; box id 4821
                    // and product id 7 give "producttools48217".
                    s += "<div class=\"packagesBox\" style=\"display: none;\" id=\"producttools" + id + tp.productid + "\">";
                    s += "<div class=\"productToolTitle\">";
                    s += "<img class=\"productButtonIcon\" src=\"/images/product/?file=" + URLEncoder.encode(tp.icon, "UTF-8") + "&folder=" +  URLEncoder.encode(tp.productfolder, "UTF-8") + "\">";
                    s += tp.name;
                    s += "</div>";
                    s += "<div style=\"position: relative;\" id=\"productoptions" + id + tp.productid + "\"></div>";
                    s += "<div>";
                    // Digital-download products have no quantity buttons, so their quantity stays
                    // at the starting value of 1.
                    if (tp.digitaldownload == null) {
                        s += "<div class=\"buttonRound\" onclick=\"decqty('" + id + tp.productid + "')\">-</div>";
                    }
                    s += "<div class=\"quantityBox\" id=\"quantity" + id + tp.productid + "\">1</div>";
                    if (tp.digitaldownload == null) {
                        s += "<div class=\"buttonRound\" onclick=\"incqty('" + id + tp.productid + "')\">+</div>";
                    }
                    if (tp.digitaldownload != null) {
                        s += "<div class=\"productInfo\">";
                        s += "<form name=\"ddform" + id + tp.productid + "\" id=\"ddform" + id + tp.productid + "\" action=\"#\" onsubmit=\"return false\">";
                        // A download type of "phone" (any case) asks for a mobile number; any
                        // other type asks for an email. The type is also stored in a hidden input
                        // for the submit script.
                        if (tp.digitaldownload.equalsIgnoreCase("phone")) {
                            s += "Mobile Number: ";
                        } else {
                            s += "Email: ";
                        }
                        s += "<input type=\"hidden\" name=\"ddtype" + id + tp.productid + "\" id=\"ddtypeid" + id + tp.productid + "\" value=\"" + tp.digitaldownload + "\">";
                        s += "<input  class=\"searchField\" type=\"text\" name=\"digitaldownload\" id=\"digitaldownloadid" + id + tp.productid + "\">";
                        s += "</form>";
                        s += "</div>";
                    }
                    if (CPrefs.getStringPref("shoppingcart").equalsIgnoreCase("true")) {
                        s += "<span class=\"productInfo\">";
                        s += " @ $<span id=\"price" + id + tp.productid + "\">";
                        s += priceFormatter.format(tp.price.get(0).price);
                        s += "</span></span>";
                        // This closes the quantity row opened above; the non-cart branch closes
                        // the same row separately.
                        s += "</div>";
                        s += "<div class=\"productToolTitle\">";
                        s += "Subtotal: $";
                        s += "<span id=\"subtotal" + id + tp.productid + "\"></span>";
                        // Shipping rates go into hidden divs for the page script and the shipping
                        // line is only shown when either the base or the per-item rate is above
                        // zero.
                        if (tp.baseshipping > 0 || tp.itemshipping > 0) {
                            s += "<div>";
                            s += "<div style=\"display: none;\" id=\"baseshipping" + id + tp.productid + "\">" + tp.baseshipping + "</div>";
                            s += "<div style=\"display: none;\" id=\"itemshipping" + id + tp.productid + "\">" + tp.itemshipping + "</div>";
                            s += "Shipping: $";
                            s += "<span id=\"shipping" + id + tp.productid + "\">0.00</span>";
                            s += "</div>";

                        }
                        s += "</div>"; //close subtotal
                        s += "<div class=\"shoppingToolButton\" onclick=\"addProductToCart('" + id + "','" + tp.productid + "','" + SiteWorker.script(search) + "')\">Add to Cart</div>";
                        s += "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid + "')\">Cancel</div>";
                        s += "</div>"; //close packageBox
                        // Runs decqty once when the panel is parsed, which sets up the price
                        // display for this product's tools.
                        s += "<script type=\"text/JavaScript\">decqty('" + id + tp.productid + "')</script>";
                    } else {
                        s += "</div>"; //close quantity row
                        s += "<div class=\"productToolButton\" onclick=\"printProduct('" + id + "','" + tp.productid + "','" + SiteWorker.script(search) + "')\">Print</div>";
                        s += "<div class=\"productToolButton\" onclick=\"closeProductTools('" + id + "','" + tp.productid + "')\">Cancel</div>";
                        s += "</div>"; //close packageBox                        
                    }
                }
            } else {
                // With products mode on but no products loaded, this message replaces the whole
                // button list.
                s += "There are no packages available";
            }
            s += "</div>"; //close fullscreenright.
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        return s;
    }

    /**
     * The timeout value is placed into the script without quotes, so it must already be a valid
     * JavaScript expression such as a number.
     */
    private static String setTimeout(String timeout) {
        String s = "<script type=\"text/JavaScript\">"
                + "startTimeout(" + timeout + ");"
                + "</script>";
        return s;
    }

    /**
     * Both arguments are inserted verbatim, so a URL must arrive already quoted as a JavaScript
     * string, as the checkoutcomplete caller does.
     */
    private static String setTimeout(String URL, String timeout) {
        String s = "<script type=\"text/JavaScript\">"
                + "setRefresh(" + URL + "," + timeout + ");"
                + "</script>";
        return s;
    }

    /**
     * Renders a product layout as a centered box of the layout's pixel size with one child per
     * layer in list order. Layer types other than textbox, graphic and image are ignored.
     */
    private static String getTeparLayers(TEPAR tepar, String folder, String productid) {
        String data = "";
        data += "<div class=\"playersid-" + productid + "\" style=\"position: relative; width: " + tepar.width + "px; height: " + tepar.height + "px; margin: 0px auto 0px auto;\">";
        for (int j = 0; j < tepar.layer.size(); j++) {
            TEPLayer teplayer = tepar.layer.get(j);
            if (teplayer.type.equalsIgnoreCase("textbox")) {
                data += "<div class=\"productlayer\">";
                data += "<div class=\"layertitle\">" + teplayer.prompt + "</div>";
                // Text entry is named after the layer's z-index, so each textbox layer needs a
                // distinct z-index to be read back on its own.
                data += "<textarea class=\"layertextarea\" name=\"layer" + teplayer.zindex + "\"></textarea>";
                data += "</div>";
            } else if (teplayer.type.equalsIgnoreCase("graphic")) {
                data += "<div style=\"position: absolute; top: " + teplayer.starty + "px; left: " + teplayer.startx + "px; "
                        + "width: " + teplayer.width + "px; "
                        + "height: " + teplayer.height + "px;"
                        + "\">";
                try {
                    // Graphic assets are loaded from the "assets" subfolder of the product folder;
                    // only the separator is URL-encoded here, the file name and folder are not. If
                    // this throws, the positioned div stays empty.
                    data += "<img src=\"/images/product/?file=" + teplayer.filename + "&folder=" + folder + URLEncoder.encode(File.separator, "UTF-8") +"assets" + "\" width=\"100%\">";
                } catch (Exception e) {
                    //folder exception going to skip this and let it be blank.
                }
                data += "</div>";
            } else if (teplayer.type.equalsIgnoreCase("image")) {
                data += "<div style=\"position: absolute; top: " + teplayer.starty + "px; left: " + teplayer.startx + "px; "
                        + "width: " + teplayer.width + "px; "
                        + "height: " + teplayer.height + "px; "
                        + "overflow: hidden;"
                        + "\">";
                // The image source is a placeholder token; the page script is expected to swap in
                // the customer's photo, and the overflow hidden on the parent crops it to the
                // layer size.
                data += "<img class=\"playersimgid-" + productid + "\" src=\"###IMAGEGOESHERE###\">";
                if (CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                    
                } else {
                    data += "<div class='imgwatermark'>&nbsp;</div>";
                }
                data += "</div>";
            }
        }
        data += "</div>"; //close players div.
        return data;
    }

    /**
     * Fills the CHECKOUTCONFIRMATION slot of the cart template with the confirmation form.
     */
    private static String getCart() {
        String data = CSource.getSiteSource("cart.html");
        // By default the name field is a hidden empty input, so the page script can still read
        // cartname when "collectname" is off.
        String content = "Are sure you want to checkout?<input type=\"hidden\" name=\"cartname\" id=\"cartname\" value=\"\">";
        if (CPrefs.getBooleanPref("collectname")) {
            content = "Please enter your name to complete the checkout process:<br>&nbsp;<br>\n"
                    + "            <input type=\"text\" class=\"searchField\" name=\"cartname\" id=\"cartname\" placeholder=\"Name\">";
        }
        content += "<input type=\"hidden\" name=\"shoppingcartenabled\" id=\"shoppingcartenabled\" value=\"yes\" >";
        // The shipping fields start hidden; the page script decides when to show them.
        content += "<div id=\"shippinginformationform\" style=\"display: none;\">";
            content += "<div class=\"messageTextSmall\">Shipping Address:</div>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingname\" id=\"shippingname\" placeholder=\"Shipping Name\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingstreet\" id=\"shippingstreet\" placeholder=\"Street Address\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingcity\" id=\"shippingcity\" placeholder=\"City\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingstate\" id=\"shippingstate\" placeholder=\"State\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingzip\" id=\"shippingzip\" placeholder=\"Zip Code\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingemail\" id=\"shippingemail\" placeholder=\"Email\"><br>\n";
            content += "<input type=\"text\" class=\"textFieldSmall\" name=\"shippingphone\" id=\"shippingphone\" placeholder=\"Phone\"><br>\n";
        content += "</div>";//end of shippingfields div
        // Shows the password field only under the same release code rule that go enforces for
        // checkoutcomplete; when the rule does not apply, no code is asked for or checked.
        if (CPrefs.getStringPref("releasecode").length() > 1 && !CPrefs.getStringPref("releasecode").equalsIgnoreCase("Not Set!")) {
            content += "<div class=\"messageTextSmall\">Release Code Required (Please see staff for assistance):</div>\n";
            content += "<input type=\"password\" class=\"textFieldSmall\" name=\"releasecode\" id=\"releasecode\">";
            content += "<input type=\"hidden\" id=\"releasecodeverify\" name=\"releaseCodeVerify\" value=\"\">";
        }
        data = SiteWorker.replaceContent("CHECKOUTCONFIRMATION", content, data);
        return data;
    }
    
    /**
     * Emits one hidden block per product keyed by its PLU code, holding id, name and the first raw
     * price. The price is not run through the price formatter, so 5.0 appears as "5.0".
     */
    private static String productInfo(){
        String s = "";
        if (productList != null && productList.size() > 0) { //build hidden product info blocks
            for (int i = 0; i < productList.size(); i++) {
                TEProduct tp = productList.getElementAt(i);
                s += "<div style=\"display: none;\" id=\"productinfo" + tp.plucode + "\">";
                s+= "<productid>" + tp.productid + "</productid>";
                s+= "<productname>" + tp.name + "</productname>";
                s+= "<productprice>" + tp.price.get(0).price + "</productprice>";
                s +="</div>";
            }
        }
        return s;
    }

    /**
     * Opens the given box fullscreen when the page loads; used for the image named by the view
     * parameter.
     */
    private static String addView(int id) {
        String s = "<script language=\"javascript\">";
        s += "showimage(" + id + ");";
        s += "</script>";
        return s;
    }

    /**
     * Links to the scan action with the current search, so the scan page can return with the new
     * code appended after a comma.
     */
    private static String addCode(String code) {
        String s = "";
        s += "<div class=\"addCodeTab\" onclick=\"window.location='/search/scan/?search=" + SiteWorker.script(code) + "'\">";
        s += "Add Code";
        s += "</div>";
        return s;
    }

    /**
     * Links to the manual addcode form with the current search, which showAddCode then keeps as
     * the prior search.
     */
    private static String addCodeManually(String code) {
        String s = "";
        s += "<div class=\"finishText\">";
        s += "<button class=\"buttonLight\" onclick=\"window.location='/search/addcode/?search=" + SiteWorker.script(code) + "'\">ADD CODE</button>";
        s += "</div>";
        return s;
    }

    /**
     * Builds the manual code entry form. The prior search is HTML-escaped into a hidden field; on
     * submit formatsearch puts it before the typed code with a comma, so prior "A1" and typed "B2"
     * search for "A1,B2".
     */
    private static String showAddCode(String code) {
        String s = " <div class=\"search\" style=\"width: 100%;\" onclick=\"focus();\" >\n"
                + "<form action=\"/search\" style=\"width: 100%; height: 100px;\" onclick=\"focus();\" onsubmit=\"formatsearch();\">\n"
                + "<input type=\"hidden\" name=\"priorsearch\" id=\"priorsearch\" value=\"" + SiteWorker.html(code) + "\">"
                + "<input class=\"searchField\" type=\"text\" name=\"search\" id=\"searchfield\"> <input type=\"submit\" class=\"buttonLight\" name=\"submit\" value=\"SEARCH\">\n"
                + "</form></div>";
        // Keys typed while the field is not focused are appended to it from their key codes, and
        // the field is focused after 500 ms, so typed or scanned input ends up in the field.
        s += "<script type=\"text/javascript\">\n"
                + "    setTimeout(\"$(\\\"#searchfield\\\").focus()\",500);\n"
                + "    //Capture keyboard input, and put into search field. \n"
                + "    $(document).keydown(function(event) {\n"
                + "        if (!$(\"#searchfield\").is(\":focus\")) {\n"
                + "            //alert(\"Key Pressed: \" + event.which);\n"
                + "            $(\"#searchfield\").val($(\"#searchfield\").val() + String.fromCharCode(event.which));\n"
                + "        }\n"
                + "    });\n";
        s += "    function focus() {\n"
                + "        $(\"#searchfield\").focus();\n"
                + "    }\n"
                + "</script>";
        // formatsearch returns true so the form still submits after the field is rewritten.
        s += "<script>function formatsearch() {$(\"#searchfield\").val($(\"#priorsearch\").val() + \",\" + $(\"#searchfield\").val());return true; }</script>";
        return s;
    }

}//end search class
