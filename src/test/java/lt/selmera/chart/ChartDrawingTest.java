/*
 * Builds a line chart from instance fields: five data points, x and y axes over 0 to 4 and 0 to
 * 10, a ConnectedSeries, and a Chart2D holding a grid, both axes and the series. Tests render it
 * into an image through DirectChartRenderer and look for the series colour at the projected data
 * points. Other tests check how a container drives attachment, style keys, repaint forwarding and
 * legend entries. RecordingContainer implements ViewContainer by counting repaints and keeping the
 * mouse listeners a chart adds, so the pie test can call them directly.
 */
package lt.selmera.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import lt.selmera.chart.chart2D.Axis2DX;
import lt.selmera.chart.chart2D.Axis2DY;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.ConnectedSeries;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart3D.PieChart3D;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.MathAxisMapper;

import org.junit.Test;

/**
 * A 2D line chart drawn through the library, and the attach/legend rules it rests on.
 */
public class ChartDrawingTest {

    private final Double[] xs = {0.0, 1.0, 2.0, 3.0, 4.0};
    private final Double[] ys = {1.0, 7.0, 3.0, 9.0, 5.0};
    /**
     * These are instance fields, and JUnit creates a new instance for each test, so each test
     * starts from a fresh model and chart.
     */
    private final SimpleChartDataModel2D model = new SimpleChartDataModel2D(xs, ys);
    private final Axis2DX xAxis = new Axis2DX(new MathAxisMapper(0, 4));
    private final Axis2DY yAxis = new Axis2DY(new MathAxisMapper(0, 10));
    private final ConnectedSeries series = new ConnectedSeries(model, xAxis, yAxis);
    private final Chart2D chart = new Chart2D();

    /**
     * Sets up the chart with no container; the attach test relies on nothing being attached until
     * a renderer or setContainer supplies one.
     */
    public ChartDrawingTest() {
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);
        chart.setObjects(new ChartObject[]{new Grid(xAxis, yAxis), xAxis, yAxis, series});
    }

    @Test
    public void drawnChartShowsItsSeriesAtTheDataPoints() {
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.white);
        // A white background means the only series-coloured pixels come from drawing.
        g.fillRect(0, 0, 300, 200);
        DirectChartRenderer renderer = new DirectChartRenderer(chart);
        renderer.setBounds(new Rectangle(0, 0, 300, 200));
        renderer.renderInto(g);
        g.dispose();

        // The series is drawn in its style foreground ("connected2D" is blue by default).
        int seriesRGB = series.style.getForeground().getRGB();
        PlaneMapper2D plane = new PlaneMapper2D();
        for (int i = 0; i < xs.length; i++) {
            // Each point takes the same chain as drawing: axis mapper to 0 to 1, plane to a point,
            // projector to pixels; for example x 1 on 0 to 4 is 0.25 and y 7 on 0 to 10 is 0.7.
            Point p = chart.projector().project(plane.map(xAxis.getMapper().map(xs[i]),
                    yAxis.getMapper().map(ys[i])));
            // A 3 by 3 neighbourhood allows for rounding by one pixel either way.
            assertTrue("series pixel near point " + i + " at " + p, hasColourNear(image, p, seriesRGB));
        }
        // The plot area is not filled with the series colour elsewhere.
        Rectangle area = chart.projector().getProjectionArea();
        // Normalized (0.1, 0.9) lies well above the line, which near x 0.1 runs at about y 0.34
        // between the first two points.
        Point empty = chart.projector().project(plane.map(0.1, 0.9));
        assertTrue(area.contains(empty));
        assertTrue(!hasColourNear(image, empty, seriesRGB));
    }

    @Test
    public void aSeriesWhoseModelHoldsNoValuesYetDrawsNothing() {
        // A model with no values must render without failing and leave no series colour at the
        // centre.
        ConnectedSeries none = new ConnectedSeries(new SimpleChartDataModel2D(), xAxis, yAxis);
        chart.setObjects(new ChartObject[]{new Grid(xAxis, yAxis), xAxis, yAxis, none});
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        DirectChartRenderer renderer = new DirectChartRenderer(chart);
        renderer.setBounds(new Rectangle(0, 0, 300, 200));
        renderer.renderInto(g);
        g.dispose();

        Point centre = chart.projector().project(new PlaneMapper2D().map(0.5, 0.5));
        assertTrue(!hasColourNear(image, centre, none.style.getForeground().getRGB()));
    }

    @Test
    public void objectsAreAttachedAndInheritTheChartStyleOnlyWhileTheChartHasAContainer() {
        // Before a container exists the axis has no chart and no "chart2D.axis" keys.
        assertNull(xAxis.chart());
        assertNull(xAxis.getLabelLayout());

        // Creating a renderer alone supplies a container, which attaches the objects and gives the
        // axis its chart and style keys.
        new DirectChartRenderer(chart);
        assertSame(chart, xAxis.chart());
        assertNotNull(xAxis.getLabelLayout());

        // Removing the container detaches the series and the axes again.
        chart.setContainer(null);
        assertNull(series.chart());
        assertNull(xAxis.getLabelLayout());
    }

    @Test
    public void modelChangesReachTheContainerOnlyWhileAttached() {
        RecordingContainer container = new RecordingContainer();
        chart.setContainer(container);
        int before = container.repaints;
        // While the chart is attached, a model change is passed on as at least one repaint.
        model.add(5.0, 2.0);
        assertTrue(container.repaints > before);

        chart.setContainer(null);
        int detached = container.repaints;
        // After detaching, a model change must leave the repaint count unchanged.
        model.add(6.0, 2.0);
        assertEquals(detached, container.repaints);
    }

    @Test
    public void legendHasAnEntryForEachNamedSeriesOnly() {
        ConnectedSeries unnamed = new ConnectedSeries(model, xAxis, yAxis);
        // The extra series stays unnamed, while setName makes the original series the only named
        // one.
        chart.addObject(unnamed);
        series.setName("measured");

        Legend.Entry[] entries = chart.createLegendEntries();
        assertEquals(1, entries.length);
        assertEquals("measured", entries[0].getLabel());
        // The legend symbol refers back to the series object itself.
        assertSame(series, entries[0].getSymbol().getReferencedEntity());
    }

    @Test
    public void pieChart3DLeavesDraftModeWhenANonZoomDragIsReleased() {
        PieChart3D pie = new PieChart3D(new SimpleChartDataModel1D(new Double[]{1.0, 2.0, 3.0}));
        RecordingContainer container = new RecordingContainer();
        pie.setContainer(container);
        pie.setBounds(new Rectangle(0, 0, 300, 200));
        pie.getStyle().setFlag(".", "zoomModifiers", InputEvent.BUTTON3_MASK);
        // Any component serves as the event source, since events are handed straight to the stored
        // listeners.
        Component source = new java.awt.Canvas();

        // A press puts the pie into draft mode, and a release after a 20-pixel drag must take it
        // out.
        container.mouse.mousePressed(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_MASK, 100, 100, 1, false, MouseEvent.BUTTON3));
        assertTrue(pie.isDraftMode());
        container.motion.mouseDragged(new MouseEvent(source, MouseEvent.MOUSE_DRAGGED, 0,
                InputEvent.BUTTON3_MASK, 120, 100, 0, false));
        container.mouse.mouseReleased(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0,
                InputEvent.BUTTON3_MASK, 120, 100, 1, false, MouseEvent.BUTTON3));
        assertFalse(pie.isDraftMode());
    }

    /**
     * Compares only the low 24 bits, ignoring alpha, within one pixel of p each way, and skips
     * positions outside the image.
     */
    private static boolean hasColourNear(BufferedImage image, Point p, int rgb) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int x = p.x + dx, y = p.y + dy;
                if (x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight()
                        && (image.getRGB(x, y) & 0xffffff) == (rgb & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getUpdateGraphics and getComponent return null and the hot spot map is the shared empty
     * instance, so attaching a chart here needs no real component.
     */
    private static class RecordingContainer implements ViewContainer {
        int repaints;
        MouseListener mouse;
        MouseMotionListener motion;

        public Graphics getUpdateGraphics() {
            return null;
        }

        public Component getComponent() {
            return null;
        }

        public void repaint(Rectangle area) {
            repaints++;
        }

        public void revalidate() {
        }

        public HotSpotMap getHotSpotMap() {
            return NullHotSpotMap.instance;
        }

        public void addMouseListener(MouseListener l) {
            // Only the last listener added is kept, and removal calls are ignored.
            mouse = l;
        }

        public void removeMouseListener(MouseListener l) {
        }

        public void addMouseMotionListener(MouseMotionListener l) {
            motion = l;
        }

        public void removeMouseMotionListener(MouseMotionListener l) {
        }
    }
}
