/*
 * Runs a JDK HttpServer on a free loopback port with three handlers. /login sets a session cookie,
 * /form records the Cookie header and the raw request body, and /secret answers 401. The tests use
 * BrowserURLLoader against it to check two things: a cookie from one response is sent with a later
 * form post, and a 401 with no window raises BrowserAuthException.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class BrowserURLLoaderTest {
    private HttpServer server;
    private String base;
    /**
     * volatile because the handlers write these fields on a server thread and the test thread
     * reads them after readBytes returns.
     */
    private volatile String postBody;
    private volatile String cookieHeader;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "session=42; path=/");
            reply(ex, 200, "ok");
        });
        server.createContext("/form", ex -> {
            cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
            InputStream in = ex.getRequestBody();
            // ISO-8859-1 maps each byte to one char, so the body compares exactly with the ASCII
            // form string.
            postBody = new String(in.readAllBytes(), "ISO-8859-1");
            reply(ex, 200, "done");
        });
        server.createContext("/secret", ex -> reply(ex, 401, "no"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes("ISO-8859-1");
        // The exact length is announced before the body, so all of it is written before close.
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postsFormDataAndSendsStoredCookies() throws Exception {
        // The response from /login sets the cookie that the next request must carry.
        new BrowserURLLoader(new URL(base + "/login")).readBytes();
        // The second argument is the form body, sent as is.
        BrowserURLLoader loader = new BrowserURLLoader(new URL(base + "/form"), "a=1&b=x+y", null, null);
        assertEquals("done", new String(loader.readBytes(), "ISO-8859-1"));
        assertEquals("a=1&b=x+y", postBody);
        // Only name=value is sent back; the path attribute from Set-Cookie is not echoed.
        assertEquals("session=42", cookieHeader);
    }

    @Test(expected = BrowserAuthException.class)
    public void loginRequiredWithoutWindowFails() throws Exception {
        // The 401 surfaces when the stream is opened, and with the last arguments null no login
        // can be asked for.
        new BrowserURLLoader(new URL(base + "/secret"), null, null, null).getInputStream();
    }
}
