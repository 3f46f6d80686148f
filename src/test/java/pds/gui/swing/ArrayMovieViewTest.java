/*
 * Opens an Array Movie View on a 12-line MERIS sample through ProductViewDriver and checks what
 * its scrolling graph shows. The record selector's buttons are found by tooltip and clicked on the
 * event thread to step, play and pause the record model. assertShows compares each of the six
 * plotted curves with the radiance the sample generator gives. A second test runs the plot's text
 * save on its own thread, points the file dialog at an unwritable target, and waits for the error
 * dialog.
 */
package pds.gui.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pds.gui.swing.ProductViewDriver.find;
import static pds.gui.swing.ProductViewDriver.waitFor;

import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.gui.ErrorDialog;
import sama.gui.plot.ScrollingGraphCanvas;
import synerio.io.SampleProducts;

/** View > New Array Movie View on a MER_RR__1P of 12 lines (the view lists data sets of 10 or more records). */
public class ArrayMovieViewTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stepsForwardAndBackPlaysAndPauses() throws Exception {
        ProductViewDriver window = new ProductViewDriver(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC, 12));
        ArrayMovieViewPanel view = window.openView("New Array Movie View", ArrayMovieViewPanel.class);
        PdsRecordSelector selector = find(view, PdsRecordSelector.class);
        // The selector's record model is read directly to see Play advance it and Pause stop it.
        BoundedRangeModel record = selector.model.getRecordModel();

        assertShows(view, 1);
        press(selector, "Next Record");
        assertShows(view, 2);
        press(selector, "Previous Record");
        assertShows(view, 1);

        press(selector, "Play");
        // Play must move from record 1 to at least record 3 before Pause is pressed.
        waitFor(() -> record.getValue() >= 3);
        press(selector, "Pause");
        int paused = record.getValue();
        // After 1.5 s the record must not have moved, showing that Pause stopped the playback.
        Thread.sleep(1500);
        assertEquals(paused, record.getValue());
        assertShows(view, paused);
    }

    /** Saving the plotted values where the disk is full tells the user so. */
    @Test
    public void aSaveThatCannotBeWrittenIsReported() throws Exception {
        ProductViewDriver window = new ProductViewDriver(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC, 12));
        ArrayMovieViewPanel view = window.openView("New Array Movie View", ArrayMovieViewPanel.class);
        assertShows(view, 1);
        // saveDataAsText waits on its file dialog, so it runs on another thread while the test
        // fills the dialog in.
        new Thread(view.wsp::saveDataAsText).start();
        FileDialog fd = (FileDialog) waitFor(() -> shown(FileDialog.class));
        SwingUtilities.invokeAndWait(() -> {
            // /dev/full on Linux can be opened but fails every write with no space left. Hiding
            // the dialog ends it with this directory and file chosen.
            fd.setDirectory("/dev/");
            fd.setFile("full");
            fd.setVisible(false);
        });
        Dialog error = (Dialog) waitFor(() -> shown(ErrorDialog.class));
        SwingUtilities.invokeAndWait(error::dispose);
    }

    static Window shown(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            // Returns the first showing window of the type in Window.getWindows order, or null.
            if (w.isShowing() && type.isInstance(w)) return w;
        }
        return null;
    }

    static void press(PdsRecordSelector selector, String tip) throws Exception {
        JButton b = find(selector, JButton.class, k -> tip.equals(k.getToolTipText()));
        // doClick on the event thread presses the button as a user would, firing its action
        // listeners.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** The plot shows the 6 records from first on, each curve the radiance line of its record. */
    static void assertShows(ArrayMovieViewPanel view, int first) throws Exception {
        ScrollingGraphCanvas canvas = (ScrollingGraphCanvas) view.wsp.getGraph();
        // The canvas is redrawn some time after a step, so this waits until it holds six curves
        // beginning at first.
        waitFor(() -> canvas.getDataSize() == 6 && canvas.getRecordIndex(0) == first);
        GraphViewsTest.settled();
        for (int k = 0; k < 6; k++) {
            assertEquals(first + k, canvas.getRecordIndex(k));
            double[] expected = new double[SampleProducts.MER_WIDTH];
            for (int x = 0; x < expected.length; x++) expected[x] = SampleProducts.merRadiance(first + k - 1, x);
            // The tolerance is 0, so the plotted values must match exactly.
            assertArrayEquals(expected, GraphViewsTest.points(canvas.getGraphData(k), "y", 0), 0);
        }
    }
}
