/*
 * Base change event carrying the changed model; its constructor and getter are protected, so only
 * subclasses and package code use them.
 */
package lt.selmera.chart;

public class ChartDataModelChangeEvent {
  private final ChartDataModel model;

  protected ChartDataModelChangeEvent(ChartDataModel model) {
    this.model = model;
  }

  protected ChartDataModel getModel() {
    return this.model;
  }
}
