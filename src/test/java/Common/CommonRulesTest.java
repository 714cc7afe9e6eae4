/*
 * Tests Common helpers directly, without the server: JSON lookup by key at any depth, XML node and
 * attribute reading and updating, searching a folder for photo codes, network calls to a closed
 * port, and unique code generation in a child JVM.
 */
package Common;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommonRulesTest {

    /**
     * Gives each test a fresh folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cjsonFindsFirstKeyAtAnyDepthOwnKeysFirst() {
        String json = "{\"a\":{\"id\":\"inner\",\"deep\":{\"code\":\"D\"}},\"id\":\"outer\",\"n\":5,\"obj\":{\"k\":1},"
                + "\"list\":[{\"code\":\"X\"},{\"code\":\"Y\"}]}";
        // The nested object's "id" comes first in the text, yet "outer" wins, because the object's
        // own keys are checked before nested ones. "code" is then found in a nested object before
        // the list.
        assertEquals("outer", CJson.parseJsonString(json, "id"));
        assertEquals("5", CJson.parseJsonString(json, "n"));
        assertEquals("D", CJson.parseJsonString(json, "code"));
        assertEquals(1, new JSONObject(CJson.parseJsonString(json, "obj")).getInt("k"));
        assertNull(CJson.parseJsonString(json, "missing"));
        // On empty input or a missing key the string lookup gives null, while parseJsonArray gives
        // "" for a missing key or a non-array value.
        assertNull(CJson.parseJsonString("", "id"));
        assertEquals("[{\"code\":\"X\"},{\"code\":\"Y\"}]", CJson.parseJsonArray(json, "list"));
        assertEquals("X", CJson.parseJsonString(CJson.parseJsonArray(json, "list"), "code"));
        assertEquals("", CJson.parseJsonArray(json, "nope"));
        assertEquals("", CJson.parseJsonArray(json, "obj"));
        assertEquals(2, CJson.parseJsonArrayA(json, "list").length);
        assertEquals(Arrays.asList("{\"a\":1}", "b"), Arrays.asList(CJson.getJsonArray("[{\"a\":1},\"b\"]")));
        // getJsonArray accepts only a top-level array; an object or non-JSON text such as curl
        // error output gives null.
        assertNull(CJson.getJsonArray("{\"a\":[1]}"));
        assertNull(CJson.getJsonArray("curl: (7) Failed to connect"));
    }

    @Test
    public void cxmlNodesAttributesAndUpdates() {
        String xml = "<session id=\"S1\"><tickets><ticket id=\"T1\"><img capturetime=\"t0\">a.jpg</img></ticket></tickets></session>";
        String ticket = CXml.parseXMLNode(xml, "ticket", 0);
        assertTrue(ticket, ticket.startsWith("<ticket id=\"T1\">"));
        assertEquals("T1", CXml.getXMLRootAttribute(ticket, "id"));
        assertEquals("t0", CXml.getXMLFieldAttribute(ticket, "img", 0, "capturetime"));
        assertEquals("a.jpg", CXml.parseXMLString(ticket, "img", 0));
        // Index 1 asks for a second ticket, but only one exists.
        assertNull(CXml.parseXMLNode(xml, "ticket", 1));
        assertNull(CXml.parseXMLNode(null, "ticket", 0));
        assertNull(CXml.parseXMLString(xml, "img", 1));
        assertNull(CXml.getXMLRootAttribute("<print><x/></print>", "id"));
        assertNull(CXml.getXMLFieldAttribute(xml, "img", 0, "none"));

        String data = "<data><printid>P1</printid></data>";
        String added = CXml.updateXMLFile(data, "imgcode", 0, "K1");
        assertEquals("K1", CXml.parseXMLString(added, "imgcode", 0));
        assertEquals("P1", CXml.parseXMLString(added, "printid", 0));
        assertEquals("P2", CXml.parseXMLString(CXml.updateXMLFile(added, "printid", 0, "P2"), "printid", 0));
    }

    /**
     * Collects the search results as strings, which are paths relative to the folder searched.
     */
    static Set<String> found(File folder, String codes) {
        DefaultListModel<?> list = CFile.searchFolder(folder.getPath(), codes);
        return Collections.list(list.elements()).stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Test
    public void searchFolderFindsCodesBelowFolder() throws Exception {
        File root = tmp.getRoot();
        List<String> files = Arrays.asList("day/ABC_0001.jpg", "day/sub/DEF_0002.JPG", "XYZ_0003.jpg", "day/ABC_0004.mp4",
                "day/ABC_0004.mp4.jpg", "day/ABC_0001.jpg.xml", "day/ABC_0005.txt", "day/ABC_0001.jpg.orig");
        for (String f : files) {
            File file = new File(root, f);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        // Only the .jpg and the .mp4 match ABC; the .mp4.jpg, .jpg.xml, .txt and .orig files do
        // not.
        assertEquals(new HashSet<>(Arrays.asList("day/ABC_0001.jpg", "day/ABC_0004.mp4")), found(root, "ABC"));
        // Codes are case-insensitive and comma-separated, and spaces around them are ignored.
        assertEquals(new HashSet<>(Arrays.asList("day/sub/DEF_0002.JPG", "XYZ_0003.jpg")), found(root, "def, XYZ"));
        assertEquals(new HashSet<>(Arrays.asList("sub/DEF_0002.JPG")), found(new File(root, "day"), "DEF"));
        // Empty entries between commas match nothing extra.
        assertEquals(new HashSet<>(Arrays.asList("XYZ_0003.jpg")), found(root, ",XYZ, ,"));
        assertTrue(found(root, "NOPE").isEmpty());
    }

    @Test
    public void requestsToClosedPortAnswerError() throws Exception {
        int port;
        // The port is freed before use, so the request meets a refused connection.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RequestObject ro = new RequestObject();
        ro.url = "http://127.0.0.1:" + port + "/";
        CNetwork.sendGetRequest(ro);
        // On a connection failure the request reports status code 0, request status 2 and the text
        // "Unknown error".
        assertEquals(Arrays.asList(0, 2, "Unknown error"), Arrays.asList(ro.statusCode, ro.requestStatus, ro.response));
        assertEquals("error", CNetwork.downloadImage("http://127.0.0.1:" + port + "/CODE_0001.jpg", "CODE"));
    }

    @Test
    public void uniqueCodeWhenHostNameIsLoopback() throws Exception {
        File hosts = tmp.newFile("hosts"), main = tmp.newFile("U.java");
        Files.write(hosts.toPath(), ("127.0.0.1 " + new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")))).getBytes());
        Files.write(main.toPath(), "class U { public static void main(String[] a) { System.out.print(Common.CNetwork.generateUniqueCode()); } }".getBytes());
        // A separate JVM, so the hosts-file property applies from its start; it loads the main
        // classes from target/classes.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts, "-cp", "target/classes",
                main.getPath()).start();
        String code = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // String.valueOf turns a missing output line (null) into a failed match instead of an
        // exception.
        assertTrue(code, String.valueOf(code).matches("[0-9A-Z]{16}"));
    }
}
