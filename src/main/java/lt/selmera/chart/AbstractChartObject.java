package lt.selmera.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Base of the objects drawn inside a chart (axes, grids, series, marker lines). While attached
 * to a chart the object's style inherits from the chart's style, so keys such as
 * "chart2D.axis.title" reach an axis of a "chart2D" chart; invalidate and repaint go to the chart.
 */
public abstract class AbstractChartObject implements ChartObject {

    /*
     * Counters of the library; each is raised only when another one is already non-zero.
     */
    public static int changeCount;
    public static int counter;
    public static int flag;
    public static int flagCounter;
    public static int layoutCounter;
    public static int objectCount;
    public static int stateCounter;

    public final Style style = new Style();

    private Chart chart;

    public Chart chart() {
        return chart;
    }

    /**
     * Detaches from the previous chart (deactivate runs while it is still set), then attaches to
     * the new one, if any, and activates.
     */
    public void setChart(Chart chart) {
        if (chart == this.chart) {
            return;
        }
        if (this.chart != null) {
            deactivate();
        }
        this.chart = chart;
        style.setParentStylesheet(chart != null ? (Stylesheet) chart.getStyle()
                : Stylesheet.defaultStylesheet);
        if (chart != null) {
            activate();
        }
    }

    protected void activate() {
    }

    protected void deactivate() {
    }

    public void layout(Graphics context) {
    }

    public abstract void draw(Graphics context);

    public void invalidate() {
        if (chart != null) {
            chart.invalidate();
        }
    }

    public void repaint() {
        if (chart != null) {
            chart.repaint();
        }
    }

    public void repaint(Rectangle clip) {
        if (chart != null) {
            chart.repaint(clip);
        }
    }

    /**
     * Detaches from the chart and releases the style.
     */
    public void cleanup() {
        setChart(null);
        style.cleanup();
    }
}
