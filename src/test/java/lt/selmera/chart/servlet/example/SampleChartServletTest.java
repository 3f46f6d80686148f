/*
 * Starts the example server on a free port once for the class and sends one GET with values and a
 * title. It checks that the reply is a 400 by 300 PNG with at least one pure blue pixel. The
 * server is shared by the tests and stopped after them.
 */
package lt.selmera.chart.servlet.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example chart servlet in an embedded Jetty answers a GET on localhost with a chart image.
 * ChartImageBuilder draws into a BufferedImage, so no display is needed.
 */
public class SampleChartServletTest {

    private static Server server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the connector pick a free port; get reads the bound port through localPort.
        server = ChartExampleServer.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static HttpURLConnection get(String query) throws Exception {
        URL url = new URL("http://localhost:" + ChartExampleServer.localPort(server) + "/chart?" + query);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connect and read timeouts, 10 and 30 seconds, stop a stalled server from blocking
        // past the test's 60-second limit.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    @Test(timeout = 60000)
    public void getAnswersWithADecodablePngChart() throws Exception {
        HttpURLConnection connection = get("values=3,1,4,1,5,9&title=Demo");
        // getResponseCode sends the request; the content type must be exactly image/png, with no
        // parameters.
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        InputStream in = connection.getInputStream();
        // ImageIO.read returns null when no reader recognises the bytes, which assertNotNull
        // catches.
        BufferedImage image = ImageIO.read(in);
        in.close();
        assertNotNull(image);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());

        // The series colour (blue) is on the image.
        boolean blue = false;
        for (int y = 0; y < 300 && !blue; y++) {
            for (int x = 0; x < 400 && !blue; x++) {
                // Alpha is masked off and the colour must be exactly 0x0000ff; both loops stop at
                // the first match.
                blue = (image.getRGB(x, y) & 0xffffff) == 0x0000ff;
            }
        }
        assertTrue(blue);
    }
}
