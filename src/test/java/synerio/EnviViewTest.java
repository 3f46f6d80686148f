/*
 * Starts the EnviView program once for the whole class on a background thread, with user.home
 * moved to a temporary folder and a generated MERIS sample product as its argument, then dismisses
 * the welcome dialog and keeps the product window in a static field. Every test drives that one
 * running program through menu clicks and dialogs, using the kit's waitFor, find, click and onEdt
 * helpers. The window, the home folder and the temporary folder are shared state, so tests that
 * open more products work on their own copies under distinct names.
 */
package synerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pds.gui.swing.SwingTestKit.*;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import synerio.gui.swing.SynerioDataBrowser;
import synerio.gui.swing.prefs.ImageViewPrefs;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/**
 * The program started as the README starts it, with no enviview.home, enviview.cfg,
 * enviview.formats or preference file, on a sample product given on the command line.
 */
public class EnviViewTest {

    /**
     * One folder for the whole class: it holds the home directory, the sample product and every
     * copy the tests make.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in start and read by every test; window is the frame opened for this product.
     */
    static File product;
    static JFrame window;

    @BeforeClass
    public static void start() throws Exception {
        // An empty home folder means no preference file exists at start, and it is where the
        // preferences test looks for the saved file.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        product = SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC);
        // main runs on its own thread because the test thread must go on to wait for its dialogs;
        // an exception from main is rethrown on that thread, not in the test.
        new Thread() {
            public void run() {
                try { EnviView.main(new String[] { product.getPath() }); } catch (Exception e) { throw new RuntimeException(e); }
            }
        }.start();
        // The welcome text comes in a dialog titled Warning and is dismissed before the product
        // window is awaited.
        Dialog welcome = waitFor("welcome text", new Callable<Dialog>() { public Dialog call() { return dialog("Warning"); } });
        assertTrue(message(welcome).startsWith("Thank you for trying EnviView"));
        click(find(welcome, AbstractButton.class, "OK"));
        window = waitFor("product window", new Callable<JFrame>() { public JFrame call() { return productWindow(product.getName()); } });
    }

    /**
     * Message of the first JOptionPane inside c; String.valueOf turns a null message into the text
     * null rather than throwing.
     */
    static String message(Container c) {
        return String.valueOf(find(c, JOptionPane.class, null).getMessage());
    }

    /** Data set, records and size of each row of the File View tree. */
    static List<String> tree(JFrame w) throws Exception {
        // The first JTable inside the first tabbed pane is taken to be the File View tree.
        final JTable t = find(find(w, JTabbedPane.class, null), JTable.class, null);
        // Cells are read on the event dispatch thread, where Swing expects its components to be
        // accessed.
        return onEdt(new Callable<List<String>>() {
            public List<String> call() {
                List<String> rows = new ArrayList<String>();
                for (int r = 0; r < t.getRowCount(); r++)
                    rows.add(t.getValueAt(r, 0) + "|" + t.getValueAt(r, 1) + "|" + t.getValueAt(r, 2));
                return rows;
            }
        });
    }

    /** File > Open in the product window, choosing the file in the file chooser. */
    static void open(final File f) throws Exception {
        // The file chooser dialog is looked up by its title Open once the menu item has been
        // clicked.
        click(menuItem(window, "File", "Open"));
        Dialog d = waitFor("file chooser", new Callable<Dialog>() { public Dialog call() { return dialog("Open"); } });
        final JFileChooser fc = find(d, JFileChooser.class, null);
        // Setting and approving the selection on the event dispatch thread acts as if the user had
        // picked the file and pressed Open.
        onEdt(new Callable<Object>() {
            public Object call() { fc.setSelectedFile(f); fc.approveSelection(); return null; }
        });
    }

    /** A copy of the sample product under another name, cut to its first length bytes. */
    static File copy(String name, long length) throws Exception {
        // Files.copy without a replace option fails when the target exists, so each name can be
        // used only once per run of the class.
        File f = new File(tmp.getRoot(), name);
        java.nio.file.Files.copy(product.toPath(), f.toPath());
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        // setLength cuts the copy; with 1246 it ends one byte before the 1247 the tree reports for
        // the Main Product Header.
        r.setLength(length);
        r.close();
        return f;
    }

    /**
     * Counts showing frames whose title starts with the given text, which lets a product's windows
     * be counted by its file name.
     */
    static int windowsOn(String title) {
        int n = 0;
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().startsWith(title)) n++;
        return n;
    }

    @Test
    public void theProductOpensInAWindowWithTheMenusAndTheDataSetTree() throws Exception {
        JMenuBar bar = window.getJMenuBar();
        String menus = "";
        // Each menu title is followed by a space, hence the trailing space in the expected string.
        for (int i = 0; i < bar.getMenuCount(); i++) menus += bar.getMenu(i).getText() + " ";
        assertEquals("File Edit View Plot Window Help ", menus);
        List<String> rows = tree(window);
        assertTrue(rows.toString(), rows.contains("Main Product Header|1|1247"));
        // a radiance record holds its time, a quality flag and a 2-byte value per pixel
        assertTrue(rows.toString(), rows.contains("TOA radiance, band 1|" + SampleProducts.MER_LINES + "|"
                + SampleProducts.MER_LINES * (12 + 1 + 2 * SampleProducts.MER_WIDTH)));
        // Two tie point records, each a 12-byte time, a 1-byte flag and 8 bytes per tie point.
        assertTrue(rows.toString(), rows.contains("Tie point locations|2|" + 2 * (12 + 1 + 8 * SampleProducts.MER_TIE_POINTS)));
    }

    @Test
    public void aFileTooShortToBeAProductIsRefusedWithItsMessage() throws Exception {
        // 1246 bytes is shorter than the main product header alone, so the program should refuse
        // the file.
        File f = copy("short.N1", 1246);
        open(f);
        Dialog d = waitFor("error", new Callable<Dialog>() { public Dialog call() { return dialog("Error"); } });
        assertTrue(message(d), message(d).startsWith("The requested file is too short to be a PdsProduct"));
        click(find(d, AbstractButton.class, "OK"));
        // the program goes on: a whole copy opened next gets its window, the short file none
        final File whole = copy("whole.N1", product.length());
        open(whole);
        waitFor("next product", new Callable<JFrame>() { public JFrame call() { return productWindow(whole.getName()); } });
        // No frame carries the short file's name, so the refused open left no window behind.
        assertEquals(0, windowsOn(f.getName()));
    }

    @Test
    public void anUnknownFormatVersionAsksWhatToDoAndOpensWithTheLatestKnown() throws Exception {
        // The U prefix keeps the name apart from the shared product; the file is written into its
        // own folder and then moved here, so the shared sample is not overwritten.
        File f = new File(tmp.getRoot(), "U" + product.getName());
        SampleProducts.writeMerisL1b(tmp.newFolder("unknown"), SampleProducts.UNKNOWN_REF_DOC).renameTo(f);
        open(f);
        Dialog d = waitFor("reference document dialog", new Callable<Dialog>() {
            public Dialog call() { return dialog(pds.gui.swing.RefDocDialog.DIALOG_TITLE); }
        });
        // Picks the option to read the product with the latest known format version, then confirms
        // it.
        click(find(d, AbstractButton.class, pds.gui.swing.RefDocDialog.SELECT_LATEST_VERSION.getMessage()));
        click(find(d, AbstractButton.class, "OK"));
        final String name = f.getName();
        waitFor("product window", new Callable<JFrame>() { public JFrame call() { return productWindow(name); } });
    }

    @Test
    public void preferencesAreKeptAcrossStarts() throws Exception {
        // The preference dialog is found by its class, not by a title.
        click(menuItem(window, "Edit", "Preferences..."));
        final Dialog d = waitFor("preferences", new Callable<Dialog>() {
            public Dialog call() {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w.isShowing() && w instanceof sama.gui.swing.prefs.PreferenceDialog) return (Dialog) w;
                return null;
            }
        });
        click(find(d, AbstractButton.class, "Allow Image Zoom Out"));
        click(find(d, AbstractButton.class, "OK"));
        // The preferences are expected in .EnviViewPreferences under the redirected home; the wait
        // ends only once that file has content.
        final File saved = new File(System.getProperty("user.home"), ".EnviViewPreferences");
        waitFor("preference file", new Callable<Boolean>() { public Boolean call() { return saved.length() > 0; } });
        // A new browser created after the file is saved reads the setting back, as a later start
        // of the program would.
        SynerioDataBrowser next = new SynerioDataBrowser(new SynerioDataFormat("//formats/"));
        assertTrue(((ImageViewPrefs) next.findPreferences("EnviView", "Image View")).getAllowZoomOut());
    }

    @Test
    public void theAboutBoxNamesTheVersionsAndANewWindowClosesWithItsDocument() throws Exception {
        click(menuItem(window, "Help", "About EnviView..."));
        Dialog about = waitFor("about box", new Callable<Dialog>() { public Dialog call() { return dialog("About EnviView"); } });
        String text = find(about, javax.swing.JTextArea.class, null).getText();
        // The about text opens with the program version on the first line, followed by a line that
        // begins with Data Formats.
        assertTrue(text, text.startsWith("EnviView v" + EnviViewVersion.versionString() + "\nData Formats "));
        click(find(about, AbstractButton.class, "OK"));

        final File f = copy("closed.N1", product.length());
        open(f);
        JFrame w = waitFor("product window", new Callable<JFrame>() { public JFrame call() { return productWindow(f.getName()); } });
        // New Window opens a second frame on the same document, so two frames then carry the
        // file's name.
        click(menuItem(w, "Window", "New Window"));
        waitFor("second window", new Callable<Boolean>() { public Boolean call() { return windowsOn(f.getName()) == 2; } });
        // Closing the file from one frame should close both frames, leaving none with that name.
        click(menuItem(w, "File", "Close"));
        waitFor("windows closed", new Callable<Boolean>() { public Boolean call() { return windowsOn(f.getName()) == 0; } });
    }
}
