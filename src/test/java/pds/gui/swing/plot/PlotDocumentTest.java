/*
 * Drives the running browser through its windows to check the plotting of one written sample
 * product. The class rule's folder, the browser and the product window are set up once in
 * openSample and shared by every test, so the graph manager behind the Plot Window keeps the tabs
 * earlier tests left open. Each test opens the Plot Window with openPlotDocument, clicks menu
 * items on the product window or the Plot Window, and calls tab to wait until the graph manager
 * holds an expected number of tabs before it reads the selected GraphModel. Tab counts are
 * therefore taken relative to the count found on entry, except after the Plot Window is closed,
 * when they start again from zero.
 */
package pds.gui.swing.plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pds.gui.swing.SwingTestKit.click;
import static pds.gui.swing.SwingTestKit.dialog;
import static pds.gui.swing.SwingTestKit.find;
import static pds.gui.swing.SwingTestKit.menuItem;
import static pds.gui.swing.SwingTestKit.onEdt;
import static pds.gui.swing.SwingTestKit.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.gui.swing.PdsDocument;

import sama.gui.swing.plot.GraphCreator;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.data.GraphData2D;

import synerio.gui.swing.SynerioDataBrowser;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** The Plot menu of an open MER_RR__1P sample, the Plot Window's Add/Remove to Plots and the chart types. */
public class PlotDocumentTest {

    /**
     * A class rule, so the folder and the product written into it last until all tests of the
     * class have run, as the shared browser keeps the file open.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startOnSample and read by every test and by tab.
     */
    public static SynerioDataBrowser browser;
    static JFrame productWindow;

    @BeforeClass
    public static void openSample() throws Exception {
        // The top window of the first document is the product window whose Plot menu the tests
        // click.
        productWindow = (JFrame) startOnSample(tmp.getRoot()).getTopWindow();
    }

    /** Starts the program on the sample product in dir, with saved graphs going to dir/home. */
    public static PdsDocument startOnSample(File dir) throws Exception {
        File home = new File(dir, "home");
        home.mkdir();
        // Set before the browser is built, so it is in place whenever the browser reads it; the
        // Remove from Plots check later finds the saved file and plots.txt under the parser's base
        // directory.
        System.setProperty("pds.graphplotterdir", home.getPath());
        File file = SampleProducts.writeMerisL1b(dir, SampleProducts.REF_DOC);
        browser = new SynerioDataBrowser(new SynerioDataFormat("//formats/"));
        browser.openFile(file);
        // openFile can return before the document is listed, so waitFor polls the event thread
        // every 50 ms, for up to 30 s, until the list model holds an element.
        return waitFor("the product", new Callable<PdsDocument>() {
            public PdsDocument call() {
                // Returning null keeps waitFor polling.
                return browser.getPdsDocumentListModel().getSize() > 0 ? (PdsDocument) browser.getPdsDocumentListModel().getElementAt(0) : null;
            }
        });
    }

    @Test
    public void aGraphAddedToPlotsReadsBackWithTheSameSeries() throws Exception {
        final JFrame plots = (JFrame) browser.openPlotDocument().getTopWindow();
        final GraphManager tabs = browser.getGraphManager();
        // Counted on entry because the graph manager is shared and other tests may already have
        // opened tabs.
        int before = tabs.getTabCount();
        String[] radiance = {"Plot", "Radiance", "Radiance against pixel"};
        // click posts doClick with invokeLater, and menuItem looks the item up again for up to 10
        // s, so a menu still being built or a dialog the click opens doesn't stall the test
        // thread.
        click(menuItem(productWindow, radiance));
        // The graph drawn from the shipped script is the one new tab, selected once it appears.
        final GraphModel drawn = tab(before + 1);
        // An enabled slider shows that the series can be stepped through the product's lines.
        assertTrue(find((Container) tabs.getSelectedComponent(), JSlider.class, null).isEnabled()); // steps through the lines

        click(menuItem(plots, "Plot", "Add to Plots"));
        // Add to Plots opens a modal Save Graph dialog; since the click only ran later, the test
        // thread is free to poll for it.
        Dialog save = waitFor("Save Graph", new Callable<Dialog>() { public Dialog call() { return dialog("Save Graph"); } });
        click(find(save, AbstractButton.class, "Save")); // into the shipped graph's group, under its name
        click(menuItem(productWindow, radiance)); // the last item of that name: the saved graph
        // The read-back graph is the second new tab, at before + 2.
        GraphModel read = tab(before + 2);
        GraphData2D a = (GraphData2D) drawn.getGraphData(0), b = (GraphData2D) read.getGraphData(0);
        assertEquals(SampleProducts.MER_WIDTH, b.getValueCount());
        // Tolerance 0 on every point: the series read from the saved script must equal the drawn
        // one exactly, at each of the MER_WIDTH pixels.
        for (int c = 0; c < SampleProducts.MER_WIDTH; c++) {
            assertEquals(((Number) a.getXValueAt(c)).doubleValue(), ((Number) b.getXValueAt(c)).doubleValue(), 0);
            assertEquals(((Number) a.getYValueAt(c)).doubleValue(), ((Number) b.getYValueAt(c)).doubleValue(), 0);
        }

        // Remove from Plots (a user graph): Yes deletes its file and its entry; the shipped graph still draws
        final File saved = new File(browser.getGraphPlotterParser().getBaseDirectory(), read.getGraphObject().getFileName());
        // Checked first, so the later wait for the file to vanish proves the deletion rather than
        // a missing save.
        assertTrue(saved.exists());
        // Remove from Plots acts on the Plot Window's selected graph, which is the read-back one
        // just drawn.
        click(menuItem(plots, "Plot", "Remove from Plots"));
        click(find(waitFor("Delete Graph", new Callable<Dialog>() { public Dialog call() { return dialog("Delete Graph"); } }),
                AbstractButton.class, "Yes"));
        // waitFor treats Boolean.FALSE as not yet, so a Boolean condition is polled until it turns
        // true.
        waitFor("the file gone", new Callable<Boolean>() { public Boolean call() { return !saved.exists(); } });
        // A length of 0 means the user listing next to the file has no entries left once the one
        // saved graph is removed.
        assertEquals(0, new File(saved.getParent(), "plots.txt").length());
        click(menuItem(productWindow, radiance));
        // The count must come back to before + 2 after the redraw, so the radiance item still
        // opens a graph once the user entry is gone.
        tab(before + 2);
    }

    /**
     * For each chart description from GraphCreator, the top-level Plot item of that name must add
     * one tab whose model carries the name and holds no graph data, and the empty chart must
     * paint.
     */
    @Test
    public void eachChartTypeOpensEmptyInThePlotWindow() throws Exception {
        browser.openPlotDocument();
        String[] types = GraphCreator.getChartDescriptions();
        for (int i = 0; i < types.length; i++) {
            // Recounted on each pass, since every pass adds a tab.
            int before = browser.getGraphManager().getTabCount();
            click(menuItem(productWindow, "Plot", types[i]));
            GraphModel chart = tab(before + 1);
            assertEquals(types[i], chart.getName());
            assertEquals(0, chart.getNoOfGraphData());
            onEdt(new Callable<Object>() {
                public Object call() {
                    Component tab = browser.getGraphManager().getSelectedComponent();
                    // Painted into an off-screen image of the tab's size; onEdt rethrows any
                    // exception raised on the event thread, so a chart that can't paint empty
                    // fails the test.
                    tab.paint(new BufferedImage(tab.getWidth(), tab.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
                    return null;
                }
            });
        }
    }

    /**
     * Opens and cancels the Add Data dialogs on a graph, closes the Plot Window and waits for all
     * graphs to clear, then reopens it and checks that View > Remove Graph From View removes only
     * the selected one of two graphs.
     */
    @Test
    public void aReopenedPlotWindowRemovesOneGraphAtATime() throws Exception {
        final JFrame old = (JFrame) browser.openPlotDocument().getTopWindow();
        int before = browser.getGraphManager().getTabCount();
        click(menuItem(productWindow, "Plot", "Radiance", "Radiance against pixel"));
        tab(before + 1);
        // The Add Data button is looked for only inside the selected tab.
        click(find((Container) browser.getGraphManager().getSelectedComponent(), AbstractButton.class, "Add Data"));
        Dialog add = waitFor("Add Graph Data", new Callable<Dialog>() { public Dialog call() { return dialog("Add Graph Data"); } });
        // Add Variable opens Add Variables on top of Add Graph Data; the clicks are posted in
        // order, so Close on the inner dialog runs before Cancel on its parent.
        click(find(add, AbstractButton.class, "Add Variable"));
        Dialog vars = waitFor("Add Variables", new Callable<Dialog>() { public Dialog call() { return dialog("Add Variables"); } });
        click(find(vars, AbstractButton.class, "Close"));
        click(find(add, AbstractButton.class, "Cancel"));
        onEdt(new Callable<Object>() {
            // Dispatched on the event thread as the close box would send it, so the window's own
            // listeners handle the close.
            public Object call() { old.dispatchEvent(new WindowEvent(old, WindowEvent.WINDOW_CLOSING)); return null; }
        });
        // Zero is absolute: closing the window clears every graph, not only the one this test
        // drew.
        waitFor("the graphs cleared", new Callable<Boolean>() { // with the window closed
            public Boolean call() { return browser.getGraphManager().getTabCount() == 0; }
        });

        // Counts from here on are absolute, starting from the empty manager.
        JFrame plots = (JFrame) browser.openPlotDocument().getTopWindow();
        click(menuItem(productWindow, "Plot", "Radiance", "Radiance against pixel"));
        tab(1);
        click(menuItem(productWindow, "Plot", "New Bar Chart"));
        tab(2);
        // The View menu follows the selected view, which is why menuItem keeps looking for the
        // item; removing one graph must leave exactly one tab.
        click(menuItem(plots, "View", "Remove Graph From View"));
        tab(1);
    }

    /** The selected graph once the Plot Window holds count tabs. */
    static GraphModel tab(final int count) throws Exception {
        // The label goes into the timeout message, which also lists the showing windows after 30
        // s.
        return waitFor(count + " graphs", new Callable<GraphModel>() {
            public GraphModel call() {
                // The count is checked before the selected model is read; null keeps waitFor
                // polling.
                return browser.getGraphManager().getTabCount() == count ? browser.getGraphManager().getSelectedModel() : null;
            }
        });
    }
}
