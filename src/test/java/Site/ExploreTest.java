package Site;

import Bamboo.TestServer;
import static Bamboo.TestServer.*;
import org.junit.Test;

public class ExploreTest {
    static void show(String label, TestServer.Resp r) {
        System.out.println("##### " + label + " -> " + r.status + " " + r.conn.getHeaderFields());
        System.out.println(r.body.length() > 3000 ? r.body.substring(0, 3000) + "...(" + r.body.length() + ")" : r.body);
    }
    @Test
    public void explore() throws Exception {
        TestServer.start();
        show("status", get("/status"));
        show("transit create", get("/transit/create?ids=T1,T2"));
        show("transit search", get("/transit/search?id=T1"));
        show("kiosk searchdt", get("/kiosk/searchdt"));
        show("kiosk resultsdt none", get("/kiosk/resultsdt?searchfieldsyy=2001&searchfieldsmm=01&searchfieldsdd=01&searchfieldshh=00&searchfieldeyy=2001&searchfieldemm=01&searchfieldedd=02&searchfieldehh=00"));
        show("kiosk resultsdt", get("/kiosk/resultsdt?searchfieldsyy=2001&searchfieldsmm=01&searchfieldsdd=01&searchfieldshh=00&searchfieldeyy=2099&searchfieldemm=01&searchfieldedd=02&searchfieldehh=00"));
        show("reg save", post("/registrationorders/save/?returnloc=photostationlist", "firstname", "Ann", "lastname", "Lee", "email", "a@b.c", "orderedpackages", "SV1,DG1", "orderedaddons", "AD2", "ordertext", "hello there"));
        show("reg save2", post("/registrationorders/save/?returnloc=x", "firstname", "Ann", "lastname", "Lee", "email", "a@b.c", "orderedpackages", "SV1,DG1", "orderedaddons", "AD2", "ordertext", "hello there"));
        String code = TestServer.sql("SELECT code FROM registrations ORDER BY regid DESC").get(0).get("CODE").toString();
        show("posdata", get("/registrationorders/posdata?code=" + code));
        show("fastpass", get("/registrationorders/fastpass"));
        System.out.println(TestServer.sql("SELECT orderid, code, status FROM preorders"));
        show("scanreturn", get("/registrationorders/scanreturn?d=FPD1CODE"));
        show("scanreturn remote", get("/registrationorders/scanreturn?d=FPR1CODE"));
        show("scanreturn other", get("/registrationorders/scanreturn?d=FPX1CODE"));
        show("scanreturn none", get("/registrationorders/scanreturn?d=NOPE"));
        show("macpos", get("/registrationorders/macpos"));
        show("posdata fp", get("/registrationorders/posdata?code=FPD1CODE"));
        show("range", get("/images/image/ALPHA_0001.jpg?filename=" + enc(TODAY + "/ALPHA_0001.jpg"), "Range", "bytes=10-19"));
        show("reset", get("/transit/reset"));
        show("create after reset", get("/transit/create?ids=T5"));
        show("session", post("/transit/savesession", "data", "<session id=\"S-1\"><starttime>2024-05-01 10:00:00</starttime><endtime>2024-05-01 10:05:30</endtime><timezone>EST</timezone><name>N</name><photographer>P</photographer><room>R</room><tickets><ticket id=\"TS-1\"><img capturetime=\"2024-05-01 10:01:00\">a.jpg</img><img capturetime=\"2024-05-01 10:02:00\">b.jpg</img></ticket><ticket id=\"TS-2\"><img capturetime=\"2024-05-01 10:03:00\">c.jpg</img></ticket></tickets></session>"));
        System.out.println(TestServer.sql("SELECT * FROM capturesessions"));
        System.out.println(TestServer.sql("SELECT * FROM capturetickets"));
        System.out.println(TestServer.sql("SELECT * FROM captureimages"));
    }
}
