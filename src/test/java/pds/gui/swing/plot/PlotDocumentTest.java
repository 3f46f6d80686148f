package pds.gui.swing.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.gui.swing.PdsDocument;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.data.GraphData2D;

import synerio.gui.swing.SynerioDataBrowser;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** J12: the Plot menu of an open MER_RR__1P sample, the Plot Window's Add to Plots and the chart types. */
public class PlotDocumentTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    public static SynerioDataBrowser browser;
    public static PdsDocument product;

    @BeforeClass
    public static void openSample() throws Exception {
        product = startOnSample(tmp.getRoot());
    }

    /** Starts the program on the sample product in dir, with saved graphs going to dir/home. */
    public static PdsDocument startOnSample(File dir) throws Exception {
        File home = new File(dir, "home");
        home.mkdir();
        System.setProperty("pds.graphplotterdir", home.getPath());
        File file = SampleProducts.writeMerisL1b(dir, SampleProducts.REF_DOC);
        browser = new SynerioDataBrowser(new SynerioDataFormat("//formats/"));
        browser.openFile(file);
        return (PdsDocument) waitFor(new Finder() {
            public Object find() {
                return browser.getPdsDocumentListModel().getSize() > 0 ? browser.getPdsDocumentListModel().getElementAt(0) : null;
            }
        });
    }

    @Test
    public void aGraphAddedToPlotsReadsBackWithTheSameSeries() throws Exception {
        final JMenu plot = menu(((JFrame) product.getTopWindow()).getJMenuBar(), "Plot");
        final PlotDocument plots = browser.openPlotDocument();
        int tabs = browser.getGraphManager().getTabCount();
        click(item(plot, "Tie points", "Latitude against longitude"));
        final GraphModel drawn = waitForTab(plots, tabs + 1);

        click(item(menu(((JFrame) plots.getTopWindow()).getJMenuBar(), "Plot"), "Add to Plots"));
        JDialog save = (JDialog) waitFor(new Finder() {
            public Object find() { return window("Save Graph"); }
        });
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        ((JTextField) find(save, JTextField.class, null)).setText("Mine");
        click((AbstractButton) find(save, AbstractButton.class, "Save"));

        click((AbstractButton) waitFor(new Finder() {
            public Object find() { return item(plot, "Mine", drawn.getGraphObject().getName()); }
        }));
        GraphModel read = waitForTab(plots, tabs + 2);
        GraphData2D a = (GraphData2D) drawn.getGraphData(0), b = (GraphData2D) read.getGraphData(0);
        assertEquals(SampleProducts.MER_TIE_POINTS, b.getValueCount());
        for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++) {
            assertEquals(((Number) a.getXValueAt(c)).doubleValue(), ((Number) b.getXValueAt(c)).doubleValue(), 0);
            assertEquals(((Number) a.getYValueAt(c)).doubleValue(), ((Number) b.getYValueAt(c)).doubleValue(), 0);
        }

        // Remove from Plots (a user graph): Yes deletes its file and its Plot menu item
        final File saved = new File(browser.getGraphPlotterParser().getBaseDirectory(), read.getGraphObject().getFileName());
        assertTrue(saved.exists());
        click(item(menu(((JFrame) plots.getTopWindow()).getJMenuBar(), "Plot"), "Remove from Plots"));
        click((AbstractButton) find((JDialog) waitFor(new Finder() {
            public Object find() { return window("Delete Graph"); }
        }), AbstractButton.class, "Yes"));
        waitFor(new Finder() {
            public Object find() { return item(plot, "Mine") == null ? "gone" : null; }
        });
        assertFalse(saved.exists());
    }

    @Test
    public void eachChartTypeOpensEmptyInThePlotWindow() throws Exception {
        JMenu plot = menu(((JFrame) product.getTopWindow()).getJMenuBar(), "Plot");
        final PlotDocument plots = browser.openPlotDocument();
        final String[] types = GraphCreator.getChartDescriptions();
        for (int i = 0; i < types.length; i++) {
            int tabs = browser.getGraphManager().getTabCount();
            click(item(plot, types[i]));
            GraphModel chart = waitForTab(plots, tabs + 1);
            assertEquals(types[i], chart.getName());
            assertEquals(0, chart.getNoOfGraphData());
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    Component tab = plots.getApplication().getGraphManager().getSelectedComponent();
                    tab.paint(new BufferedImage(tab.getWidth(), tab.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                }
            });
        }
    }

    public interface Finder { Object find() throws Exception; }

    public static Object waitFor(Finder f) throws Exception {
        for (int i = 0; i < 300; i++) {
            Object o = f.find();
            if (o != null) return o;
            Thread.sleep(100);
        }
        Window[] w = Window.getWindows();
        String open = "";
        for (int i = 0; i < w.length; i++)
            if (w[i].isShowing()) open += " [" + (w[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) w[i]).getTitle() + ": " + text(w[i]) : w[i].getName()) + "]";
        throw new AssertionError("timed out; windows" + open);
    }

    static GraphModel waitForTab(final PlotDocument plots, final int count) throws Exception {
        return (GraphModel) waitFor(new Finder() {
            public Object find() {
                return plots.getApplication().getGraphManager().getTabCount() == count
                        ? plots.getApplication().getGraphManager().getSelectedModel() : null;
            }
        });
    }

    static String text(Container c) {
        String s = "";
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof javax.swing.JLabel) s += ((javax.swing.JLabel) cs[i]).getText() + " ";
            if (cs[i] instanceof Container) s += text((Container) cs[i]);
        }
        return s;
    }

    static Window window(String title) {
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++)
            if (w[i].isShowing() && w[i] instanceof JDialog && title.equals(((JDialog) w[i]).getTitle())) return w[i];
        return null;
    }

    public static JMenu menu(JMenuBar bar, String text) {
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i) != null && text.equals(bar.getMenu(i).getText())) return bar.getMenu(i);
        throw new AssertionError("no menu " + text);
    }

    /** The item at the end of a path of menu texts. */
    public static AbstractButton item(JMenu menu, String... path) {
        AbstractButton b = menu;
        for (int p = 0; p < path.length; p++) {
            Component[] c = ((JMenu) b).getMenuComponents();
            b = null;
            for (int i = 0; i < c.length && b == null; i++)
                if (c[i] instanceof AbstractButton && path[p].equals(((AbstractButton) c[i]).getText())) b = (AbstractButton) c[i];
            if (b == null) return null;
        }
        return b;
    }

    public static Component find(Container c, Class type, String text) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i]) && (text == null || text.equals(((AbstractButton) cs[i]).getText()))) return cs[i];
            if (cs[i] instanceof Container) {
                Component f = find((Container) cs[i], type, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void click(final AbstractButton b) {
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
    }
}
