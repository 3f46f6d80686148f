/*
 * Implemented by graph models with log-capable axes; GraphAxis.setAsLogarithmic takes its
 * replacement Axis from updateForAxisChange.
 */
package sama.gui.swing.plot;

import lt.selmera.chart.Axis;

public interface GraphLogable{

  public boolean isGraphDataPlotable(final GraphData g);

  public boolean isLogAllowed(final String axisString);

  public boolean isCurrentlyLog();

  public Axis updateForAxisChange(final GraphAxis axis, final boolean value);

}
