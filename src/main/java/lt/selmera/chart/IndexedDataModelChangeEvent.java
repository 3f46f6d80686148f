/*
 * Change event for a range of indexes in a data model, tagged with the action code INSERTED,
 * DELETED or CHANGED. Values are stored as given: nothing checks the action code or that
 * firstIndex comes before lastIndex.
 */
package lt.selmera.chart;

public class IndexedDataModelChangeEvent extends ChartDataModelChangeEvent {
  public static final int INSERTED = 1;
  public static final int DELETED = 2;
  public static final int CHANGED = 3;
  public final int action;
  private final int firstIndex;
  private final int lastIndex;

  public IndexedDataModelChangeEvent(ChartDataModel model, int action, int firstIndex, int lastIndex) {
    super(model);
    this.action = action;
    this.firstIndex = firstIndex;
    this.lastIndex = lastIndex;
  }

  public int getFirstIndex() {
    return this.firstIndex;
  }

  public int getLastIndex() {
    return this.lastIndex;
  }

  public int getAction() {
    return this.action;
  }
}
