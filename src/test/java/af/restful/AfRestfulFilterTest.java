/*
 * Starts the web application from src/main/webapp in an embedded Jetty server on a free port once
 * for the whole class. Each test then sends real HTTP requests through request and checks the
 * result with read. The tests cover JSON output from the query and body, JSONP wrapping, URL
 * decoding, 400 answers for bad input or an unknown API, and a session total carried between
 * requests by the cookie.
 */
package af.restful;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** 在内嵌 Jetty 中启动 src/main/webapp, 发送真实的 HTTP 请求 */
public class AfRestfulFilterTest {
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from the first
        // connector after start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection request(String path, String body, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            conn.setDoOutput(true);
            // Writing a body makes HttpURLConnection send a POST. Without a body, the request is a
            // GET.
            conn.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // Every call first requires status 200, so tests that expect 400 read the response code
        // directly instead of calling read.
        assertEquals(200, conn.getResponseCode());
        // The "\A" delimiter makes the whole stream one token. An empty body has no token and
        // gives "".
        Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    @Test
    public void exampleAnswersFromBodyAndQuery() throws Exception {
        assertEquals("{\"name\":\"Bob\",\"times\":3,\"text\":\"hi there\"}",
                read(request("/hello.api?name=Bob&times=3", "hi there", null)));
    }

    @Test
    public void jsonpWrapsOnlyValidCallback() throws Exception {
        String json = "{\"name\":\"Bob\",\"times\":0,\"text\":\"\"}";
        // With no body and no times parameter, times stays 0 and text is empty.
        assertEquals("cb(" + json + ");", read(request("/hello.api?name=Bob&jsonp=true&callback=cb", null, null)));
        // "cb%3Cx" decodes to a callback containing '<'. That callback is not accepted, so plain
        // JSON comes back without the wrapper.
        assertEquals(json, read(request("/hello.api?name=Bob&jsonp=true&callback=cb%3Cx", null, null)));
    }

    @Test
    public void queryIsDecodedAndBadValueAnswers400() throws Exception {
        // %20 is decoded to a space, and a parameter with an empty value such as x= does not cause
        // an error.
        assertEquals("{\"name\":\"Bob Li\",\"times\":3,\"text\":\"\"}",
                read(request("/hello.api?name=Bob%20Li&times=3&x=", null, null)));
        assertEquals(400, request("/hello.api?name=Bob&times=abc", null, null).getResponseCode());
    }

    @Test
    public void unknownApiAnswers400() throws Exception {
        assertEquals(400, request("/nope.api", null, null).getResponseCode());
    }

    @Test
    public void configuredMethodKeepsTotalInSession() throws Exception {
        HttpURLConnection first = request("/count.api?times=2", null, null);
        assertEquals("{\"total\":2}", read(first));
        // Only the name=value part of Set-Cookie is kept and sent back, so the second request
        // joins the same session and its total rises from 2 to 4.
        String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals("{\"total\":4}", read(request("/count.api?times=2", null, cookie)));
    }
}
