/*
 * Serves the transit API, choosing an action from the request path once the licensevalid
 * preference has been checked. The create, add and search actions go through CDatabase to link
 * ticket numbers with group codes. The saveprints and savesession actions parse an uploaded XML
 * "data" part into record objects and store them. The reset action rewrites a preference, and the
 * about action reports name and version. Most replies are built by transitResponse, which fills
 * the transitresponse.html template with a status, a message and lists of codes and ids. Two error
 * cases are sent as plain text, and unknown actions get a small HTML page.
 */
package Site;

import Common.CDatabase;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.CXml;
import Common.TEPImage;
import Common.TEPSession;
import Common.TEPTicket;
import Common.TEPrintJobRecord;

import java.io.IOException;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Part;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Handles the generation of the transit API
 * @see SiteWorker
 */
public class Transit {
    
    /**
     * Runs the page and sends it dynamically
     * @param request The request made by the client
     * @param response The response to send back to the client
     */
    public static void go(Request request, Response response) {
        String data = null;
        String action = CNetwork.getAction(request.getPath());
        
        // Make sure the license is valid
        if(!CPrefs.getBooleanPref("licensevalid")){
            // This check runs before the switch, so every action, about included, answers 401
            // while the license preference is false.
            ErrorPage.go(401, request, response);
            return;
        }

        switch(action)
        {
            // Return information about the system
            // i.e. app name, license status, and app version
            case "about": {
                data = transitAbout();
                CNetwork.send(response, data, 200);
                break;
            }
            
            // Create and return a new group code
            // Parameters: ids (comma seperated list of ticket numbers to be associated with this Group Code)
            case "create": {
                // Ticket lists shorter than two characters are rejected, so "7" fails and "12"
                // passes; this error is plain text rather than the XML template.
                String ids = CNetwork.getQuery("ids", request);
                if(ids == null || ids.length() < 2)
                {
                    CNetwork.send(response, "No ticket numbers sent", 400);
                } else {
                    // The database receives the raw comma string, while the reply echoes the split
                    // list, so "101,102" yields one code plus <id>101</id><id>102</id>; split does
                    // not trim, so "101, 102" echoes " 102" with its space.
                    String code = CDatabase.createCode(ids);
                    DefaultListModel createidlist = new DefaultListModel();
                    String[] idstringlist = ids.split(",");
                    for(String id : idstringlist)
                    {
                        createidlist.addElement(id);
                    }
                    DefaultListModel groupcodes = new DefaultListModel();
                    groupcodes.addElement(code);
                    data = transitResponse("OK", "Code created.", groupcodes, createidlist);
                    CNetwork.send(response, data, 200);
                }
                break;
            }
            
            // Associates ticket numbers with an existing group code
            // Parameters: ids (comma seperated list of ticket numbers to be associated with this Group Code)
            //          : code (The target group code)
            case "add": {
                // The ids value is checked before the code, so a request missing both reports "No
                // ids sent"; both values need at least two characters.
                String ids = CNetwork.getQuery("ids", request);
                String code = CNetwork.getQuery("code", request);
                if(ids == null || ids.length() < 2)
                {
                    data = transitResponse("ERROR", "No ids sent", null, null);
                    CNetwork.send(response, data, 400);
                } else {
                    if(code == null || code.length() < 2)
                    {
                        data = transitResponse("ERROR", "No code sent", null, null);
                        CNetwork.send(response, data, 400);
                    } else {
                        DefaultListModel idlist = new DefaultListModel();
                        String[] idlista = ids.split(",");
                        for(String id : idlista)
                        {
                            idlist.addElement(id);
                        }
                        // Any false result is reported as "Code not found" with status 400.
                        boolean added = CDatabase.addIdsToCode(code, idlista);
                        if(added)
                        {
                            DefaultListModel groupcodes = new DefaultListModel();
                            groupcodes.addElement(code);
                            data = transitResponse("OK", "IDs Added", groupcodes, idlist);
                            CNetwork.send(response, data, 200);
                        } else {
                            data = transitResponse("ERROR", "Code not found", null, null);
                            CNetwork.send(response, data, 400);
                        }
                    }
                }
                break;
            }
            
            // Queries the database
            // Parameters : code (Returns the ticket numbers associated with a given group code)
            //            : id (Returns the group codes associated with a given ticket number)
            case "search": {
                String isearchcode = CNetwork.getQuery("code", request);
                String isearchids = CNetwork.getQuery("id", request);
                // A 400 plain-text reply is sent only when both parameters are absent; a present
                // but one-character value gets past this check and ends in the 404 below.
                if (isearchcode == null && isearchids == null) {
                    CNetwork.send(response, "No code or ids sent", 400);
                } else {
                    DefaultListModel idsresult = new DefaultListModel();
                    DefaultListModel coderesult = new DefaultListModel();
                    // The code lookup runs first, and when it finds ids the id parameter is
                    // ignored.
                    if (isearchcode != null && isearchcode.length() > 1) {
                        idsresult = CDatabase.searchCode(isearchcode);
                    }
                    // Searching by ticket only fills the id list when exactly one code matches: a
                    // ticket linked to codes A and B returns both codes with an empty id list,
                    // while a single match C also returns all of C's tickets.
                    if (idsresult.isEmpty() && isearchids != null && isearchids.length() > 1) {
                        coderesult = CDatabase.searchId(isearchids);
                        if (coderesult.size() == 1) {
                            idsresult = CDatabase.searchCode((String) coderesult.get(0));
                        }
                    } else if(!idsresult.isEmpty()){
                        // A successful code lookup echoes the searched code as the only group
                        // code.
                        coderesult.addElement(isearchcode);
                    }
                    // Status 404 is sent only when neither list holds anything.
                    if(coderesult.isEmpty() && idsresult.isEmpty())
                    {
                        data = transitResponse("ERROR", "No data found", null, null);
                        CNetwork.send(response, data, 404);
                    } else {
                        data = transitResponse("OK", "Search Results", coderesult, idsresult);
                        CNetwork.send(response, data, 200);
                    }
                }
                break;
            }

            // Reset the start of the image code
            case "reset": {

                // The Status page shows this preference value, so after a reset it displays "Not
                // Set!".
                CPrefs.setStringPref("transitstartcode", "Not Set!");

                data = transitResponse("OK", "Code Reset", null, null);
                CNetwork.send(response, data, 200);
                break;
            }

            // Save the given print record
            // The data form field should contain the contents of a print record XML file
            case "saveprints": {
                // Expects a multipart form part named "data"; its trimmed text is parsed as one
                // print record.
                Part dataFilePart = request.getPart("data");
                
                if (dataFilePart==null) {
                    data = transitResponse("ERROR", "No data file sent", null, null);
                    CNetwork.send(response, data, 400);
                    break;
                }

                String dataFileString;
                try {
                    dataFileString = dataFilePart.getContent().trim();
                } catch (IOException ex) {
                    data = transitResponse("ERROR", "Error reading data file: "+ex.getMessage(), null, null);
                    CNetwork.send(response, data, 400);
                    CLog.logStackTrace(ex);
                    break;
                }
                
                TEPrintJobRecord pjr = new TEPrintJobRecord();
                
                // Each child value is read at index 0, the first matching element.
                pjr.ticketnumber = CXml.parseXMLString(dataFileString, "ticket", 0);
                pjr.printid = CXml.getXMLRootAttribute(dataFileString, "id");
                pjr.timezone = CXml.parseXMLString(dataFileString, "timezone", 0);
                pjr.groupcode = CXml.parseXMLString(dataFileString, "groupcode", 0);
                pjr.printcode = CXml.parseXMLString(dataFileString, "printcode", 0);
                pjr.sheets = CXml.parseXMLString(dataFileString, "sheets", 0);
                pjr.printtime = CXml.parseXMLString(dataFileString, "printtime", 0);
                pjr.printname = CXml.parseXMLString(dataFileString, "printname", 0);
                
                // The root id attribute is validated only after all fields are parsed; any id
                // under two characters is refused and nothing is stored.
                if(pjr.printid == null || pjr.printid.length() < 2) {
                    data = transitResponse("ERROR", "No print id provided", null, null);
                    CNetwork.send(response, data, 400);
                    break;
                }
                
                // Deleting by print id before inserting makes a repeated upload with the same id
                // replace the stored record.
                CDatabase.deletePrintSession(pjr.printid);
                
                CDatabase.insertPrintSession(pjr);
                
                data = transitResponse("OK", "Print session saved", null, null);
                CNetwork.send(response, data, 200);
                break;
            }

            // Save the given session data to the server
            // The data form field should contain the contents of a TEPSession XML file
            case "savesession": {
                Part sessionFilePart = request.getPart("data");
                if(sessionFilePart==null) {
                    data = transitResponse("ERROR", "No data file sent", null, null);
                    CNetwork.send(response, data, 400);
                    break;
                }
                
                String sessionFile;
                try {
                    sessionFile = sessionFilePart.getContent().trim();
                } catch (IOException ex) {
                    data = transitResponse("ERROR", "Error reading data file: "+ex.getMessage(), null, null);
                    CNetwork.send(response, data, 400);
                    CLog.logStackTrace(ex);
                    break;
                }

                TEPSession ts = new TEPSession();
                ts.sessionid = CXml.getXMLRootAttribute(sessionFile, "id");
                // The session id is checked before any other field is read, so an invalid upload
                // stops early.
                if(ts.sessionid == null || ts.sessionid.length() < 2) {
                    data = transitResponse("ERROR", "No session id provided", null, null);
                    CNetwork.send(response, data, 400);
                    break;
                }
                ts.starttime = CXml.parseXMLString(sessionFile, "starttime", 0);
                ts.endtime = CXml.parseXMLString(sessionFile, "endtime", 0);
                ts.timezone = CXml.parseXMLString(sessionFile, "timezone", 0);
                ts.name = CXml.parseXMLString(sessionFile, "name", 0);
                ts.photographer = CXml.parseXMLString(sessionFile, "photographer", 0);
                ts.room = CXml.parseXMLString(sessionFile, "room", 0);
                ts.tickets = new DefaultListModel();

                // Ticket elements are read by index from inside the tickets node; the loop stops
                // at the first missing or empty ticket, so later tickets after a gap are not read.
                String tickets = CXml.parseXMLNode(sessionFile, "tickets", 0);
                String ticket;
                for(int l=0; (ticket = CXml.parseXMLNode(tickets, "ticket", l)) != null && ticket.length() >=1; l++)
                {
                    TEPTicket tt = new TEPTicket();
                    String ticketid = CXml.getXMLRootAttribute(ticket, "id");
                    tt.ticketnumber = ticketid;

                    String image;
                    // Unlike the ticket loop, this loop stops only at null, so an empty img
                    // element is still added; the capturetime attribute is read from the img at
                    // the same index m.
                    for(int m=0; (image = CXml.parseXMLString(ticket, "img", m)) != null; m++)
                    {
                        TEPImage ti = new TEPImage();
                        ti.filename = image;
                        ti.capturetime = CXml.getXMLFieldAttribute(ticket, "img", m, "capturetime");
                        // The image list is created only when the first img is found, so a ticket
                        // without images keeps whatever images value TEPTicket starts with.
                        if (tt.images == null) {
                            tt.images = new DefaultListModel();
                        }
                        tt.images.addElement(ti);
                    }
                    ts.tickets.addElement(tt);
                }
                CDatabase.insertSession(ts);
                data = transitResponse("OK", "Session saved", null, null);
                CNetwork.send(response, data, 200);
                break;
            }
            
            // Unrecognised actions get a plain HTML page with status 200 instead of an error.
            default: {
                data = CSource.getSiteSource("header.html");
                data += "Transit API";
                data += CSource.getFooter();
                CNetwork.send(response, data, 200);
            }
        }
    }
    
    /**
     * Builds the transit response page from the given status, message, group codes and ticket numbers
     * @param status The status of these search results
     * @param message Any messages returned from the query
     * @param groupcodes The group codes associated with the search parameters
     * @param ids The ticket numbers associated with the search parameters
     * @return A combination of the parameters
     */
    private static String transitResponse(String status, String message, DefaultListModel groupcodes, DefaultListModel ids) {
        // Status and message are substituted before the list placeholders. Null lists become empty
        // strings, so groupcodes [ABC] with ids [1,2] gives "<code>ABC</code>" and
        // "<id>1</id><id>2</id>", and errors leave both placeholders empty.
        String data = CSource.getSiteSource("transitresponse.html");
        data = SiteWorker.replaceContent("status", status, data);
        data = SiteWorker.replaceContent("message", message, data);
        String gcs = "";
        if(groupcodes != null){
            for(int i = 0; i < groupcodes.size(); i++){
                gcs += "<code>" + groupcodes.get(i) + "</code>";
            }
        }
        String idss = "";
        if(ids != null){
            for(int i = 0; i < ids.size(); i++){
                idss += "<id>" + ids.get(i) + "</id>";
            }
        }
        data = SiteWorker.replaceContent("groupcodes", gcs, data);
        data = SiteWorker.replaceContent("ids", idss, data);
        return data;
    }
    
    /**
     * Fills the transitabout.html template with status OK, the fixed version string also shown on
     * the Status page, and an app name chosen by the licensevalid preference.
     */
    private static String transitAbout() {
        String data = CSource.getSiteSource("transitabout.html");
        data = SiteWorker.replaceContent("status", "OK", data);
        data = SiteWorker.replaceContent("version", "4.10.0", data);
        data = SiteWorker.replaceContent("appname", CPrefs.getBooleanPref("licensevalid") ? "Bamboo" : "Bonsai", data);
        return data;
    }
}
