/*
 * Builds and sends the edit page for one image. The page is built from the request's path action
 * and its id, filepath and returnloc query values. It first makes an image URL, then joins the
 * header with the edit template and fills its IMGPATH, RETURNLOC and CROPPING placeholders. It
 * then appends hidden divs that carry the action code, image URL, file path and id. It finishes
 * with the footer and a 200 response.
 */
package Site;

import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;

import java.net.URLEncoder;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Handles the generation of the edit page
 * @see SiteWorker
 */
public class Edit {
    
    /**
     * Runs the page and sends it dynamically
     * @param request The request made by the client
     * @param response The response to send back to the client
     */
    public static void go(Request request, Response response) {
        // The action segment of the path is not used until the end, where it is HTML-escaped into
        // the hidden codevalue div.
        String code = CNetwork.getAction(request.getPath());
        
        String id = CNetwork.getQuery("id", request);
        
        String filepath = CNetwork.getQuery("filepath", request);
        // A fresh code from CNetwork.generateCode(8) on each call, appended to the image URL as
        // its v parameter.
        String viewCode = CNetwork.generateCode(8);
        // Fallback image URL, kept whenever building the real URL below throws.
        String imagepath = "/images/image/xyz";
        try {
            // The filename goes into the path segment, and the full filepath goes into the
            // filename query parameter, both URL-encoded as UTF-8; any exception, such as
            // URLEncoder's on a null value, is only logged.
            imagepath = "/images/image/" + URLEncoder.encode(CSource.getFilename(filepath), "UTF-8") + "?filename=" + URLEncoder.encode(filepath, "UTF-8")+ "&v=" + viewCode;
        } catch (Exception e) {
            CLog.logStackTrace(e);
        }
        String data = CSource.getSiteSource("header.html");
        
        data += SiteWorker.replaceContent("IMGPATH", imagepath, CSource.getSiteSource("edit.html"));
        // Accepts only values longer than two characters that start with one slash not followed by
        // another slash or a backslash: "/search?x=1" passes, while "//host" and "\\x" fall back
        // to "search".
        if(CNetwork.getQuery("returnloc", request) != null && CNetwork.getQuery("returnloc", request).length() > 2 && CNetwork.getQuery("returnloc", request).matches("/[^/\\\\].*"))
        {
            data = SiteWorker.replaceContent("RETURNLOC", SiteWorker.script(CNetwork.getQuery("returnloc", request)), data);
        } else {
            data = SiteWorker.replaceContent("RETURNLOC", "search", data);
        }
        String crops = "";
        // The two orientation prefs gate whole groups of options, and each size pref then enables
        // that size within every enabled group.
        boolean landscape = CPrefs.getBooleanPref("croplandscape");
        boolean portrait = CPrefs.getBooleanPref("cropportrait");

        if (landscape) {
            // Landscape options use element ids status0 to status4 in size order.
            if (CPrefs.getBooleanPref("crop3x5")) crops += "<option value=\"3x5\" id=\"status" + 0 + "\">3 X 5 (Landscape)</option>";
            if (CPrefs.getBooleanPref("crop4x6")) crops += "<option value=\"4x6\" id=\"status" + 1 + "\">4 X 6 (Landscape)</option>";
            if (CPrefs.getBooleanPref("crop5x7")) crops += "<option value=\"5x7\" id=\"status" + 2 + "\">5 X 7 (Landscape)</option>";
            if (CPrefs.getBooleanPref("crop6x8")) crops += "<option value=\"6x8\" id=\"status" + 3 + "\">6 X 8 (Landscape)</option>";
            if (CPrefs.getBooleanPref("crop8x10")) crops += "<option value=\"8x10\" id=\"status" + 4 + "\">8 X 10 (Landscape)</option>";
        }
        
        if (portrait) {
            // Portrait options swap the dimensions in both value and label and use ids status5 to
            // status9, so with crop4x6 on and both orientations on, the list holds "4x6" as
            // status1 and "6x4" as status6.
            if (CPrefs.getBooleanPref("crop3x5")) crops += "<option value=\"5x3\" id=\"status" + 5 + "\">5 X 3 (Portrait)</option>";
            if (CPrefs.getBooleanPref("crop4x6")) crops += "<option value=\"6x4\" id=\"status" + 6 + "\">6 X 4 (Portrait)</option>";
            if (CPrefs.getBooleanPref("crop5x7")) crops += "<option value=\"7x5\" id=\"status" + 7 + "\">7 X 5 (Portrait)</option>";
            if (CPrefs.getBooleanPref("crop6x8")) crops += "<option value=\"8x6\" id=\"status" + 8 + "\">8 X 6 (Portrait)</option>";
            if (CPrefs.getBooleanPref("crop8x10")) crops += "<option value=\"10x8\" id=\"status" + 9 + "\">10 X 8 (Portrait)</option>";
        }
        
        data = SiteWorker.replaceContent("CROPPING", crops, data);
        
        // Request-derived values are escaped with SiteWorker.html; imgpath is appended as is,
        // since its parts were already URL-encoded above.
        data += "<div style=\"display: none;\" id=\"codevalue\">" + SiteWorker.html(code) + "</div>";

        data += "<div style=\"display: none;\" id=\"imgpath\">" + imagepath + "</div>";
        data += "<div style=\"display: none;\" id=\"filepath\">" + SiteWorker.html(filepath) + "</div>";
        data += "<div style=\"display: none;\" id=\"imageid\">" + SiteWorker.html(id) + "</div>";

        
        data += CSource.getFooter();
        
        CNetwork.send(response, data, 200);
    }
}
