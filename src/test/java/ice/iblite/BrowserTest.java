/*
 * Drives a Browser that is never shown. setUp writes an index page, a second page and a small GIF
 * into a temporary folder, builds the browser with caching off, and records each documentTitle and
 * statusString property change. Each test loads through open, which starts the load, lays out the
 * whole component tree between two htmlWait calls, and waits for the visdoc thread to go idle.
 * Only then do the tests check titles, search results, form components, link hover and clicks,
 * history and frameset widths. Helpers find components depth-first by type and buttons by their
 * label.
 */
package ice.iblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads pages from files into a Browser laid out off screen (runs headless).
 */
public class BrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Browser browser;
    /**
     * Titles are appended in arrival order, so lastTitle gives the most recently loaded page.
     */
    private final Vector<String> titles = new Vector<String>();
    /**
     * statuses.lastElement throws on an empty Vector, so it is read only after a hover has
     * produced a status.
     */
    private final Vector<String> statuses = new Vector<String>();
    private File index;

    /**
     * Writes the page as UTF-8 into the temporary root, so pages can refer to each other by bare
     * names such as second.html.
     */
    private File write(String name, String html) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(html);
        w.close();
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // The 20 by 10 size matches the img width and height in the index page, and the file name
        // matches its src.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "gif", new File(tmp.getRoot(), "pic.gif"));
        // The index holds everything the tests probe. It has a title and script text that must not
        // be searchable. It has a link named go to second.html, the image and a two-cell table. It
        // also has a form with a text field valued abc, a Send submit and a reset button labelled
        // Reset.
        index = write("index.html", "<html><head><title>Test Page</title>"
            + "<script>var hidden = 1;</script></head><body>"
            + "<h1>Hello browser</h1>"
            + "<p>Some plain text. <a name=\"go\" href=\"second.html\">Next page</a>"
            + "<p><img src=\"pic.gif\" width=20 height=10>"
            + "<table border=1><tr><td>cell one</td><td>cell two</td></tr></table>"
            + "<form action=\"second.html\"><input type=text name=q value=\"abc\">"
            + "<input type=submit value=\"Send\"><input type=reset></form>"
            + "</body></html>");
        write("second.html", "<html><head><title>Second</title></head><body>Arrived here</body></html>");
        browser = new Browser();
        browser.setCacheSize(0);
        browser.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("documentTitle")) titles.add((String) e.getNewValue());
            if (e.getPropertyName().equals("statusString")) statuses.add((String) e.getNewValue());
        });
        // A fixed 500 by 700 size gives layout real bounds without a window; the frameset widths
        // are shares of this 500.
        browser.setSize(500, 700);
    }

    /** Loads (or waits for a load started elsewhere) and lays the page out. */
    private void open(String location) {
        // A null location starts no load, so open(null) only waits for a load begun by a click,
        // submit, goBack or gotoLocation.
        if (location != null) browser.gotoLocation(location);
        browser.mainFrameInfo.htmlWait(false);
        browser.doLayout();
        // doLayout on the browser places only its direct children, so this recursive walk reaches
        // the nested document containers and form components.
        layoutTree(browser);
        browser.mainFrameInfo.htmlWait(true);
        settle();
    }

    /** The page is laid out on the "visdoc" thread; waits until it has been idle a while. */
    private static void settle() {
        // Polls every 20 ms for at most 250 rounds, about 5 seconds. It returns after three rounds
        // in a row in which no visdoc thread is in any state but WAITING; one busy round resets
        // the count to zero.
        for (int quiet = 0, i = 0; quiet < 3 && i < 250; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early instead of propagating.
                return;
            }
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // A visdoc thread that is TIMED_WAITING or BLOCKED counts as busy, so such a
                // thread holds the count at zero until the round cap.
                if (t.getName().equals("visdoc") && t.getState() != Thread.State.WAITING) busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            c.doLayout();
            for (Component child : ((Container) c).getComponents()) layoutTree(child);
        }
    }

    /**
     * Searches depth-first: it returns the component itself if it matches, else the first match in
     * child order, or null. The tests assume a single text field and a single document container.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private String lastTitle() {
        // Returns null when no title has arrived, so a title assertion fails instead of throwing.
        return titles.isEmpty() ? null : titles.lastElement();
    }

    @Test
    public void pageFromFileShowsTitleTextTableFormAndLinkTarget() throws Exception {
        open(index.getPath());
        assertEquals("Test Page", lastTitle());
        // The current location is the file URL of the path given to gotoLocation.
        assertEquals(index.toURI().toURL().toString(), browser.getCurrentLocation());
        // Any result other than -1 means found; this finds text in a paragraph and in a table cell
        // alike.
        assertNotEquals(-1, browser.search(-1, "plain text", false));
        assertNotEquals(-1, browser.search(-1, "two", false));
        // Script content is not text.
        assertEquals(-1, browser.search(-1, "hidden", false));
        // The form controls became components of the page.
        assertEquals("abc", find(browser, JTextField.class).getText());
        // Moving over the link shows its absolute target.
        DocContainer dc = find(browser, DocContainer.class);
        // The anchor is looked up by its #go fragment resolved against the page URL; 2 pixels past
        // that point lands on the link text.
        Point p = dc.getAnchorPoint(new URL(index.toURI().toURL(), "#go"));
        dc.mouseMoved(new MouseEvent(dc, MouseEvent.MOUSE_MOVED, 0, 0, p.x + 2, p.y + 2, 0, false));
        // The status shows the href resolved against the page, an absolute file URL of
        // second.html.
        assertEquals(new File(tmp.getRoot(), "second.html").toURI().toURL().toString(), statuses.lastElement());
    }

    @Test
    public void clickOnLinkLoadsTargetAndBackReturns() throws Exception {
        open(index.getPath());
        DocContainer dc = find(browser, DocContainer.class);
        Point p = dc.getAnchorPoint(new URL(index.toURI().toURL(), "#go"));
        // A lone release with click count 1 at the anchor follows the link; no press is sent.
        dc.mouseReleased(new MouseEvent(dc, MouseEvent.MOUSE_RELEASED, 0, 0, p.x + 2, p.y + 2, 1, false));
        open(null);
        assertEquals("Second", lastTitle());
        assertNotEquals(-1, browser.search(-1, "Arrived", false));
        // goBack starts reloading the index, so the following open(null) waits for it before the
        // title check.
        browser.goBack();
        open(null);
        assertEquals("Test Page", lastTitle());
    }

    @Test
    public void searchFindsPhraseEndingWithLastWordOfTableCell() throws Exception {
        open(index.getPath());
        // The phrase is the whole second cell, so the match ends at the cell's last word with
        // nothing after it in that cell.
        assertNotEquals(-1, browser.search(-1, "cell two", false));
    }

    @Test(timeout = 20000)
    public void pageInMultiByteCharsetWithGreekTextLoads() throws Exception {
        // The meta tag spells the charset UTF8 without a hyphen, and the ASCII word to search
        // comes after the run of Greek letters; the timeout fails a load that never ends.
        open(write("greek.html", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF8\">"
            + "<title>Greek</title></head><body>\u039a\u03b1\u03bb\u03b7\u03bc\u03ad\u03c1\u03b1 world</body></html>").getPath());
        assertEquals("Greek", lastTitle());
        assertNotEquals(-1, browser.search(-1, "world", false));
    }

    @Test
    public void submitSendsFormFieldsAsQuery() throws Exception {
        open(index.getPath());
        // The space shows the query encoding: the expected location ends with q=x+y appended to
        // the form action.
        find(browser, JTextField.class).setText("x y");
        button("Send").doClick();
        open(null);
        // The location is the assertion message, so a failure shows the URL actually reached.
        assertTrue(browser.getCurrentLocation(), browser.getCurrentLocation().endsWith("second.html?q=x+y"));
        assertEquals("Second", lastTitle());
    }

    @Test
    public void resetRestoresInitialValues() throws Exception {
        open(index.getPath());
        JTextField field = find(browser, JTextField.class);
        field.setText("changed");
        // Reset restores the value attribute abc without any load, so no open is needed.
        button("Reset").doClick();
        assertEquals("abc", field.getText());
    }

    private File frameset() throws Exception {
        // cols mixes a percentage, pixels and relative shares: with width 500, 20% gives 100, the
        // fixed column 100, and the remaining 300 split 1 to 3 gives 75 and 225.
        return write("set.html", "<html><frameset cols=\"20%,100,1*,3*\">"
            + "<frame src=\"second.html\"><frame src=\"second.html\"><frame src=\"second.html\">"
            + "<frame src=\"second.html\" name=\"last\"></frameset></html>");
    }

    /** Waits until the frame named "last" exists, then returns the widths of the frame views. */
    private String frameWidths() throws Exception {
        // Polls up to 200 times at 20 ms for the frame named last; if it never appears, the loop
        // just ends and the width check fails.
        for (int i = 0; i < 200 && browser.mainFrameInfo.findFrame("last") == null; i++) Thread.sleep(20);
        browser.doLayout();
        // Each direct child of the browser is read as one frame view, so the widths list the
        // columns in order.
        int[] widths = new int[browser.getComponentCount()];
        for (int i = 0; i < widths.length; i++) widths[i] = browser.getComponent(i).getWidth();
        return java.util.Arrays.toString(widths);
    }

    @Test
    public void framesetSplitsWidthByPercentPixelsAndSharesAndBackRestoresIt() throws Exception {
        browser.gotoLocation(frameset().getPath());
        assertEquals("[100, 100, 75, 225]", frameWidths());
        // Target _top replaces the whole frameset with second.html.
        browser.gotoLocation("second.html", "_top", null);
        open(null);
        assertEquals("Second", lastTitle());
        browser.goBack();
        // No open here: frameWidths itself waits for the restored frameset before measuring.
        assertEquals("[100, 100, 75, 225]", frameWidths());
    }

    /**
     * Searches only the direct children of the first DocContainer; it returns null if no label
     * matches, and the caller's doClick then throws.
     */
    private JButton button(String label) {
        for (Component c : find(browser, DocContainer.class).getComponents()) {
            if (c instanceof JButton && label.equals(((JButton) c).getText())) return (JButton) c;
        }
        return null;
    }
}
