/*
 * Drawable chart part: attached to a chart, laid out and drawn with a Graphics context,
 * invalidated, repainted wholly or within a clip, and released by cleanup.
 */
package lt.selmera.chart;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface ChartObject {

  public void setChart(Chart chart);

  public void draw(Graphics context);

  public void layout(Graphics context);

  public void invalidate();

  public void repaint();

  public void repaint(Rectangle clip);

  public void cleanup();

}
