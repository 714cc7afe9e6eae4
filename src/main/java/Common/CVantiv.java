/*
 * Builds a triPOS sale request as XML and, separately, a signed tp-authorization header. The
 * header is an HMAC-SHA256 signature over a canonical form of the request: method, path, query,
 * sorted headers and body hash.
 */
package Common;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sale request to a Vantiv triPOS lane and its signed authorization header.
 */
public class CVantiv {

    /** The XML of a sale of the amount on the lane. */
    public static String generateXMLReq(double amount, int laneid) {
        // The amount is written with two decimals, so 5 becomes 5.00.
        return "<SaleRequest><laneId>" + laneid + "</laneId><transactionAmount>" + String.format("%.2f", amount) + "</transactionAmount></SaleRequest>";
    }

    /**
     * The tp-authorization header: an HMAC of the request (method, path, query, headers and a hash
     * of the body) keyed with the secret, the date and the nonce.
     */
    public String makeAuthorizationHeader(URL url, String body, Map<String, List<String>> headers, String method, String requestDate,
            String nonce, String algorithm, String developerKey, String developerSecret) throws Exception {
        // The TreeMap sorts lowercased names, so the signature doesn't depend on the map's order;
        // names differing only in case collapse, the last one winning.
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // A null key, such as the status line of an HttpURLConnection's header map, is
            // skipped.
            if (header.getKey() != null) {
                // Several values of one header are joined with commas.
                sorted.put(header.getKey().toLowerCase(), String.join(",", header.getValue()).trim());
            }
        }
        String canonicalHeaders = "";
        for (Map.Entry<String, String> header : sorted.entrySet()) {
            canonicalHeaders += header.getKey() + ":" + header.getValue() + "\n";
        }
        // The sorted names joined by semicolons, e.g. accept;content-type; the same list goes into
        // the header.
        String signedHeaders = String.join(";", sorted.keySet());
        // Line by line: method, path, query ("" when absent), each header as name:value, the
        // signed names, and the hex SHA-256 of the body.
        String canonicalRequest = method + "\n" + url.getPath() + "\n" + (url.getQuery() == null ? "" : url.getQuery()) + "\n"
                + canonicalHeaders + signedHeaders + "\n" + sha256(body);
        // Two-step key: the nonce followed by the secret keys an HMAC of the request date, and
        // that result keys the final signature.
        byte[] key = hmac((nonce + developerSecret).getBytes(StandardCharsets.UTF_8), requestDate);
        // The algorithm text only goes into the signed string and the header; the HMAC itself is
        // always HmacSHA256.
        String signature = toHex(hmac(key, algorithm + "\n" + requestDate + "\n" + developerKey + "\n" + sha256(canonicalRequest)));
        return "Version=1.0, Algorithm=" + algorithm + ", Credential=" + developerKey + ", SignedHeaders=" + signedHeaders
                + ", Nonce=" + nonce + ", RequestDate=" + requestDate + ", Signature=" + signature;
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String data) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lowercase hex, two characters a byte, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    private static String toHex(byte[] bytes) {
        String hex = "";
        for (byte b : bytes) {
            hex += String.format("%02x", b);
        }
        return hex;
    }
}
