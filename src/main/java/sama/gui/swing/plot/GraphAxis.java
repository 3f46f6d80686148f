/*
 * Wraps a charting-library Axis and keeps a cached minimum and maximum, pushing each range change
 * into whichever mapper the axis holds: scrollable, plain math or logarithmic. The constructor
 * reads the mapper's type once to fix the scrollable and range-adjustable flags and to seed the
 * cached range. Setters write to the mapper first and update the cache last, while the getters on
 * a scrollable, non-log axis read the mapper's visible range instead of the cache. Switching to or
 * from log is handed to a GraphLogable model, which returns a replacement Axis.
 */
package sama.gui.swing.plot;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import lt.selmera.chart.Axis;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisMapperRange;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.mapper.MathAxisScale;
import lt.selmera.chart.mapper.ScrollableMathAxisMapper;

public final class GraphAxis{

  /**
   * Default names used by the factory methods at the end of the class; each also becomes the
   * axis's initial title.
   */
  public static final String XAXIS_STR = "X-Axis";
  public static final String YAXIS_STR = "Y-Axis";
  public static final String ZAXIS_STR = "Z-Axis";

  /**
   * Cached range with defaults 0 to 1; the constructor overwrites it when the mapper exposes a
   * range.
   */
  private double max_value = 1;
  private double min_value = 0;

  private final String name;
  /**
   * The initial true is always replaced in the constructor by whether the mapper is scrollable or
   * range-adjustable.
   */
  private boolean configurable = true;

  private String title;
  private Axis axis;

  private final boolean scrollable;
  private final boolean rangeAdjustable;

  private boolean log;
  private final boolean logAllowed;

  public GraphAxis(final String name, Axis axis, boolean logAllowed){
    this.name = name;
    this.title = name;
    this.axis = axis;
    this.logAllowed = logAllowed;
    // Both type checks are made independently, so one mapper can set both flags, and the log flag
    // comes from the mapper type.
    scrollable = axis.getMapper() instanceof ScrollableMathAxisMapper;
    rangeAdjustable = axis.getMapper() instanceof MathAxisMapper;
    configurable = scrollable || rangeAdjustable;
    log = axis.getMapper() instanceof LogAxisMapper;
    this.axis.setTitle(name);
    if(rangeAdjustable){
      max_value = ((MathAxisMapper)axis.getMapper()).getRange().getMaximum();
      min_value = ((MathAxisMapper)axis.getMapper()).getRange().getMinimum();
    }if(scrollable){
      // This read runs after the math-mapper read, so when both flags are true the scrollable
      // mapper's range is the one cached.
      max_value = ((ScrollableMathAxisMapper)axis.getMapper()).getRange().getMaximum();
      min_value = ((ScrollableMathAxisMapper)axis.getMapper()).getRange().getMinimum();
    }
  }

  public final void setTitle(final String title){
    this.title = title;
    axis.setTitle(title);
  }

  public final void setConfigurable(final boolean configurable){
    this.configurable = configurable;
  }

  public final boolean isConfigurable(){
    return configurable;
  }

  public final String getTitle(){
    return title;
  }

  public final boolean isLogAllowed(){
    return logAllowed;
  }

  public final boolean isLogarithmic(){
    return log;
  }

  /**
   * Does nothing unless the model implements GraphLogable; otherwise the model builds the new Axis
   * and only then is the log flag stored.
   */
  public final void setAsLogarithmic(final boolean log, final GraphModel graphModel){

    GraphLogable graphLogable = null;

    if(!(graphModel instanceof GraphLogable)){
      return;
    }else{
      graphLogable = (GraphLogable)graphModel;
    }

    // The field is replaced, so an Axis obtained earlier from getMChartAxis is no longer the one
    // this object updates.
    axis = graphLogable.updateForAxisChange(this, log);

    this.log = log;
  }

  public Axis getMChartAxis(){
    return axis;
  }

  public AxisMapper getMChartMapper(){
    return axis.getMapper();
  }

  public final String getName(){
    return name;
  }

  /**
   * On a scrollable axis that is not log, this is the end of the visible part rather than the
   * cached full-range maximum.
   */
  public final double getMaxValue(){
    if(scrollable && !log){
      return ((ScrollableMathAxisMapper)axis.getMapper()).getVisibleRange().getMaximum();
    }else{
      return max_value;
    }
  }
  /**
   * Log axes keep their existing format; for the others the scale is cast to MathAxisScale.
   */
  public final void setNumberFormat(final NumberFormat ft){
    if(!log){
      ((MathAxisScale)axis.getMapper().getScale()).setNumberFormat(ft);
    }
  }

  public final double getMinValue(){
    if(scrollable && !log){
      return ((ScrollableMathAxisMapper)axis.getMapper()).getVisibleRange().getMinimum();
    }else{
      return min_value;
    }
  }

  /**
   * A value below the current maximum only moves the view's end; otherwise the full range grows
   * first. As in setViewMinValue, this branch is skipped for log axes.
   */
  public final void setViewMaxValue(final double imax_value){

    if(scrollable && !log){
      final AxisMapperRange viewrange = ((ScrollableMathAxisMapper)axis.getMapper()).getViewRange();
      if(imax_value < max_value){
        // map converts the data value into the units the view range uses, the same units in which
        // setRange resets the view to 0 through 1.0.
        final double point = ((ScrollableMathAxisMapper)axis.getMapper()).map(new Double(imax_value));
        viewrange.setRange(viewrange.getMinimum(), point);
      }else{
        ((ScrollableMathAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
        final double point = ((ScrollableMathAxisMapper)axis.getMapper()).map(new Double(imax_value));
        // The view end is set to 0.5 before the mapped point, so the view range moves through an
        // intermediate value before it settles.
        viewrange.setRange(viewrange.getMinimum(), 0.5d);
        viewrange.setRange(viewrange.getMinimum(), point);
      }
    }
    // These branches run after the scrollable handling and pair the new maximum with the cached
    // minimum.
    if(rangeAdjustable){
      ((MathAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
    }
    if(log){
      ((LogAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
    }
    // The cache is updated last, so the comparison above uses the old maximum.
    max_value = imax_value;
  }

  /**
   * Mirrors setViewMaxValue: a value above the current minimum only moves the view's start,
   * otherwise the full range is first extended down to it.
   */
  public final void setViewMinValue(final double imin_value){
    if(scrollable && !log){
      final AxisMapperRange viewrange = ((ScrollableMathAxisMapper)axis.getMapper()).getViewRange();
      if(imin_value > min_value){
        final double point = ((ScrollableMathAxisMapper)axis.getMapper()).map(new Double(imin_value));
        viewrange.setRange(point, viewrange.getMaximum());
      }else{
        ((ScrollableMathAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
        final double point = ((ScrollableMathAxisMapper)axis.getMapper()).map(new Double(imin_value));
        // As with the 0.5 step in setViewMaxValue, the start goes to 0.1 before the mapped point.
        viewrange.setRange(0.1, viewrange.getMaximum());
        viewrange.setRange(point,viewrange.getMaximum());
      }
    }
    if(rangeAdjustable){
      ((MathAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
    }
    if(log){
      ((LogAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
    }
    min_value = imin_value;
  }

  /**
   * Replaces the full range on every mapper kind that applies; on a scrollable non-log axis the
   * view is reset to span the whole range.
   */
  public final void setRange(final double min_value, final double max_value){

    if(scrollable && !log){
      final AxisMapperRange viewrange = ((ScrollableMathAxisMapper)axis.getMapper()).getViewRange();
      ((ScrollableMathAxisMapper)axis.getMapper()).setRange(min_value, max_value);
      // Going to 0.5 and then to 1.0 leaves the view covering the full span.
      viewrange.setRange(0, 0.5);
      viewrange.setRange(0, 1.0);
    }
    if(rangeAdjustable){
      ((MathAxisMapper)axis.getMapper()).setRange(min_value, max_value);
    }
    if(log){
      ((LogAxisMapper)axis.getMapper()).setRange(min_value, max_value);
    }
    // The parameters shadow the fields, hence the explicit this.
    this.max_value = max_value;
    this.min_value = min_value;
  }

  /**
   * Besides setting the range, picks the tick format from the new maximum: above 1000000000 or
   * below 0.00001, which includes zero and negatives, the exponent pattern is used, otherwise
   * fixed notation with up to four decimals. For example, 0 gives the exponent pattern and 250
   * gives "####.####".
   */
  public final void setMaxValue(final double imax_value){

    if(scrollable && !log){
      final AxisMapperRange viewrange = ((ScrollableMathAxisMapper)axis.getMapper()).getViewRange();
      ((ScrollableMathAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
      viewrange.setRange(0, 0.5);
      viewrange.setRange(0, 1.0);
      if(imax_value > 1000000000 || imax_value < 0.00001){
        setNumberFormat(new DecimalFormat("##.####E00"));
      }else{
        setNumberFormat(new DecimalFormat("####.####"));
      }
    }
    if(rangeAdjustable){
      ((MathAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
      if(imax_value > 1000000000 || imax_value < 0.00001){
        setNumberFormat(new DecimalFormat("##.####E00"));
      }else{
        setNumberFormat(new DecimalFormat("####.####"));
      }
    }
    // Log axes get the new range but no format change, which setNumberFormat would ignore for them
    // anyway.
    if(log){
      ((LogAxisMapper)axis.getMapper()).setRange(min_value, imax_value);
    }
    max_value = imax_value;
  }

  /**
   * Same as setMaxValue but the format is chosen from the new minimum, so a minimum of 0 switches
   * the axis to the exponent pattern.
   */
  public final void setMinValue(final double imin_value){

    if(scrollable && !log){
      final AxisMapperRange viewrange = ((ScrollableMathAxisMapper)axis.getMapper()).getViewRange();
      ((ScrollableMathAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
      if(imin_value > 1000000000 || imin_value < 0.00001){
        setNumberFormat(new DecimalFormat("##.####E00"));
      }else{
        setNumberFormat(new DecimalFormat("####.####"));
      }
      viewrange.setRange(0, 0.5);
      viewrange.setRange(0, 1.0);
    }
    if(rangeAdjustable){
      ((MathAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
      if(imin_value > 1000000000 || imin_value < 0.00001){
        setNumberFormat(new DecimalFormat("##.####E00"));
      }else{
        setNumberFormat(new DecimalFormat("####.####"));
      }
    }
    if(log){
      ((LogAxisMapper)axis.getMapper()).setRange(imin_value, max_value);
    }
    min_value = imin_value;
  }

  /**
   * Each factory gives the axis its fixed default name, which is also its starting title.
   */
  public static GraphAxis getDefaultXAxis(final Axis axis, final boolean logAllowed){
    return new GraphAxis(XAXIS_STR, axis, logAllowed);
  }

  public static GraphAxis getDefaultYAxis(final Axis axis, final boolean logAllowed){
    return new GraphAxis(YAXIS_STR, axis, logAllowed);
  }

  public static GraphAxis getDefaultZAxis(final Axis axis, final boolean logAllowed){
    return new GraphAxis(ZAXIS_STR,axis, logAllowed);
  }
}
