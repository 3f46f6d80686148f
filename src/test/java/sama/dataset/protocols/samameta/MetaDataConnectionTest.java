/*
 * Points java.net.URL at the sama.dataset.protocols handler package so the samameta scheme
 * resolves, adds the format database as a meta index, and then reads pages through URLConnection.
 * One test follows a product link from the index page to the product page and checks its dataset
 * links and content type; the other shows that a host that isn't a registered index gives a
 * plain-text error.
 */
package sama.dataset.protocols.samameta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import synerio.io.SynerioDataFormat;

/** Help > Synerio Product Formats: the format database as HTML pages behind samameta: URLs. */
public class MetaDataConnectionTest {

    private static final String INDEX = "samameta://synerio.io.SynerioDataFormat$BrowsableSynerioDataFormat/";

    @BeforeClass
    public static void register() throws Exception {
        // Must be set before the first samameta URL is made, as URL looks for the handler class of
        // the scheme under this package and keeps the one it finds.
        System.setProperty("java.protocol.handler.pkgs", "sama.dataset.protocols");
        MetaDataConnection.addMetaIndex(new SynerioDataFormat("//formats/"));
    }

    private static String read(URLConnection c) throws Exception {
        InputStream in = c.getInputStream();
        // The whole stream is read and decoded as UTF-8.
        return new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void productLinkOfTheIndexGivesThePageListingItsDataSets() throws Exception {
        URL index = new URL(INDEX);
        // The index page links the product relatively, as samameta: followed by the product name
        // and a slash.
        assertTrue(read(index.openConnection()).contains("HREF=\"samameta:SCI_NL__1P4B/\""));
        // Resolved against the index URL and opened as a new connection.
        URLConnection product = new URL(index, "samameta:SCI_NL__1P4B/").openConnection();
        String page = read(product);
        assertEquals("text/html", product.getContentType());
        assertTrue(page.contains("<TITLE>SCI_NL__1P4B</TITLE>"));
        for (String ds : new String[] {"MPH", "SPH", "STATES", "NADIR"}) {
            assertTrue(ds, page.contains("HREF=\"samameta:" + ds + "\""));
        }
    }

    @Test
    public void anotherHostGivesTheTextError() throws Exception {
        // A host not added as a meta index still opens, but with a plain-text error page.
        URLConnection c = new URL("samameta://some.other.Index/").openConnection();
        assertTrue(read(c).startsWith("Can't Load"));
        assertEquals("text/plain", c.getContentType());
    }
}
