/*
 * Extension installed on and removed from a chart that paints its own content into a Graphics
 * context.
 */
package lt.selmera.chart;

import java.awt.Graphics;

public interface ChartPlugin {

  public void install(Chart chart);

  public void uninstall(Chart chart);

  public void paint(Graphics context);

}
