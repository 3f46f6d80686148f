package lt.selmera.chart.mapper;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.AxisMapperRangeListener;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ScrollableAxisMapper;
import lt.selmera.chart.SimpleAxisMapperRange;

/**
 * Maps keys of type Number (for ex. some date value) into doubles from 0..1
 * range.
 * 
 * Steps size and range are allowed to change dynamically, so that axis can be
 * zoomed and scrolled through.
 */
public class ScrollableMathAxisMapper extends AbstractAxisMapper implements
		ScrollableAxisMapper {

	private final AxisMapperRangeListener rangeListener = new RangeListener();

	// for converting normalized coordinates, fixed range
	protected final NormalizedMathRange totalRange;
	/**
	 * The visible window, as 0..1 fractions of totalRange.
	 */
	protected final AxisMapperRange mapperRange;
	// for mapping local points, variable range
	protected final NormalizedMathRange range;
	private AxisScale scale;

	public ScrollableMathAxisMapper(double min, double max) {
		this(min, max, new SimpleAxisMapperRange());
	}

	public ScrollableMathAxisMapper(double min, double max,
			AxisMapperRange range) {
		this(new NormalizedMathRange(min, max), range);
	}

	ScrollableMathAxisMapper(NormalizedMathRange totalRange,
			AxisMapperRange mapperRange) {
		this.totalRange = totalRange;
		this.mapperRange = mapperRange;
		// The listener is attached first, then the visible data range is derived by mapping the
		// window ends back through totalRange.
		mapperRange.addListener(this.rangeListener);

		double minimum = totalRange.mapBack(mapperRange.getMinimum());
		double maximum = totalRange.mapBack(mapperRange.getMaximum());

		this.range = new NormalizedMathRange(minimum, maximum);
		this.range.adjustSteps();
	}

	public void setMinimumSteps(int steps) {
		this.range.setMinimumSteps(steps);
	}

	protected AxisScale createScale() {
		return new MathAxisScale(range);
	}

	public void setRange(double min, double max) {
		totalRange.setRange(min, max);
		// A new total range resets the window to show all of it.
		setVisibleRange(totalRange.getMinimum(), totalRange.getMaximum());
		// Called directly so the visible range is rebuilt from the new total range even when the
		// window fractions stay the same.
		this.rangeListener.rangeChanged(this.mapperRange);
	}

	public MathRange getRange() {
		return totalRange;
	}

	public void setVisibleRange(double min, double max) {
		// Clamped to 0..1 so the window never reaches past the total range.
		double shiftl = Math.max(0d, totalRange.map(min));
		double shiftr = Math.min(1.0, totalRange.map(max));
		this.mapperRange.setRange(shiftl, shiftr);
	}

	public MathRange getVisibleRange() {
		return range;
	}

	public AxisMapperRange getViewRange() {
		return this.mapperRange;
	}

	public AxisScale getScale() {
		// Created lazily through the overridable createScale.
		if (scale == null) {
			scale = createScale();
		}
		return scale;
	}

	/**
	 * Called when it is detected that the mapping range changed. Default
	 * implementation is to call range.adjustSteps.
	 * 
	 * Adjust the step size and min/max range using
	 * <link>NormalizedMathRange#adjustSteps()</link> for example
	 */
	protected void adjustRange(NormalizedMathRange range) {
		range.adjustSteps();
	}

	public double map(Object key) {
		// Keys must be Numbers, or the cast fails.
		return range.map(((Number) key).doubleValue());
	}

	public Object mapBack(double pixel) {
		return new Double(range.mapBack(pixel));
	}

	public String formatKey(Object key) {
		return range.formatPrecise(((Number) key).doubleValue());
	}

	class RangeListener implements AxisMapperRangeListener {

		public void rangeAdjusting(AxisMapperRange range) {
			ScrollableMathAxisMapper.super.fireMappingChanged();
		}

		public void rangeShifted(AxisMapperRange range) {
			// find new min/max
			double min = totalRange.mapBack(range.getMinimum());
			// Only the minimum is moved, and steps are not re-adjusted here, unlike in
			// rangeChanged.
			ScrollableMathAxisMapper.this.range.setRangeMinimum(min);
			if (!range.isAdjusting()) {
				ScrollableMathAxisMapper.super.fireMappingChanged();
			}
		}

		public void rangeChanged(AxisMapperRange range) {

			double min = totalRange.mapBack(range.getMinimum());
			double max = totalRange.mapBack(range.getMaximum());

			ScrollableMathAxisMapper.this.range.setRange(min, max);
			// Steps are adjusted before the event fires, so listeners see the final range.
			adjustRange(ScrollableMathAxisMapper.this.range);
			if (!range.isAdjusting()) {
				ScrollableMathAxisMapper.super.fireMappingChanged();
			}
		}
	}
}
