/*
 * Serves the registration-order pages: go reads an action from the request path and either builds
 * an HTML page from site templates or runs a database or remote pre-order step, then sends the
 * reply. A registration row plus an order row keyed by its regid are created from the blank form
 * (default, then save) or from a scanned pre-order code (scan, then scanreturn). The photo station
 * and POS lists let staff pick a registration, view it on a confirm page, edit it (editregorder,
 * then updateregorder) or confirm it, which writes a new order status and sends the registration
 * and order to the client. downloadPreOrders pulls purchased, processed and refunded pre-orders
 * into the local database and keeps one last-seen timestamp preference per kind, so each run
 * resumes where the previous one stopped.
 */
package Site;

import Bamboo.Bamboo;

import Common.CDatabase;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CRegPackage;
import Common.CSource;
import Common.RequestObject;
import Common.TEPReg;
import Common.TEPRegAddon;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class Registrationorders {
    /**
     * Currency formatter for the JVM's default locale, shared by every method below that prints a
     * package, addon or total price.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Routes on the lowercased last action of the path, and each case sends its own response
     * through CNetwork or ErrorPage. Most pages are built by appending a site template to the
     * header and then swapping named placeholders through SiteWorker.replaceContent. The list,
     * confirm, edit and save cases link to each other through the URLs they emit, so renaming an
     * action means changing every URL string that points to it.
     */
    public static void go(Request request, Response response) {
        String data = null;

        String action = CNetwork.getAction(request.getPath());
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        // Scan mode is on when the PhotoTouch-Scan header equals yes in any case; the next check
        // also turns it on when the user agent contains PTBrowser. A missing header or user agent
        // counts as false instead of throwing.
        boolean scan = (scanheader == null ? false : scanheader.equalsIgnoreCase("yes"));
        boolean ua = (useragent == null ? false : useragent.contains("PTBrowser"));
        if (!scan && ua) {
            scan = ua;
        }

        // A path with no action falls to the default case and shows the blank registration form.
        // Lowercasing means, for example, PosList and poslist reach the same case.
        if (action == null) {
            action = "default";
        }
        action = action.toLowerCase();

        // Every page begins with regheader.html except scan and scanreturn, which replace data
        // with header.html.
        data = CSource.getSiteSource("regheader.html");

        // Actions
        switch (action) {
            // The download runs inside the request, so this reply is sent only after all three
            // pre-order fetches in downloadPreOrders have finished.
            case "fastpass":
                downloadPreOrders();
                data = data + "Downloaded Pre Orders";
                CNetwork.send(response, data, 200);
                break;
            case "macpos":
                data = data + "MacPOS Test<br>";
                data = data + macPOSTest();
                CNetwork.send(response, data, 200);
                break;
            case "searchldb":
                data = data + CSource.getSiteSource("searchldb.html");
                // The LDB search page shows a prompt in the list area; the search itself is run by
                // other actions.
                data = SiteWorker.replaceContent("reglistcontent", "Enter Search Criteria", data);

                CNetwork.send(response, data, 200);
                break;
            case "searchdt":
                data = data + searchByDateForm();

                CNetwork.send(response, data, 200);
                break;
            case "resultsdt":
                data = data + "results";

                CNetwork.send(response, data, 200);
                break;
            // Lists recent registration orders for the photo station and hands the page's own URL
            // and 10000 to the template's setRefresh function.
            case "photostationlist":
                data = data + CSource.getSiteSource("photostationlist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(), data);
                data = data + "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/photostationlist/\",10000)</script>";
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
            case "searchphotolist":
                data = data + CSource.getSiteSource("photostationlist.html");
                // The searchfield query value is passed straight to CDatabase.searchRegs; the
                // short search offers a FIND MORE link to searchphotolistlong with the same text.
                String srchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(srchqry), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
            case "searchphotolistlong":
                data = data + CSource.getSiteSource("photostationlist.html");
                String lsrchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearchLong(lsrchqry), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
            // Read-only view of one registration and its order. CONFIRM and EDIT buttons appear
            // because displayPhotoListConfirm is called with done false.
            case "photostationconfirm":
                data = data + CSource.getSiteSource("photostationconfirm.html");
                String regcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(regcode), data);
                data = SiteWorker.replaceContent("regcode", SiteWorker.html(regcode), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
            // Photo station confirmation: loads the registration by code and its order by regid,
            // and fills the order's packages so sendRegistration gets them along with the page.
            case "photostationdata":
                String dcode = CNetwork.getQuery("code", request);
                TEPReg trr = CDatabase.getRegistration(dcode);
                TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);
                tror.populatePackages();
                data = data + CSource.getSiteSource("photostationconfirm.html");
                // done is true here, so the page keeps only CANCEL and the same order cannot be
                // confirmed again from it.
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(dcode, true), data);
                data = SiteWorker.replaceContent("regcode", SiteWorker.html(dcode), data);
                // Writes order status 1 for this code; the POS list below asks recentRegOrders for
                // 1, the same value.
                CDatabase.updateRegOrderStatus(trr.code, 1);
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.sendRegistration(response, data, trr, tror, "text/html", 200);
                break;
            case "editregorder":
                editRegOrder(request, response, data, scan);
                break;
            // Handles the form posted by editRegOrder: fields come from multipart parts, while
            // confloc comes from the query string that editRegOrder put into the form action.
            case "updateregorder":
                try {
                    TEPReg reg = new TEPReg();
                    String uconfloc = CNetwork.getQuery("confloc", request);

                    reg.code = CNetwork.getPart("code", request);
                    reg.email = CNetwork.getPart("email", request);
                    // Uses firstname only when it is longer than one character; for example
                    // firstname "A" falls back to the name part.
                    reg.name = (CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request));
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    reg.optin = "yes".equalsIgnoreCase(CNetwork.getPart("optin", request));
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    reg.childName = CNetwork.getPart("childname", request);
                    // The form carries no regid, so after updating the registration by code the id
                    // is read back from the database to key the order update.
                    Registration.saveRegistrationToCSV(reg);
                    CDatabase.updateRegistration(reg);
                    int updateregid = CDatabase.getRegistration(reg.code).regid;

                    // A fresh order object holds only the posted packages, addons and text; the
                    // update is matched on regid.
                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = updateregid;
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    tro.ordertext = CNetwork.getPart("ordertext", request);
                    CDatabase.updateRegistrationOrder(tro);

                    // When editing started from a confirm page, a redirect back to that page
                    // (delay 10) is prepended to the confirmation; any other confloc value only
                    // shows the confirmation.
                    if (uconfloc != null && uconfloc.length() > 1) {
                        if (uconfloc.equalsIgnoreCase("photostation")) {
                            data = data + SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + SiteWorker.script(reg.code), 10);
                        } else if (uconfloc.equalsIgnoreCase("pos")) {
                            data = data + SiteWorker.redirect("/registrationorders/posconfirm/?code=" + SiteWorker.script(reg.code), 10);
                        }
                    }
                    data = data + CSource.getSiteSource("regorderconfirm.html");
                    data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
                    data = SiteWorker.replaceContent("regcode", SiteWorker.html(reg.code), data);

                } catch (Exception ex) {
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data.  Please try again.\n        </div>\n    </div></div><br>";
                    data = data + SiteWorker.redirect("/registrationorders", 5000);
                }
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
            // POS counterpart of photostationlist, built from recentRegOrders(1) with the same
            // self-refresh call.
            case "poslist":
                data = data + CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), data);
                data = data + "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/poslist/\",10000)</script>";
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "searchposlist":
                data = data + CSource.getSiteSource("poslist.html");
                String posqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearch(posqry), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "searchposlistlong":
                data = data + CSource.getSiteSource("poslist.html");
                String aposqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearchLong(aposqry), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // Shows the POS confirm view; depending on the postlisttokiosk preference it offers
            // KIOSK or CONFIRM, plus EDIT.
            case "posconfirm":
                data = data + CSource.getSiteSource("poslist.html");
                String pregcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pregcode), data);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            // POS confirmation: loads the registration and order, rechecks the paid amount for
            // pre-orders, sets status 2 and then either redirects to a search page or sends the
            // registration data.
            case "posdata":
                String pcode = CNetwork.getQuery("code", request);
                TEPReg trrp = CDatabase.getRegistration(pcode);
                TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);
                trop.populatePackages();
                // Only pre-orders are rechecked. confirmOrderAmount returns a negative value when
                // the market check fails, and then the stored total is kept; 0.0 for a
                // non-completed order or the register_total of a completed one replaces it.
                double chckamt = trop.fastpass ? confirmOrderAmount(request) : -1;
                if (!(chckamt < 0)) {
                    trop.total = chckamt;
                }
                data = data + CSource.getSiteSource("poslist.html");
                // displayPOSListConfirm re-reads the order from the database, so the rechecked
                // total reaches the client only through sendRegistration in the last branch.
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pcode, true), data);
                // The status is written before the reply is chosen, so every branch below marks
                // the order with 2.
                CDatabase.updateRegOrderStatus(trrp.code, 2);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                // The postlistkiosk preference picks where POS confirmation ends: "->Kiosk",
                // "->Kiosk2" or "->Standard Mode" redirect to that search with the code; any other
                // value sends the confirm page together with the registration and order.
                if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk")) {
                    String kdata = CNetwork.redirect("/kiosk/search/?search=" + SiteWorker.script(pcode));
                    CNetwork.send(response, kdata, 200);
                } else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk2")) {
                    String kdata = CNetwork.redirect("/kiosk2/search/?search=" + SiteWorker.script(pcode));
                    CNetwork.send(response, kdata, 200);
                } else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Standard Mode")) {
                    String kdata = CNetwork.redirect("/search/?search=" + SiteWorker.script(pcode));
                    CNetwork.send(response, kdata, 200);
                } else {
                    CNetwork.sendRegistration(response, data, trrp, trop, "text/html", 200);
                }
                break;
            case "save":
                goSave(request, response, data);
                break;
            case "confirmsave":
                // Plain confirmation page that redirects to the form after 5000.
                data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            Registration Saved!\n        </div>\n    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "cancel":
                // Cancelling writes order status 9 for the code from the query string, then shows
                // a message and redirects to the form.
                String code = CNetwork.getQuery("code", request);
                CDatabase.updateRegOrderStatus(code, 9);
                data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            Registration Cancelled!\n        </div>\n    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "addnote":
                data = data + CSource.getSiteSource("addnoteform.html");
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                break;
            case "scan": // Scan code from PT Browser
                data = CSource.getSiteSource("header.html");
                data = data + CSource.getSiteSource("scan.html");
                // [code] in the return URL is handed to sendScan along with the scan page; that
                // scan flow lands on scanreturn with the scanned value in d.
                String returnURL = "/registrationorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);
                break;
            case "updatepreorderstatus": // Used to update preorder status... free text.
                // Sets the stored pre-order status for a code to any text passed in status and
                // answers with the bare text OK, not an HTML page.
                code = CNetwork.getQuery("code", request);
                String status = CNetwork.getQuery("status", request);
                CDatabase.setPreOrderStatus(code, status);
                CNetwork.send(response, "OK", 200);
                break;
            // Turns a scanned pre-order code into a local registration and order. The order JSON
            // comes from the local pre-order table when it is stored there, otherwise from the
            // remote service after checking that the order belongs to the configured market. The
            // page ends in a redirect to a confirm page or a confirmation with opt-in settings.
            case "scanreturn":
                TEPReg nreg = new TEPReg();
                data = CSource.getSiteSource("header.html");
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
                String rawFPResponse = "";
                String barcodeRaw = "";
                String customerRaw = "";
                String orderstatus = "none";
                String markets[];
                String marketextid;
                String rsperr;
                String ordermarketid;
                boolean marketfound = false;
                boolean nomatchingmarket = true;

                try {
                    String checkcode = CNetwork.getQuery("d", request);
                    checkcode = CNetwork.getCodeFromURL(checkcode); // The code may be an URL.  This will get the code from the URL if it is...
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);
                    // A stored payload longer than 10 characters is used as is, and no market
                    // check is made on this path.
                    if (rawFPResponse != null && rawFPResponse.length() > 10) {
                        barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
                        customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
                        orderstatus = CJson.parseJsonString(rawFPResponse, "status");
                        CLog.log("Retrieved local data");
                    } else {
                        // The remote lookup is sent the raw d value rather than the code extracted
                        // above.
                        rawFPResponse = CNetwork.FastPassRequest(CNetwork.getQuery("d", request));
                        orderstatus = CJson.parseJsonString(rawFPResponse, "status");
                        ordermarketid = CJson.parseJsonString(rawFPResponse, "market_id");
                        String mrawFPResponse = CNetwork.FastPassMarkets();
                        markets = CJson.getJsonArray(mrawFPResponse);
                        marketextid = null;
                        // A null market list is thrown as an exception, so the catch below reports
                        // it as order not found.
                        if (markets == null) {
                            rsperr = "Order Status Error (Unable to find Markets)";
                            CLog.log(rsperr);
                            throw new Exception(rsperr);
                        }
                        nomatchingmarket = true;
                        // A market counts as found when its external_id matches the
                        // ordersmarketsextid preference in any case. The order's market only
                        // passes when such a market's id also equals the order's market_id, so the
                        // loop checks every market rather than stopping at the first match.
                        for (String market : markets) {
                            marketextid = CJson.parseJsonString(market, "external_id");
                            // A market without external_id ends the request at once with its own
                            // 404 page instead of going through the catch.
                            if (marketextid == null) {
                                rsperr = "Order Status Error (Null Market ID)";
                                ErrorPage.go(404, request, response, rsperr);
                                return;
                            }
                            if (CPrefs.getStringPref("ordersmarketsextid").equalsIgnoreCase(marketextid)) {
                                marketfound = true;
                                if (ordermarketid.equalsIgnoreCase(CJson.parseJsonString(market, "id"))) { // The market Id from the product
                                    nomatchingmarket = false;
                                }
                            }
                        }
                        // No configured market in the list is reported as order not found by the
                        // catch; a configured market with a different id gets its own 404 message
                        // naming the order's market id.
                        if (!marketfound) {
                            rsperr = "Order Status Error (Market Not Found)";
                            throw new Exception(rsperr);
                        }
                        if (nomatchingmarket) {
                            rsperr = "Order Status Error (Order market id does not match: " + ordermarketid + ")";
                            ErrorPage.go(404, request, response, rsperr);
                            return;
                        }

                        if (orderstatus.equalsIgnoreCase("completed")) {

                        } else {

                        }
                        barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
                        customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
                        CLog.log("Retrieved remote data");
                    }
                } catch (Exception e) {
                    rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response, rsperr);
                    return;
                }
                // The registration code is the order's fastpass field, and contact fields come
                // from the nested customer object; opt-in is true only when email_opt equals in,
                // ignoring case.
                nreg.code = CJson.parseJsonString(rawFPResponse, "fastpass");
                nreg.email = CJson.parseJsonString(customerRaw, "email");
                nreg.name = CJson.parseJsonString(customerRaw, "first_name");
                nreg.lastname = CJson.parseJsonString(customerRaw, "last_name");
                nreg.phone = CJson.parseJsonString(customerRaw, "phone_number");
                nreg.optin = CJson.parseJsonString(customerRaw, "email_opt").equalsIgnoreCase("in");

                Registration.saveRegistrationToCSV(nreg);
                // insertRegistration returning 0 means no row was added; the page reports a
                // duplicate code, and no order is written.
                int newregid = CDatabase.insertRegistration(nreg);
                if (newregid == 0) {
                    data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data (Duplicate Code).\n        </div>\n    </div></div><br>";
                    data = data + SiteWorker.redirect("/registrationorders", 5000);
                    data = data + CSource.getFooter(Bamboo.networkOnline);
                    CNetwork.send(response, data, 200);
                    return;
                }
                TEPRegOrder tro = new TEPRegOrder();
                tro.regid = newregid;
                // Only the single code value that parseJsonString returns from the packages text
                // is stored as the package string; an addon code is read only when the addons text
                // is longer than 7 characters, otherwise no addon is stored.
                String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
                String addonstext = CJson.parseJsonArray(packagestext, "addons");
                String plucode = CJson.parseJsonString(packagestext, "code");
                String aplucode = (addonstext.length() > 7 ? CJson.parseJsonString(addonstext, "code") : "");
                tro.packagesString = plucode;
                tro.addonsString = aplucode;
                tro.populatePackages();
                tro.populateAddons();
                // subtotal, tax and register_total are parsed from the order JSON and then cleared
                // to 0 below unless the status is completed, so an unpaid pre-order never shows a
                // paid amount.
                tro.subtotal = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "subtotal"));
                tro.tax = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "tax"));
                tro.total = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));
                // Keeps the remote status text for the FP Status line on confirm pages;
                // orderstatus 0 and the fastpass flag mark it as a new pre-order order.
                tro.fastPassStatus = orderstatus;
                tro.orderstatus = 0;
                tro.fastpass = true;
                if (!orderstatus.equalsIgnoreCase("completed")) {
                    tro.subtotal = 0;
                    tro.tax = 0;
                    tro.total = 0;
                }
                if (tro.regid > 0) {
                    CDatabase.insertRegistrationOrder(tro);
                }
                CLog.log("RegistrationOrder inserted for code: " + nreg.code);

                // returnloc is read from this request's query string; photostationlist or poslist
                // redirect (delay 100) to the matching confirm page and skip the confirmation page
                // below.
                String saveloc = CNetwork.getQuery("returnloc", request);
                if (saveloc != null) {
                    if (saveloc.equalsIgnoreCase("photostationlist")) {
                        data = data + SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + SiteWorker.script(nreg.code), 100);
                        data = data + CSource.getFooter(Bamboo.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    } else if (saveloc.equalsIgnoreCase("poslist")) {
                        data = data + SiteWorker.redirect("/registrationorders/posconfirm/?code=" + SiteWorker.script(nreg.code), 100);
                        data = data + CSource.getFooter(Bamboo.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    }
                }

                // Otherwise shows the order confirmation and fills the opt-in block from
                // preferences: optin toggles visibility, optinreq makes it required, and the
                // checkbox reflects the customer's email opt-in.
                data = data + CSource.getSiteSource("regorderconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(nreg, tro), data);
                data = SiteWorker.replaceContent("regcode", SiteWorker.html(nreg.code), data);
                data = SiteWorker.replaceContent("optinview", (CPrefs.getBooleanPref("optin") ? "block;" : "none;"), data);
                data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
                data = SiteWorker.replaceContent("optinrequired", (CPrefs.getBooleanPref("optinreq") ? "true" : "false"), data);
                data = SiteWorker.replaceContent("optinchecked", (nreg.optin ? "CHECKED" : ""), data);

                CNetwork.send(response, data, 200);
                break;
            // Blank registration form whose submit goes to save with returnloc carried along, so
            // goSave can redirect back to the list that started it.
            default:    // The default action is a registration form.
                TEPReg reg = new TEPReg();

                // A single space is used when returnloc is missing so the switch below never
                // receives null, which would throw NullPointerException.
                String returnloc = CNetwork.getQuery("returnloc", request);
                if (returnloc == null) {
                    returnloc = " ";
                }

                // The group/product catalog feeds the group buttons, package buttons and addon
                // buttons, and also decides regorderbool.
                DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();

                data = data + Registration.getRegForm(reg, scan, false, CPrefs.getBooleanPref("manualcode"), true);
                data = SiteWorker.replaceContent("registrationaction", "/registrationorders/save/?returnloc=" + returnloc, data);
                data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
                data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
                data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);

                // regorderbool is true only when the catalog has at least one group, for the
                // template's own use.
                if (regGroupProductList.size() > 0) {
                    data = SiteWorker.replaceContent("regorderbool", "true", data);
                } else {
                    data = SiteWorker.replaceContent("regorderbool", "false", data);

                }
                // Sets the Action of the Cancel button for the Photo Station and POS Station to return back there.
                switch (returnloc) {
                    case "photostationlist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationlist", data);
                    case "poslist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/poslist", data);
                        break;
                    default:
                        break;
                }
                data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);

                // The pre-order template is appended after the form for every default request.
                data = data + CSource.getSiteSource("registration_orders_fastpass.html");
                data = data + CSource.getFooter(Bamboo.networkOnline);

                CNetwork.send(response, data, 200);
                break;
        }
    }

    /**
     * Sends an SSL GET to a fixed package URL and returns the response body for the macpos test
     * page.
     */
    private static String macPOSTest() {
        RequestObject ro = new RequestObject();
        ro.url = "https://skyepos.com/v1/xml/PKG349068726.xml";

        return CNetwork.sendSSLGetRequest(ro, "").response;
    }

    /**
     * Recomputes the amount to record for a pre-order at POS confirmation, using the same
     * local-first lookup and market check as scanreturn. Failures return negative sentinels that
     * posdata treats as keep the stored total: -0.1 no markets, -0.2 a market without external_id,
     * -0.3 configured market missing, -0.4 order from another market.
     */
    private static double confirmOrderAmount(Request request) {
        String rawFPResponse = CDatabase.getPreOrderPayload(CNetwork.getQuery("code", request));
        String markets[];
        String marketextid;
        String orderstatus;
        String ordermarketid;

        // A stored payload over 10 characters skips the remote call and the market check.
        if (rawFPResponse != null && rawFPResponse.length() > 10) {
            orderstatus = CJson.parseJsonString(rawFPResponse, "status");
            CLog.log("Retrieved local data");
        } else {
            rawFPResponse = CNetwork.FastPassRequest(CNetwork.getQuery("code", request));
            orderstatus = CJson.parseJsonString(rawFPResponse, "status");
            ordermarketid = CJson.parseJsonString(rawFPResponse, "market_id");
            String mrawFPResponse = CNetwork.FastPassMarkets();
            markets = CJson.getJsonArray(mrawFPResponse);
            marketextid = null;
            if (markets == null) {
                String rsperr = "Order Status (POS Confirm) Error (Unable to find Markets)";
                CLog.log(rsperr);
                return (-0.1);
            }
            // Same rule as scanreturn: the order passes only when a market whose external_id
            // matches the preference also has the order's market_id as its id.
            boolean nomatchingmarket = true;
            boolean marketfound = false;
            for (String market : markets) {
                marketextid = CJson.parseJsonString(market, "external_id");
                if (marketextid == null) {
                    return (-0.2);
                }
                if (CPrefs.getStringPref("ordersmarketsextid").equalsIgnoreCase(marketextid)) {
                    marketfound = true;
                    if (ordermarketid.equalsIgnoreCase(CJson.parseJsonString(market, "id"))) { // The market Id from the product
                        nomatchingmarket = false;
                    }
                }
            }
            if (!marketfound) {
                return (-0.3);
            }
            if (nomatchingmarket) {
                return (-0.4);
            }
        }
        // A valid order that is not completed yields 0.0, which posdata writes as the total
        // because it is not negative.
        if (!orderstatus.equalsIgnoreCase("completed")) {
            return (0.0);
        }
        // For a completed order the result is register_total parsed as a double, for example
        // "24.50" gives 24.5.
        return (Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total")));
    }

    /**
     * Shows the registration form prefilled from the stored registration and its order, posting to
     * updateregorder. confloc from the query string is kept in the form action and decides where
     * both cancel and the later save return to.
     */
    private static void editRegOrder(Request request, Response response, String data, Boolean scan) {
        String ecode = CNetwork.getQuery("code", request);
        String confloc = CNetwork.getQuery("confloc", request);

        TEPReg trre = CDatabase.getRegistration(ecode);
        DefaultListModel<TEPRegGroupProduct> gregGroupProductList = CRegPackage.getRegGroupProductContents();
        TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
        // The order is attached to the registration so Registration.getRegForm can fill the order
        // fields.
        trre.tro = etro;
        data = data + Registration.getRegForm(trre, scan, false, false);
        data = SiteWorker.replaceContent("registrationaction", "/registrationorders/updateregorder/?confloc=" + confloc, data);
        data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(gregGroupProductList), data);
        data = SiteWorker.replaceContent("packageslist", displayRegProducts(gregGroupProductList), data);

        if (gregGroupProductList.size() > 0) {
            data = SiteWorker.replaceContent("regorderbool", "true", data);
        } else {
            data = SiteWorker.replaceContent("regorderbool", "false", data);

        }
        // photostation and pos send cancel back to that confirm page for the same code; any other
        // or missing confloc goes to the form start.
        if (confloc != null && confloc.equalsIgnoreCase("photostation")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationconfirm/?code=" + SiteWorker.script(ecode), data);
        } else if (confloc != null && confloc.equalsIgnoreCase("pos")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/posconfirm/?code=" + SiteWorker.script(ecode), data);
        } else {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
        }

        data = SiteWorker.replaceContent("addonslist", displayAddonProducts(gregGroupProductList), data);
        // Appends a script that reselects the order's packages in the page, so the edit form opens
        // with the stored choices marked.
        data = data + setPackages(gregGroupProductList, etro);
        data = data + CSource.getFooter(Bamboo.networkOnline);

        CNetwork.send(response, data, 200);

    }

    /**
     * Creates a new registration and order from the posted form. The code is taken from the form
     * when the manualcode preference is on, otherwise generated until unused. The page ends in a
     * redirect to a confirm page (returnloc photostationlist or poslist) or in an order
     * confirmation.
     */
    private static void goSave(Request request, Response response, String data) {
        try {
            TEPReg reg = new TEPReg();

            boolean gotcode = false;
            String newcode = "";
            // With manual codes, the posted code is used without checking for an existing
            // registration; a clash shows up as insertRegistration returning 0.
            if (CPrefs.getBooleanPref("manualcode")) {
                newcode = request.getPart("code").getContent();

            } else {

                // Generates codes until getRegistration finds none or one without a code, sleeping
                // 500 ms after each code already in use.
                while (!gotcode) {
                    newcode = CNetwork.generateUniqueCode();
                    TEPReg treg = CDatabase.getRegistration(newcode);
                    if (treg == null || treg.code == null) {
                        gotcode = true;
                        CLog.log("Have code: " + newcode);
                    } else {
                        Thread.sleep(500);
                    }
                }
            }
            // returnloc comes from the query string that the default form put into its action;
            // when it was missing there it arrives as a single space and matches neither list
            // below.
            String saveloc = CNetwork.getQuery("returnloc", request);

            reg.code = newcode;
            reg.email = CNetwork.getPart("email", request);
            // Same first-name rule as updateregorder: firstname only when longer than one
            // character, else the name part.
            reg.name = CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
            reg.lastname = CNetwork.getPart("lastname", request);
            reg.phone = CNetwork.getPart("phone", request);
            reg.postalcode = CNetwork.getPart("postalcode", request);
            reg.optin = "yes".equalsIgnoreCase(CNetwork.getPart("optin", request));
            reg.streetAddress = CNetwork.getPart("streetaddress", request);
            reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
            reg.ageRange = CNetwork.getPart("agerange", request);
            reg.partySize = CNetwork.getPart("partysize", request);
            reg.childName = CNetwork.getPart("childname", request);
            Registration.saveRegistrationToCSV(reg);
            // A result of 0 means the registration was not inserted; the reply shows a duplicate
            // email message and redirects to the form after 5000, and no order is written.
            int newregid = CDatabase.insertRegistration(reg);
            if (newregid == 0) {
                data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data (Duplicate Email).\n        </div>\n    </div></div><br>";
                data = data + SiteWorker.redirect("/registrationorders", 5000);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            }
            TEPRegOrder tro = new TEPRegOrder();
            tro.regid = newregid;
            tro.packagesString = CNetwork.getPart("orderedpackages", request);
            tro.addonsString = CNetwork.getPart("orderedaddons", request);
            tro.ordertext = CNetwork.getPart("ordertext", request);
            // New form orders start at status 0, which the photo station list asks recentRegOrders
            // for.
            tro.orderstatus = 0;
            if (tro.regid > 0) {
                CDatabase.insertRegistrationOrder(tro);
            }
            CLog.log("RegistrationOrder inserted for code: " + newcode);
            // Registrations added from a list go straight to that list's confirm page after a 100
            // redirect delay, skipping the confirmation page.
            if (saveloc.equalsIgnoreCase("photostationlist")) {
                data = data + SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + SiteWorker.script(reg.code), 100);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            } else if (saveloc.equalsIgnoreCase("poslist")) {
                data = data + SiteWorker.redirect("/registrationorders/posconfirm/?code=" + SiteWorker.script(reg.code), 100);
                data = data + CSource.getFooter(Bamboo.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            }
            // Confirmation page with the same opt-in placeholders as scanreturn; the footer and
            // send below finish both this path and the error path.
            data = data + CSource.getSiteSource("regorderconfirm.html");
            data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
            data = SiteWorker.replaceContent("regcode", SiteWorker.html(reg.code), data);
            data = SiteWorker.replaceContent("optinview", (CPrefs.getBooleanPref("optin") ? "block;" : "none;"), data);
            data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
            data = SiteWorker.replaceContent("optinrequired", (CPrefs.getBooleanPref("optinreq") ? "true" : "false"), data);
            data = SiteWorker.replaceContent("optinchecked", (reg.optin ? "CHECKED" : ""), data);
        } catch (Exception ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
            data = data + "<div class=\"formbox\">\n    <div class=\"formrow\">\n        <div class=\"formtitle\">\n            There was an error saving your registration data.  Please try again.\n        </div>\n    </div></div><br>";
            data = data + SiteWorker.redirect("/registrationorders", 5000);
        }
        data = data + CSource.getFooter(Bamboo.networkOnline);

        CNetwork.send(response, data, 200);
    }

    /**
     * Builds one button per catalog group except the one named _addons, in any case. Each button
     * passes the group name with spaces turned to hyphens plus _group to showPackages, e.g.
     * "Family Photos" becomes "Family-Photos_group", matching the class displayRegProducts gives
     * that group's hidden block.
     */
    private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            if (!group.groupname.equalsIgnoreCase("_addons")) {
                gdata = gdata + "<div class=\"formrow\">";
                gdata = gdata + "<div class=\"packageButton\" onclick='showPackages(\"" + group.groupname.replace(" ", "-") + "_group\")'>" + group.groupname + "</div>";
                gdata = gdata + "</div>";
            }
        }
        return (gdata);
    }

    /**
     * Emits a hidden block per group, classed by the same hyphenated name plus _group that the
     * group buttons pass to showPackages.
     */
    private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            gdata = gdata + "<div class=\"" + group.groupname.replace(" ", "-") + "_group\" style=\"position: relative; display: none;\">";

            for (int j = 0; j < group.packagelist.size(); j++) {
                // The _addons group still gets its block but no buttons, since addons are drawn by
                // displayAddonProducts.
                if (!group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata = gdata + "<div class=\"formrow\">";
                    // Each package gets two buttons toggled by selectPackage and deselectPackage:
                    // a normal one with id code_button and a dark selected one with id
                    // code_selected, hidden at first.
                    gdata = gdata + "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata = gdata + "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata = gdata + "</div>";
                }
            }
            gdata = gdata + "</div>";
        }
        return (gdata);
    }

    /**
     * Draws packages only from the _addons group, with the same button pair as displayRegProducts
     * but no hidden wrapper, so addons are visible at once.
     */
    private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);

            for (int j = 0; j < group.packagelist.size(); j++) {

                if (group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata = gdata + "<div class=\"formrow\">";
                    gdata = gdata + "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata = gdata + "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + formatter.format(tepackage.price) + "</div>";
                    gdata = gdata + "</div>";
                }
            }
        }
        return (gdata);
    }

    /**
     * Renders name, email, code and the ordered packages and addons for the confirmation page
     * after filling them from the order's package and addon strings.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
        String data = "";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + SiteWorker.html(reg.name) + " " + SiteWorker.html(reg.lastname) + "</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + SiteWorker.html(reg.email) + "</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + SiteWorker.html(reg.code) + "</div></div>";
        tro.populatePackages();
        tro.populateAddons();
        // Total is summed here from the listed prices, e.g. packages at 10.00 and 5.50 plus an
        // addon at 2.00 give 17.50; it is not tro.total, which appears separately as Total Paid
        // for pre-orders.
        double orderTotal = 0;
        data = data + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                data = data + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                data = data + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        data = data + "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        // Child name is shown only when longer than 2 characters; the confirm pages use longer
        // than 0 instead.
        if (reg.childName != null && reg.childName.length() > 2) {
            data = data + "<div class=\"formrow\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">" + SiteWorker.html(reg.childName) + "</div></div>";
        }
        // Order text is escaped first and then newlines become <br>, so the added breaks are not
        // escaped.
        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            data = data + "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + SiteWorker.html(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        // Pre-orders also show the stored total as Total Paid (0 unless completed) and the remote
        // status text.
        if (tro.fastpass) {
            data = data + "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
            data = data + "<div class=\"fineprint\">FP Status: " + tro.fastPassStatus + "</div>";
        }
        return (data);
    }

    /**
     * Returns a script calling selectPackage for every catalog package whose code equals an
     * ordered package code, ignoring case. The check runs across all groups, so a code found in
     * two groups is selected twice. The order's packages must be non-null after populatePackages.
     */
    private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
        tro.populatePackages();
        String rstr = "<script>";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            for (int j = 0; j < group.packagelist.size(); j++) {
                TEPRegPackage tepackage = group.packagelist.get(j);
                for (int k = 0; k < tro.packages.size(); k++) {
                    TEPRegPackage opack = tro.packages.get(k);
                    if (opack.code.equalsIgnoreCase(tepackage.code)) {
                        rstr = rstr + "selectPackage(\"" + tepackage.code + "\")\n";
                    }
                }
            }
        }
        rstr = rstr + "</script>";
        return (rstr);
    }

    /**
     * Lists recent orders from recentRegOrders(0), each looked up by regid and linked to the photo
     * station confirm page, followed by SEARCH and ADD buttons.
     */
    private static String displaysearchldbRegs(String search) {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);

            rsp = rsp + "<div class=\"formrow\">";
            rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
            rsp = rsp + SiteWorker.html(tr.name) + " " + SiteWorker.html(tr.lastname) + " (" + SiteWorker.html(tr.email) + ")";
            rsp = rsp + "</div>";
            rsp = rsp + "</div>";
        }
        rsp = rsp
                + "<div class=\"formrow\"><div class=\"formbuttons\">"
                + "<div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return (rsp);
    }

    /**
     * Photo station list: recentRegOrders(0) gives the orders, and each order's registration
     * supplies the button text and the code for its confirm link.
     */
    private static String displayPhotoListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);

            rsp = rsp + "<div class=\"formrow\">";
            rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
            rsp = rsp + SiteWorker.html(tr.name) + " " + SiteWorker.html(tr.lastname) + " (" + SiteWorker.html(tr.email) + ")";
            rsp = rsp + "</div>";
            rsp = rsp + "</div>";
        }
        // ADD opens the blank form with returnloc=photostationlist, so goSave sends the new
        // registration straight to its photo station confirm page.
        rsp = rsp
                + "<div class=\"formrow\"><div class=\"formbuttons\">"
                + "<div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return (rsp);
    }

    /**
     * POS list from recentRegOrders(1), the status that photostationdata writes; ADD uses
     * returnloc=poslist so a new registration returns to the POS confirm page.
     */
    private static String displayPOSListRegs() {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(1);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);

            rsp = rsp + "<div class=\"formrow\">";
            rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
            rsp = rsp + SiteWorker.html(tr.name) + " " + SiteWorker.html(tr.lastname) + " (" + SiteWorker.html(tr.email) + ")";
            rsp = rsp + "</div>";
            rsp = rsp + "</div>";
        }
        rsp = rsp
                + "<div class=\"formrow\"><div class=\"formbuttons\">                "
                + " <div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=poslist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return (rsp);
    }

    /**
     * Shortcut for the photo station confirm view with CONFIRM and EDIT buttons.
     */
    private static String displayPhotoListConfirm(String code) {
        return (displayPhotoListConfirm(code, false));
    }

    /**
     * Same order summary as displayRegOrderConfirmation, plus notes and the photo station buttons.
     * done true, used after confirmation, leaves only CANCEL.
     */
    private static String displayPhotoListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + SiteWorker.html(reg.name) + " " + SiteWorker.html(reg.lastname) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + SiteWorker.html(reg.email) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + SiteWorker.html(reg.code) + "</div></div>";
        tro.populatePackages();
        tro.populateAddons();
        double orderTotal = 0;
        rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        rsp = rsp + "<div class=\"formrow formborder\"  style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        // Notes are shown when longer than 2 characters and are written without HTML escaping.
        if (tro.notes != null && tro.notes.length() > 2) {
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + tro.notes + "</div></div>";
        }
        if (reg.childName != null && reg.childName.length() > 0) {
            rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">" + SiteWorker.html(reg.childName) + "</div></div>";
        }
        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + SiteWorker.html(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        if (tro.fastpass) {
            rsp = rsp + "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
            rsp = rsp + "<div class=\"fineprint\">FP Status: " + tro.fastPassStatus + "</div>";

        }
        rsp = rsp
                + "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\">CANCEL</div>";
        // CONFIRM goes to photostationdata, which writes status 1; EDIT goes to editregorder with
        // confloc=photostation so saving returns to this view.
        if (!done) {
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationdata/?code=" + SiteWorker.script(reg.code) + "'\">CONFIRM</div>";
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code=" + SiteWorker.script(reg.code) + "&confloc=photostation'\">EDIT</div>";
        }
        rsp = rsp + "</div></div>";

        return (rsp);
    }

    /**
     * Shortcut for the POS confirm view with its action buttons.
     */
    private static String displayPOSListConfirm(String code) {
        return (displayPOSListConfirm(code, false));
    }

    /**
     * POS version of the confirm view: the same summary, with CANCEL back to the POS list and,
     * unless done, a confirm-style button and EDIT with confloc=pos.
     */
    private static String displayPOSListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + SiteWorker.html(reg.name) + " " + SiteWorker.html(reg.lastname) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + SiteWorker.html(reg.email) + "</div></div>";
        rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + SiteWorker.html(reg.code) + "</div></div>";
        tro.populatePackages();
        tro.populateAddons();
        double orderTotal = 0;
        rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tpack.title + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal = orderTotal + tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + tra.name + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal = orderTotal + tra.price;
            }
        }
        rsp = rsp + "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        if (tro.notes != null && tro.notes.length() > 2) {
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + tro.notes + "</div></div>";
        }
        if (reg.childName != null && reg.childName.length() > 0) {
            rsp = rsp + "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">" + SiteWorker.html(reg.childName) + "</div></div>";
        }
        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            rsp = rsp + "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + SiteWorker.html(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        if (tro.fastpass) {
            rsp = rsp + "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
            rsp = rsp + "<div class=\"fineprint\">FP Status: " + tro.fastPassStatus + "</div>";
        }
        rsp = rsp
                + "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\">CANCEL</div>";
        if (!done) {
            // With the postlisttokiosk preference on, the button goes to the kiosk search with
            // this code instead of posdata, so no status change happens from this page.
            if (CPrefs.getBooleanPref("postlisttokiosk")) {
                rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/kiosk/search/?search=" + SiteWorker.script(reg.code) + "&returnloc=registrationorders'\">KIOSK</div>";
            } else {
                rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/posdata/?code=" + SiteWorker.script(reg.code) + "'\">CONFIRM</div>";
            }
            rsp = rsp + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code=" + SiteWorker.script(reg.code) + "&confloc=pos'\">EDIT</div>";
        }
        rsp = rsp + "</div></div>";

        return (rsp);
    }

    /**
     * Short search from CDatabase.searchRegs with the text; each hit links to the photo station
     * confirm page by code, showing name and email.
     */
    private static String displayPhotoListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
                rsp = rsp + SiteWorker.html(tr.name) + " (" + SiteWorker.html(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            // With no hits the text replaces the list; the buttons below are still appended.
            rsp = "No Results Found";
        }
        // FIND MORE repeats the search through searchphotolistlong, which calls searchRegs with
        // the extra argument 90.
        rsp = rsp
                + "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchphotolistlong?searchfield=" + SiteWorker.script(code) + "'\" style=\"vertical-align: top;\">FIND MORE</div>\n"
                + "            </div>\n"
                + "        </div>";

        return (rsp);
    }

    /**
     * Wider photo station search from searchRegs(code, 90); same rows as the short search but only
     * a CANCEL button.
     */
    private static String displayPhotoListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
                rsp = rsp + SiteWorker.html(tr.name) + " (" + SiteWorker.html(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp = rsp
                + "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";

        return (rsp);
    }

    /**
     * POS short search, the same as displayPhotoListSearch but linking to posconfirm and offering
     * FIND MORE via searchposlistlong.
     */
    private static String displayPOSListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
                rsp = rsp + SiteWorker.html(tr.name) + " (" + SiteWorker.html(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp = rsp
                + "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchposlistlong/?searchfield=" + SiteWorker.script(code) + "'\" style=\"vertical-align: top;\">FIND MORE</div>\n"
                + "            </div>\n"
                + "        </div>";

        return (rsp);
    }

    /**
     * Wider POS search from searchRegs(code, 90), with only a CANCEL button.
     */
    private static String displayPOSListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp = rsp + "<div class=\"formrow\">";
                rsp = rsp + "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + SiteWorker.script(tr.code) + "'\">";
                rsp = rsp + SiteWorker.html(tr.name) + " (" + SiteWorker.html(tr.email) + ")";
                rsp = rsp + "</div>";
                rsp = rsp + "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp = rsp
                + "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";

        return (rsp);
    }

    /**
     * Finds the configured market in the remote market list and downloads its purchased, processed
     * and refunded orders, each from its own saved start time. processMarketOrders stores the
     * orders and moves that start time forward. A null market list is only logged.
     */
    public static void downloadPreOrders() {
        String rawResponse = CNetwork.FastPassMarkets();
        String markets[] = CJson.getJsonArray(rawResponse);
        String marketresponse;

        if (markets == null) {
            CLog.log("Error getting markets for downloadPreOrders");
            return;
        }

        // The ordersmarketsextid preference is both the match key here and the location id sent
        // with every market data request.
        String locationid = CPrefs.getStringPref("ordersmarketsextid");
        marketresponse = "";
        String start_at = "";
        String marketid;
        for (String market : markets) {
            String marketextid = CJson.parseJsonString(market, "external_id");
            // Hyphens are removed from both sides before the case-insensitive compare, so an
            // external_id with hyphens still matches the preference without them.
            marketextid = marketextid.replaceAll("-", "");
            if (locationid.replaceAll("-", "").equalsIgnoreCase(marketextid)) {
                CLog.log("Market: " + market);
                marketid = CJson.parseJsonString(market, "id");
                CLog.log("Martet ID: " + marketid);
                // Each kind has its own start preference and timestamp field (purchased_at,
                // processed_at, refunded_at), so a run that fails on one kind leaves the others'
                // positions unchanged.
                start_at = getStartAt("orderslastdownload");
                CLog.passiveLog("Checking for purchases starting it " + start_at);
                marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "purchased");
                processMarketOrders(marketresponse, "orderslastdownload", "purchased_at");

                //Now get processed orders
                start_at = getStartAt("orderslastprocessed");
                CLog.passiveLog("Checking for processed starting at " + start_at);
                marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "processed");
                processMarketOrders(marketresponse, "orderslastprocessed", "processed_at");

                //Now get refunded orders
                start_at = getStartAt("orderslastrefunded");
                CLog.passiveLog("Checking for refunded starting it " + start_at);
                marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "refunded");
                processMarketOrders(marketresponse, "orderslastrefunded", "refunded_at");
                // Only the first matching market is processed.
                break;
            }
        }
    }

    /**
     * Stores each order from a market data response locally and advances the preftime start
     * preference from the order's metric timestamp. An empty response does nothing.
     */
    private static void processMarketOrders(String marketResponse, String preftime, String metric) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        if (marketResponse.length() > 0) {
            // The response is a bare JSON array, so it is wrapped as the value of a data key for
            // parseJsonArrayA to split into single order strings.
            String orders[] = CJson.parseJsonArrayA("{\"data\":" + marketResponse + "}", "data");
            if (orders != null) {
                for (String order : orders) {
                    CLog.log("Saving data for id: " + CJson.parseJsonString(order, "id"));
                    String pobarcodeRaw = CJson.parseJsonString(order, "barcode");
                    // Saves id, market_id, the barcode's text and status as separate columns plus
                    // the whole order JSON, which scanreturn and confirmOrderAmount later read as
                    // the local payload.
                    CDatabase.insertPreOrder(CJson.parseJsonString(order, "id"), CJson.parseJsonString(order, "market_id"), CJson.parseJsonString(pobarcodeRaw, "text"), CJson.parseJsonString(order, "status"), order);
                    // Timestamps shorter than 23 characters are ignored for the start time,
                    // because both sides are cut to 23 characters before parsing.
                    if (CJson.parseJsonString(order, metric).length() >= 23) {
                        // The first timestamp seen while the preference is unset is stored
                        // unchanged as returned by the service.
                        if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!")) {
                            CPrefs.setStringPref(preftime, CJson.parseJsonString(order, metric));
                        } else {
                            try {
                                // The stored value can be a raw service timestamp or one written
                                // by formatMyDateTime, so T becomes a space and %3A becomes a
                                // colon before the first 23 characters are parsed.
                                String datePref = CPrefs.getStringPref(preftime).replace("T", " ").replace("%3A", ":");
                                datePref = datePref.substring(0, 23);
                                Date lastlocaldate = simpleDateFormat.parse(datePref);
                                String processedat = CJson.parseJsonString(order, metric);
                                processedat = processedat.replace("T", " ");
                                processedat = processedat.substring(0, 23);
                                CLog.log("Last Order " + metric + " At: " + processedat);
                                Date lastpdate = simpleDateFormat.parse(processedat);
                                // The start time only moves forward: an order at or after the
                                // stored time sets it to that order time plus one second, so the
                                // next request starts past the newest order seen.
                                if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!") || lastpdate.compareTo(lastlocaldate) >= 0) {
                                    lastpdate = addSeconds(lastpdate, 1);
                                    CPrefs.setStringPref(preftime, formatMyDateTime(lastpdate));
                                    CLog.log("Updating Last Action Time: " + formatMyDateTime(lastpdate));
                                }
                            } catch (Exception e) {
                                CLog.log("Error parsing / saveing preorder processed date: " + e.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored start time for a kind, or 180 days before now when the preference is
     * unset, in the query form that formatMyDateTime also produces.
     */
    private static String getStartAt(String pref) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String start_at = CPrefs.getStringPref(pref);
        if (start_at.equalsIgnoreCase("Not Set!")) {
            Date now = new Date();
            long t = now.getTime();
            long timeago = 15552000; // 180 days in seconds
            t -= (timeago * 1000);
            start_at = simpleDateFormat.format(new Date(t));
        }
        // Keeps the first 23 characters (the length of yyyy-MM-dd HH:mm:ss.SSS), then turns the
        // space into T and colons into %3A, e.g. HH:mm:ss becomes HH%3Amm%3Ass.
        start_at = start_at.substring(0, 23);
        start_at = start_at.replace(" ", "T").replace(":", "%3A");
        return (start_at);
    }

    /**
     * Formats a Date as yyyy-MM-ddTHH%3Amm%3Ass.SSS in the default time zone; the formatted text
     * is already 23 characters, so the substring keeps all of it.
     */
    public static String formatMyDateTime(Date mydate) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String start_at = simpleDateFormat.format(mydate);
        start_at = start_at.substring(0, 23);
        start_at = start_at.replace(" ", "T").replace(":", "%3A");
        return (start_at);
    }

    /**
     * Adds seconds through Calendar, which carries into the next minute, hour or day, e.g. 59
     * seconds plus 1 gives the next minute at 00.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Fills the date search form with a window from two hours ago to one hour ahead, each part
     * (day, month, year, hour) formatted separately in the default time zone.
     */
    private static String searchByDateForm() {
        String data = CSource.getSiteSource("searchdt.html");
        String pattern = "dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String eday;
        String emonth;
        String eyear;
        String ehour;
        String sday;
        String smonth;
        String syear;
        String shour;
        long timeago;

        Date now = new Date();
        long t = now.getTime();
        t += 3600000; // One hour from now
        // Each end field is formatted from the same instant, so near midnight the day, month and
        // year all roll over together.
        eday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        emonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        eyear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        ehour = simpleDateFormat.format(new Date(t));

        t = now.getTime();
        timeago = 7200000L; // Two Hours ago
        t -= timeago;
        pattern = "dd";
        simpleDateFormat = new SimpleDateFormat(pattern);
        sday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        smonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        syear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        shour = simpleDateFormat.format(new Date(t));

        // sdd, smm, syy and shh take the start parts; edd, emm, eyy and ehh take the end parts.
        data = SiteWorker.replaceContent("sdd", sday, data);
        data = SiteWorker.replaceContent("smm", smonth, data);
        data = SiteWorker.replaceContent("syy", syear, data);
        data = SiteWorker.replaceContent("shh", shour, data);

        data = SiteWorker.replaceContent("edd", eday, data);
        data = SiteWorker.replaceContent("emm", emonth, data);
        data = SiteWorker.replaceContent("eyy", eyear, data);
        data = SiteWorker.replaceContent("ehh", ehour, data);
        return (data);
    }

}
