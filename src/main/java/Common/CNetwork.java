/*
 * Static helpers for the HTTP server built on the Simple framework, and for the HTTP calls this
 * program makes to other servers. Outgoing responses get the status, a Server header and date
 * headers, a content type and a body, and then the stream is closed; file streams can also answer
 * a single byte range. Incoming requests are read through path segments, query variables and
 * multipart parts. Calls to other servers either fill a RequestObject, whose requestStatus goes
 * from 1 to 2 whether the call succeeds or fails, or run curl as a child process and return its
 * standard output; base URLs and keys come from CPrefs. The class also builds random and
 * machine-derived codes and saves downloaded images into dated folders.
 */
package Common;

import Bamboo.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.http.Path;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Holds no state of its own; every member except sendVantivRequest is static, so that one method
 * needs an instance.
 */
public class CNetwork {
       
    /**
     * Fixes the content type to text/html; use sendData for any other type.
     */
    public static void send(Response response, String data, int code)
    {
        sendData(response,data,"text/html", code);
    }
    
    /**
     * Status and every header are set before the first byte of the body is printed, so they go out
     * ahead of the body.
     */
    public static void sendData(Response response, String data, String contentType, int code)
    {
        try
        {
          PrintStream body = response.getPrintStream();
          long time = System.currentTimeMillis();
          response.setCode(code);
          response.setValue("Server", "TEPS-Bamboo/4.10.0");
          // Date and Last-Modified both get the send time, so every response reports itself as
          // modified just now.
          response.setDate("Date", time);
          response.setDate("Last-Modified", time);
          
          response.setContentLength(data.getBytes("ISO-8859-1").length); // the print stream's charset: none was set when it was taken
          response.setContentType(contentType);
          
          body.print(data);
          body.close();
        } catch(IOException ex){
         // Failures are only logged; the caller gets no return value or exception that would tell
         // it the send failed.
         CLog.log(ex.toString());
         CLog.logStackTrace(ex);
        }
    }
    
      /**
       * Sends the body the same way sendData does, and adds the registration and its order as
       * TEPS-REG-* response headers.
       */
      public static void sendRegistration(Response response, String data, TEPReg tr, TEPRegOrder tro, String contentType, int code)
    {
        
        String packages = "";
        if(tro.packages != null)
        {
            for(int i = 0; i < tro.packages.size(); i++)
            {
                TEPRegPackage tp = tro.packages.get(i);
                
                // A separator is added only once the text built so far is longer than three
                // characters, so the first entry has none in front of it: packages ("Gold", 10)
                // and ("Kid", 5) give "Gold,10;Kid,5".
                if(packages.length() > 3)
                {
                    packages += ";";
                }
                packages += tp.title + "," + tp.price;
            }
        }
        try
        {
          PrintStream body = response.getPrintStream();
          long time = System.currentTimeMillis();
          response.setCode(code);
          response.setValue("Server", "TEPS-Bamboo/4.10.0");
          response.setValue("TEPS-REG-NAME", tr.name);
          response.setValue("TEPS-REG-LASTNAME", tr.lastname);
          response.setValue("TEPS-REG-CODE", tr.code);
          response.setValue("TEPS-REG-EMAIL", tr.email);
          response.setValue("TEPS-REG-PACKAGES", packages);
          // The free order text is URL-encoded in UTF-8 before it becomes a header value (a space
          // turns into +); the header is left out when the text is null.
          if(tro.ordertext != null)
          {
            response.setValue("TEPS-REG-ORDERTEXT", URLEncoder.encode(tro.ordertext, "UTF-8"));
          }
          response.setValue("TEPS-REG-CHILDNAME",  tr.childName);
          // The boolean is sent as the literal strings TRUE or FALSE, and the total as its
          // String.valueOf form.
          response.setValue("TEPS-REG-FASTPASS",  (tro.fastpass ? "TRUE" : "FALSE"));
          response.setValue("TEPS-REG-TOTAL",  String.valueOf(tro.total));
          response.setValue("TEPS-REG-FASTPASSSTATUS",  tro.fastPassStatus);
          response.setDate("Date", time);
          response.setDate("Last-Modified", time);          
          response.setContentLength(data.getBytes("ISO-8859-1").length);
          response.setContentType(contentType);          
          body.print(data);
          body.close();
        } catch(IOException ex){
         CLog.log(ex.toString());
         CLog.logStackTrace(ex);
        }
    }
    
    /**
     * Sends the body with one header whose name and value the caller chooses, plus an optional
     * Scan-Return header.
     */
    public static void sendHeader(Response response, String data, String returnURL, String contentType, int code, String header, String headervalue)
    {
        try
        {
          PrintStream body = response.getPrintStream();
          long time = System.currentTimeMillis();
          response.setCode(code);
          response.setValue("Server", "TEPS-Bamboo/4.10.0");
          response.setValue(header, headervalue);
          
          // Scan-Return is written only when returnURL is non-null; sendClose passes a single
          // space, so the header is always present on Close responses.
          if(returnURL != null)
          {
          response.setValue("Scan-Return", returnURL);
          }
          response.setDate("Date", time);
          response.setDate("Last-Modified", time);
          
          response.setContentLength(data.getBytes("ISO-8859-1").length);
          response.setContentType(contentType);
          
          body.print(data);
          body.close();
        } catch(IOException ex){
         CLog.log(ex.toString());
         CLog.logStackTrace(ex);
        }
    }
    
     public static void sendScan(Response response, String data, String returnURL, String contentType, int code)
    {
       // Sets the scanner header to Start; a null returnURL leaves out Scan-Return.
       sendHeader(response, data, returnURL, contentType, code, "PhotoTouch-Plus-Scanner", "Start");
    }
    
    /**
     * Sets the same scanner header to Close.
     */
    public static void sendClose(Response response, String data, String contentType, int code)
    {
      sendHeader(response, data, " ", contentType, code, "PhotoTouch-Plus-Scanner", "Close");
    }

    /**
     * Copies the stream to the client in chunks of at most 4096 bytes. When a request is given and
     * it has a Range header, only that span is sent with status 206, and filelength is used both
     * to clamp the end and as the total in Content-Range. In every other case the whole stream is
     * sent and no Content-Length is set.
     */
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache, long filelength, Request request)
    {
        try(InputStream in = fis) // closes the file on errors too
        {
          PrintStream body = response.getPrintStream();
          long time = System.currentTimeMillis();
          response.setCode(code);
          response.setValue("Server", "TEPS-Bamboo/4.10.0");
          
            // With caching on, Cache-Control allows 900 seconds, and the same 900 seconds goes to
            // the helper that builds Expires.
            if(cache){response.setValue("Cache-Control", "max-age=900");}
            if(cache){response.setValue("Expires", CFile.getGMTTime(900));}
          
          response.setDate("Date", time);
          response.setDate("Last-Modified", time);
          response.setContentType(contentType);
          // byteLength stays 0 when the whole stream is sent; the copy loop below reads 0 as "no
          // limit".
          int byteStart = 0;
          int byteEnd = 0;
          int byteLength = 0;
          
          // The buffer size comes from what the stream reports as readable right now, capped at
          // 4096, and the buffer is allocated only once.
          int bytesAvailable = fis.available();
         
          //create buffer
          int maxBufferSize = 4096;
        
          bytesAvailable = Math.min(bytesAvailable, maxBufferSize); 
         
          byte [] buffer = new byte[bytesAvailable];
          
          // Without a request there is no Range header to read, so the response says ranges are
          // not accepted.
          if(request == null)
          {
            response.setValue("Accept-Ranges", "none");
          }
          else
          {
              response.setValue("Accept-Ranges", "bytes");
              String range = request.getValue("Range");
              
              if(range != null) // partial file request
              {
                 // The header is split on = and then on -. "bytes=100-199" gives start 100 and end
                 // 199. The open form "bytes=100-" splits into just ["100"], so the end becomes
                 // 100 + 4096 = 4196.
                 String[] rangeParts = range.split("=");
                 String[] byteParts = rangeParts[1].split("-");
                 byteStart = Integer.parseInt(byteParts[0]);
                 if(byteParts.length > 1)
                 {
                    byteEnd = Integer.parseInt(byteParts[1]);
                 }
                 else
                 {
                    byteEnd = byteStart + maxBufferSize;
                    
                 }
                   // The end is clamped to the last byte of the file. With filelength 1000,
                   // "bytes=100-" ends at 999, byteLength is 900 and Content-Range is "bytes
                   // 100-999/1000".
                   if(byteEnd > (filelength-1))
                       {
                           byteEnd = (int)filelength-1; // correct end near EOF
                       }
                   byteLength = byteEnd - byteStart + 1;
                  
                  response.setContentLength(byteLength);
                  response.setValue("Content-Range", "bytes " + byteStart + "-" + byteEnd + "/" + filelength);                
                  response.setCode(206);
                  // The stream is moved forward to the range start before the first read, so the
                  // bytes sent begin at byteStart.
                  fis.skip(byteStart);
              }
          }
          
          long bytesSent = 0;
          long bytesRemaining = 0;
          
          // A range smaller than the buffer shortens the first read, so a 100-byte range asks for
          // only 100 bytes.
          if(byteLength != 0 && byteLength < bytesAvailable)
          {
              bytesAvailable = byteLength;
          }
           
          int bytesRead = fis.read(buffer, 0, bytesAvailable);

          // The loop stops when a read returns 0 or -1, or when the break below finds the range
          // complete.
          while(bytesRead > 0)
            {
                
                 body.write(buffer,0,bytesRead);
                 bytesSent += bytesRead;
                 
                 // if partial file request and sending complete, exit loop
                 if(byteLength != 0 && bytesSent >= byteLength)
                   {
                       break;
                   }
                 //pre-fetch data
                 bytesAvailable = fis.available();
                 bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
                 // For whole-stream sends byteLength is 0, so this value is negative; the test
                 // below checks byteLength != 0 first for that reason.
                 bytesRemaining = byteLength - bytesSent;
                 
                 // if partial file request, adjust end skip buffer
                 if(byteLength != 0 && bytesRemaining < bytesAvailable)
                 {
                     bytesAvailable = (int)bytesRemaining;
                 }
                 
                 bytesRead = fis.read(buffer, 0, bytesAvailable);
                 
            }
          
          // Closing the print stream completes the response.
          body.close();
          fis.close();
          
        } catch(Exception ex){
         CLog.log("CNetwork.sendFileStream Error:");
         CLog.logStackTrace(ex);
         // After a failure the same response object is used to send a plain-text 500.
         sendData(response, "Error Sending File", "text/plain", 500);
        }
    }
    
    /**
     * With no request, the Range branch never runs, so filelength is not used on this path.
     */
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache, long filelength)
    {
       sendFileStream(response, fis, contentType, code, cache, filelength, null); 
    }
    
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code, boolean cache)
    {
       sendFileStream(response, fis, contentType, code, cache, 0); 
    }
    
    /**
     * Sends with caching off and filelength 0.
     */
    public static void sendFileStream(Response response, InputStream fis, String contentType, int code)
    {
        sendFileStream(response, fis, contentType, code, false);
     
    }
    
    /**
     * Encodes the image as JPEG in memory and streams those bytes, so the body is JPEG whatever
     * contentType says.
     */
    public static void sendFileStream(Response response, BufferedImage bi, String contentType, int code, boolean cache, long filelength)
    {
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpg", os);
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            sendFileStream(response, is, contentType, code, cache, filelength);
            }
        catch(Exception e)
        {
            // Any failure while encoding or sending produces this same 500 text.
            sendData(response, "Error Rotating Image", "text/plain", 500);
        }
    }
    
    public static void sendFileStream(Response response, BufferedImage bi, String contentType, int code, boolean cache)
    {
        sendFileStream(response, bi, contentType, code, cache, 0);
    }
    
     public static void sendFileStream(Response response, BufferedImage bi, String contentType, int code)
    {
        sendFileStream(response, bi, contentType, code, false);
    }
    
    
    /**
     * Returns the first path segment: "/gallery/view/12" gives "gallery". A path with no segments
     * gives "Default".
     */
    public static String getController(Path path)
    {
        String[] split = path.getSegments();
        
        if(split.length > 0)
        {
            return split[0];
        }
        else
        {
            return "Default";
        }
    }
    
    public static String getHeader(Request request, String header)
    {
        return request.getValue(header);
    }
      
     /**
      * Returns the second segment ("view" for "/gallery/view/12"), or "Default" when there are
      * fewer than two.
      */
     public static String getAction(Path path)
    {
        String[] split = path.getSegments();
        
        if(split.length > 1)
        {
            return split[1];
        }
        else
        {
            return "Default";
        }
    }
     
    /**
     * segment is 1-based: for "/gallery/view/12", segment 3 gives "12" and segment 4 gives
     * "Default". segment must be at least 1.
     */
    public static String getURLPart(Path path, int segment)
    {
        String[] split = path.getSegments();
        
        if(split.length >= segment)
        {
            return split[segment-1];
        }
        else
        {
            return "Default";
        }
    }
    
    /**
     * Returns null when the part cannot be read; every exception is swallowed, including the one
     * thrown when getPart finds no such part and returns null.
     */
    public static String getPart(String variable, Request request)
    {
        String val = null;
        try
        {
           val = request.getPart(variable).getContent();
        }
        catch(Exception e)
        {
        }
        
         return val;
    }
    
     public static String getVariable(String variable, Request request)
    {
        Query query = request.getQuery();
        
        return query.get(variable);
      
    }
     
    /**
     * Parses a raw path or query string by hand and does no URL decoding. For "x/y?a=1&b=2" and
     * variable "B", the query is "a=1&b=2", "b=2" matches (keys are compared ignoring case) and
     * "2" is returned.
     */
    public static String getVariable(String variable, String path)
    {
        String[] mparts = null;
        String urlvars;
         if(path.contains("?"))
         {
                mparts = path.split("\\?");
                urlvars = mparts[1];
         }
         else
         {
             urlvars = path;
         }
         // The & test is made on the whole path, but the split is made on the query part only.
         if(path.contains("&")) // multiple variables
         {
             String[] variables = urlvars.split("&");
             for(String variableData : variables)
             {
                // Only the text between the first and second = is returned, so "k=a=b" gives "a".
                String[] parts = variableData.split("=");
                if(parts[0].equalsIgnoreCase(variable))
                {
                    // A key that appears without a value ("k" or "k=") gives an empty string.
                    return (parts.length > 1) ? parts[1] : "";
                }
             }
        } 
        else // single variable
        {   
            String[] parts = urlvars.split("=");
            if(parts[0].equalsIgnoreCase(variable))
            {
                return (parts.length > 1) ? parts[1] : "";
            }
         }
         // A missing variable gives an empty string, not null, unlike getQuery.
         return "";

    }
  
    /**
     * Builds an HTML listing of the segments for display: "/a/b" gives "0: a<br>1: b<br>".
     */
    public static String getSegments(Path path)
    {
        String[] split = path.getSegments();
        String response = "";
        for(int i = 0; i < split.length; i++)
        {
           response += i + ": " + split[i] + "<br>"; 
        }
        
         return response;
    }
    
    /**
     * Returns null if the query cannot be read at all.
     */
    public static String getQuery(String key, Request request)
    {
        try{
        Query query = request.getQuery();
        return query.get(key);
        }catch(Exception e){return null;}
    }
    
    /**
     * Site-local addresses are the private ranges, such as 10.x.x.x, 172.16–31.x.x and 192.168.x.x
     * for IPv4. "First" means first in the order the interface and address enumerations return.
     */
    public static String getIPAddress()
    {
        try
        {
        InetAddress candidateAddress = null;
 
    // Iterate all NICs (network interface cards)...
    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
    while (ifaces.hasMoreElements()) 
    {
        NetworkInterface iface = ifaces.nextElement();
            // Iterate all IP addresses assigned to each card...
            Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
            while (inetAddrs.hasMoreElements()) 
            {
                InetAddress inetAddr = inetAddrs.nextElement();
                if (!inetAddr.isLoopbackAddress()) 
                {
                    if (inetAddr.isSiteLocalAddress()) 
                    {
                        // Found non-loopback site-local address. Return it immediately...
                        return inetAddr.getHostAddress();
                    }
                    else if (candidateAddress == null) 
                    {
                        // Found non-loopback address, but not necessarily site-local.
                        // Store it as a candidate to be returned if site-local address is not subsequently found...
                        candidateAddress = inetAddr;
                    }
                }
            }   
    }
        if (candidateAddress != null) 
        {
        // We did not find a site-local address, but we found some other non-loopback address.
        // Return this non-loopback candidate address...
        return candidateAddress.getHostAddress();
        }
 
        // At this point, we did not find a non-loopback address.
        // Fall back to returning whatever InetAddress.getLocalHost() returns...
        InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
        if (jdkSuppliedAddress == null) 
        {
            return "Unknown";
        }
        return jdkSuppliedAddress.getHostAddress();   
        }catch(Exception e){CLog.logStackTrace(e);return "Unknown";}
        
    }
    
    /**
     * Runs curl to fetch one order by its confirmation number and returns curl's raw output, or ""
     * if anything fails.
     */
    public static String FastPassTest(String orderid)
    {
        String response = "";
        try{
       
           ProcessBuilder processBuilder = new ProcessBuilder();
            
           // Each argument is a separate list element, so no shell takes part; orderid is appended
           // to the base URL exactly as given, with no encoding.
           processBuilder.command("curl", "-X", "GET", CPrefs.getStringPref("ordersrequrl") + orderid + "?type=confirmation_number", "-H", "accept: application/json", "-H", "x-api-key: " + CPrefs.getStringPref("ordersapikey"));

           // curl runs with the log folder as its working directory.
           processBuilder.directory(new File(Config.DEFAULT_LOG_FOLDER));
           Process process = processBuilder.start();   

           InputStream in = process.getInputStream();   
           // With \Z as the delimiter, next() returns all of standard output as one token, and it
           // blocks until curl closes that output. Empty output makes next() throw, which is
           // caught and leaves "".
           response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next();
           process.destroy(); // also closes its streams
           
       }
      catch(Exception e)
      {
       // The number is a fixed tag; FastPassRequest logs the same tag.
       CLog.log("Fastpass Error 864767");
       CLog.logStackTrace(e);  
      }
        
        return response;
    }
    
    /**
     * Same pattern as FastPassTest, run against the markets URL with no id.
     */
    public static String FastPassMarkets()
    {
        String response = "";
        try{
       
           ProcessBuilder processBuilder = new ProcessBuilder();
            
           processBuilder.command("curl", "-X", "GET", CPrefs.getStringPref("ordersmarketsurl"),  "-H", "accept: application/json", "-H", "x-api-key: " + CPrefs.getStringPref("ordersapikey"));

           processBuilder.directory(new File(Config.DEFAULT_LOG_FOLDER));
           Process process = processBuilder.start();   

           InputStream in = process.getInputStream();   
           response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next();
           process.destroy(); // also closes its streams
           
       }
      catch(Exception e)
      {
       CLog.log("Fastpass Error 190902");
       CLog.logStackTrace(e);  
      }
        
        return response;
    }
    
    /**
     * Uses "purchased" as the metric.
     */
    public static String FastPassMarketData(String id, String starttime)
    {
        return FastPassMarketData(id, starttime, "purchased");
    }
    
    /**
     * For id "42", start time T and metric M, the URL is the markets base +
     * "42/orders?type=external&start_date=T&metric=M"; none of the values is encoded.
     */
    public static String FastPassMarketData(String id, String starttime, String metric)
    {
        String response = "";
      
        try{
            String reqUrl = CPrefs.getStringPref("ordersmarketsurl") + id +"/orders?type=external&start_date=" + starttime + "&metric=" + metric; 
            URL grequest_url = new URL(reqUrl); 

            HttpURLConnection getHttpConnection; 
            // The cast means a non-https URL throws ClassCastException, which is caught, and the
            // method returns "".
            getHttpConnection = (HttpsURLConnection) grequest_url.openConnection();

            getHttpConnection.setConnectTimeout(5000);
            getHttpConnection.setDoInput(true); 
            getHttpConnection.setDoOutput(true);
            getHttpConnection.setUseCaches(false); 
            getHttpConnection.setRequestMethod("GET");
            // Connecting may take at most 5 seconds, and reading may take up to 500 seconds.
            getHttpConnection.setReadTimeout(500000);
            getHttpConnection.setRequestProperty("Content-Type", "application/json");
            getHttpConnection.setRequestProperty("x-api-key", CPrefs.getStringPref("ordersapikey"));
            
            CLog.log("Sent Reservation GET Request:" + reqUrl);
            
            // getResponseCode sends the request. For status 400 and above, getInputStream throws,
            // so the result is "" even though the status has been logged.
            int statusCode = getHttpConnection.getResponseCode();
            
            CLog.log("status Code: " + statusCode);
            InputStream in = getHttpConnection.getInputStream(); 
            response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
            CLog.log("Got Reservation Response"); 
       }
      catch(Exception e)
      {
       CLog.log("Fastpass Error 190902"); 
       CLog.logStackTrace(e);  
      }
        
        return response;
    }
    
    /**
     * Does the same lookup as FastPassTest inside the JVM instead of through curl, with the same
     * timeouts and failure result ("").
     */
    public static String FastPassRequest(String orderid)
    {
        String response = "";
        try{
                     
           String reqUrl = CPrefs.getStringPref("ordersrequrl") + orderid + "?type=confirmation_number"; 
           URL grequest_url = new URL(reqUrl); 

           HttpURLConnection getHttpConnection; 
           getHttpConnection = (HttpsURLConnection) grequest_url.openConnection();

           getHttpConnection.setConnectTimeout(5000);
           getHttpConnection.setDoInput(true); 
           getHttpConnection.setDoOutput(true);
           getHttpConnection.setUseCaches(false); 
           getHttpConnection.setRequestMethod("GET");
           getHttpConnection.setReadTimeout(500000);
           getHttpConnection.setRequestProperty("Content-Type", "application/json");
           getHttpConnection.setRequestProperty("x-api-key", CPrefs.getStringPref("ordersapikey"));

           CLog.log("Sent Reservation GET Request"); 
           int statusCode = getHttpConnection.getResponseCode();
           CLog.log("status Code: " + statusCode);
           InputStream in = getHttpConnection.getInputStream(); 
           response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
           CLog.log("Got Reservation Response"); 
       }
      catch(Exception e)
      {
       CLog.log("Fastpass Error 864767"); 
       CLog.logStackTrace(e);  
      }
        
        return response; 
    }
    
    /**
     * POSTs a JSON body {"code": ...} to the unlock path with a Bearer token, through curl, and
     * returns curl's output. A null code is sent as the text null inside the quotes.
     */
    public static String releaseSuperSelfie(String code)
    {
        String response = "";
        try{
               
           ProcessBuilder processBuilder = new ProcessBuilder();

           // escape the code so it cannot break out of the JSON string
           String safeCode = (code == null) ? null : code.replace("\\", "\\\\").replace("\"", "\\\"");
           
             processBuilder.command("curl", "--location", "--request", "POST", CPrefs.getStringPref("ordersrequrl") + "api/unlock",  "--header", "Content-Type: application/json", "--header", "Authorization: Bearer " + CPrefs.getStringPref("ordersapikey"), "--data-raw", "{\"code\": \"" + safeCode + "\"}");
       
           processBuilder.directory(new File(Config.DEFAULT_LOG_FOLDER));
           Process process = processBuilder.start();   

           InputStream in = process.getInputStream();   
           response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next();
           process.destroy(); // also closes its streams
          
        }
      catch(Exception e)
      {
       // Only the exception message is logged, and the method returns "".
       CLog.log(e.getMessage());  
      }
        
        return response;
    }
    
    /**
     * Makes two calls: a login POST whose Set-Cookie value becomes the session, then a GET of the
     * reservation that sends that cookie. The result is the reservation body, the GET's error
     * body, or "Unknown error".
     */
    public static String AMFastPassRequest(String orderid)
    {
        HttpURLConnection httpConnection = null;  
        HttpURLConnection getHttpConnection = null;
        String response = "No Response";
        String sessid = "None";

        try{
        String reqUrl = CPrefs.getStringPref("ordersrequrl") + "user/login?_format=json"; 
        
        CLog.log("sendPostRequest to: " + reqUrl);
        
        URL request_url = new URL(reqUrl); 
        
       
        httpConnection = (HttpsURLConnection) request_url.openConnection();    
        
        
        httpConnection.setConnectTimeout(5000);
        httpConnection.setReadTimeout(5000);
        httpConnection.setChunkedStreamingMode(2048);
        httpConnection.setDoInput(true);        
        httpConnection.setDoOutput(true);    
        httpConnection.setUseCaches(false);       
        httpConnection.setRequestMethod("POST");
        httpConnection.setInstanceFollowRedirects(true);
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Content-Type", "application/json");
        
        DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
        // The login body is the stored key preference written raw; writeBytes sends one byte per
        // character.
        dos.writeBytes(CPrefs.getStringPref("ordersapikey"));
        CLog.log("Sent Fastpass Request..."); 
        // Asking for a response header sends the login request and waits for its response headers.
        String vsess = httpConnection.getHeaderField("Set-Cookie");
        
        // Only the cookie's name=value is kept: "SESS=abc; path=/" gives "SESS=abc". With no
        // Set-Cookie header, vsess is null and the exception path below runs.
        sessid = vsess.split(";")[0];
        sessid = sessid.trim();
        CLog.log("Set SessionID"); 
        
        reqUrl = CPrefs.getStringPref("ordersrequrl") + "api/reservation?reservation_id=" + orderid + "&_format=json"; 
        
          
        URL grequest_url = new URL(reqUrl); 
        
        getHttpConnection = (HttpsURLConnection) grequest_url.openConnection();
        getHttpConnection.setConnectTimeout(5000);
        getHttpConnection.setDoInput(true); 
        getHttpConnection.setDoOutput(true);
        getHttpConnection.setUseCaches(false); 
        getHttpConnection.setRequestMethod("GET");
        getHttpConnection.setReadTimeout(500000);
        getHttpConnection.setRequestProperty("Content-Type", "application/json");
        // The session cookie from the login step is what authorises this GET.
        getHttpConnection.setRequestProperty("Cookie", sessid);
        
        CLog.log("Sent Reservation GET Request"); 
        int statusCode = getHttpConnection.getResponseCode();
        CLog.log("status Code: " + statusCode);
        InputStream in = getHttpConnection.getInputStream(); 
        response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
        CLog.log("Got Reservation Response"); 
       }
      catch(Exception e)
      {
          CLog.log("Exception while getting Reservation Data: " + e.toString());         
          InputStream error = (getHttpConnection == null) ? null : getHttpConnection.getErrorStream(); // null when the login failed
          if(error != null)
          {
            response = new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
          }
          else
          {
             response = "Unknown error"; 
          }
          
      }
      CLog.log(response);
 
        return response;
    }
    
    /**
     * GETs ro.url over https only, with an optional x-api-key, and records the status and either
     * the body or the error body in ro.
     */
    public static RequestObject sendSSLGetRequest(RequestObject ro, String header)
    {
        HttpsURLConnection httpConnection = null;

        try{
           
        ro.requestStatus = 1; // started communication with api server
        String reqUrl = ro.url; 
        URL request_url = new URL(reqUrl); 
        
       
        httpConnection = (HttpsURLConnection) request_url.openConnection();
        httpConnection.setConnectTimeout(5000);
        httpConnection.setDoInput(true); 
        httpConnection.setDoOutput(true);
        httpConnection.setUseCaches(false); 
        httpConnection.setRequestMethod("GET");
        httpConnection.setReadTimeout(500000);
        httpConnection.setRequestProperty("Content-Type", "application/json");
         
        if(header != null)
        {
            httpConnection.setRequestProperty("x-api-key", header);
            httpConnection.setRequestProperty("accept", "application/json");
           
        }
        
        // Request headers must be logged before getResponseCode, because once connected,
        // getRequestProperties throws IllegalStateException.
        logConnectionHeaders(httpConnection);
        
        // statusCode is set only if a response arrives; otherwise it keeps whatever value ro
        // already had.
        ro.statusCode = httpConnection.getResponseCode();
        CLog.log("status Code: " + ro.statusCode);
        InputStream in = httpConnection.getInputStream(); 
        ro.response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
        ro.requestStatus = 2; // Completed communication with api server
    }
      catch(Exception e)
      {
          InputStream error = httpConnection.getErrorStream();
          try
          {
              // An error body of one byte or less is reported as "[NO RESPONSE]". A null error
              // stream throws here, and the inner catch turns that into the same text.
              if(error.available() > 1)
              {
                  ro.response = new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
              }
              else
              {
                  ro.response = "[NO RESPONSE]";
              }
          }catch(Exception ee)
          {
              ro.response = "[NO RESPONSE]";
          }
          CLog.log("Status Code: " + ro.statusCode);
          // requestStatus ends at 2 on failure as well, so callers must look at statusCode and
          // response to tell success from failure.
          ro.requestStatus = 2; // Completed communication with api server
                  
      }
        
        return ro; 
    }
    
     /**
      * Works for http and https URLs; only a connect timeout is set, so reading has no time limit.
      */
     public static RequestObject sendGetRequest(RequestObject ro, String header)
    {
        HttpURLConnection httpConnection = null;

        try{
           
        ro.requestStatus = 1; // started communication with api server
        String reqUrl = ro.url; 
        URL request_url = new URL(reqUrl); 
        
       
        httpConnection = (HttpURLConnection) request_url.openConnection();
        httpConnection.setConnectTimeout(5000);
        httpConnection.setDoInput(true); 
        httpConnection.setDoOutput(true);
        httpConnection.setUseCaches(false); 
        httpConnection.setRequestMethod("GET");
        
        ro.statusCode = httpConnection.getResponseCode();
        
        InputStream in = httpConnection.getInputStream(); 
        ro.response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
        ro.requestStatus = 2; // Completed communication with api server
    }
      catch(Exception e)
      {
          InputStream error = httpConnection.getErrorStream();
           // With no error body, "Unknown error" is stored instead.
           ro.response = (error == null) ? "Unknown error" : new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
          CLog.log("Status Code: " + ro.statusCode);
          ro.requestStatus = 2; // Completed communication with api server
                  
      }
        
        return ro; 
    }
   
    public static RequestObject sendGetRequest(RequestObject ro)
    {
        return sendGetRequest(ro, null);
    }
    
    public static RequestObject sendPostRequest(RequestObject ro, List<TEPUploadString> fields)
    {
        return sendPostRequest(ro, fields, null);
    }
    
    public static RequestObject sendPostRequest(RequestObject ro, List<TEPUploadString> fields, List<String> imagepaths)
    {
        return sendPostRequest(ro, fields, imagepaths, false);
    }
    
    /**
     * Sends a multipart POST made of text fields followed by optional image files, and stores the
     * status and the body or error body in ro. fields must not be null.
     */
    public static RequestObject sendPostRequest(RequestObject ro, List<TEPUploadString> fields, List<String> imagepaths, boolean singleUpload)
    {
        HttpURLConnection httpConnection = null;        
        String lineEnd = "\n";
        String twoHyphens = "--";
        // The boundary is "Bamboo" plus 32 random characters, which makes an accidental match
        // inside the field data unlikely.
        String boundary =  "Bamboo" + generateCode(32);
        try{

        ro.requestStatus = 1; // started communication with api server
        String reqUrl = ro.url; 
        
        CLog.passiveLog("sendPostRequest to: " + ro.url);
        
        URL request_url = new URL(reqUrl); 
        
       
        httpConnection = (HttpURLConnection) request_url.openConnection();
        
        httpConnection.setConnectTimeout(5000);
        httpConnection.setReadTimeout(5000);
        // Chunked streaming sends the body as it is written, so no total length has to be known in
        // advance.
        httpConnection.setChunkedStreamingMode(2048);
        httpConnection.setDoInput(true);        
        httpConnection.setDoOutput(true);    
        httpConnection.setUseCaches(false);       
        httpConnection.setRequestMethod("POST");
        httpConnection.setInstanceFollowRedirects(true);
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

              
        DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
        
        for(int i = 0; i < fields.size(); i++)
        {
            TEPUploadString us = fields.get(i);
            CLog.passiveLog("sendPostRequest file --" + us.filename + "-- for field --" + us.field + "-- with data:" +us.data);
            
            dos.writeBytes(twoHyphens + boundary  + lineEnd);
            // Part names and file names are written in single quotes, and lines end with \n.
            dos.writeBytes("Content-Disposition: post-data; name='" + us.field + "'; filename='" + us.filename + "';");
            dos.writeBytes(lineEnd);
            dos.writeBytes("Content-Type: text/xml;");
            dos.writeBytes(lineEnd);
            dos.writeBytes(lineEnd);
            // writeBytes keeps only the low byte of each character, so field text is sent as one
            // byte per character.
            dos.writeBytes(us.data);
            dos.writeBytes(lineEnd);
            dos.writeBytes(lineEnd);   
            
        }
        
        if(imagepaths != null)
        {
        
        for(int i = 0; i < imagepaths.size(); i++)
        {
            File ftu = new File(imagepaths.get(i));
            String filenametosend = CSource.getFilename(imagepaths.get(i));
            String fileextension = CSource.getExtension(imagepaths.get(i));
        try (FileInputStream fileInputStream = new FileInputStream(ftu)) {
            dos.writeBytes(twoHyphens + boundary  + lineEnd);
            // With singleUpload, every image part is named imgfile; otherwise the parts are
            // numbered imagefile0, imagefile1 and so on.
            String imgfname = (singleUpload) ? "imgfile" : "imagefile" + i;
            dos.writeBytes("Content-Disposition: post-data; name='" + imgfname + "'; filename='" + filenametosend + "';");
            dos.writeBytes(lineEnd);
            dos.writeBytes("Content-Type: image/" + fileextension + ";");
            dos.writeBytes(lineEnd);
            dos.writeBytes(lineEnd);

            int bytesAvailable = fileInputStream.available();
         
            //create buffer
            int maxBufferSize = 2048;
            
            // The buffer is sized from the file's readable byte count at the moment it is opened,
            // and each read then takes at most 2048 bytes.
            byte [] buffer = new byte[bytesAvailable];
               
            int bytesRead = 0;
            int uploadbytes = 0;
            
            bytesAvailable = Math.min(bytesAvailable, maxBufferSize); 
            
            bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);

            while(bytesRead > 0)
            {
                uploadbytes += bytesRead;
                dos.write(buffer,0,bytesRead);
                bytesAvailable = fileInputStream.available();
                 //pre-fetch data
                bytesAvailable = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
            }
            
            dos.writeBytes(lineEnd );
            dos.writeBytes(lineEnd);
            fileInputStream.close();
        }
        }
       
        }
        // The closing boundary is the boundary with -- on both sides, and it ends the body.
        dos.writeBytes(twoHyphens + boundary  + twoHyphens + lineEnd);
        dos.flush();
        dos.close();
        
        // The response can be read only after the body stream is closed.
        ro.statusCode = httpConnection.getResponseCode();
        
        InputStream in = httpConnection.getInputStream(); 
        ro.response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
        
        ro.requestStatus = 2; // Completed communication with api server
        
        }
      catch(Exception e)
      {
          InputStream error = httpConnection.getErrorStream();
          if(error != null)
          {
          ro.response = new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
          }
          else
          {
              ro.response = "Unknown error";
          }
          CLog.log("Status Code: " + ro.statusCode);
          ro.requestStatus = 2; // Completed communication with api server
                
      }
      
        return ro; 
    }
    
    /**
     * POSTs an XML sale request for the amount and lane id to a service on port 8080 of this
     * machine, signed with an authorization header built over the request.
     */
    public RequestObject sendVantivRequest(double transactionAmount, int laneid)
    {
        RequestObject ro = new RequestObject();
        ro.url = "http://localhost:8080/api/v1/sale";
     
        HttpURLConnection httpConnection = null;        
        String lineEnd = "\n";
        String twoHyphens = "--";
        String boundary =  "Bamboo" + generateCode(32);
        try{

        ro.requestStatus = 1; // started communication with api server
        String reqUrl = ro.url; 
        
        CLog.log("sendPostRequest to: " + ro.url);
       
        String xmldata = CVantiv.generateXMLReq(transactionAmount, laneid);
 
        URL request_url = new URL(reqUrl); 
        
       
        httpConnection = (HttpURLConnection) request_url.openConnection();
        
        httpConnection.setConnectTimeout(5000);
        httpConnection.setReadTimeout(500000);
        httpConnection.setDoInput(true);        
        httpConnection.setDoOutput(true);    
        httpConnection.setUseCaches(false);       
        httpConnection.setRequestMethod("POST");
        
        // Every header must be set before signing, because the signature is computed over
        // getRequestProperties as it stands at that moment.
        httpConnection.setRequestProperty("content-type", "application/xml");
        httpConnection.setRequestProperty("accept", "application/xml");
        httpConnection.setRequestProperty("tp-application-id", "1234");
        httpConnection.setRequestProperty("tp-application-name", "triPOS.Java");
        httpConnection.setRequestProperty("tp-application-version", "1.0.0");
        httpConnection.setRequestProperty("tp-return-logs",  "false");
        
        String algorithm = "TP-HMAC-SHA256";
        UUID nonce = UUID.randomUUID();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The seven-letter fraction field prints the millisecond count zero-padded to seven
        // digits, so 45 ms comes out as 0000045.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        format.setTimeZone(tz);
        String requestDate = format.format(new Date());
        CVantiv cv = new CVantiv();
        // The signature covers the URL, the XML body, the headers set so far, the method, the
        // request date and a fresh random nonce.
        String tpauthorization = cv.makeAuthorizationHeader(new URL(ro.url), xmldata, httpConnection.getRequestProperties(), httpConnection.getRequestMethod(), requestDate, nonce.toString(), algorithm, "YOUR_DEVELOPER_KEY", "YOUR_DEVELOPER_SECRET");
        httpConnection.setRequestProperty("tp-authorization", tpauthorization);
        // Headers are logged before getOutputStream connects, while they can still be read.
        logConnectionHeaders(httpConnection);
        
        DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
        
     
        CLog.log("sendVantivRequest with data:\n" + xmldata);
            
        // The XML is sent one byte per character through writeBytes.
        dos.writeBytes(xmldata);            
          
        dos.flush();
        dos.close();
        
        ro.statusCode = httpConnection.getResponseCode();
        
        InputStream in = httpConnection.getInputStream(); 
        ro.response = new Scanner(in, "UTF-8").useDelimiter("\\Z").next(); 
        ro.requestStatus = 2; // Completed communication with api server
         CLog.log("Completed Response: " + ro.response);
        }
      catch(Exception e)
      {
         
          InputStream error = httpConnection.getErrorStream();
          if(error != null)
          {
            ro.response = new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
            CLog.log("Error: " + ro.response);
          }
          else
          {
              ro.response = "Vantiv Unknown error";
              CLog.logStackTrace(e);
          }
          CLog.log("Status Code: " + ro.statusCode);
          ro.requestStatus = 2; // Completed communication with api server
                  
      }
        
        return ro; 
    }
    
    /**
     * Must be called before the connection connects; getRequestProperties throws
     * IllegalStateException after that.
     */
    public static void logConnectionHeaders(HttpURLConnection conn)
    {
        CLog.log("==Request Headers: ");
        for(String header : conn.getRequestProperties().keySet()) 
        {
           if(header != null)
           {
           // credential headers are masked so they do not end up in the log
           boolean secret = header.equalsIgnoreCase("x-api-key") || header.equalsIgnoreCase("tp-authorization");
           for(String value : conn.getRequestProperties().get(header))
               {
                   CLog.log(header + ":" + (secret ? "****" : value));
               }
           }
        }
        CLog.log("==End Request Headers");
    }
    
    /**
     * Builds a random string from digits 1–9 and upper-case letters. nextInt(35) gives 0–34.
     * Values 0–9 add 48 and become digits, with 0 moved up to 1. Values 10–34 add 55 and become
     * A–Y, with 24 (O) moved to 25 (P). So 0 and O never appear, and 1 and P come up twice as
     * often as the others.
     */
    public static String generateCode( int length)
    {
        String code = "";
        Random random = new Random();
        for(int i = 0; i < length; i++)
        {
            int randnum = random.nextInt(35);
           
            if(randnum < 10)
            {
                if(randnum == 0)
                {
                    randnum++;
                }
                code += (char)(randnum+48);
            }
            else
            {
                if(randnum == 24)
                {
                    randnum++;
                }
                code += (char)(randnum+55);
            }
        }
        return code;
    }
    
     /**
      * Returns the client's IP address as text, without the port.
      */
     public static String getRemoteAddress(Request request)
     {
         return request.getClientAddress().getAddress().getHostAddress();
     }
     
     
    
         /**
          * Returns a script that sends the browser to url, which is inserted unchanged: "/home"
          * gives <script language="javascript">window.location="/home";</script>.
          */
         public static String redirect(String url)
    {
        String data = "<script language=\"javascript\">";
        data += "window.location=\"" + url + "\";";
        data += "</script>";
        return data;
    }
        
    /**
     * Returns the stored start code when it is exactly three characters long; otherwise asks the
     * key service, sending this machine's serial number.
     */
    public static String getTransitCode()
    {
            
    String startcode = CPrefs.getStringPref("transitstartcode");
    if(CPrefs.getStringPref("transitstartcode").length() == 3)
    {
        return startcode;
    }
    RequestObject sro = new RequestObject();
    String macadd = CKeys.getSerialNumber();

        sro.url = "http://keyservices.example?fuseaction=transit.getstartcode&apikey=YOUR_API_KEY&macadd="+macadd;
        CNetwork.sendGetRequest(sro);

        // On a 200 whose status is OK, the message is stored as the new start code. On any other
        // HTTP status the stored preference value is returned unchanged.
        if(sro.statusCode == 200)
        {
            String status = CXml.parseXMLString(sro.response, "status", 0);
            if(status.equalsIgnoreCase("OK"))
            {
                startcode = CXml.parseXMLString(sro.response, "message", 0);
                CPrefs.setStringPref("transitstartcode", startcode);
            }
            else // error
            {
                // "ERROR" is returned but not stored, so the next call asks the service again.
                startcode = "ERROR";  
            }
        }
        return startcode;
    }
    
    /**
     * Builds a 16-character code from the hardware address of the local host's interface, or six
     * random bytes if that fails, mixed with a scaled timestamp. The result is four 4-character
     * base-32 words.
     */
    public static String generateUniqueCode()
    {
        String code = "";

        byte[] mac = null;
        try{
        InetAddress ip = InetAddress.getLocalHost();
        NetworkInterface network = NetworkInterface.getByInetAddress(ip);
        mac = network.getHardwareAddress();
        if(mac == null) throw new IllegalStateException("No hardware address"); // e.g. loopback: use a random one
        }catch(Exception e)
        {
            Random r = new Random();
            mac = new byte[6];
            for(int k = 0; k < 6; k++)
            {
                // nextInt(255) - 128 gives byte values from -128 to 126.
                mac[k] = (byte) (r.nextInt(255) - 128);
            }
        }
        int m[] = new int[12];

        int i = 0;
        // Each byte is split into its low nibble then its high nibble, so 0x3A gives 0xA then 0x3,
        // and six bytes fill m[0..11].
        for (int j = 0; j < mac.length; j++) 
        {
            m[i++] = (mac[j] & 0x0f);
            m[i++] = (mac[j] & 0xf0) >> 4;
        }
        long refTime = 1300000000;
        long currentTime = System.currentTimeMillis()/1000;        
        // Seconds since the reference value are multiplied by 257 and then cut to an int.
        long time = (currentTime - refTime) * 257;
        int itime = (int)time;
        
        int n[] = new int[8];
        
        for(int j = 0; j < 8; j++)
        {
            int shift = 4*j;
            // n[j] is taken from bits 4j to 4j+3 of itime.
            n[j] = (itime & (15<<shift))>>shift;
        }
        int twenty[] = new int[4];
        
        // Each word packs five nibbles four bits apart into 20 bits, three from the address and
        // two from the time; twenty[0] holds, from low to high, m0, n0, m1, n4, m2.
        twenty[0] = ((m[0] | n[0] << 4 | m[1] << 8 | n[4] << 12 | m[2] << 16));
        twenty[1] = ((m[3] | n[3] << 4 | m[4] << 8 | n[7] << 12 | m[5] << 16));
        twenty[2] = ((m[6] | n[2] << 4 | m[7] << 8 | n[5] << 12 | m[8] << 16));
        twenty[3] = ((m[9] | n[6] << 4 | m[10] << 8 | n[1] << 12 | m[11] << 16));
        
        for(int j = 0; j < 4; j++)
        {
            code += base32WordFor20BitInt(twenty[j]);
        }
        
        return code;
    }
    
    /**
     * Splits the low 20 bits into four 5-bit digits, lowest first. 0x12345 gives 5, 26, 8, 2,
     * which maps to "GE97".
     */
    public static String base32WordFor20BitInt(int value)
    {
        String word = "";
        int[] d = new int[4];
        d[0] = value & 31; value >>= 5;
        d[1] = value & 31; value >>= 5;
        d[2] = value & 31; value >>= 5;
        d[3] = value & 31;
        
        for(int j = 0; j < 4; j++)
        {
            word += charForBase32Value(d[j]);
        }

        return word;
    }
    
    public static final String[] BASE32ARRAY = {"V", "K", "7", "A", "B", "G", "Y", "4", "9", "T", "F", "Q", "2", "X", "R", "M", "5", "P", "C", "L", "S", "Z", "3", "J", "6", "8", "E", "H", "D", "N", "U", "W"};
                               
    /**
     * Values above 31 map to index 0 ("V"); a negative value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String charForBase32Value(int value)
    {
        if(value > 31)
            value = 0;
        
        return BASE32ARRAY[value];
    }
     
    
    /**
     * Downloads an image into the dated images folder and returns its path, or "error" if the
     * status is not 2xx, the image is too small or saving fails.
     */
    public static String downloadImage(String url, String imgcode)
    {
        CLog.log("Downloading " + url);
        RequestObject sro = new RequestObject();
        sro.url = url;
        RequestObject rro = CNetwork.sendGetImageRequest(sro);
        if(rro.statusCode >= 200 && rro.statusCode < 300)
        {
            CLog.log("Verify downloaded image");
            // verify file is of the proper size
            long fileSizeInKB = rro.contentLength / 1024;
            // Integer division in KB: 40000 bytes is 39 KB and is rejected. An unknown length (-1)
            // becomes 0 KB and is rejected too.
            if(fileSizeInKB < 50)
            {
                CLog.log("Invalid image file size");
                try { rro.is.close(); } catch (IOException e) { } // also releases the connection
                return "error";   
            }
            
            String printsfolder = null;
            // A search-folder preference ending in "Not Set!" means the default images folder is
            // used instead; the current date folder is appended in both cases.
            if(CPrefs.getStringPref("searchfolder").endsWith("Not Set!"))
    {
        printsfolder = Config.DEFAULT_IMAGES_FOLDER;
    }
    else
    {
        printsfolder = CPrefs.getStringPref("searchfolder") + File.separator;
    }
        printsfolder += CFile.currentDateFolder() + File.separator; // also used below
            String filename = CSource.getFilename(url);
            if(imgcode != null)
            {
                if(imgcode.length() > 0)
                {
                    // A non-empty imgcode replaces the name but keeps its last four characters:
                    // imgcode "A12" and photo.jpg give "A12_" plus four random characters plus
                    // ".jpg".
                    filename = imgcode + "_" + CNetwork.generateCode(4) + filename.substring(filename.length()-4, filename.length()); 
                }
            }
            
            // @, * and - in the name are all turned into _.
            String filepath = printsfolder + filename.replace("@","_").replace("*","_").replace("-","_");
            // The data is written to a .tmp file first and renamed afterwards, so the final name
            // exists only once a save has completed.
            String temppath = filepath + ".tmp";
        CLog.log("Saving downloaded image to " + temppath);
            boolean result = CFile.saveInputStreamToFile(rro.is, temppath, rro.contentLength);
            if(result == false)
            {
                CLog.log("Error saving input stream to file");
                return "error";
            }
            CLog.log("Renaming file...");
            // A failed rename is only logged; the final path is still returned.
            result = CFile.rename(temppath, filepath);
            if(result == false)
            {
                CLog.log("Error renaming file");
            }
            
            return filepath;
        }
        else // bad http status code
        {
            CLog.log("Error downloading file.  Status: " + rro.statusCode);
            return "error";
        }
    }
    
    /**
     * On success the open body stream is left in ro.is; the caller must read it and close it.
     */
    public static RequestObject sendGetImageRequest(RequestObject ro)
    {
       HttpURLConnection httpConnection = null;
        try
        {
        ro.requestStatus = 1; // started communication with api server
        String reqUrl = ro.url; 
        URL request_url = new URL(reqUrl); 
        
        // send get request
        URLConnection connection = request_url.openConnection();
        int timeout = 5000;
        connection.setConnectTimeout(timeout);
        httpConnection = (HttpURLConnection)connection;
        ro.statusCode = httpConnection.getResponseCode();
        InputStream in = httpConnection.getInputStream();
        // getContentLength returns -1 when the server sends no length.
        ro.contentLength = httpConnection.getContentLength();
        ro.is = in;

        ro.requestStatus = 2; // Completed communication with api server
        }
        catch(Exception e)
        {
          InputStream error = httpConnection.getErrorStream();
          ro.response = (error == null) ? "Unknown error" : new Scanner(error, "UTF-8").useDelimiter("\\Z").next(); 
          CLog.passiveLog("Status Code: " + ro.statusCode);
          CLog.passiveLog("Response: " + ro.response);
          ro.requestStatus = 2; // Completed communication with api server
          // contentLength is reset to 0 so callers see no body after a failure.
          ro.contentLength = 0;
         
        }
        return ro;
    }
    
    /**
     * A URL starting with "http" (any case) yields its last path segment, trimmed and with every
     * dot removed: ".../p/AB12.jpg" gives "AB12jpg". Anything else is returned unchanged.
     */
    public static String getCodeFromURL(String url)
    {
        if(url.length() > 3 && url.substring(0, 4).equalsIgnoreCase("http"))
        {
            String[] parts = url.split("/");
            String tparts = parts[parts.length-1];
            tparts = tparts.trim();
            tparts = tparts.replace(".", "");
            return tparts;
        }
        else
        {
            return url;
        }
    }
    
}
