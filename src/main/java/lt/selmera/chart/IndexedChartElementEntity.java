/*
 * Identifies one element of a series by its parent entity and an index. Descriptions come from the
 * data model only when it carries annotations, and the index is the only property written to the
 * entity sheet.
 */
package lt.selmera.chart;

import java.util.Properties;

public class IndexedChartElementEntity implements ChartEntity {
  private final ChartEntity parent;
  private final ChartDataModel model;
  private int index;

  public IndexedChartElementEntity(ChartEntity parent, ChartDataModel model, int index) {
    this.model = model;
    this.parent = parent;
    this.index = index;
  }

  public IndexedChartElementEntity(ChartEntity parent, int index) {
    // Without a model, both description methods return null.
    this.model = null;
    this.parent = parent;
    this.index = index;
  }

  public int hashCode() {
    // Matches equals, since equal entities share the same parent object and index; the parent must
    // be non-null. Example: a parent hash of 10 and index 2 give 13.
    return this.parent.hashCode() + this.index + 1;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    } else if (this.getClass() != obj.getClass()) {
      return false;
    } else {
      IndexedChartElementEntity otherEntity = (IndexedChartElementEntity) obj;
      // The parent is compared by identity and the model is ignored, so entities with the same
      // parent object and index are equal even when built with different models.
      return this.parent == otherEntity.parent && this.index == otherEntity.index;
    }
  }

  public String getShortDescription() {
    // Any model that does not implement ChartDataModelAnnotations, including null, yields null.
    return this.model instanceof ChartDataModelAnnotations ? ((ChartDataModelAnnotations) this.model).getLabelAt(this.index) : null;
  }

  public String getDescription() {
    return this.model instanceof ChartDataModelAnnotations ? ((ChartDataModelAnnotations) this.model).getDescriptionAt(this.index) : null;
  }

  public ChartEntity getParentEntity() {
    return this.parent;
  }

  public int getIndex() {
    return this.index;
  }

  public void fillEntitySheet(Properties info) {
    info.put("index", Integer.toString(this.index));
  }
}
