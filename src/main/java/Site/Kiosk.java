/*
 * Renders the kiosk's HTML pages and keeps each client's shopping cart as XML files on disk. Every
 * request enters through go, which picks a page from the path action, appends fragments from the
 * private builders to a header template, adds an optional inactivity timer and the footer, and
 * sends the result; the receipt, scan, date-search and no-images branches send their own output
 * and return early. A cart is a folder under the kiosk cart root named after the client's remote
 * address, holding one package XML per added package or product. The cart and receipt pages read
 * that folder back, and checkout copies its contents into print, fulfillment and order files
 * before emptying it. The static scm field carries the current code list from the search step into
 * the buttons built after it, and go is synchronized, so that field and the shared currency
 * formatter serve one request at a time.
 */
package Site;

import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.CSource;
import Common.CXml;
import Common.TEPKioskPackage;
import Common.TEPKioskPackageItem;
import Common.TEPReg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Kiosk {

    /**
     * Currency format for the default locale, used for every displayed price and total. As a
     * static instance it is shared by all page builds, and every caller runs inside the
     * synchronized go.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Comma-separated code list for the current search. The search case sets it before calling
     * searchCodes, searchCodes may replace it when the usefullcode preference is on, and the ADD
     * ANOTHER TICKET, ORDER and cart links are built from it afterwards, so their values depend on
     * that order.
     */
    static String scm;

    //search/orderbycode driver
    public static synchronized void go(Request request, Response response) {
        // Page markup built up by the chosen case. It stays null only for the receipt action,
        // which either replaces it with the receipt template or falls into checkout, where the
        // header is loaded.
        String data = null;
        // The action comes from the request path; codes, pcode and ac are the query values that
        // most cases pass on to the builders.
        String action = CNetwork.getAction(request.getPath());
        String imgcodes = CNetwork.getQuery("codes", request);
        String packagecode = CNetwork.getQuery("pcode", request);
        String ac = CNetwork.getQuery("ac", request);
        // acb is true only when ac equals y, ignoring case; select and addtocart then look the
        // package up in the a-la-carte list instead of the package list.
        boolean acb = false;
        if (ac != null) {
            acb = ac.equalsIgnoreCase("y");
        }

        // A request with no action gets the attract screen in the default case.
        if (action == null) {
            action = "default";
        }

        // Lowercased so that mixed-case links such as addProductToCart and deleteCart, used by the
        // order and cart pages, match the lowercase case labels.
        action = action.toLowerCase();
        // The receipt action skips the normal header because it either sends its own receipt
        // template or falls through to checkout, which loads the header itself.
        if (!action.equalsIgnoreCase("receipt")) {
            data = CSource.getSiteSource("header.html");
        }

        switch (action) {
            case "search":
                // priorsearch holds codes gathered on earlier tickets, while search is the code
                // just entered; it is trimmed and passed through CNetwork.getCodeFromURL before it
                // is merged.
                String priorsearch = CNetwork.getQuery("priorsearch", request);
                String searchtemp = CNetwork.getQuery("search", request);
                searchtemp = searchtemp.trim();
                String search = "";
                searchtemp = CNetwork.getCodeFromURL(searchtemp);
                //build code list
                if (priorsearch != null && priorsearch.length() > 1) {
                    String pscodes[] = priorsearch.split(",");
                    boolean used = false;
                    for (String pcode : pscodes) {
                        search = search + pcode + ",";
                        if (!used) {
                            used = pcode.equalsIgnoreCase(searchtemp);
                        }
                    }

                    // When the code was already in the list, only the trailing comma left by the
                    // copy loop is removed, so the code is not listed twice.
                    if (used) {
                        search = search.substring(0, search.length() - 1);
                    } else {
                        search = search + searchtemp;
                    }
                } else {
                    search = searchtemp;
                }
                
                // Set before searchCodes runs because searchCodes may overwrite scm, and the
                // buttons below must see the final value.
                scm = search;
                data = data + "<div style=\"margin: 0px 0px 0px 0px;\">\n"
                        + "         <img src=\"/images/SelectAPhoto_banner.png\" alt=\"Select Your Photo\"/>\n"
                        + "     </div>";
                data = data + "<div class=\"kiosksearchimagesgroup\">";
                // The scan header value lets searchCodes add a SCAN button on its no-codes path.
                data = data + searchCodes(search, CNetwork.getHeader(request, "PhotoTouch-Scan"));
                data = data + "</div>";
                data = data + "<div style=\"margin: 2px 0px 0px 0px;\">";
                //Return to Pay Point
                if (!CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Off")
                        && !CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Not Set!")) {
                    data = data + "<button name=\"goback\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/registrationorders/poslist/';return false;\">GO BACK</button>";
                } else {
                    data = data + "<button name=\"goback\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/';return false;\">GO BACK</button>";
                }
                data = data + " &nbsp; &nbsp; ";
                // ADD ANOTHER TICKET sends scm back to the start page as priorsearch, and the
                // start page carries it into its form, so the next search merges a new code into
                // this list.
                data = data + "<button name=\"add\" type=\"button\" class=\"kioskButtonWide\" onclick=\"window.location='/kiosk/start/?priorsearch=" + SiteWorker.script(scm) + "';return false;\">ADD ANOTHER TICKET</button>";
                data = data + " &nbsp; &nbsp; ";
                data = data + "<button name=\"Go Back\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order/?codes=" + SiteWorker.script(scm) + "';return false;\">ORDER</button>";
                data = data + "</div>";
                data = data + "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + SiteWorker.html(scm) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";

                break;
            // Order page: products, packages and a-la-carte sections, in that order. Each builder
            // returns an empty string when its list is empty, so that section is left out
            // completely.
            case "order":
                data = data + "<div><img src=\"/images/Selectpackage_banner.png\" alt='Select'></div>";
                data = data + "<div class=\"kioskpackagearea\">";
                data = data + orderProducts(imgcodes);
                data = data + orderPackages(imgcodes);
                data = data + orderAlacart(imgcodes);
                data = data + "<div class=\"kioskframeul\"><img src=\"/images/Box_UpLeft.png\"></div>";
                data = data + "<div class=\"kioskframell\"><img src=\"/images/Box_LowLeft.png\"></div>";
                data = data + "<div class=\"kioskframeur\"><img src=\"/images/Box_UpRight.png\"></div>";
                data = data + "<div class=\"kioskframelr\"><img src=\"/images/Box_LowRight.png\"></div>";
                data = data + "</div>";
                data = data + "<div style=\"margin-top: 50px;\">";
                data = data + "<button name=\"goback\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/search?search=" + SiteWorker.script(imgcodes) + "';return false;\">GO BACK</button>";
                data = data + "</div>";
                data = data + "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + SiteWorker.html(imgcodes) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";

                break;
            // Package builder page: packageItems lists the slots of the chosen package and
            // availableImages lists the photos that can fill them. acb selects the same list that
            // the order page link came from.
            case "select":
                data = data + "<div><img src=\"/images/BuildYourPackage_banner.png\" alt='Select'></div>";
                data = data + "<div class=\"kioskpackagearea\">";
                data = data + packageItems(packagecode, imgcodes, acb);
                data = data + availableImages(imgcodes);
                data = data + "</div>";
                data = data + "<div class=\"cartTab\"><a href=\"/kiosk/cart/?codes=" + SiteWorker.html(imgcodes) + "\"><img src=\"/images/cart.png/\" width=\"48\" height=\"48\"></a></div>";

                break;
            // A product goes straight into the cart with no slot selection. Any error text from
            // addProductToCart is emitted before the redirect markup that leads to the cart page.
            case "addproducttocart":
                data = data + addProductToCart(packagecode, request);
                data = data + CNetwork.redirect("/kiosk/cart/?codes=" + SiteWorker.script(imgcodes));

                break;

            // No break here: after the package is saved, control falls into the cart case, so the
            // same response shows the cart with the new package already in it.
            case "addtocart":
                data = data + addToCart(packagecode, request, acb);

            case "cart":
                data = data + getCart(request, imgcodes);
                data = data + "<div style=\"margin-top: 2%\">";
                data = data + "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order?codes=" + SiteWorker.script(imgcodes) + "'\" id=\"\">ORDER MORE</button>";
                data = data + " &nbsp; &nbsp; ";
                data = data + "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/deleteCart?codes=" + SiteWorker.script(imgcodes) + "'\" id=\"\">DELETE CART</button>";
                data = data + "</div>";
                break;

            // Removes one package file, picked by its id, then redirects back to the cart with the
            // same codes.
            case "deletepackage":
                deleteCartPackage(request, CNetwork.getQuery("packageid", request));
                data = data + CNetwork.redirect("/kiosk/cart/?codes=" + SiteWorker.script(imgcodes));
                break;

            // Empties this client's cart and returns to the order page with the codes kept.
            case "deletecart":
                deleteCart(request);
                data = data + CNetwork.redirect("/kiosk/order/?codes=" + SiteWorker.script(imgcodes));
                break;

            // With printreceipt on, the receipt page is sent through CNetwork.sendHeader together
            // with the checkout URL and a print header, and the method returns without adding the
            // timeout or footer. With printreceipt off, control falls into checkout.
            case "receipt":
                if (!CPrefs.getBooleanPref("printreceipt")) {
                    //no msg so emulate checkout

                } else {

                    data = CSource.getSiteSource("rcptheader.html");
                    data = data + getReceipt(request, imgcodes);
                    data = data + "</body></html>";
                    
                    // The receipt is read from the cart files, so the cart must not be cleared
                    // before this step; checkout clears it later.
                    CNetwork.sendHeader(response, data, "/kiosk/checkout/?codes=" + imgcodes + "", "text/html", 200, "PhotoTouch-Plus-Print", "Receipt");

                    return;
                }

            // Checkout writes the print files first, then the order file, both read from the cart
            // folder, and only then does deleteCart empty it; reversing that order would leave
            // nothing to save. The first entry of the codes list serves as the order number, for
            // example codes=A1,B2 gives order A1.
            case "checkout":
                // True only after the fall-through from receipt with printing off, where data is
                // still null and the header has not yet been loaded.
                if (action.equalsIgnoreCase("receipt")) {
                    //if we get here in the case of not printing the receipt then header has not been added yet
                    //add it now
                    data = CSource.getSiteSource("header.html");
                }
                //get order data
                String[] codes = imgcodes.split(",");
                //set print files
                savePrints(request);
                //set order file
                saveOrder(request, codes[0]);
                //thank you page
                data = data + "<div><img src=\"/images/ThankYou_box.png\"></div>";
                // The order number is HTML-escaped before it goes on the thank-you page.
                data = data + "<div class=\"ordernumber\">Order Number: " + SiteWorker.html(codes[0]) + "</div>";
                //remove files from cart
                deleteCart(request);
                //restart
                if (!CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Off")
                        && !CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("Not Set!")) {
                    // Same postlistkiosk rule as the GO BACK button on the search page.
                    data = data + "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/registrationorders/poslist/'\" id=\"\">CONTINUE</button>";
                } else {
                    data = data + "<button name=\"remove\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/'\" id=\"\">CONTINUE</button>";
                }
                break;

            // Sends the header plus the scan template through CNetwork.sendScan with a return URL
            // template whose [code] token stands for the scanned value, then returns without the
            // footer.
            case "scan":
                data = CSource.getSiteSource("header.html");
                data = data
                        + CSource.getSiteSource("scan.html");
                String returnURL = "/registrationorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);

                return;

            // Fills a registration code either from the scanned JSON (the id field of the d query
            // value) when manualcode is on, or by generating codes until one is free.
            case "scanreturn":
                TEPReg nreg = new TEPReg();
                data = CSource.getSiteSource("header.html");
                String newcode = "";
                if (CPrefs.getBooleanPref("manualcode")) {
                    newcode = CJson.parseJsonString(CNetwork.getQuery("d", request), "id");
                } else {
                    boolean gotcode = false;
                    //search for unique code
                    while (!gotcode) {
                        newcode = CNetwork.generateUniqueCode();
                        TEPReg treg = CDatabase.getRegistration(newcode);
                        if ((treg == null) || (treg.code == null)) {
                            gotcode = true;
                            CLog.log("Have code: " + newcode);
                        }
                    }
                }
                // The chosen code is stored on nreg, and the page then continues to the shared
                // timeout and footer.
                nreg.code = newcode;

                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
                break;

            case "resultsdt":
                // Builds the start and end of the search range as year-month-day hour:00:00 from
                // the separate form fields; minutes and seconds are always zero.
                String sd = CNetwork.getVariable("searchfieldsyy", request) + "-"
                        + CNetwork.getVariable("searchfieldsmm", request) + "-"
                        + CNetwork.getVariable("searchfieldsdd", request) + " "
                        + CNetwork.getVariable("searchfieldshh", request) + ":00:00";
                String ed = CNetwork.getVariable("searchfieldeyy", request) + "-"
                        + CNetwork.getVariable("searchfieldemm", request) + "-"
                        + CNetwork.getVariable("searchfieldedd", request) + " "
                        + CNetwork.getVariable("searchfieldehh", request) + ":00:00";
                
                // The date search walks the whole configured search folder, not the current-date
                // subfolder that the code search tries first.
                String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;

                CLog.log("Searching: " + searchFolder);

                DefaultListModel<String> imagelist = new DefaultListModel<>();
                DefaultListModel<String> images = CFile.searchFolderDT(searchFolder, sd, ed);
                // With no matches, the header and a message are sent without the footer or
                // timeout, and the method returns.
                if (images.size() == 0) {
                    data = data + "<div>No Images Found!</div>";
                    CNetwork.send(response, data, 200);
                    return;
                }

                data = data + "<div style=\"margin: 0px 0px 0px 0px;\">\n"
                        + "         <img src=\"/images/SelectAPhoto_banner.png\" alt=\"Select Your Photo\"/>\n"
                        + "     </div>";
                data = data + "<div class=\"kiosksearchimagesgroup\">";
                //dt search
                data = data + "<div class='kiosksearchimagesgroupstack'>";
                // Two images per stack: index 0 opens the first stack, odd indexes get a line
                // break, and each even index above 0 closes the stack and opens a new one. Five
                // images give stacks of 0-1, 2-3 and 4.
                for (int i = 0; i < images.size(); i++) {
                    if (i > 0 && (i % 2) == 0) {
                        data = data + "</div><div class='kiosksearchimagesgroupstack'>";
                    } else if (i > 0) {
                        data = data + "<br>";
                    }
                    // Empty viewCode, folder and search values mean no version parameter is added;
                    // the markup gives a SELECT button instead of ordering controls.
                    String ibd[] = imageBoxdt(images.getElementAt(i), "", "", "");
                    data = data + ibd[0];
                    imagelist.addElement(ibd[1]);
                }

                data = data + "</div>";
                //close div for kiosksearchimagesgroup
                data = data + "</div>";

                // scrollImages receives the ids gathered from each image box, in display order;
                // the list is cleared once the markup is built.
                data = data + CSource.scrollImages(imagelist);
                imagelist.clear();

                data = data + "<div style=\"margin: 2px 0px 0px 0px;\">";
                // This result page sends its own response and returns, so it gets no timeout or
                // footer.
                data = data + "<button name=\"scan\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/';return false;\">CANCAL</button>";
                data = data + " &nbsp; ";
                data = data + "<button name=\"scan\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/searchdt';return false;\">SEARCH AGAIN</button>";
                data = data + "</div>";
                CNetwork.send(response, data, 200);
                return;

            case "searchdt":
                // Form prefilled with a range from two hours ago to one hour ahead; it is sent at
                // once, without timeout or footer.
                data = data + searchByDateForm();

                CNetwork.send(response, data, 200);
                return;

                case "start":
                // The scan header and any prior code list decide what the start page shows.
                String psearch = CNetwork.getQuery("priorsearch", request);
                String scanner = CNetwork.getHeader(request, "PhotoTouch-Scan");
                data = data + CSource.getSiteSource("kioskstart.html");
                
                // The priorsearch placeholder is always replaced, with an empty string when there
                // is no prior list, so the raw token never reaches the page. Like the search
                // merge, a value of length 1 counts as no list.
                if (psearch != null && psearch.length() > 1) {
                    data = SiteWorker.replaceContent("priorsearch", SiteWorker.html(psearch), data);
                    data = data + "<div>Current Code(s): " + SiteWorker.html(psearch) + "</div>";
                } else {
                    data = SiteWorker.replaceContent("priorsearch", "", data);
                }

                //Set up Scan Stuff
                if (scanner != null && scanner.equalsIgnoreCase("yes")) {
                    data = data + "<button name=\"scan\" type=\"button\" class=\"kioskbutton\" onclick=\"window.location='/search/scan/';return false;\">SCAN</button>";
                }
                // The date SEARCH link appears only when the enablesearch preference is on.
                if (CPrefs.getBooleanPref("enablesearch")) {
                    data = data + "<div class=\"kiosksearch\"><div class=\"kioskNavButton\" onclick=\"location.href='/kiosk/searchdt'\">SEARCH</div></div> ";
                }
                break;

            // Attract screen: any leftover cart for this client is removed first, so a new
            // customer starts empty.
            default:
                deleteCart(request);
                // If screensaver images exist, nextInt picks an index from 0 to size-1, and that
                // image becomes the page background through an inline script.
                DefaultListModel screens = CFile.getFolderImages(Config.KIOSK_SCREENSAVERS);
                if (screens.size() > 0) {
                    Random rn = new Random();
                    int rs = rn.nextInt(screens.size());
                    data = data
                            + "<script>$('body').css(\"background-image\",\"url('/images/kioskscreensaver/?path=" + screens.get(rs) + "')\");</script>";
                }

                //Main Menu Code
                data = data + "<div class=\"fullscreenbutton\" onclick=\"location.href='/kiosk/start/'\">&nbsp;</div>";
                // Reloads the attract screen every 10000 ms, which picks a new random background
                // each time.
                data = data + "<script>setTimeout(\"location.href = '/kiosk/';\",10000);</script>";
                break;

        }

        // A timeout of 0, an empty value or Not Set! turns the inactivity timer off; any other
        // value is passed to startKioskTimeout as it stands.
        String timeout = CPrefs.getStringPref("timeout");

        if (timeout.equalsIgnoreCase("0") || timeout.length() <= 0 || timeout.equalsIgnoreCase("Not Set!")) {
            //turned off so just don't show anything
        } else {
            data = data + setTimeout(timeout);
        }

        // Every path that reaches here gets the kiosk footer; cases that returned early did not.
        data = data + CSource.getSiteSource("kioskfooter.html");

        CNetwork.send(response, data, 200);

    }

    //handles search results
    private static String searchCodes(String codes, String scanner) {
        // One view code is generated per call and shared by all images on the page; it is added as
        // the v parameter only to images that have an original on disk.
        String viewCode = CNetwork.generateCode(8);
        String searchbase = "";
        String content = "";
        // A null code list returns an error plus the start template, with a SCAN button when the
        // scan header equals yes.
        if (codes == null) {
            content = content + "<div>Error! No Images Found!</div>";
            content = content + CSource.getSiteSource("kioskstart.html");

            if (scanner != null && scanner.equalsIgnoreCase("yes")) {
                content = content + "<button name=\"scan\" type=\"button\" class=\"buttonLight\" onclick=\"window.location='/kiosk/scan/';return false;\">SCAN</button>";
            }
            return content;
        }

        // Whitespace at the ends and every tilde are removed before the codes are used for lookup.
        codes = codes.trim();
        codes = codes.replace("~", "");

        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        DefaultListModel<String> imagelist = new DefaultListModel<>();
        //searching existing barcodes
        DefaultListModel coderesult = CDatabase.searchId(codes);
        if (coderesult.size() > 0) {
            for (int j = 0; j < coderesult.size(); j++) {
                codes = codes + "," + coderesult.get(j).toString();
            }
        }

        // The current-date subfolder is searched first, and searchbase keeps that subfolder so
        // image paths stay relative to the search root.
        searchbase = CFile.currentDateFolder() + File.separator;
        String sf = searchFolder + CFile.currentDateFolder() + File.separator;
        DefaultListModel<String> images = CFile.searchFolder(sf, codes);
        // If today's folder has no match and searchtoday is not exactly true, ignoring case, the
        // whole search folder is searched again with no subfolder prefix.
        if (images.size() == 0 && !CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            sf = searchFolder;
            searchbase = "";
            images = CFile.searchFolder(sf, codes);
        }

        if (images.size() == 0) {
            content = content + "<div>No Images Found!</div>";
            return content;
        }

        // With usefullcode on, the code read from the first result's filename is put in front of
        // the list in scm, which the buttons in go then use.
        if (CPrefs.getBooleanPref("usefullcode")) {
            scm = CFile.getCodeFromFilename(CSource.getFilename(images.getElementAt(0))) + "," + codes;
        }

        content = content + "<div class='kiosksearchimagesgroupstack'>";
        // Same two-per-stack layout as the date search results.
        for (int i = 0; i < images.size(); i++) {
            if (i > 0 && (i % 2) == 0) {
                content = content + "</div><div class='kiosksearchimagesgroupstack'>";
            } else if (i > 0) {
                content = content + "<br>";
            }
            // Each box gets the search root so it can check for an original, and the full code
            // list so its ORDER and REVERT links keep the search.
            String ibd[] = imageBox(searchbase + images.getElementAt(i), viewCode, searchFolder, codes);
            content = content + ibd[0];
            imagelist.addElement(ibd[1]);
        }

        content = content + "</div>";

        content = content + CSource.scrollImages(imagelist);
        imagelist.clear();

        return content;
    }

    /**
     * Lists the packages from CProducts.getKioskPackages, each with a SELECT button that opens the
     * builder page with the package code and the current codes; an empty list drops the whole
     * section, title included.
     */
    private static String orderPackages(String codes) {

        String response = "<div class='kioskpackagelist'><div class='kioskpackagetitle'><img src='/images/Packages_Icon.png' class=\"kiosktitleicon\">Packages</div>";

        DefaultListModel<TEPKioskPackage> packages = CProducts.getKioskPackages();

        if (packages.size() < 1) {
            return "";
        }

        for (int i = 0; i < packages.size(); i++) {
            TEPKioskPackage tkp = packages.get(i);
            response = response + "<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/select/?codes=" + SiteWorker.script(codes) + "&pcode=" + tkp.code + "'\">SELECT</button>";
            // Title and price come from the package definition; the price goes through the shared
            // currency formatter.
            response = response + "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div></div>";
        }

        response = response + "</div>";

        return response;
    }

    /**
     * Lists a-la-carte entries from the a-la-carte folder; the ADD link adds ac=y so that select
     * and addtocart look the code up in the a-la-carte list.
     */
    private static String orderAlacart(String codes) {

        String response = "<div class='kioskpackagelist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Ala Cart</div>";

        DefaultListModel<TEPKioskPackage> packages = CProducts.getKioskPackages(Config.KIOSK_ALACART_FOLDER);

        if (packages.size() < 1) {
            return "";
        }

        for (int i = 0; i < packages.size(); i++) {
            TEPKioskPackage tkp = packages.get(i);
            response = response + "<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/select/?codes=" + SiteWorker.script(codes) + "&pcode=" + tkp.code + "&ac=y'\">ADD</button>";
            response = response + "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div></div>";
        }

        response = response + "</div>";

        return response;
    }

    /**
     * Lists products from the products folder; ADD goes straight to addProductToCart, skipping the
     * photo selection page.
     */
    private static String orderProducts(String codes) {

        String response = "<div class='kioskproductlist'><div class='kioskpackagetitle'><img src='/images/ALaCarte_Icon.png'  class=\"kiosktitleicon\">Products</div>";

        DefaultListModel<TEPKioskPackage> packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);

        if (packages.size() < 1) {
            return "";
        }

        for (int i = 0; i < packages.size(); i++) {
            TEPKioskPackage tkp = packages.get(i);
            response = response + "<div><button name=\"add\" type=\"button\" class=\"kioskButtonSmall\" onclick=\"window.location='/kiosk/addProductToCart/?codes=" + SiteWorker.script(codes) + "&pcode=" + tkp.code + "&ac=y'\">ADD</button>";
            response = response + "<div class=\"ilt\">" + tkp.title + " " + formatter.format(tkp.price) + "</div></div>";
        }

        response = response + "</div>";

        return response;
    }

    /**
     * @param search - original search for order
     */
    private static String[] imageBox(String filepath, String viewCode, String sf, String search) {
        // Returns a pair: element 0 is the box markup and element 1 is its random id, which the
        // caller collects for scrollImages and which the markup uses to tie the thumbnail, viewer,
        // preview and hidden path together.
        int id = CFile.getRandomNumber();
        boolean marked = CXml.fileMarked(filepath);
        String s = "<div class=\"imgBox\">";

        String contentType = CSource.getContentType(filepath);

        // A content type starting with video gets the video player markup; anything else is
        // treated as an image.
        if (contentType.startsWith("video")) {
            s = s + getVideoContent(filepath, id, contentType, marked);
        } else {
            s = s + getImageContent(filepath, id, marked, viewCode, sf, search);
        }
        s = s + "</div>";
        String[] rts = new String[2];
        rts[0] = s;
        rts[1] = String.valueOf(id);

        return rts;
    }

    /**
     * Builds a thumbnail, favorite heart, filename, a full-screen viewer with CLOSE, EDIT, REVERT
     * and ORDER, previous and next areas, a preview overlay, an empty cart preview and a hidden
     * encoded path. Element ids built from id, such as favicon, preview and filepath plus id, are
     * what the page scripts address.
     */
    private static String getImageContent(String filepath, int id, boolean marked, String viewCode, String sf, String search) {
        String s = "";
        try {
            // The image URL carries the bare filename in the path and the URL-encoded relative
            // path in the filename parameter.
            s = s + "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            // sf plus filepath is the full path on disk. When an original exists, the same check
            // adds the view code to each of the three image URLs and shows REVERT.
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "&v=" + viewCode;
            }

            s = s + "\" onclick=\"showimage(" + id + ")\">";
            // A watermark overlay is added only when a watermark file is configured, that is, when
            // the preference is not Not Set!.
            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' onclick='showimage(" + id + ")'>&nbsp;</div>";
            }
            //favorite marker
            s = s + "<div class=\"kioskfavicon\" id=\"favicon" + id + "\">";
            // A marked file shows a filled heart that calls unmarkKImage; an unmarked one shows an
            // empty heart that calls markKImage. Both receive the raw path and the id.
            if (marked) {
                s = s + "<img src=\"/images/heart_filled.png\" onclick=\"unmarkKImage('" + filepath + "','" + id + "')\">";
            } else {
                s = s + "<img src=\"/images/heart_notfilled.png\" onclick=\"markKImage('" + filepath + "','" + id + "')\">";
            }
            s = s + "</div>";
            //image filename
            s = s + "<div class=\"kioskimagedata\">";
            s = s + CSource.getFilename(filepath);
            s = s + "</div>";
            //browser
            s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
            s = s + " <div class=\"fullscreenbutton\" style='z-index: 555; height: 5%;'>\n"
                    + "     <button class=\"kioskButton\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";
            if (CPrefs.getBooleanPref("editenabled")) {
                // EDIT appears only when editenabled is on; it passes the view code, encoded path
                // and id, with a return location that reruns this search.
                s = s + "<button class=\"kioskButton\" onclick=\"location='/Edit/" + viewCode + "?filepath=" + URLEncoder.encode(filepath, "UTF-8") + "&id=" + id + "&returnloc=" + URLEncoder.encode("/kiosk/search?search=" + search) + "';\">EDIT</button>\n";
            }
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "<button class=\"kioskButton\" onclick=\"revertkioskimage(" + id + ",'" + SiteWorker.script(search) + "')\">REVERT</button>";
            }
            s = s + "<button name=\"orderimgbutton\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order/?codes=" + SiteWorker.script(search) + "'\" id=\"cancelbutton\" style=\"display: inline-block;\">ORDER</button>";
            s = s + " </div>";
            s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s = s + "<div style=\"position: relative; height: 100%;\">";
            s = s + "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "&v=" + viewCode;
            }
            s = s + "\" onclick=\"showpreview(" + id + ")\">";
            s = s + "<div class=\"kioskimagedata\">" + CSource.getFilename(filepath) + "</div>";

            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' style='' onclick=\"showpreview(" + id + ")\">&nbsp;</div>";
            }
            s = s + "</div>";
            s = s + "</div>";

            //preview
            s = s + "<div class=\"preview\" id=\"preview" + id + "\">";
            s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s = s + "<img class=\"previewImg\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "&v=" + viewCode;
            }
            s = s + "\" onclick=\"hidepreview(" + id + ")\">";
            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' onclick=\"hidepreview(" + id + ")\">&nbsp;</div>";
            }

            s = s + "</div>";

            //cart preview
            s = s + "<div class=\"preview\" id=\"cartpreview\">";

            s = s + "<img class=\"previewImg\" id=\"cartpreviewimg\" src=\"\" onclick=\"hidecartpreview()\">";

            s = s + "</div>";

            //hidden file path
            s = s + "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure the stack trace is logged and whatever markup was built so
            // far is returned.
            CLog.logStackTrace(ex);
        }

        return s;
    }

    /**
     * Same two-element result as imageBox, but images use the date-search content builder.
     */
    private static String[] imageBoxdt(String filepath, String viewCode, String sf, String search) {
        int id = CFile.getRandomNumber();

        boolean marked = CXml.fileMarked(filepath);
        String s = "<div class=\"imgBox\">";

        String contentType = CSource.getContentType(filepath);

        if (contentType.startsWith("video")) {
            s = s + getVideoContent(filepath, id, contentType, marked);
        } else {
            s = s + getImageContentdt(filepath, id, marked, viewCode, sf, search);
        }
        s = s + "</div>";
        String[] rts = new String[2];
        rts[0] = s;
        rts[1] = String.valueOf(id);

        return rts;
    }

    /**
     * Date-search variant: no favorite heart, no preview overlay, and the viewer offers SELECT,
     * which starts a code search for the code read from the filename.
     */
    private static String getImageContentdt(String filepath, int id, boolean marked, String viewCode, String sf, String search) {
        String s = "";
        try {
            s = s + "<img class=\"imgIcon\" style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "&v=" + viewCode;
            }

            s = s + "\" onclick=\"showimage(" + id + ")\">";
            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' onclick='showimage(" + id + ")'>&nbsp;</div>";
            }

            //image filename
            s = s + "<div class=\"kioskimagedata\">";
            s = s + CSource.getFilename(filepath);
            // The code for SELECT comes from the filename through CFile.getCodeFromFilename and is
            // placed in the link without escaping.
            String imgcodedt = CFile.getCodeFromFilename(CSource.getFilename(filepath));
            s = s + "</div>";
            //browser
            s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
            s = s + " <div class=\"fullscreenbutton\" style='z-index: 555; height: 5%;'>\n"
                    + "     <button class=\"kioskButton\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n"
                    + "     <button class=\"kioskButton\" onclick=\"window.location='/kiosk/search/?search=" + imgcodedt + "';return false;\">SELECT</button>\n";

            s = s + " </div>";
            s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s = s + "<div style=\"position: relative; height: 100%;\">";
            s = s + "<img class=\"fullscreenimage\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");
            if (CFile.hasOriginal(sf + filepath)) {
                s = s + "&v=" + viewCode;
            }
            s = s + "\">";
            s = s + "<div class=\"kioskimagedata\">" + CSource.getFilename(filepath) + "</div>";

            s = s + "<div class=\"kioskimagedata\">" + CSource.getFilename(filepath) + "</div>";
            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' style='' onclick=\"showpreview(" + id + ")\">&nbsp;</div>";
            }
            s = s + "</div>";
            s = s + "</div>";

            //hidden file path
            s = s + "<div style=\"display: none;\" id=\"filepath" + id + "\">" + URLEncoder.encode(filepath, "UTF-8") + "</div>";
        } catch (UnsupportedEncodingException ex) {
            CLog.logStackTrace(ex);
        }
        

        return s;
    }

    /**
     * Video box: a thumbnail player and a full-screen player, each with a poster image and a
     * single source, plus the same favorite, filename and navigation parts as images.
     */
    protected static String getVideoContent(String filepath, int id, String contentType, boolean marked) {
        String s = "";
        try {
            s = s + "<video class=\"imgIcon\" onclick=\"";
            // With videofullscreen exactly true, ignoring case, a tap opens the dedicated video
            // view; otherwise it opens the shared image viewer. setVideo is called in both cases.
            if (CPrefs.getStringPref("videofullscreen").equalsIgnoreCase("true")) {
                s = s + "showvideo";
            } else {
                s = s + "showimage";
            }
            // The poster is the video path with .jpg appended, so clip.mp4 uses clip.mp4.jpg for
            // both the URL name and the filename parameter.
            s = s + "(" + id + ");setVideo(" + id + ")\" poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8")
                    + ".jpg?filename="
                    + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";

            s = s + "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";

            s = s + URLEncoder.encode(filepath, "UTF-8");
            s = s + "\" type=\"" + contentType + "\">";
            s = s + "</video>";

            //favorite marker
            s = s + "<div class=\"kioskfavicon\" id=\"favicon" + id + "\">";
            if (marked) {
                s = s + "<img src=\"/images/heart_filled.png\" onclick=\"unmarkKImage('" + filepath + "','" + id + "')\">";
            } else {
                s = s + "<img src=\"/images/heart_notfilled.png\" onclick=\"markKImage('" + filepath + "','" + id + "')\">";
            }
            s = s + "</div>";
            //image filename
            s = s + "<div class=\"kioskimagedata\">";
            s = s + CSource.getFilename(filepath);
            s = s + "</div>";
            //browser
            s = s + "<div class=\"fullscreen\" id=\"" + id + "\">";
            s = s + " <div class=\"fullscreenbutton\">\n"
                    + "     <button class=\"kioskButton\" onclick=\"hideimage(" + id + ")\">CLOSE</button>\n";

            s = s + "</div>";
            s = s + "<div class=\"leftbutton\" onclick=\"previousimage(" + id + ")\" >&nbsp;</div>";
            s = s + "<div class=\"rightbutton\" onclick=\"nextimage(" + id + ")\">&nbsp;</div>";
            s = s + "<video class=\"fullscreenvideo\" id=\"video" + id + "\" controls poster=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8")
                    + ".jpg?filename="
                    + URLEncoder.encode(filepath, "UTF-8") + ".jpg\">";

            s = s + "<source src=\"/images/video/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8");

            s = s + "\" type=\"" + contentType + "\">";
            s = s + "</video>";
            s = s + "</div>";
        } catch (UnsupportedEncodingException ex) {
            // As with images, an encoding failure is logged and the partial markup is returned.
            CLog.logStackTrace(ex);
        }
        return s;
    }

    private static String selectMainImage() {
        // Returns an empty container with id selectedimagetoorder for a page script to fill.
        String s = "<div id=\"selectedimagetoorder\" class=\"kioskorderimg\"></div>";
        return s;
    }

    /**
     * Returns the relative paths of images whose names match the code list, after the same tilde
     * stripping and database id expansion as the search page.
     */
    private static DefaultListModel<String> getImageList(String codes) {
        codes = codes.trim();
        codes = codes.replace("~", "");
        //search existing barcodes
        DefaultListModel coderesult = CDatabase.searchId(codes);
        if (coderesult.size() > 0) {
            for (int j = 0; j < coderesult.size(); j++) {
                codes = codes + "," + coderesult.get(j).toString();
            }
        }
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";

        String sf = searchFolder;
        // Only today's subfolder is searched when searchtoday is true; unlike searchCodes there is
        // no fallback to the whole folder when it is empty.
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }

        return CFile.searchFolder(sf, codes);
    }

    /**
     * Photo picker for the package builder: marked favorites first, then a SHOW MORE button, then
     * the unmarked photos in hidden stacks. Each photo gets a random id, collected both for
     * scrollImages and for a pipe-separated list such as |123|456 in a hidden element.
     */
    private static String availableImages(String codes) {
        String content = "";
        if (codes == null) {
            content = content + "<div>Error! No Images Found!</div>";
            content = content + CSource.getSiteSource("kioskstart.html");
            return content;
        }

        content = "<div id=\"kioskgroupimages\" class=\"kioskimggroup\">";

        //search existing barcodes
        DefaultListModel coderesult = CDatabase.searchId(codes);
        // Database ids are appended here, and getImageList expands the list again from the already
        // expanded value.
        if (coderesult.size() > 0) {
            for (int j = 0; j < coderesult.size(); j++) {
                codes = codes + "," + coderesult.get(j).toString();
            }
        }

        DefaultListModel<String> imagelist = new DefaultListModel<>();
        String searchFolder = CPrefs.getStringPref("searchfolder") + File.separator;
        String searchbase = "";
        String sf = searchFolder;
        // searchbase is worked out with the same rule as getImageList, so prefixing it rebuilds a
        // path relative to the search root.
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            searchbase = CFile.currentDateFolder() + File.separator;
            sf = searchFolder + CFile.currentDateFolder() + File.separator;
        }

        DefaultListModel<String> images = getImageList(codes);

        String idlist = "";

        //marked images first
        content = content + "<div class='kioskimagestack'>";
        int stack = 0;
        boolean nomarkedimages = false;
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (CXml.fileMarked(filepath)) {
                // Stacks hold two photos: the third marked photo, with stack equal to 2, closes
                // the first stack and opens a new one.
                if (stack > 0 && (stack % 2) == 0) {
                    content = content + "</div><div class='kioskimagestack'>";
                }
                int id = CFile.getRandomNumber();
                content = content + kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                idlist = idlist + "|" + String.valueOf(id);
                stack++;
            }
        }

        // No marked photo was added, so the hidden stacks will be revealed at once below.
        if (imagelist.size() < 1) {
            nomarkedimages = true;
        }

        //show button
        content = content + "</div><div class='kioskimagestack showmoreimages'>";
        // The SHOW MORE button calls showmoreimages, which the page script uses to reveal the
        // stacks with the moreimagestoshow class.
        content = content + "<button name=\"showmpre\" type=\"button\" class=\"kioskButton\" onclick=\"showmoreimages()\" style='margin: 100px 20px 20px 20px;'>SHOW MORE</button>";
        //unmarked images start hidden
        content = content + "</div><div class='kioskimagestack moreimagestoshow' style=\"display: none;\">";

        // The counter restarts so that unmarked photos also start a new stack every two, and each
        // new stack is hidden with the moreimagestoshow class.
        stack = 0;
        for (int i = 0; i < images.size(); i++) {
            String filepath = searchbase + images.getElementAt(i);
            if (!CXml.fileMarked(filepath)) {
                if (stack > 0 && (stack % 2) == 0) {
                    content = content + "</div><div class='kioskimagestack moreimagestoshow'  style=\"display: none;\">";
                }
                int id = CFile.getRandomNumber();
                content = content + kioskImage(filepath, String.valueOf(id));
                imagelist.addElement(String.valueOf(id));
                idlist = idlist + "|" + String.valueOf(id);
                stack++;
            }
        }

        // With no favorites, or when ordersignorefavorites is on, an inline script reveals all
        // photos as soon as the page loads.
        if (nomarkedimages || CPrefs.getBooleanPref("ordersignorefavorites")) {
            content = content + "<script>showmoreimages();</script>";
        }

        content = content + "</div></div>";

        //image id list
        content = content + "<div style=\"display: none;\" id=\"imageidlist\">" + idlist + "</div>";

        // Ids from both passes, favorites first, go to scrollImages.
        content = content + CSource.scrollImages(imagelist);
        imagelist.clear();

        //hold the current image path
        content = content + "<div style=\"display: none;\" id=\"selectedimagepath\"></div>";

        return content;
    }

    /**
     * Returns one tappable picker image whose element id is the given id, with a hidden checkmark
     * whose id is that id plus -tick, and a watermark overlay when one is configured.
     */
    private static String kioskImage(String filepath, String id) {

        String s = "";
        // For an mp4 file the poster image is shown instead, by appending .jpg to the path.
        if (CSource.getExtension(filepath).equalsIgnoreCase("mp4")) {
            filepath = filepath + ".jpg";
        }
        try {
            s = "<div style='position: relative;'><img style=\"image-orientation: from-image\" src=\"/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=";
            s = s + URLEncoder.encode(filepath, "UTF-8") + "\" ";
            s = s + "class=\"kioskimgs\" onclick=\"kimage(" + id + ");\" id=\"" + id + "\">";
            s = s + "<img style=\"position: absolute; top: 40%; right: 45%; display: none;\" src=\"/images/Checkmark.png\" id=\"" + id + "-tick\">";
            if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                s = s + "<div class='imgwatermark' onclick=\"kimage(" + id + ");\">&nbsp;</div>";
            }
            s = s + "</div>";
        } catch (Exception e) {

        }

        // If any exception occurs, the result is whatever was assembled before the failure, which
        // may be an empty string.
        return s;
    }

    /**
     * Uses the regular package list, not the a-la-carte one.
     */
    private static String packageItems(String pcode, String imgcodes) {
        return packageItems(pcode, imgcodes, false);
    }

    /**
     * Lists each slot of the package as a tappable box carrying its item code, name and minar and
     * maxar values, followed by CONTINUE, CANCEL and a title with the price. A missing package or
     * one with no items returns plain error text without the wrapper div.
     */
    private static String packageItems(String pcode, String imgcodes, boolean alacart) {
        String response = "<div class='kioskitems' id='kioskitems'>";
        TEPKioskPackage tkp = getKioskPackageFromCode(pcode, alacart);

        if (tkp == null) {
            return "Error Finding Package!";
        }

        if (tkp.items.size() < 1) {
            return "Error! No Items Found";
        }

        int rid = 0;
        int firstid = 0;
        for (int j = 0; j < tkp.items.size(); j++) {
            // Each slot gets a random id that is used in its element ids. The first one is kept so
            // the document-ready script can select the first slot automatically.
            rid = CFile.getRandomNumber();
            if (firstid == 0) {
                firstid = rid;
            }
            TEPKioskPackageItem tkpi = tkp.items.get(j);
            response = response + "<div id=\"" + rid + "-packageitem\" minar=\"" + tkpi.minar + "\" maxar=\"" + tkpi.maxar + "\" class=\"kioskitem\" plucode=\"" + tkpi.code + "\" name=\"" + tkpi.name + "\" onclick=\"kimage2('" + rid + "')\">";
            response = response + tkpi.name;
            response = response + "<div class=\"kioskpackagedone\" id=\"" + rid + "-packageitemdone\"><img src=\"/images/Question_picicon.png\"></div>";
            response = response + "<div class=\"kselectedimage\" style=\"display: none\" id=\"" + rid + "-selectedimage\"></div>";
            response = response + "</div>";
        }

        // The a-la-carte flag is passed to kioskaddtocart as y or n, so the later addtocart
        // request looks the code up in the same list the builder used.
        String ac = alacart ? "y" : "n";

        response = response + "<div style=\"text-align: center; margin-top: 20px;\">";
        // CONTINUE starts hidden, with display none.
        response = response + "<button name=\"continue\" type=\"button\" class=\"kioskButton\" onclick=\"kioskaddtocart('" + SiteWorker.script(imgcodes) + "','" + pcode + "','" + ac + "')\" id=\"continuebutton\" style=\"display: none;\">CONTINUE</button>";
        response = response + "</div><div style=\"text-align: center; margin-top: 20px;\">";
        response = response + "<button name=\"cancel\" type=\"button\" class=\"kioskButton\" onclick=\"window.location='/kiosk/order/?codes=" + SiteWorker.script(imgcodes) + "'\" id=\"cancelbutton\" style=\"display: inline-block;\">CANCEL</button>";
        response = response + "</div>";
        response = response + "</div>";
        // On document ready kimage2 is called with the first slot id.
        response = response + "<script>$(document).ready(function() {kimage2(" + String.valueOf(firstid) + ")});</script>";
        response = response + "<div class=\"kioskpackageinfo\">" + tkp.title + ": " + formatter.format(tkp.price) + "</div>";

        return response;
    }

    //build product into a package
    private static String addProductToCart(String packagecode, Request request) {

        // Looks up the product and turns it into a cart package holding a single item of quantity
        // 1, copied from the product's first item. The product must define at least one item,
        // because get(0) fails on an empty list.
        TEPKioskPackage tkp = getKioskProductFromCode(packagecode);

        if (tkp == null) {
            return "Error Finding Package!";
        }

        // Cart ids are built from a PRD prefix plus a random number. That id is also the file
        // name, so it is what the DELETE link later removes.
        tkp.id = "PRD" + Integer.toString(CFile.getRandomNumber());

        TEPKioskPackageItem tkpii = tkp.items.get(0);
        TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
        // The item list is cleared after the first item has been read into tkpii, so only the new
        // single item is saved.
        tkp.items.clear();
        tkpi.id = "ITM" + Integer.toString(CFile.getRandomNumber());
        tkpi.code = tkpii.code;
        tkpi.quantity = 1;
        tkpi.name = tkpii.name;
        tkp.items.addElement(tkpi);

        // The cart folder is keyed by the client's remote address, so each kiosk client has its
        // own cart.
        String saveFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request);

        CXml.saveDataFile(saveFolder + File.separator + tkp.id + ".xml", CXml.generateKioskPackageXML(tkp, CNetwork.getRemoteAddress(request)));

        return "";
    }

    //adds final product to cart xml file
    private static String addToCart(String packagecode, Request request, boolean acb) {

        // Builds a package from the client's slot choices and saves it as a new cart file whose
        // name comes from a PKG id.
        String imgurl = "";

        // items has the form code,imageurl,name with entries separated by semicolons, for example
        // P1,/images/image/a.jpg?filename=x%2Fa.jpg,8x10. Each entry needs at least three
        // comma-separated parts, or parts[1] or parts[2] fails.
        String itemstoadd = CNetwork.getQuery("items", request);

        TEPKioskPackage tkp = getKioskPackageFromCode(packagecode, acb);

        if (tkp == null) {
            return "Error Finding Package!";
        }

        //clear items
        tkp.items = new DefaultListModel<>();
        //items are separated by ';', each item is code,imageurl,name
        tkp.id = "PKG" + Integer.toString(CFile.getRandomNumber());
        // The first code in the request's code list is stored as the package image code; checkout
        // copies it into each print file.
        tkp.imgcode = CProducts.firstCode(CNetwork.getQuery("codes", request));
        String items[] = itemstoadd.split(";");
        for (String item : items) {
            String parts[] = item.split(",");
            imgurl = parts[1];
            TEPKioskPackageItem tkpi = new TEPKioskPackageItem();
            tkpi.id = "ITM" + Integer.toString(CFile.getRandomNumber());
            tkpi.code = parts[0];
            // imgpath is the filename parameter taken from the slot's image URL, in the example
            // above the value given after filename=.
            tkpi.imgpath = CNetwork.getVariable("filename", imgurl);
            tkpi.quantity = 1;
            tkpi.name = parts[2];
            tkp.items.addElement(tkpi);
        }

        // The full list of matching images is saved with the package; checkout later adds it to
        // each print file.
        tkp.images = getImageList(CNetwork.getQuery("codes", request));

        String saveFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request);

        // The date subfolder prefix is recorded only when searchtoday is true, matching the
        // relative paths that getImageList produced.
        if (CPrefs.getStringPref("searchtoday").equalsIgnoreCase("true")) {
            tkp.searchBase = CFile.currentDateFolder() + File.separator;
        }

        CXml.saveDataFile(saveFolder + File.separator + tkp.id + ".xml", CXml.generateKioskPackageXML(tkp, CNetwork.getRemoteAddress(request)));

        return "";
    }

    /**
     * Looks in the regular package list.
     */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode) {
        return getKioskPackageFromCode(pcode, false);
    }

    /**
     * Returns the first package whose code equals pcode, ignoring case, from the a-la-carte list
     * or the package list; null when the list is empty or nothing matches.
     */
    private static TEPKioskPackage getKioskPackageFromCode(String pcode, boolean alacart) {
        TEPKioskPackage tkp = null;

        DefaultListModel<TEPKioskPackage> packages = (alacart) ? CProducts.getKioskAlaCart() : CProducts.getKioskPackages();

        if (packages.size() < 1) {
            return null;
        }

        for (int i = 0; i < packages.size(); i++) {
            tkp = packages.get(i);
            if (tkp.code.equalsIgnoreCase(pcode)) {
                return tkp;
            }
        }

        return null;
    }

    /**
     * Same first-match, case-insensitive lookup, but in the products folder list.
     */
    private static TEPKioskPackage getKioskProductFromCode(String pcode) {

        TEPKioskPackage tkp = null;
        DefaultListModel<TEPKioskPackage> packages = CProducts.getKioskPackages(Config.KIOSK_PRODUCTS_FOLDER);

        if (packages.size() < 1) {
            return null;
        }

        for (int i = 0; i < packages.size(); i++) {
            tkp = packages.get(i);
            if (tkp.code.equalsIgnoreCase(pcode)) {
                return tkp;
            }
        }

        return null;
    }

    /**
     * Normal cart view, with DELETE and PLACE ORDER buttons.
     */
    private static String getCart(Request request, String imagecodes) {
        return getCart(request, imagecodes, false);
    }

    //call to show cart
    private static String getCart(Request request, String imagecodes, boolean receipt) {
        // Parses every .xml file in this client's cart folder into a package and hands the list to
        // formatCart; other files in the folder are ignored.
        String response = "";
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel<String> dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel<TEPKioskPackage> cartItems = new DefaultListModel<>();

        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).trim().endsWith(".xml")) {
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i)).trim());
                cartItems.addElement(tkp);
            }
        }

        response = response + formatCart(cartItems, imagecodes, receipt);
        return response;
    }

    private static String getReceipt(Request request, String imagecodes) {
        String response = "";
        // Reads the same cart files as getCart but formats them as a printable receipt.
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel<String> dlm = CFile.getFolderContents(cartFolder);
        DefaultListModel<TEPKioskPackage> cartItems = new DefaultListModel<>();

        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).trim().endsWith(".xml")) {
                TEPKioskPackage tkp = CXml.parseKioskPackageXML(CFile.getFileContents(dlm.get(i)).trim());
                cartItems.addElement(tkp);
            }
        }

        response = response + formatReceipt(cartItems, imagecodes);
        return response;
    }

    /**
     * Normal cart view, not the receipt layout.
     */
    private static String formatCart(DefaultListModel<TEPKioskPackage> cartItems, String imagecodes) {
        return formatCart(cartItems, imagecodes, false);
    }

    /**
     * Lays out a header row, then for each package a line with title, price and (outside receipt
     * mode) DELETE, followed by one row per item, then a total row. The total is the sum of
     * package prices only; item rows show no price.
     */
    private static String formatCart(DefaultListModel<TEPKioskPackage> cartItems, String imagecodes, boolean receipt) {
        String response = "";
        double total = 0;
        if (receipt) {
            response = response + "<div class=\"receipttitle\">Bring your receipt to the Sales Counter.</div>";
            response = response + "<div class=\"ordernumber\">Order Number - 12345</div>";
        } else {
            response = response + "<div><img src=\"/images/YourCart_banner.png\"></div>";
        }
        response = response + "<div class='kioskCartHeader'>";
        response = response + "<div class='kioskCartItemIcon'>Item</div>";
        response = response + "<div class='kioskCartDescription'>&nbsp;</div>";
        response = response + "<div class='kioskCartQuantity'>Quantity</div>";
        response = response + "<div class='kioskCartPrice'>Price</div>";
        response = response + "<div class='kioskCartAction'>&nbsp;</div>";
        response = response + "</div>";
        if (cartItems.size() > 0) {
            for (int ci = 0; ci < cartItems.size(); ci++) {
                TEPKioskPackage cartItem = cartItems.get(ci);
                response = response + "<div class='kioskCartLine'>";
                response = response + "<div class='kioskCartDescription'>" + cartItem.title + "</div>";
                response = response + "<div class='kioskCartItemIcon'>&nbsp;</div>";
                response = response + "<div class='kioskCartQuantity'>&nbsp;</div>";
                response = response + "<div class='kioskCartPrice'>" + formatter.format(cartItem.price) + "</div>";
                response = response + "<div class='kioskCartAction'>";
                response = response + ((receipt) ? "" : "<button class=\"kioskButton\" onclick=\"window.location='/kiosk/deletepackage/?packageid=" + cartItem.id + "&codes=" + SiteWorker.script(imagecodes) + "'\">DELETE</button>");
                response = response + "</div>";
                response = response + "</div>";
                // Only the package price is added, so a package with three slots counts once; a
                // 19.99 and a 5.00 package give a total of 24.99.
                total = total + cartItem.price;
                if (cartItem.items.size() > 0) {
                    for (int i = 0; i < cartItem.items.size(); i++) {
                        TEPKioskPackageItem tkpi = cartItem.items.get(i);
                        response = response + "<div class='kioskCartItem'>";
                        response = response + "<div class='kioskCartItemIcon'>";

                        // An image path of four or more characters is shown as that photo;
                        // anything shorter, or null, falls back to the product icon stored with
                        // the package.
                        if (tkpi.imgpath != null && tkpi.imgpath.length() >= 4) {
                            response = response + "<img style=\"image-orientation: from-image\" src=\"/images/image/" + tkpi.imgpath + "?filename=" + tkpi.imgpath + "\" class=\"kioskcartimgs\">";
                        } else {
                            response = response + "<img style=\"image-orientation: from-image\" src=\"/images/kiosk/?path=products/" + cartItem.icon + "\" class=\"kioskcartimgs\">";
                        }

                        if (!CPrefs.getStringPref("watermarkfile").equalsIgnoreCase("Not Set!")) {
                            response = response + "<div class='imgwatermark'>&nbsp;</div>";
                        }
                        response = response + "</div>";
                        response = response + "<div class='kioskCartDescription'>" + tkpi.name + "</div>";
                        response = response + "<div class='kioskCartQuantity'>" + tkpi.quantity + "</div>";
                        response = response + "<div class='kioskCartPrice'>&nbsp;</div>";
                        response = response + "<div class='kioskCartAction'>&nbsp;</div>";
                        response = response + "</div>";
                    }
                }
            }
        } else {
            response = response + "<div class='kioskCartLine'>";
            response = response + "<div class='kioskCartItemIcon'>&nbsp;</div>";
            response = response + "<div class='kioskCartDescription'>Cart is Empty</div>";
            response = response + "<div class='kioskCartQuantity'>&nbsp;</div>";
            response = response + "<div class='kioskCartPrice'>&nbsp;</div>";
            response = response + "<div class='kioskCartAction'>&nbsp;</div>";
            response = response + "</div>";
        }
        response = response + "<div class='kioskCartLine'>";
        response = response + "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response = response + "<div class='kioskCartDescription'>&nbsp;</div>";
        response = response + "<div class='kioskCartQuantity'>Total:</div>";
        response = response + "<div class='kioskCartPrice'>" + formatter.format(total) + "</div>";
        response = response + "<div class='kioskCartAction'>";
        // PLACE ORDER leads to the receipt action, which then goes on to checkout either directly
        // or through the print response.
        response = response + ((receipt) ? "" : "<button class=\"kioskButton\" onclick=\"window.location='/kiosk/receipt/?codes=" + SiteWorker.script(imagecodes) + "'\">PLACE ORDER</button>");
        response = response + "</div>";
        response = response + "</div>";

        return response;
    }

    /**
     * Receipt layout: order number, a line per package with its price, and per item its name,
     * quantity and image path, then the formatted total and a fine-print line.
     */
    private static String formatReceipt(DefaultListModel<TEPKioskPackage> cartItems, String imagecodes) {
        String response = "";
        double total = 0;
        // The order number is the first code, the same value checkout uses for the order file
        // name.
        String[] codes = imagecodes.split(",");
        response = response + "<div class='rcptTitle'>Bring your receipt to the Sales Counter.</div>";
        response = response + "<div class='rcptTitle'>Order Number: " + SiteWorker.html(codes[0]) + "</div>";
        response = response + "<div>&nbsp;</div>";
        response = response + "<div class='rcptRow rcptBorderBottom'>";
        response = response + "<div class='rcptDescription'>Item</div>";
        response = response + "<div class='rcptQuantity'>Qty</div>";
        response = response + "<div class='rcptPrice'>Price</div>";
        response = response + "</div>";
        if (cartItems.size() > 0) {
            for (int ci = 0; ci < cartItems.size(); ci++) {
                TEPKioskPackage cartItem = cartItems.get(ci);
                response = response + "<div class='rcptRow rcptln'>";
                response = response + "<div class='rcptDescription'>" + cartItem.title + "</div>";
                response = response + "<div class='rcptQuantity'>&nbsp;</div>";
                // Line prices are written as the plain double after a dollar sign, while the total
                // uses the currency formatter, so 12.5 appears on its line as $12.5.
                response = response + "<div class='rcptPrice'>$" + cartItem.price + "</div>";
                response = response + "</div>";
                total = total + cartItem.price;
                if (cartItem.items.size() > 0) {
                    for (int i = 0; i < cartItem.items.size(); i++) {
                        TEPKioskPackageItem tkpi = cartItem.items.get(i);
                        response = response + "<div class='rcptRow rcptbrk'>";
                        response = response + "<div class='rcptItem'>" + tkpi.name + "</div>";
                        response = response + "<div class='rcptQuantity'>" + tkpi.quantity + "</div>";
                        response = response + "</div>";
                        response = response + "<div class='rcptRow'>";
                        response = response + "<div class='rcptItem'>" + tkpi.imgpath + "</div>";
                        response = response + "</div>";

                    }
                }
            }
        } else {
            // An empty cart reuses the cart row classes to show Cart is Empty.
            response = response + "<div class='kioskCartLine'>";
            response = response + "<div class='kioskCartItemIcon'>&nbsp;</div>";
            response = response + "<div class='kioskCartDescription'>Cart is Empty</div>";
            response = response + "<div class='kioskCartQuantity'>&nbsp;</div>";
            response = response + "<div class='kioskCartPrice'>&nbsp;</div>";
            response = response + "<div class='kioskCartAction'>&nbsp;</div>";
            response = response + "</div>";
        }
        response = response + "<div class='rcptRow rcptBorderTop'>";
        response = response + "<div class='kioskCartItemIcon'>&nbsp;</div>";
        response = response + "<div class='rcptDescription' style='text-align: right;'>Total*:</div>";
        response = response + "<div class='rcptQuantity'>&nbsp;</div>";
        response = response + "<div class='rcptPrice'>" + formatter.format(total) + "</div>";
        response = response + "</div>";

        response = response + "<div class='rcptFinePrint'>*Excludes tax and shipping where applicable</div>";

        return response;
    }

    private static void deleteCart(Request request) {
        // Removes every file in this client's cart folder; the default screen and checkout call it
        // so the next customer starts empty.
        CFile.deleteFolderContents(Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator);
    }

    private static void deleteCartPackage(Request request, String packageid) {
        // new File(packageid).getName() keeps only the last path segment, so a value such as ../x
        // becomes x.xml inside this client's cart folder.
        CFile.deleteFile(Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator + new File(packageid).getName() + ".xml");
    }

    /**
     * Writes the print or fulfillment files for each .xml package in the cart.
     */
    private static void savePrints(Request request) {
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel<String> dlm = CFile.getFolderContents(cartFolder);

        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).trim().endsWith(".xml")) {
                saveXMLPrintFiles(CFile.getFileContents(dlm.get(i)));
            }
        }

    }

    /**
     * Builds one order file from all cart packages: each package's XML, with its declaration
     * stripped, is added under an order root and saved in the orders folder.
     */
    private static void saveOrder(Request request, String orderid) {
        String cartFolder = Config.KIOSK_CART + CNetwork.getRemoteAddress(request) + File.separator;
        DefaultListModel<String> dlm = CFile.getFolderContents(cartFolder);
        String orderString = "";

        //Build a new XML string with the data node as child nodes
        orderString = CXml.DECLARATION + "<order></order>\n";

        //build data node
        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).trim().endsWith(".xml")) {
                orderString = CXml.addNodes(orderString, CXml.getXMLDocument(getXMLPrintFile(CFile.getFileContents(dlm.get(i)))));
            }
        }

        long time = System.currentTimeMillis();
        // Four digits from the millisecond clock, at string positions 6 to 9, make the file name
        // suffix: 1700000123456 gives 0123.
        String dtime = String.valueOf(time).substring(6, 10);

        // For order A1 with suffix 0123 the path ends in Order-A1-0123.xml; two checkouts of the
        // same order number with the same four digits map to the same file.
        String savepath = Config.DEFAULT_ORDERS_FOLDER + File.separator + "Order-" + orderid + "-" + dtime + ".xml";

        CXml.saveDataFile(savepath, orderString);

    }

    /**
     * Saves one file per data node inside the package's items node, named after that node's
     * printid.
     */
    private static void saveXMLPrintFiles(String rawxml) {
        String itemsfield;
        String datafield;
        String allimagesfield;
        String savepath;
        int itemnumber = 0;
        String id = null;

        itemsfield = CXml.parseXMLNode(rawxml, "items", 0);
        //extract first node
        datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
        allimagesfield = CXml.parseXMLNode(rawxml, "allimages", 0);
        // Data nodes are read by index until none is returned or the result is one character or
        // less; each one gets an XML declaration so it can stand alone as a document.
        while ((datafield != null) && (datafield.length() > 1)) {
            datafield = CXml.DECLARATION + "\n" + datafield;
            id = CXml.parseXMLString(datafield, "printid", 0);

            // A node with an imagepath value is a photo print and goes to the prints folder; one
            // without goes to the fulfillment folder.
            if (CXml.parseXMLString(datafield, "imagepath", 0) != null) {
                savepath = Config.DEFAULT_PRINTS_FOLDER + File.separator + id + ".xml";
            } else {
                savepath = Config.DEFAULT_FULFILLMENT_FOLDER + File.separator + id + ".xml";
            }
            // Every print file gets the package's full allimages list and the package-level
            // imgcode written into its imgcode node.
            datafield = CXml.addNodes(datafield, CXml.getXMLDocument(allimagesfield));
            datafield = CXml.updateXMLFile(datafield, "imgcode", 0, CXml.parseXMLString(rawxml, "imgcode", 0));
            CXml.saveDataFile(savepath, datafield);
            itemnumber++;
            datafield = CXml.parseXMLNode(itemsfield, "data", itemnumber);
        }
    }

    /**
     * Removes the XML declaration so the package can be nested as child nodes inside the order
     * document.
     */
    private static String getXMLPrintFile(String rawxml) {
        //strip the xml declaration
        return rawxml.replace(CXml.DECLARATION, "");
    }


    /**
     * Fills the date-search form with a start two hours before now and an end one hour after now,
     * each split into day, month, year and 24-hour hour using the default time zone. At 14:30 the
     * hours are 12 and 15; at 00:30 the start falls at 22 on the previous day, and the day, month
     * and year fields follow.
     */
    private static String searchByDateForm() {
        String data;
        data = CSource.getSiteSource("searchdt.html");
        //fill the form with a default start and end date and time
        String pattern = "dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        //datetime 1 hour ahead
        Date now = new Date();
        long t = now.getTime();
        // 3600 * 1000 is one hour in milliseconds; it is computed as an int and fits.
        t = t + (3600 * 1000);
        String eday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String emonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String eyear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String ehour = simpleDateFormat.format(new Date(t));
        //datetime 2 hours ago
        t = now.getTime();
        // Two hours in milliseconds, 7200000.
        long timeago = (2 * 3600 * 1000);
        t = t - timeago;
        pattern = "dd";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String sday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String smonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String syear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String shour = simpleDateFormat.format(new Date(t));
        //Now add everything to the start and end vars
        data = SiteWorker.replaceContent("sdd", sday, data);
        data = SiteWorker.replaceContent("smm", smonth, data);
        data = SiteWorker.replaceContent("syy", syear, data);
        data = SiteWorker.replaceContent("shh", shour, data);
        data = SiteWorker.replaceContent("edd", eday, data);
        data = SiteWorker.replaceContent("emm", emonth, data);
        data = SiteWorker.replaceContent("eyy", eyear, data);
        data = SiteWorker.replaceContent("ehh", ehour, data);
        return data;
    }

    private static String setTimeout(String timeout) {
        // The timeout value is inserted into the script exactly as given, so it must be a valid
        // script argument.
        String s = "<script type=\"text/JavaScript\">startKioskTimeout(" + timeout + ");</script>";
        return s;
    }
}
