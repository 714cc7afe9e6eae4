package Bamboo;

import Common.CFile;
import Common.CPrefs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.Date;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Once per JVM: a clean data folder and photo folder under target/, the stand-ins, and the server
 * started by Bamboo.main; then HTTP and SQL helpers for the tests.
 */
public class TestServer {

    /**
     * Absolute path, because it is stored as the searchfolder preference and the server resolves
     * it on its own.
     */
    public static final String PHOTOS = new File("target/home/photos").getAbsolutePath();
    public static final String TODAY = CFile.currentDateFolder();
    /**
     * A fixed past day folder, so that one photo, OLDIE_0001.jpg, lies outside today's folder.
     */
    public static final String OLD_DAY = "2020-01-01";
    /**
     * Fixed when the class loads and used as the base of at(), so every order time written by
     * start and by the tests is measured from the same instant.
     */
    public static final long T0 = System.currentTimeMillis();
    /**
     * Zero until start has picked a free port; open builds every request URL from it.
     */
    public static int port;
    /**
     * Read and written only inside the synchronized start, so the server boots once even when
     * several test classes each call start.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        for (String dir : new String[]{"target/home/Bamboo", "target/home/photos", "target/stubs"}) {
            if (Files.exists(Paths.get(dir))) {
                try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                    // Files.walk lists a folder before its contents, so the reverse order deletes
                    // files and subfolders before the folder that holds them.
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        Path data = Paths.get("data");
        // Each directory comes before its contents in the walk, so createDirectories runs before
        // any file is copied into it; Files.copy without options throws if the target file already
        // exists.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = Paths.get(Config.DATA_FOLDER, data.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        for (String name : new String[]{"ALPHA_0001.jpg", "ALPHA_0002.jpg", "BRAVO_0001.jpg", "CLIP_0001.mp4.jpg"}) {
            photo(TODAY + "/" + name);
        }
        // Writes 2048 zero bytes as the .mp4 beside CLIP_0001.mp4.jpg, so that name exists both as
        // a video file and as a jpg.
        Files.write(Paths.get(PHOTOS, TODAY, "CLIP_0001.mp4"), new byte[2048]);
        photo(OLD_DAY + "/OLDIE_0001.jpg");

        // createDirectories returns target/stubs/pos, and getParent turns it back into
        // target/stubs.
        Path stubs = Files.createDirectories(Paths.get("target/stubs/pos")).getParent();
        Files.write(stubs.resolve("pos/PKG349068726.xml"), "<pos><package>PKG349068726</package><status>ready</status></pos>".getBytes());
        // Purchased 120 minutes and processed 60 minutes before T0; FastPassTest checks the
        // download marks against these offsets.
        String recent = "\"purchased_at\":\"" + at(-120) + "\",\"processed_at\":\"" + at(-60) + "\"";
        String old = "\"purchased_at\":\"2019-01-01T10:00:00.000Z\"";
        // Six orders: five on market 7, whose external_id MKT-1 matches the ordersmarketsextid
        // preference set below, and FP-X1 on market 8. FP-R1 and FP-X1 carry the old purchase
        // time, and FP-D4 also has a refunded_at 30 minutes before T0.
        String orders = "{\"apikey\":\"test-key\",\"markets\":[{\"id\":7,\"external_id\":\"MKT-1\"},{\"id\":8,\"external_id\":\"OTHER\"}],\"orders\":["
                + order("FP-D1", 7, "FPD1CODE", "completed", "SV2", "AD1", "43.00", recent) + ","
                + order("FP-D2", 7, "FPD2CODE", "pending", "SV1", "AD2", "27.00", "\"purchased_at\":\"" + at(-100) + "\"") + ","
                + order("FP-D3", 7, "FPD3CODE", "completed", "DG1", "AD1", "28.00", "\"purchased_at\":\"" + at(-90) + "\"") + ","
                + order("FP-D4", 7, "FPD4CODE", "refunded", "SV1", "AD1", "23.00", recent + ",\"refunded_at\":\"" + at(-30) + "\"") + ","
                + order("FP-R1", 7, "FPR1CODE", "completed", "SV1", "AD2", "27.00", old) + ","
                + order("FP-X1", 8, "FPX1CODE", "completed", "SV1", "AD2", "27.00", old) + "]}";
        Files.write(stubs.resolve("orders.json"), orders.getBytes(StandardCharsets.UTF_8));

        // Waits at most 120 × 500 ms = 60 s while either port still answers, then starts anyway.
        for (int i = 0; i < 120 && (answers(80) || answers(443)); i++) {
            Thread.sleep(500); // another run's stand-ins still hold the ports
        }
        List<Process> stands = new ArrayList<>();
        for (String name : new String[]{"KeyServices", "OrdersService"}) {
            stands.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "target/stubs")
                    .redirectErrorStream(true).redirectOutput(new File("target/stubs-" + name + ".log")).start());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stands.forEach(Process::destroy)));
        long until = System.currentTimeMillis() + 90000;
        // Gives up after 90 s, or at once if either process has exited, instead of polling
        // forever.
        while (!(answers(80) && answers(443) && new File("target/stubs/stubs-truststore.p12").isFile())) {
            if (!stands.stream().allMatch(Process::isAlive) || System.currentTimeMillis() > until) {
                throw new IllegalStateException("stand-ins not up, see target/stubs-*.log");
            }
            Thread.sleep(200);
        }

        // Binding to port 0 makes the OS choose a free port, and the socket is closed again so the
        // server can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[][] prefs = {{"serverport", String.valueOf(port)}, {"licensevalid", "true"}, {"searchfolder", PHOTOS},
            {"transitstartcode", "ABC"}, {"packages", "true"}, {"shoppingcart", "true"},
            {"ordersmarketsurl", "https://localhost/markets/"}, {"ordersrequrl", "https://localhost/orders/"},
            {"ordersapikey", "test-key"}, {"ordersmarketsextid", "MKT-1"}};
        for (String[] pref : prefs) {
            CPrefs.setStringPref(pref[0], pref[1]);
        }
        // started is set only after main returns, so a start that throws leaves it false and the
        // next call repeats the whole setup.
        Bamboo.main(new String[0]);
        started = true;
    }

    /** A time relative to the start, as the orders service writes them. */
    public static String at(long minutes) {
        // For example, at(-120) is two hours before T0. It is formatted in the JVM's default time
        // zone, and the trailing Z is only a literal character.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(T0 + minutes * 60000));
    }

    /** An order as the orders service answers it. */
    public static String order(String id, int market, String code, String status, String pkg, String addon, String total, String times) {
        return "{\"id\":\"" + id + "\",\"market_id\":" + market + ",\"status\":\"" + status + "\",\"fastpass\":\"" + code
                + "\",\"barcode\":{\"text\":\"" + code + "\"},\"customer\":{\"email\":\"" + id.toLowerCase() + "@example.com\","
                + "\"first_name\":\"Fp" + id.replace("-", "") + "\",\"last_name\":\"Buyer\",\"email_opt\":\"in\"},"
                + "\"packages\":[{\"code\":\"" + pkg + "\",\"addons\":[{\"code\":\"" + addon + "\"}]}],"
                + "\"subtotal\":" + total + ",\"tax\":0,\"register_total\":" + total + "," + times + "}";
    }

    /** Writes a small real JPEG at the path below the photo folder. */
    public static void photo(String relative) throws Exception {
        // mkdirs creates the day folder when needed; the colour comes from the path's hashCode, so
        // different paths usually give different images.
        File file = new File(PHOTOS, relative);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(relative.hashCode()));
        g.fillRect(0, 0, 300, 200);
        ImageIO.write(image, "jpg", file);
    }

    /**
     * True only if a TCP connection to localhost on that port succeeds within 500 ms.
     */
    private static boolean answers(int p) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", p), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fails unless the text holds each part (or, for parts after "!", does not hold it). */
    public static void has(String text, String... parts) {
        // Once "!" is seen, every later part must be absent. For example, has(t, "A", "!", "B")
        // needs A present and B absent. The error message shows only the last 3000 characters of
        // the text.
        boolean not = false;
        for (String part : parts) {
            if (part.equals("!")) {
                not = true;
            } else if (text.contains(part) == not) {
                throw new AssertionError((not ? "unexpected: " : "missing: ") + part + "\n in: " + text.substring(Math.max(0, text.length() - 3000)));
            }
        }
    }

    /**
     * Form encoding in UTF-8, so spaces become + and / becomes %2F.
     */
    public static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    public static class Resp {
        public int status;
        public byte[] bytes;
        public String body;
        /**
         * Kept so that header can still read the response headers after the body has been
         * consumed.
         */
        HttpURLConnection conn;

        public String header(String name) {
            return conn.getHeaderField(name);
        }
    }

    public static Resp get(String path, String... headers) throws Exception {
        HttpURLConnection conn = open(path);
        // Headers come as name, value pairs; an odd trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        return read(conn);
    }

    /** A multipart/form-data POST of the fields, given as name, value, ... */
    public static Resp post(String path, String... fields) throws Exception {
        String boundary = "----bamboo" + System.nanoTime();
        HttpURLConnection conn = open(path);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // Values are written raw between the boundaries, so a value containing the boundary
            // text would break the body.
            sb.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write((sb + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Only the read timeout is set (30 s); connecting uses the default timeout.
        conn.setReadTimeout(30000);
        return conn;
    }

    private static Resp read(HttpURLConnection conn) throws Exception {
        Resp r = new Resp();
        r.conn = conn;
        r.status = conn.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The error stream is used from status 400 up, and it may be null, which the loop's null
        // check covers.
        try (InputStream in = r.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        r.bytes = bytes.toByteArray();
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        return r;
    }

    /** The registration (with its order) whose column has the value. */
    public static Map<String, Object> registration(String column, String value) throws Exception {
        // The column name is concatenated into the SQL while the value is bound. The join drops
        // registrations that have no order row, and anything other than exactly one row fails.
        List<Map<String, Object>> rows = sql("SELECT * FROM registrations r, registrationorders o WHERE r." + column + " = ? AND o.regid = r.regid", value);
        if (rows.size() != 1) {
            throw new AssertionError(rows.size() + " registrations with " + column + " " + value);
        }
        return rows.get(0);
    }

    /** Runs the statement on the server's database (booted in this JVM); the rows, columns by upper-case name. */
    public static List<Map<String, Object>> sql(String query, Object... args) throws Exception {
        // Points embedded Derby at the server's database folder, so the relative name BambooDB
        // opens the same database the server uses in this JVM.
        System.setProperty("derby.system.home", Config.DEFAULT_DATABASE_DIR);
        Properties props = new Properties();
        props.put("user", "user1");
        props.put("password", "user1");
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:derby:BambooDB", props); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            // execute is true only for queries, so INSERT and UPDATE return an empty list.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Column keys are upper-cased, and CLOB columns such as the preorders
                        // payload are read as plain strings.
                        row.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i) == Types.CLOB ? rs.getString(i) : rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
