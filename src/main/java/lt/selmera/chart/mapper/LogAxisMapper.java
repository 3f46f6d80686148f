package lt.selmera.chart.mapper;

import lt.selmera.chart.AbstractAxisMapper;
import lt.selmera.chart.AxisScale;

/**
 * Maps logarithmic ranges.
 */
public class LogAxisMapper extends AbstractAxisMapper {
    
    protected final LogMathRange range;
    
    private AxisScale scale;
    
    /**
     * Creates the axis mapper with no range. The range is recalculated
     * when data is registered
     */
    public LogAxisMapper() {
        // Starts with an inverted range (minimum Double.MAX_VALUE, maximum Double.MIN_VALUE) so
        // that updateRange widens it to the first values registered.
        this(Double.MAX_VALUE, Double.MIN_VALUE);
    }
    
    /**
     * Creates math axis mapper with specified range
     */
    public LogAxisMapper(double min, double max) {
        range = new LogMathRange(min, max);
    }
    
    /**
     * Sets the range of displayable values
     */
    public void setRange(double min, double max) {
        range.setRange(min, max);
        scale = null;
    }
    
    /**
     * Returns a copy of the range of displayable values
     */
    public MathRange getRange() {
        ensureScale();
        // Returns a fresh object after adjustment, so callers see the adjusted bounds but cannot
        // alter this mapper's range.
        return new LogMathRange(range.getMinimum(), range.getMaximum());
    }
    
    /** 
     * Gets the scale of this axis mapper
     */
    public AxisScale getScale() {
        ensureScale();
        return scale;
    }
    
    /**
     * Maps the value from value range to normalized 0-1 range
     */
    public double map(double key) {
        // Zero has no logarithm, so it maps to 0 without consulting the range.
        if (key == 0.0) {
            return 0.0;
        }
        
        ensureScale();
        return range.map(key);
    }
    
    /**
     * Returns the value range represented by specified normalized
     * value
     */
    public Object mapBack(double value) {
        ensureScale();
        return new Double(range.mapBack(value));
    }
    
    /**
     * Maps the normalized value of specified value
     */
    public double map(Object key) {
        ensureScale();
        return map(((Number)key).doubleValue());
    }
    
    /**
     * Updates the range according to specified value
     * if the value is not contained by this mapper
     */
    public void updateRange(double value) {
        // Only values outside the current range widen it. When that happens the cached scale is
        // dropped and observers are notified.
        if (!range.inRange(value)) {
            range.updateRange(value);
            scale = null;
            
            fireMappingChanged();
        }
    }
    
    /**
     * Maps keys to string representation
     */
    public String formatKey(Object key) {
        ensureScale();
        return key.toString();
    }
    
    protected void adjustRange(MathRange range) {
        // The argument is ignored; this mapper's own range is the one adjusted.
        this.range.adjustRange();
    }

    /**
     * Creates the scale for the current range
     */
    protected AxisScale createScale() {
        return new LogAxisScale(
            new LogMathRange(range.getMinimum(), range.getMaximum()));
    }
    
    private void ensureScale() {
        if (scale == null) {
            // The range is adjusted before the scale is built. The scale gets its own copy of the
            // range, so later updates do not affect it until the scale is rebuilt.
            adjustRange(range);
            scale = createScale();
        }
    }

    public int getElementCount() {
        return 0;
    }
}
