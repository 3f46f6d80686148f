/*
 * Writes default fonts, colours, flags and objects into a Stylesheet, under keys made of style
 * tags such as "axis", "grid", "legend" or "bar2D", optionally joined with part names such as
 * "label" or "title". The only member is the static fill method, which sets each entry directly on
 * the stylesheet it is given; chart objects that set the matching tag, such as Axis and Grid, read
 * these values back through their style.
 */
package lt.selmera.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.InputEvent;

import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.BarSeries;
import lt.selmera.chart.chart2D.DefaultLinearLabelLayouter;
import lt.selmera.chart.chart2D.PieChart;
import lt.selmera.chart.chart2D.StockSeries;

public class Java11StylesheetDefaults implements StylesheetConstants {
  public static void fill(Stylesheet style) {
    boolean debugMode = Stylesheet.debugMode;
    // One palette of eight colours; the same array object is stored for both the pie2D and pie3D
    // fills, so changing an element through either entry shows in the other.
    Color[] colors = new Color[]{Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.orange, Color.magenta, Color.pink};
    style.setFont(".", new Font("dialog", Font.PLAIN, 12));
    style.setBackground(".", null);
    style.setForeground(".", Color.black);
    style.setColor(".", "outline", Color.black);
    style.setColor(".", "fill", Color.gray);
    // Zooming defaults to the first mouse button together with Shift, and scrolling to the first
    // button alone.
    style.setFlag(".", "zoomModifiers", InputEvent.BUTTON1_MASK | InputEvent.SHIFT_MASK);
    style.setFlag(".", "scrollModifiers", InputEvent.BUTTON1_MASK);
    style.setColor(".", "shadowColor", Color.darkGray);
    style.setColor("start", "paint", null);
    style.setColor("center", "paint", null);
    style.setColor("end", "paint", null);
    style.setFont("chart.title", new Font("dialog", Font.BOLD, 18));
    style.setFont("legend", new Font("dialog", Font.PLAIN, 14));
    style.setBackground("legend", new Color(255, 255, 230));
    // These keys join the "axis" tag that Axis sets with the "label" and "keyLabel" font names it
    // reads; the chart3D entry gives a smaller 9-point label font.
    style.setFont("axis.label", new Font("dialog", Font.PLAIN, 10));
    style.setFont("chart3D.axis.label", new Font("dialog", Font.PLAIN, 9));
    style.setFont("axis.keyLabel", new Font("dialog", Font.BOLD, 10));
    style.setFont("axis.title", new Font("dialog", Font.PLAIN, 12));
    style.setFont("radar.axis.title", new Font("dialog", Font.PLAIN, 13));
    style.setBackground("radar.axis.label", Color.white);
    style.setFlag("chart2D.axis.title", "position", Axis2D.TITLE_POSITION_INLINE);
    style.setObject("chart2D.axis", "labelLayout", new DefaultLinearLabelLayouter());
    style.setForeground("axis", Color.black);
    // Grid reads its line colour from the foreground, so grid lines default to light grey.
    style.setForeground("grid", Color.lightGray);
    style.setBackground("chart3D.grid", new Color(245,245,245));
    // A null background means Grid.draw skips the fill whenever this is the colour getFillColor
    // returns; chart3D.grid has its own near-white background.
    style.setBackground("grid", null);
    // Grid draws its outline only when this flag equals OUTLINE_DRAW.
    style.setFlag("grid", "outline", Grid.OUTLINE_DRAW);
    style.setFont("markerLine.label", new Font("dialog", Font.BOLD, 10));
    style.setForeground("markerLine.label", Color.black);
    style.setBackground("markerLine.label", Color.white);
    // The position is a Double object because setObject stores objects, not primitive values.
    style.setObject("markerLine.label", "position", new Double(0.2D));
    style.setFlag("markerLine.label", "alignment", 2);
    style.setForeground("markerLine", Color.red);
    style.setFlag("bar2D", "orientation", ORIENTATION_HORIZONTAL);
    style.setFlag("bar2D.label", "position", BarSeries.LABEL_POSITION_TOP);
    style.setFont("bar2D.label", new Font("sansserif", Font.BOLD, 12));
    style.setFlag("label", "orientation", ORIENTATION_HORIZONTAL);
    style.setObject("pie2D", "fill", colors);
    style.setObject("pie3D", "fill", colors);
    style.setFlag("pie2D.label", "position", PieChart.LABEL_POSITION_OUTSIDE);
    style.setForeground("eventSeries", Color.blue);
    style.setForeground("connected2D", Color.blue);
    style.setForeground("connected3D", Color.blue);
    // A null fill colour is stored for connected2D, step2D and ribbon3D.
    style.setColor("connected2D", "fill", null);
    style.setColor("step2D", "fill", null);
    style.setColor("surface3D", "outline", Color.black);
    style.setColor("surface3D", "wireframe", Color.gray);
    style.setFlag("stock", "mode", StockSeries.QUOTE_OHLC);
    style.setColor("ribbon3D", "fill", null);
    // In debug mode, filling the stylesheet also increments AbstractChartObject.counter.
    if (debugMode) {
      AbstractChartObject.counter++;
    }

  }
}
