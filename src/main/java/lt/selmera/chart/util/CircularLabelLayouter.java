package lt.selmera.chart.util;

import lt.selmera.util.ArrayUtils;

/**
 * Lays out labels around a center so that no two of them overlap.
 */
public class CircularLabelLayouter {

  /**
   * Interface for labels.
   */
  public static interface Label {

    /**
     * Checks if this label intersects another.
     * @param l0
     * @return <code>true</code> if intersects
     */
    public boolean intersects(Label l0);

    /**
     * @param l0
     */
    public void adjustPosition(Label l0);

    /**
     * @return horizontal offset from center
     */
    public int xOffsetFromCenter();

  }

  /**
   * Avoids overlapping of labels and preferably places a label to right hemisphere,
   * if the entity lies on the right of center line otherwise to the left hemisphere.
   * 
   * </br><code>Labels.length</code> should be <code>&gt; 1</code>.
   *
   * @param labels labels to be layed out
   */
  public void layout(final Label[] labels) {

    /* 1st pass:
     * 
     * sort labels preferring (in descending order) the 
     * maximal deviation from the center.
     */
    sortLabels(labels);

    /* 2nd pass:
     * 
     * start checking overlaps from the most prefered 
     * label towards the less prefered, from the end to 
     * the beginning
     */
    resolveOverlaps(labels);

  }

  /** 
   * Find out the order of importance. 
   * 
   * Prefer label with maximal distance on x axis to center line
   * 
   * @return <code>this &lt; l0</code> 
   */
  protected int compareLabels(Label thisLabel, Label labelToCompare) {
    // The result is positive when labelToCompare lies further from the center. Sorting ascending
    // by this therefore puts the largest deviation first.
    return Math.abs(labelToCompare.xOffsetFromCenter())
      - Math.abs(thisLabel.xOffsetFromCenter());
  }

  private void sortLabels(Label[] labels) {
    // Null labels sort to the end. As a result, every label before a non-null one is non-null too.
    lt.selmera.util.ArrayUtils.sort(labels, new lt.selmera.util.ArrayUtils.Comparator() {
      public int compare(Object o1, Object o2) {
        if (o1 == o2)
          return 0;
        if (o1 == null)
          return 1;
        if (o2 == null)
          return -1;
        return compareLabels((Label) o1, (Label) o2);
      }
    });
  }

  /**
   * Each label is checked against all earlier, more preferred labels, and only the later label
   * moves.
   */
  private void resolveOverlaps(Label[] labels) {
    for (int position = 0; position < labels.length; position++) {

      if (labels[position] == null) {
        /* do not consider non existing labels, those that represent 
         * shifted bins or visually absent bins
         */
        continue;
      }
  
      for (int moving = position - 1; moving >= 0; moving--) {
        if (labels[position].intersects(labels[moving])) {

          // After an adjustment, the inner loop restarts at position-1, because the moved label
          // may now hit labels already passed. The loop ends only once no earlier label intersects
          // it.
          labels[position].adjustPosition(labels[moving]);
          
          /* Restart check for the newly adjusted label at the same
           * position we were before.
           */
          moving = position;
        }
      }
    }
  }

}
