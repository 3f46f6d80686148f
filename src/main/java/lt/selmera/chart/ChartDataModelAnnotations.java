/*
 * Data model adding a label and a description per index; IndexedChartElementEntity reads them as
 * its descriptions.
 */
package lt.selmera.chart;

public interface ChartDataModelAnnotations extends ChartDataModel {

  public String getDescriptionAt(int index);

  public String getLabelAt(int index);

}
