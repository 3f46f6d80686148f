/*
 * Groups bar series into stacking chains and returns what should be drawn. A head is a series that
 * no other series stacks on, so it is the top of a chain. Each chain is walked downward from its
 * head. Single-series chains are returned as the series itself, and longer chains are wrapped in a
 * StackedBarSeries3D. Every returned object is given the chart.
 */
package lt.selmera.chart.chart3D;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.Chart;
import lt.selmera.util.ObjectArray;

/**
 * <code>BarSeriesLayouter</code> lays out bar series: a chain of stacked series becomes a
 * single series, and series that are hidden are skipped.
 */
class BarSeriesLayouter {
  public static Object[] layoutSeries(ObjectArray subSeriesArray,
                                             Chart chart,
                                             AxisMapper yMapper, AxisMapper zMapper) {

    boolean legacy = BarSeries3D.useLegacyPath;
    ObjectArray seriesHeads = new ObjectArray();

    for (int i=0; i<subSeriesArray.size(); i++) {
      // Quadratic scan: series i stays a head unless some other series names it as its stack base.
      boolean isHead = true;
      for (int j=0; j<subSeriesArray.size(); j++) {
        if (j == i) continue;
        BarSeries3D series = (BarSeries3D) subSeriesArray.elementAt(j);
        if (series.getStackOnSeries()!=null /*There is something to stack on*/ &&
            series.getStackOnSeries().equals(subSeriesArray.elementAt(i)) /*That is series i */) {
          isHead = false;
          break;
        }
      }
      if (isHead) seriesHeads.addElement(subSeriesArray.elementAt(i));
    }

    ObjectArray stackedSeriesArray = new ObjectArray(seriesHeads.size());

    for (int i=0; i<seriesHeads.size(); i++) {
      ObjectArray chain = new ObjectArray();
      BarSeries3D series = (BarSeries3D) seriesHeads.elementAt(i);
      // Verify the chain
      while (series!=null) {
        if (series.getStackOnSeries()!=null) {
          BarSeries3D stackOnSeries = series.getStackOnSeries();
          // A base without a chart is hidden, so the series is relinked to that base's own base
          // and checked again without being added twice; the relink changes the series itself.
          if (stackOnSeries.chart()==null) { // Skip a hidden series
            
            series.setStackBaseSeries(stackOnSeries.getStackOnSeries());
            if (!legacy) {
              continue;
            }
          }
        }
        // The chain is ordered from the top series down to the bottom one.
        chain.addElement(series);
        series = series.getStackOnSeries();
      }
      stackedSeriesArray.addElement(chain);
    }

    ObjectArray chainsToDisplay = new ObjectArray(stackedSeriesArray.size());

    for (int i=0; i < stackedSeriesArray.size(); i++) {
      ObjectArray chain = (ObjectArray) stackedSeriesArray.elementAt(i);
      if (chain.size()<2) {
        ((BarSeries3D) chain.elementAt(0)).setChart(chart);
        chainsToDisplay.addElement(chain.elementAt(0));
        // With the legacy switch, a single-series chain is also wrapped in a StackedBarSeries3D.
        if (!legacy) continue;
      }
      BarSeries3D[] seriesInthisChain = new BarSeries3D[chain.size()];
      for (int j=0; j<seriesInthisChain.length; j++) {
        if (chain.elementAt(j) != null) {
          seriesInthisChain[j] = (BarSeries3D) chain.elementAt(j);
        }
      }
      StackedBarSeries3D newSeries = new StackedBarSeries3D(yMapper, zMapper, seriesInthisChain);
      // Inserts at position i, so a wrapped chain keeps its head's place among the results.
      chainsToDisplay.insertElementAt(newSeries, i);
      newSeries.setChart(chart);
    }

    return chainsToDisplay.toArray();
  }
}
