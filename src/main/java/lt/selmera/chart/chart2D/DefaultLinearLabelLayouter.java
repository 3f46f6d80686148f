/*
 * Thins out the labels of a linear axis in place by setting array slots to null. On the first
 * layout call it measures how densely each level's labels cover the axis and turns that into a
 * step width. Levels from 2 upward whose width reaches a threshold are dropped, together with all
 * higher levels. Each layout pass then sorts labels by position and removes out-of-range labels.
 * For each level in ascending order it removes colliding higher-level labels, then keeps every
 * N-th label of that level, anchored at the lower-level labels around it.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.util.ArrayUtils;

/**
 * This is the default implementation of interface
 * {@link LinearLabelLayouter}. In comparison to
 * super class {@link SimpleLinearLabelLayouter} it does
 * the following things:
 * <p/>
 * Increase the number of levels to the maximum allowable
 * value.
 * <p/>
 * Remove levels depending on the density of their labels
 * on the axis.
 * <p/>
 * Thin out the labels of each level so that they don't overlap.
 */
public class DefaultLinearLabelLayouter extends SimpleLinearLabelLayouter {
    /**
     * Step width per level, indexed by level number with slot 0 unused; computed once on the first
     * layout and reused by every later call.
     */
    private int[] levelWidths;
    /**
     * Per-level label counts and removal counts exist only during a layout pass and are null
     * otherwise, so removeLabel called outside a pass counts nothing.
     */
    private int[] levelCounts;
    private int[] removedCounts;

    public DefaultLinearLabelLayouter() {
        // Unbounded until the first layout, where initLevelWidths replaces it with the highest
        // level actually present.
        this.levels = Integer.MAX_VALUE;
    }

    private void initLevelWidths(Label[] labels) {
        levels = findMaxLevel(labels);

        levelWidths = new int[levels + 1];

        for (int i = 1; i <= levels; i++) {
            levelWidths[i] = computeLevelDensity(labels, i);
        }
        // Dropping levels can lower the top level, so levels is recomputed afterwards to bound
        // later loops and array sizes.
        removeNarrowLevels(labels);
        levels = findMaxLevel(labels);
    }

    /**
     * Try to reduce number of labels on each level.
     */
    public void layout(Label[] labels) {
        // Widths come only from the labels passed to the first call.
        if (levelWidths == null) {
            initLevelWidths(labels);
        }
        // Packing finds segments and neighbours by array index, so the array must be in position
        // order first.
        sortLabels(labels);
        removeNarrowLevels(labels);
        this.levelCounts = new int[levels + 1];
        this.removedCounts = new int[levels + 1];
        countLabelsPerLevel(labels);
        eliminateOutbound(labels);

        // Ascending order lets each level clear the higher-level labels that collide with it
        // before those levels are packed.
        for (int level = 1; level <= levels; level++) {
            removeOverlappingHigher(labels, level);
            packLevel(labels, level, levelWidths[level]);
        }
        levelCounts = null;
        removedCounts = null;
    }

    protected int compareLabels(Label l1, Label l2) {
        if (l1 == l2) {
            return 0;
        }
        // Null slots sort before all labels, so removed entries gather at the start of the array.
        if (l1 == null) {
            return -1;
        }
        if (l2 == null) {
            return 1;
        }
        return l1.position() - l2.position();
    }

    private void sortLabels(Label[] labels) {
        ArrayUtils.sort(labels, new ArrayUtils.Comparator() {
            public int compare(Object o1, Object o2) {
                return DefaultLinearLabelLayouter.this.compareLabels((Label) o1, (Label) o2);
            }
        });
    }

    // searches outwards from center for a label of the given level
    private int findNearestOfLevel(Label[] labels, int level, int center) {
        int maxDistance = labels.length;
        // At each distance the left slot is checked before the right, so ties go to the lower
        // index; if no label of the level exists, center itself is returned.
        for (int d = 0; d < maxDistance; d++) {
            int l = center - d;
            if (l >= 0 && labels[l] != null && labels[l].level() == level) {
                return l;
            }
            int r = center + d;
            if (r < labels.length && labels[r] != null && labels[r].level() == level) {
                return r;
            }
        }
        return center;
    }


    private void packLevel(Label[] labels, int level, int levelWidth) {
        int start = 0;

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null && labels[i].level() < level) {
                int end = i;
                // A label with a lower level number closes a segment. The leading segment is
                // pruned backward from that boundary, so kept labels line up against it. An inner
                // segment is split at the label of this level nearest its midpoint and pruned
                // outward from there in both directions.
                if (start == 0) {
                    pruneRangeBackward(labels, level, levelWidth, start, end);
                } else {
                    // Example: boundaries at 4 and 12 give midpoint 8; the search tries 8, then 7
                    // and 9, and so on. The center label is the first one counted by both prune
                    // calls, so both keep it.
                    int center = findNearestOfLevel(labels, level, (start + end + 1) / 2);
                    pruneRangeBackward(labels, level, levelWidth, start, center);
                    pruneRangeForward(labels, level, levelWidth, center, end);
                }
                start = end;
            }
        }
        // do the last segment
        pruneRangeForward(labels, level, levelWidth, start, labels.length - 1);
    }

    private void removeLabel(Label[] labels, int index) {
        if (removedCounts != null) {
            // Indexed by level, so the level must fit the arrays sized in layout.
            removedCounts[labels[index].level()]++;
        }
        labels[index] = null;
    }

    // keeps every levelWidth-th label of the level walking forward,
    // dropping the ones that overlap the previously kept label
    private int pruneRangeForward(Label[] labels, int level, int levelWidth, int start, int end) {
        int remainedCount = 0;
        int leftDrawAt = Integer.MIN_VALUE;
        int count = 0;
        for (int i = start; i <= end; i++) {
            if (labels[i] == null) {
                continue;
            }

            if (labels[i].level() == level) {
                // Only candidates whose count is a multiple of levelWidth survive, so levelWidth
                // must be at least 1. Example with width 2: a is kept, b dropped, c tried at count
                // 2.
                if ((count++ % levelWidth) != 0) {
                    removeLabel(labels, i);
                    continue;
                }

                // An overlapping candidate is dropped and its count slot given back. With width 2,
                // if c overlaps a, the next label d is tried at count 2 instead.
                if (labels[i].startPos() < leftDrawAt) {
                    removeLabel(labels, i);
                    count--;
                    continue;
                }

                leftDrawAt = labels[i].endPos();
                remainedCount++;
            }
        }

        return remainedCount;
    }

    // same as pruneRangeForward, but walking backward from end to start
    private int pruneRangeBackward(Label[] labels, int level, int levelWidth, int start, int end) {
        int remainedCount = 0;
        int rightDrawAt = Integer.MAX_VALUE;
        int count = 0;
        for (int i = end; i >= start; i--) {
            if (labels[i] == null) {
                continue;
            }

            if (labels[i].level() == level) {
                if ((count++ % levelWidth) != 0) {
                    removeLabel(labels, i);
                    continue;
                }

                // Mirror of the forward check: a label ending right of the last kept label's start
                // overlaps it.
                if (labels[i].endPos() > rightDrawAt) {
                    removeLabel(labels, i);
                    count--;
                    continue;
                }

                rightDrawAt = labels[i].startPos();
                remainedCount++;
            }
        }

        return remainedCount;
    }


    private void removeLevelsFrom(Label[] labels, int level) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null && labels[i].level() >= level) {
                removeLabel(labels, i);
            }
        }
    }

    /**
     * For each label of this level, removes higher-numbered-level labels on the same endPosY that
     * reach across it. These are a label to its left ending past its start, or a label to its
     * right starting before its end.
     */
    private void removeOverlappingHigher(Label[] labels, int level) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null || labels[i].level() != level) {
                continue;
            }
            int start = i;
            int end = i;

            for (int j = 0; j < labels.length; j++) {
                if (labels[j] == null || labels[j].level() <= level) {
                    continue;
                }

                if (j < start
                        && labels[j].endPos() > labels[start].startPos()
                        && labels[j].endPosY() == labels[start].endPosY()) {
                    removeLabel(labels, j);
                }

                if (j > end
                        && labels[j].startPos() < labels[end].endPos()
                        && labels[j].endPosY() == labels[end].endPosY()) {
                    removeLabel(labels, j);
                }
            }
        }
    }

    /**
     * Returns 1 plus the fraction of the level's span covered by its labels, adding 0.1 before
     * truncating. Example: three labels 10 wide over a span of 60 give d = 0.5 and width 1, so all
     * are kept; widths summing to 57 over 60 give d = 0.95 and width 2.
     */
    private int computeLevelDensity(Label[] labels, int level) {
        int sum = 0;

        int start = Integer.MAX_VALUE;
        int end = 0;
        int num = 0;

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null && labels[i].level() == level) {
                sum += labels[i].endPos() - labels[i].startPos() + 1;
                start = Math.min(labels[i].startPos(), start);
                end = Math.max(labels[i].endPos(), end);
                num++;
            }
        }

        if (num == 1) {
            return 1;  // a single label has no meaningful density
        }

        double d = (double) sum / (end - start + 1);
        return 1 + (int) (d + 0.1);
    }

    private void countLabelsPerLevel(Label[] labels) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != null) {
                levelCounts[labels[i].level()]++;
            }
        }
    }

    // removes all levels starting from the first level above 1
    // whose density reaches the threshold
    private void removeNarrowLevels(Label[] labels) {
        // Level 1 is never removed here. If no level reaches the threshold, i ends at levels + 1.
        // Example, non-sparse: widths 1, 2, 4, 1 for levels 1 to 4 remove levels 3 and 4.
        int gapThreshold = sparseMode ? 2 : 4;

        int i;
        for (i = 2; i <= levels; i++) {
            if (levelWidths[i] >= gapThreshold) {
                break;
            }
        }
        removeLevelsFrom(labels, i);
    }
}
