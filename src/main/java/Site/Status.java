package Site;

import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Handles the generation of the status page
 * @see SiteWorker
 */
public class Status {
    
    /**
     * Runs the page and sends it dynamically
     * @param request The request made by the client
     * @param response The response to send back to the client
     */
    public static void go(Request request, Response response) {
        String data = CSource.getSiteSource("header.html");
        String status = CSource.getSiteSource("status.html");
        // Placeholders are filled in the status template alone, before it is appended to the
        // header, so the header text is never searched for these names.
        status = SiteWorker.replaceContent("clientip", CNetwork.getRemoteAddress(request), status);
        // This literal is repeated in Transit.transitAbout and has to be changed in both places.
        status = SiteWorker.replaceContent("appversion", "4.10.0", status);
        status = SiteWorker.replaceContent("serverport", CPrefs.getStringPref("serverport"), status);
        status = SiteWorker.replaceContent("serverip", CNetwork.getIPAddress(), status);
        status = SiteWorker.replaceContent("transitstartcode", CPrefs.getStringPref("transitstartcode"), status);

        data += status;
        data += CSource.getFooter();
        CNetwork.send(response, data, 200);
    }
}
