/*
 * Drives the Simple Graph and 2-D Map views of a generated MERIS sample through the product
 * window's View menu. It checks the data each view's graph canvas holds against the values
 * SampleProducts computes. Both tests share one ProductViewDriver, built once over a product
 * written into the class's temporary folder, so each test adds its own tab to the same window.
 * points reads the canvas's GraphData arrays by reflection. choose picks combo box entries in the
 * record selector, and settled is called between choices so the threads a choice starts have ended
 * before the next choice is made.
 */
package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static pds.gui.swing.ProductViewDriver.find;
import static pds.gui.swing.ProductViewDriver.waitFor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.gui.plot.CartesianGraphCanvas;
import sama.gui.plot.GraphData;
import synerio.io.SampleProducts;

/** View > New Simple Graph View and New 2-D Map View on the MER_RR__1P sample. */
public class GraphViewsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by both tests, so the second test's view opens as a further tab of the same product
     * window.
     */
    static ProductViewDriver window;

    @BeforeClass
    public static void openProduct() throws Exception {
        window = new ProductViewDriver(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC));
    }

    /** The points the canvas plots, as doubles: series s of the x or y array. */
    static double[] points(GraphData d, String xy, int s) throws Exception {
        // A series may be a primitive or a boxed array; java.lang.reflect.Array reads either kind,
        // and each element is converted through Number.
        Object series = points(d, xy)[s];
        double[] v = new double[Array.getLength(series)];
        for (int i = 0; i < v.length; i++) v[i] = ((Number) Array.get(series, i)).doubleValue();
        return v;
    }

    static Object[] points(GraphData d, String xy) throws Exception {
        // The field name is built from the argument, so "x" reads xPoints and "y" reads yPoints;
        // setAccessible lets the test read it whatever its declared access.
        Field f = GraphData.class.getDeclaredField(xy + "Points");
        f.setAccessible(true);
        return (Object[]) f.get(d);
    }

    /** Picks the first item containing text in the combo box after the label. */
    static void choose(PdsRecordSelector fields, String label, String text) throws Exception {
        // The combo box is taken as the selector's child at the index right after its label, so a
        // label at index 3 gives the combo box at index 4.
        JComboBox c = (JComboBox) fields.getComponent(fields.getComponentZOrder(
                find(fields, JLabel.class, l -> label.equals(l.getText()))) + 1);
        // Polls until the items are loaded, because null keeps waitFor polling. Index 0 is a
        // non-null Integer, so a match on the first item is accepted.
        int i = waitFor(() -> {
            for (int k = 0; k < c.getItemCount(); k++) if (String.valueOf(c.getItemAt(k)).contains(text)) return k;
            return null;
        });
        SwingUtilities.invokeAndWait(() -> c.setSelectedIndex(i));
    }

    /** Waits until the view's data worker and plot thread have ended, as a user would between two choices. */
    static void settled() throws Exception {
        // Counts consecutive polls that saw neither thread. It is a one-element array so the
        // lambda can update it.
        int[] quiet = {0};
        waitFor(() -> {
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("GraphPlotter") || t.getName().equals("SwingWorker"));
            // Any busy poll resets the count to 0. Polls seeing busy, then five quiet ones, give
            // 0,1,2,3,4,5, and waitFor stops at the sixth, about 250 ms after the last busy poll
            // at its 50 ms pace.
            return (quiet[0] = busy ? 0 : quiet[0] + 1) >= 5;
        });
    }

    @Test
    public void simpleGraphPlotsTheChosenFieldOfTheRecord() throws Exception {
        SimpleGraphViewPanel view = window.openView("New Simple Graph View", SimpleGraphViewPanel.class);
        CartesianGraphCanvas canvas = find(view, CartesianGraphCanvas.class);
        PdsRecordSelector fields = find(view, PdsRecordSelector.class);
        choose(fields, "X Field", "Array Field Index");
        settled();
        choose(fields, "Y Field", "radiance");
        // getData stays null until the canvas has been given data, so this also waits for the
        // plot.
        GraphData d = waitFor(canvas::getData);
        double[] ys = points(d, "y", 0);
        // The first series holds one value per sample of the first record, and each value must
        // match exactly (delta 0).
        assertEquals(SampleProducts.MER_WIDTH, ys.length);
        for (int x = 0; x < ys.length; x++) {
            assertEquals(SampleProducts.merRadiance(0, x), ys[x], 0);
        }
        // both tie point rows, latitude against longitude: a line for each, the lower on the axis minimum
        SwingUtilities.invokeAndWait(() -> find(fields, JComboBox.class).setSelectedItem(SampleProducts.MER_TIE_ADS));
        settled();
        JTextField perPlot = (JTextField) fields.getComponent(fields.getComponentZOrder(
                find(fields, JLabel.class, l -> " Records / Plot".equals(l.getText()))) + 1);
        // setText alone notifies no listener; postActionEvent fires the field's action listeners
        // as pressing Enter would.
        SwingUtilities.invokeAndWait(() -> { perPlot.setText("2"); perPlot.postActionEvent(); });
        choose(fields, "X Field", "long_tie_pt");
        settled();
        choose(fields, "Y Field", "lat_tie_pt");
        settled();
        // Paints the canvas into an off-screen image of its own size, on the EDT, so its pixels
        // can be inspected.
        BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> canvas.paint(img.getGraphics()));
        int lines = 0, w = img.getWidth();
        for (int y = 0; y < img.getHeight(); y++) {
            int n = 0; // pixels of the (blue) data lines in the row
            // A pixel counts when its blue byte exceeds its red byte. Blue 0x0000ff gives 255 > 0
            // and counts, while white 0xffffff gives 255 > 255 and does not.
            for (int x = 0; x < w; x++) if ((img.getRGB(x, y) & 0xff) > (img.getRGB(x, y) >> 16 & 0xff)) n++;
            // Only rows where more than half the width is line pixels count, so a horizontal line
            // spanning the plot counts once per pixel row it covers.
            if (n > w / 2) lines++;
        }
        assertEquals(2, lines);
    }

    @Test
    public void mapPlotsTiePointLatitudesAgainstLongitudesOverTheCoastline() throws Exception {
        MapGraphViewPanel view = window.openView("New 2-D Map View", MapGraphViewPanel.class);
        CartesianGraphCanvas canvas = find(view, CartesianGraphCanvas.class);
        // The map view needs no selector choices; the test only waits for the canvas to get its
        // data.
        GraphData d = waitFor(canvas::getData);
        for (int r = 0; r < 2; r++) {
            // Series r of the x array holds the longitudes of tie point row r, and series r of y
            // its latitudes, compared within 1e-6.
            double[] lon = points(d, "x", r), lat = points(d, "y", r);
            assertEquals(SampleProducts.MER_TIE_POINTS, lat.length);
            for (int c = 0; c < lat.length; c++) {
                assertEquals(SampleProducts.merLatitude(r, c), lat[c], 1e-6);
                assertEquals(SampleProducts.merLongitude(r, c), lon[c], 1e-6);
            }
        }
        // Read by reflection; exactly one underlay must be attached to the canvas.
        Field under = CartesianGraphCanvas.class.getDeclaredField("underlayedData");
        under.setAccessible(true);
        assertEquals(1, ((Vector) under.get(canvas)).size());
    }
}
