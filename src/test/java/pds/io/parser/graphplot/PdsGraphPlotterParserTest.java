/*
 * Exercises PdsGraphPlotterParser directly, without the browser, on a sample product written into
 * a fresh temporary folder for each test. Before each test the sample is opened, an empty
 * graphplotterscripts folder is made and a parser is built over it; tests that need their own
 * graphs write plots.txt and script files into that folder and then build a new parser. The
 * helpers model and series find a graph by group and name among those available for the product
 * type and build its GraphModel, while show and pixels place a chart in a frame and count the
 * pixels of one colour in a painted copy of it.
 */
package pds.io.parser.graphplot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pds.gui.swing.SwingTestKit.waitFor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;

import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.Variable;
import sama.gui.swing.plot.data.ConnectedSeriesGraphData;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.graph.GraphModel2D;
import sama.io.parser.ParserException;
import sama.io.parser.graphplot.GraphObject;
import sama.util.ProgressWatcher;

import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

/** Plot > product > group > graph, from the shipped plots.txt and scripts, on the MER_RR__1P sample. */
public class PdsGraphPlotterParserTest {

    /**
     * A plain rule, so each test gets its own folder and the scripts one test writes are never
     * listed by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PdsProductFile product;
    private PdsGraphPlotterParser parser;

    @Before
    public void openSample() throws Exception {
        // Opened through the format database from the path of the freshly written sample.
        product = new SynerioDataFormat("//formats/").openProduct(
                SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC).getPath());
        // Made before any write, since FileWriter doesn't create missing directories and fails
        // with FileNotFoundException.
        new File(tmp.getRoot(), "graphplotterscripts").mkdir();
        // no plots.txt in the base directory: the scripts come from /resources/graphplotterscripts/
        parser = new PdsGraphPlotterParser(tmp.getRoot().getPath(), "graphplotterscripts", null, new GraphManager());
    }

    @Test
    public void shippedScriptsDrawTheSampleFields() throws Exception {
        GraphData2D radiance = series(parser, product, "Radiance", "Radiance against pixel");
        assertEquals(SampleProducts.MER_WIDTH, radiance.getValueCount());
        for (int x = 0; x < SampleProducts.MER_WIDTH; x++) {
            assertEquals(x, ((Number) radiance.getXValueAt(x)).intValue());
            assertEquals(SampleProducts.merRadiance(0, x), ((Number) radiance.getYValueAt(x)).doubleValue(), 0);
        }

        GraphData2D tiePoints = series(parser, product, "Tie points", "Latitude against longitude");
        assertEquals(SampleProducts.MER_TIE_POINTS, tiePoints.getValueCount());
        for (int c = 0; c < SampleProducts.MER_TIE_POINTS; c++) {
            // x carries longitude and y latitude, compared to 1e-6 rather than exactly as the
            // radiance values are.
            assertEquals(SampleProducts.merLongitude(0, c), ((Number) tiePoints.getXValueAt(c)).doubleValue(), 1e-6);
            assertEquals(SampleProducts.merLatitude(0, c), ((Number) tiePoints.getYValueAt(c)).doubleValue(), 1e-6);
        }
    }

    @Test
    public void aRecordIncrementStepsTheSeriesThroughTheLines() throws Exception {
        Variable radiance = series(parser, product, "Radiance", "Radiance against pixel").getYSlice().getVariable();
        assertEquals(SampleProducts.MER_LINES - 1, radiance.getNumberOfSteps());
        radiance.setStepValue(2, 1, ProgressWatcher.Null.WATCHER);
        assertEquals(SampleProducts.merRadiance(2, 4), ((Number) radiance.getDataAt(0, 4)).doubleValue(), 0);
    }

    @Test
    public void anAnimationStepMovesARecordSeriesOnByItsStep() throws Exception {
        // One entry: group Mine, graph Lines, its script file and the product type it applies to.
        write("plots.txt", "\"Mine\" \"Lines\" lines.txt MER_RR__1P\n");
        // v reads two records from recordstart 1, one value at pixel 4 each, stepping by record; i
        // is an index of size 2; d pairs them and m draws d as a line2d.
        write("lines.txt", "v = GraphVariable( type = \"pdsdata\", dataset = \"Radiance MDS(1)\", field = \"radiance\", recordstart = 1,"
                + " recordlength = 2, fieldstart = 4, fieldlength = 1, increment = \"record\");\ni = GraphVariable( type = \"index\","
                + " size = 2);\nd = GraphData( xVariable = \"i\", yVariable = \"v\");\nm = GraphModel( type = line2d, graphData1 = \"d\");\n");
        // Built again after writing, so the new plots.txt is read.
        parser = new PdsGraphPlotterParser(tmp.getRoot().getPath(), "graphplotterscripts", null, new GraphManager());
        Variable lines = series(parser, product, "Mine", "Lines").getYSlice().getVariable();
        lines.setAniStepPosition(2, 2); // one record on: lines 1 and 2
        for (int k = 0; k < 2; k++)
            assertEquals(SampleProducts.merRadiance(1 + k, 4), ((Number) lines.getDataAt(0, k)).doubleValue(), 0);
    }

    @Test
    public void theStepSliderMovesEveryGraphDataOfTheGraph() throws Exception {
        // One script line reused for two variables, v and w, each reading one record at pixel 4
        // and stepping by record.
        String line = " = GraphVariable( type = \"pdsdata\", dataset = \"Radiance MDS(1)\", field = \"radiance\", recordstart = 1,"
                + " recordlength = 1, fieldstart = 4, fieldlength = 1, increment = \"record\");\n";
        write("plots.txt", "\"Mine\" \"Two\" two.txt MER_RR__1P\n");
        write("two.txt", "v" + line + "w" + line + "i = GraphVariable( type = \"index\", size = 1);\nd = GraphData( xVariable = \"i\","
                + " yVariable = \"v\");\ne = GraphData( xVariable = \"i\", yVariable = \"w\");\nm = GraphModel( type = line2d,"
                + " graphData1 = \"d\", graphData2 = \"e\");\n");
        parser = new PdsGraphPlotterParser(tmp.getRoot().getPath(), "graphplotterscripts", null, new GraphManager());
        // Built directly rather than through model, which asserts a single graph data; index 0
        // relies on Two being the first available graph for the type.
        final GraphModel two = parser.getGraphModel(parser.getAvailableGraphs("MER_RR__1P")[0], product, ProgressWatcher.Null.WATCHER);
        show(two); // the progress dialog of a step centres on the shown chart
        // Set on the event thread; value 2 should bring both series onto the third line, line
        // index 2.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { two.getSlider().setValue(2); } });
        for (int k = 0; k < 2; k++) {
            final GraphData2D d = (GraphData2D) two.getGraphData(k);
            waitFor("line 3 in data " + (k + 1), new Callable<Boolean>() {
                public Boolean call() { return ((Number) d.getYValueAt(0)).doubleValue() == SampleProducts.merRadiance(2, 4); }
            });
        }
    }

    @Test
    public void theFillBoxFillsAndClearsTheAreaUnderALine() throws Exception {
        final GraphModel radiance = model(parser, product, "Radiance", "Radiance against pixel");
        // Cast to reach the fill flag and colour of the shipped line.
        ConnectedSeriesGraphData line = (ConnectedSeriesGraphData) radiance.getGraphData(0);
        // Shown first so the chart gets a size from the frame; pixels sizes its image from it, and
        // a BufferedImage can't be made 0 pixels wide.
        show(radiance);
        // A baseline, since parts of the unfilled chart may already have the fill colour.
        int unfilled = pixels(radiance, line.getFillColour());
        line.setFillFlag(true); // Fill ticked in Modify Data, the fill colour left as it is
        radiance.updateChartAndFireEvent();
        // Filling must add more than 1000 pixels of that colour to the 600 by 400 chart.
        assertTrue(pixels(radiance, line.getFillColour()) > unfilled + 1000);
        line.setFillFlag(false);
        radiance.updateChartAndFireEvent();
        // Clearing the flag must bring the count back to the baseline exactly.
        assertEquals(unfilled, pixels(radiance, line.getFillColour()));
    }

    @Test
    public void userScriptsReadBackOrGiveAParserError() throws Exception {
        // Two entries in the same group Mine: a script that must fail and one that must read.
        write("plots.txt", "\"Mine\" \"Bad\" bad.txt MER_RR__1P\n\"Mine\" \"Line\" line.txt MER_RR__1P\n");
        // The table variable type is rejected, and the test expects exactly that message.
        write("bad.txt", "v = GraphVariable( type = \"table\");\nmodel = GraphModel( type = line2d);\n");
        // v reads three records from recordstart 2; the index of size 3 starts at 2; the model
        // fixes its y axis at -1 to 9.
        write("line.txt", "v = GraphVariable( type = \"pdsdata\", dataset = \"Radiance MDS(1)\", field = \"radiance\", recordstart = 2,"
                + " recordlength = 3);\ni = GraphVariable( type = \"index\", size = 3, fieldstart = 2);\nd = GraphData( xVariable = \"i\","
                + " yVariable = \"v\");\nm = GraphModel( type = line2d, graphData1 = \"d\", yAxisMaximum = 9, yAxisMinimum = -1);\n");
        parser = new PdsGraphPlotterParser(tmp.getRoot().getPath(), "graphplotterscripts", null, new GraphManager());
        try {
            series(parser, product, "Mine", "Bad");
            fail("no ParserException");
        } catch (ParserException e) {
            assertEquals("unknown variable type, table", e.getMessage());
        }
        // saved and read back, the graph keeps its index start and its y range (below the values)
        parser.saveGraph(model(parser, product, "Mine", "Line"), new File(parser.getBaseDirectory(), "a.txt"), "A");
        GraphModel2D read = (GraphModel2D) model(parser, product, "A", "Line");
        // The first x value is 2, the index's fieldstart, not 0.
        assertEquals(2, ((Number) ((GraphData2D) read.getGraphData(0)).getXValueAt(0)).intValue());
        // Both axis limits must read back as written in the script.
        assertEquals(-1, read.getYAxis().getMinValue(), 0);
        assertEquals(9, read.getYAxis().getMaxValue(), 0);
    }

    private static GraphData2D series(PdsGraphPlotterParser parser, PdsProductFile product, String group, String name) throws Exception {
        return (GraphData2D) model(parser, product, group, name).getGraphData(0);
    }

    private static GraphModel model(PdsGraphPlotterParser parser, PdsProductFile product, String group, String name) throws Exception {
        // The product type from the MPH selects which graphs are listed.
        GraphObject[] graphs = parser.getAvailableGraphs(product.getMph().getProductType());
        assertNotNull(graphs);
        for (int i = 0; i < graphs.length; i++) {
            // Both group and name must match; the first match is used.
            if (graphs[i].getGroup().equals(group) && graphs[i].getName().equals(name)) {
                GraphModel model = parser.getGraphModel(graphs[i], product, ProgressWatcher.Null.WATCHER);
                // Every graph built through this helper must hold one graph data.
                assertEquals(1, model.getNoOfGraphData());
                return model;
            }
        }
        // Fails with the group and name asked for when no entry matches.
        throw new AssertionError("no graph " + group + " > " + name);
    }

    /** Shows the graph's chart in a window, as the Plot Window does. */
    private static void show(final GraphModel graph) throws Exception {
        // The frame is built and shown on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame window = new JFrame();
                window.getContentPane().add(graph.getChart());
                window.setSize(600, 400);
                window.setVisible(true);
            }
        });
    }

    /** The pixels of that colour in the graph's chart. */
    private static int pixels(final GraphModel graph, Color colour) throws Exception {
        // getRGB on a TYPE_INT_RGB image always reports full alpha, so only an opaque colour can
        // match.
        final BufferedImage image = new BufferedImage(graph.getChart().getWidth(), graph.getChart().getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painted on the event thread into the off-screen image.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { graph.getChart().paint(image.getGraphics()); } });
        int n = 0;
        // An exact colour match, so blended edge pixels of other shades aren't counted.
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == colour.getRGB()) n++;
        return n;
    }

    private void write(String name, String text) throws Exception {
        // The file goes into the graphplotterscripts folder made in openSample.
        FileWriter w = new FileWriter(new File(tmp.getRoot(), "graphplotterscripts/" + name));
        w.write(text);
        // Closed so the text is flushed before a parser reads it.
        w.close();
    }
}
