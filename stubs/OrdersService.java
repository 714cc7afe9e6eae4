// STAND-IN (not the real services): the online orders (FastPass) service and the POS server (skyepos.com).
// Orders API (/markets/..., /orders/...; header x-api-key must equal "apikey" of DATADIR/orders.json, read on
// every request) and POS files (/v1/xml/NAME serves DATADIR/pos/NAME). HTTPS with a self-signed certificate
// made by keytool at first start: stubs-keystore.p12, stubs-cert.pem (curl), stubs-truststore.p12 (the JVM).
// Run: java stubs/OrdersService.java [DATADIR] [PORT]   (DATADIR defaults to ~/Bamboo-stubs, PORT to 443)

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

public class OrdersService {
    static final String PASSWORD = "changeit";
    static final List<String> METRICS = List.of("purchased", "processed", "refunded");
    static Path dir;

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", write(value).getBytes(StandardCharsets.UTF_8));
        }
        static Reply error(int status, String message) { return json(status, Map.of("error", message)); }
    }

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args.length > 0 ? args[0] : System.getProperty("user.home") + "/Bamboo-stubs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Files.createDirectories(dir);
        Path keystore = dir.resolve("stubs-keystore.p12");
        if (!Files.exists(keystore)) makeCertificate(keystore.toString());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", OrdersService::handle);
        server.start();
        System.out.println("OrdersService stand-in on https://127.0.0.1:" + port + ", data in " + dir);
    }

    // keystore (key + certificate), certificate as PEM, truststore holding that certificate
    static void makeCertificate(String keystore) throws Exception {
        String pem = dir.resolve("stubs-cert.pem").toString(), trust = dir.resolve("stubs-truststore.p12").toString();
        Files.deleteIfExists(Paths.get(trust));
        keytool("-genkeypair", "-keystore", keystore, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:skyepos.com");
        keytool("-exportcert", "-keystore", keystore, "-rfc", "-file", pem);
        keytool("-importcert", "-keystore", trust, "-noprompt", "-file", pem);
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        command.addAll(List.of("-alias", "stubs", "-storetype", "PKCS12", "-storepass", PASSWORD));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            Files.deleteIfExists(dir.resolve("stubs-keystore.p12")); // so the next start tries again
            throw new IOException("failed: " + String.join(" ", command));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try { reply = route(ex); } catch (Exception e) { reply = Reply.error(500, e.toString()); }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        ex.getResponseBody().write(reply.body());
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
    }

    @SuppressWarnings("unchecked")
    static Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String[] seg = path.split("/"); // "/orders/123" -> ["", "orders", "123"]
        if (!ex.getRequestMethod().equals("GET") || seg.length < 2) return Reply.error(404, "Not found");

        if (path.startsWith("/v1/xml/")) { // the POS server: no api key
            Path posDir = dir.resolve("pos"), file = posDir.resolve(path.substring(8)).normalize();
            if (!posDir.equals(file.getParent()) || !Files.isRegularFile(file)) return Reply.error(404, "No such file");
            return new Reply(200, "application/xml", Files.readAllBytes(file));
        }
        if (!seg[1].equals("markets") && !seg[1].equals("orders")) return Reply.error(404, "Not found");

        Map<String, Object> data = (Map<String, Object>) parse(Files.readString(dir.resolve("orders.json")));
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || !key.equals(data.get("apikey"))) return Reply.error(401, "Missing or wrong x-api-key");
        List<Map<String, Object>> markets = (List<Map<String, Object>>) data.getOrDefault("markets", List.of());
        List<Map<String, Object>> orders = (List<Map<String, Object>>) data.getOrDefault("orders", List.of());

        if (seg.length == 2 && seg[1].equals("markets")) return Reply.json(200, markets);

        if (seg.length == 4 && seg[1].equals("markets") && seg[3].equals("orders")) {
            Map<String, Object> market = null;
            for (Map<String, Object> m : markets) if (same(m.get("external_id"), seg[2])) market = m;
            if (market == null) return Reply.error(404, "Unknown market: " + seg[2]);
            String start = query.get("start_date"), metric = query.get("metric");
            if (!"external".equals(query.get("type")) || start == null || !METRICS.contains(metric))
                return Reply.error(400, "Expected type=external, start_date and metric=purchased|processed|refunded");
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> order : orders) {
                Object at = order.get(metric + "_at");
                if (same(order.get("market_id"), market.get("id")) && at instanceof String
                        && first23((String) at).compareTo(first23(start)) >= 0) found.add(order);
            }
            return Reply.json(200, found);
        }

        if (seg.length == 3 && seg[1].equals("orders") && "confirmation_number".equals(query.get("type"))) {
            for (Map<String, Object> order : orders) {
                Object barcode = order.get("barcode");
                Object text = barcode instanceof Map ? ((Map<String, Object>) barcode).get("text") : null;
                if (same(text, seg[2]) || same(order.get("fastpass"), seg[2])) return Reply.json(200, order);
            }
            return Reply.error(404, "Order not found: " + seg[2]);
        }
        return Reply.error(404, "Not found");
    }

    static boolean same(Object a, Object b) { return a != null && b != null && a.toString().equals(b.toString()); }

    static String first23(String s) { return s.length() > 23 ? s.substring(0, 23) : s; }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> BigDecimal (keeps their text) ----

    static Object parse(String text) {
        JsonReader r = new JsonReader(text);
        try {
            Object value = r.read();
            r.skip();
            if (r.pos < text.length()) throw new IllegalArgumentException("extra text");
            return value;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("orders.json: bad JSON near position " + r.pos + ": " + e.getMessage());
        }
    }

    static class JsonReader {
        final String s;
        int pos;
        JsonReader(String s) { this.s = s; }

        Object read() {
            if (consume('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                if (!consume('}')) {
                    do { String key = string(); expect(':'); map.put(key, read()); } while (consume(','));
                    expect('}');
                }
                return map;
            }
            if (consume('[')) {
                List<Object> list = new ArrayList<>();
                if (!consume(']')) {
                    do list.add(read()); while (consume(','));
                    expect(']');
                }
                return list;
            }
            if (s.charAt(pos) == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return true; }
            if (s.startsWith("false", pos)) { pos += 5; return false; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            return new BigDecimal(s.substring(start, pos));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(pos++); c != '"'; c = s.charAt(pos++)) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(pos++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; }
                else sb.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
            }
            return sb.toString();
        }

        void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

        boolean consume(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
            return false;
        }

        void expect(char c) { if (!consume(c)) throw new IllegalArgumentException("expected '" + c + "'"); }
    }

    static String write(Object v) {
        if (v == null) return "null";
        if (v instanceof String s) return quote(s);
        if (v instanceof Map<?, ?> m) return m.entrySet().stream()
                .map(e -> quote(e.getKey().toString()) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (v instanceof List<?> l) return l.stream().map(OrdersService::write).collect(Collectors.joining(",", "[", "]"));
        return v.toString(); // BigDecimal or Boolean
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
