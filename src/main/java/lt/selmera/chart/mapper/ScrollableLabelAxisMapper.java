/*
 * Places an ordered set of distinct category keys at evenly spaced slot centres, where the
 * AxisMapperRange picks the visible fraction of the whole axis and that window is stretched onto
 * 0..1. Key i sits at step * (i + 0.5) - min / (max - min), with step = 1 / ((max - min) *
 * keyCount), so positions outside 0..1 are scrolled out of view. The inner scale numbers only the
 * marks whose centres lie in the window. Both key registration and range events end in
 * fireMappingChanged.
 */
package lt.selmera.chart.mapper;

import java.util.Locale;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisMapperRangeListener;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ScrollableAxisMapper;
import lt.selmera.chart.SimpleAxisMapperRange;
import lt.selmera.util.ObjectArray;

/**
 * Category axis mapper that allows scrolling and zooming region of the axis by
 * using an AxisMapperRange. So instead of drawing all the categories within the
 * plotting area, part of the axis can be shown and by changing the range part
 * of the axis can be scrolled in or out of plotting area.
 */
public class ScrollableLabelAxisMapper extends AbstractAxisMapper implements
		ScrollableAxisMapper {

	/**
	 * Insertion order gives each key its slot index, and the register methods keep the entries
	 * distinct.
	 */
	private ObjectArray keys = new ObjectArray();

	private final AxisMapperRange range;
	private final AxisMapperRangeListener rangeListener = new RangeListener();
	private AxisScale scale = new AxisScale() {

		public double mapMark(int n) {
			n += leadingHiddenMarks();
			// Example with 4 keys and range 0.25..0.75: rangeSize is 2 and step is 0.5, so key
			// indices 0..3 land at -0.25, 0.25, 0.75 and 1.25, and only indices 1 and 2 are
			// visible.
			double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
			double step = rangeSize / keys.size();
			return step * n + step / 2.0 - range.getMinimum() * rangeSize;
		}

		public int findNearestMark(double pixel) {
			double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
			double step = rangeSize / keys.size();
			// This is the inverse of mapMark, rounded to the nearest slot: with the example
			// numbers, pixel 0.3 gives round((0.3 + 0.5 - 0.25) / 0.5) = 1, which is visible mark
			// 0.
			int index = (int) (Math.round((pixel + range.getMinimum()
					* rangeSize - step / 2.0)
					/ step));
			return index - leadingHiddenMarks();
		}

		public int getMarkCount() {
			return keys.size() - leadingHiddenMarks() - trailingHiddenMarks();
		}

		public String getLabelAt(int n) {
			n += leadingHiddenMarks();
			return keys.elementAt(n).toString();
		} 

		public String getLabelAt(int n, Locale locale) {
			n += leadingHiddenMarks();
			return keys.elementAt(n).toString();
		}



		public AxisScale getSubScale() {
			return null;
		}

		// number of keys scrolled out before the visible part of the axis
		private int leadingHiddenMarks() {
			double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
			double step = rangeSize / keys.size();
			// A slot is hidden when its centre falls before 0: with the example numbers,
			// beforeFirst is 0.5 - 0.25 = 0.25, giving 1 + 0 = 1 hidden key.
			double beforeFirst = range.getMinimum() * rangeSize - step / 2.0;
			return beforeFirst < 0 ? 0 : 1
					+ (int) (beforeFirst / step);
		}

		// number of keys scrolled out after the visible part of the axis
		private int trailingHiddenMarks() {
			double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
			double step = rangeSize / keys.size();
			double afterLast = (1.0 - range.getMaximum()) * rangeSize - step
					/ 2.0;
			// This mirrors the leading count, measured from the range maximum; the example also
			// hides one key here, which leaves a mark count of 2.
			return afterLast < 0 ? 0 : 1 + (int) (afterLast / step);
		}
	};

	public ScrollableLabelAxisMapper() {
		this.range = new SimpleAxisMapperRange();
		this.range.addListener(this.rangeListener);
	}

	public ScrollableLabelAxisMapper(Object[] categories) {
		this(categories, new SimpleAxisMapperRange());
	}

	public ScrollableLabelAxisMapper(Object[] categories, AxisMapperRange range) {
		this.range = range;
		this.range.addListener(this.rangeListener);
		registerKeys(categories);
	}

	public AxisMapperRange getViewRange() {
		return this.range;
	}

	public double map(Object value) {
		double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
		double step = rangeSize / keys.size();
		// Positions the key by its index in the whole list with the same slot formula as mapMark,
		// with no visible-mark offset.
		return step * keys.indexOf(value) + step / 2.0 - range.getMinimum()
				* rangeSize;
	}

	public int getElementsCount() {
		return keys.size();
	}

	public Object mapBack(double pixel) {
		double rangeSize = 1.0 / (range.getMaximum() - range.getMinimum());
		double step = rangeSize / keys.size();
		int index = (int) (Math.round((pixel + range.getMinimum() * rangeSize
				- step / 2.0)
				/ step));
		return keys.elementAt(index);
	}

	public AxisScale getScale() {
		return this.scale;
	}

	public void registerKey(Object key) {
		if (!keys.contains(key)) {
			keys.addElement(key);
			fireMappingChanged();
		}
	}

	public void unregisterKey(Object category) {
		if (keys.contains(category)) {
			keys.removeElement(category);
			fireMappingChanged();
		}
	}

	public void registerKeys(Object[] categories) {
		// Adds each category not yet present, so duplicates within the array are skipped too, and
		// fires a single change event only when the key count grew.
		int keysLen = keys.size();
		for (int i = 0; i < categories.length; ++i) {
			if (!keys.contains(categories[i])) {
				keys.addElement(categories[i]);
			}
		}
		if (keys.size() != keysLen) {
			fireMappingChanged();
		}
	}

	public String formatKey(Object key) {
		return key.toString();
	}

	class RangeListener implements AxisMapperRangeListener {

		/**
		 * Adjusting events always notify listeners, while shift and change events notify only once
		 * the range is no longer adjusting.
		 */
		public void rangeAdjusting(AxisMapperRange range) {
			ScrollableLabelAxisMapper.super.fireMappingChanged();
		}

		public void rangeShifted(AxisMapperRange range) {
			if (!range.isAdjusting()) {
				ScrollableLabelAxisMapper.super.fireMappingChanged();
			}
		}

		public void rangeChanged(AxisMapperRange range) {
			if (!range.isAdjusting()) {
				ScrollableLabelAxisMapper.super.fireMappingChanged();
			}
		}
	}
}
