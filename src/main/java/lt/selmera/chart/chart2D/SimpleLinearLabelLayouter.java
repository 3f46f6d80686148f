/*
 * Lays out labels by nulling, in place, each array slot whose label does not lie wholly inside the
 * visible pixel range, and records the highest label level found. setVisibleRange must be called
 * before layout for the filtering to be meaningful.
 */
package lt.selmera.chart.chart2D;

/**
 * This class is a simple implementation of LabelLayouter for
 * very simple rendering tasks. It only removes labels that fall
 * outside the visible range.
 */
public class SimpleLinearLabelLayouter implements LinearLabelLayouter {

    protected int start;
    protected int stop;
    protected int levels;
    protected boolean sparseMode;

    public SimpleLinearLabelLayouter() {
        // Reported as the maximum level until the first layout replaces it.
        this.levels = Integer.MAX_VALUE;
    }

    public Object clone() {
        try {
            // Copies the range, level and sparse settings into the returned object.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void setVisibleRange(int start, int stop) {
        this.start = start;
        this.stop = stop;
    }

    public void setSparseMode(boolean sparse) {
        this.sparseMode = sparse;
    }

    public int getMaxLevel() {
        return levels;
    }


    protected static int findMaxLevel(Label[] labels) {
        // Starting at 1 means an empty or all-null array yields level 1.
        int ret = 1;
        for (int i = 0; i < labels.length; ++i) {
            if (labels[i] != null)
                ret = Math.max(ret, labels[i].level());
        }
        return ret;
    }


    public void layout(Label[] labels) {
        this.levels = findMaxLevel(labels);
        eliminateOutbound(labels);
    }


    protected void eliminateOutbound(Label[] labels) {
        for (int i = 0; i < labels.length; ++i) {
            if (labels[i] == null) continue;
            // Containment is inclusive: a label starting exactly at start and ending exactly at
            // stop is kept.
            if (labels[i].startPos() < start || labels[i].endPos() > stop) {
                labels[i] = null;
            }
        }
    }
}
