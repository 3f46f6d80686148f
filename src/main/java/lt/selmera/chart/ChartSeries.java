/*
 * Named data series that is both a drawable chart object and an entity, and builds its own legend
 * entry.
 */
package lt.selmera.chart;

import lt.selmera.chart.legend.Legend;

public interface ChartSeries extends ChartObject, ChartEntity {

  public Legend.Entry createLegendEntry();

  public void setName(String name);

  public String getName();

}
