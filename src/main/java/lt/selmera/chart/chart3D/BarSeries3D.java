/*
 * Draws a bar series either flat through a Projector2D, with a rotated depth offset, or as lit 3D
 * bars through a Projector3D; draw picks the path from the chart's projector. Both paths reuse one
 * Bar3D and one StackedBarPosition for every value. computeStackedPosition fills the position by
 * recursing down the stackOnSeries chain, so this series' bars sit on top of the bars of the
 * series beneath it. The left and right plane mappers used by the 3D path must be set beforehand;
 * Chart3D.paintChart does this before each draw. The static useLegacyPath switch changes branching
 * here and in BarSeriesLayouter.
 */
package lt.selmera.chart.chart3D;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelAnnotations;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.BarSeries;
import lt.selmera.chart.chart2D.Projector2D;
import lt.selmera.chart.chart3D.engine.Bar3D;
import lt.selmera.chart.chart3D.engine.Environment3D;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.chart3D.engine.Vector3D;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

/**
 * Represents 3D series of bars. Can be displayed with Chart3D and Chart3DS.
 * The only differences among these two are visual.
 */

public class BarSeries3D extends BarSeries {

  // %%%% SETTINGS AND PARAMETERS %%%%

  /**
  * Relative z-extent of a single bar.
  * @serial
  */
  protected float  relativeDepth = 0.25f;

  /**
   * Fraction of the computed bar width removed as a gap; with a width of 40 and 0.25, 10 is
   * removed and the bar is 30 wide.
   */
  protected float relativeSpace  = 0.25f;

  /**
   * Distance along z that is rotated by the two angles and then used to shift every bar in the 2D
   * path.
   */
  protected float  barSeriesDepth = 0;

  /**
   * Passed to Bar3D as the bar depth in the 2D path only.
   */
  protected float  barDepth = 0;

  /**
   * Rotation about the x axis in radians, since it goes to Math.sin and Math.cos; also copied to
   * each 2D bar.
   */
  protected float angleX = 0;

  protected float angleY = 0;

  /**
   * Copied unchanged to every Bar3D as its alpha.
   */
  protected int alpha = 170;

  // %%%% UTILITIES %%%%

  private final Point scratchPoint = new Point();

  // -- Painting and mapping --
  protected PlaneMapper leftMapper, rightMapper;

  protected float reflection = 0.3f;

  /**
   * Series this one stacks on; null means the bars start at the zero line.
   */
  protected BarSeries3D stackOnSeries=null;
  /**
   * Forwards model changes of the base series to this series' own handling, so stacked bars follow
   * their base; setStackBaseSeries registers it only while a chart is set.
   */
  private ChartDataModelListener stackListener = new ChartDataModelListener() {
    public void modelChanged(ChartDataModelChangeEvent e) {
      handleStackOnDataModelChangeEvent(e);
    }
  };
  /**
   * Static, so it switches behaviour for every instance at once and for BarSeriesLayouter as well.
   */
  public static boolean useLegacyPath = false;
  protected void handleStackOnDataModelChangeEvent(ChartDataModelChangeEvent e) {
    handleDataModelChangeEvent(e);
  }


  public BarSeries3D(ChartDataModel2D dataModel, Axis2D xAxis, Axis2D yAxis) {
    super(dataModel, xAxis, yAxis);
  }

  public BarSeries3D (ChartDataModel2D dataModel, PlaneMapper mapper,
                          AxisMapper xAxisMapper, AxisMapper yAxisMapper) {
    super(dataModel, mapper, xAxisMapper, yAxisMapper);
  }

  public BarSeries3D (ChartDataModel2D dataModel,
                          AxisMapper xAxisMapper,AxisMapper yAxisMapper){
    super(dataModel,null,xAxisMapper,yAxisMapper);
  }

  // -- Rotation about x- and y-axis --
  public static  Point3D rotateAboutYAxis(double p_x, double p_y, double p_z,double angle){
    // Standard rotation matrix about y: x and z mix, y stays the same.
    return new Point3D( Math.cos(angle)*p_x+0*p_y+Math.sin(angle)*p_z,
                        p_y,
                        -Math.sin(angle)*p_x+0*p_y+Math.cos(angle)*p_z);
  }

  /**
   * Standard rotation matrix about x; for example, the point (0,0,10) at pi/2 becomes (0,-10,0).
   */
  public static   Point3D rotateAboutXAxis(double p_x, double p_y, double p_z,double angle){
    return new Point3D( p_x,
                        0*p_x+Math.cos(angle)*p_y-Math.sin(angle)*p_z,
                        0*p_x+Math.sin(angle)*p_y+Math.cos(angle)*p_z);
  }


  // %%%% CONFIGURATION %%%%

  public void setRelativeBarDepth(float depth) {
    relativeDepth = depth;
  }

  public void setRelativeSpacing(float spacing) {
    relativeSpace = spacing;
  }

  public void setBarSeriesDepth(float barSeriesDepth){
    this.barSeriesDepth = barSeriesDepth;
  }

  public void setSingleBarDepth( float barDepth ){
    this.barDepth = barDepth;
  }

  public void setRotationAngle( float angleX ){
    this.angleX = angleX;
  }

  public void setElevationAngle( float angleY ){
    this.angleY = angleY;
  }

/**
 * Sets the alpha value for transparency
 */
  public void setTransparencyValue( int alpha ){
    this.alpha = alpha;
  }

  // %%%% PLANE MAPPERS AND PAINTING %%%%

  public void setLeftPlaneMapper(PlaneMapper mapper){
    leftMapper = mapper;
  }

  public void setRightPlaneMapper(PlaneMapper mapper){
    rightMapper = mapper;
  }

  public void draw(Graphics g) {
    // In draft mode antialiasing is turned off after the style hints are applied, so draft mode
    // overrides those hints.
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

    if (chart().isDraftMode()) {
      Graphics2DFallback.strategy.setAntialiasing(g, false);
    }

    if (chart().projector() instanceof Projector2D) {
      draw2D((Projector2D) chart().projector(), g);
      // Unless the legacy switch is set, a 2D projector ends painting here; a projector that is
      // also a Projector3D is then drawn only once.
      if (!useLegacyPath ) return;
    }
    if (chart().projector() instanceof Projector3D) {
      draw3D((Projector3D) chart().projector(), g);
    }
  }

  protected void draw2D(Projector2D projector, Graphics g) {
    boolean legacy = useLegacyPath;
    BarSeries3D.StackedBarPosition stackedPosition = new BarSeries3D.StackedBarPosition();
    Bar3D bar = new Bar3D(projector);
    double dx = 1.0/model.getValueCount();
    // Width comes from the spacing between the first two axis marks, so every bar shares that
    // width.
    bar.width = getBarWidth();
    double sep = bar.width*relativeSpace;
    bar.width -= sep;



    // The series depth is rotated by angleY and then by angleX; only the resulting x and y are
    // used, as a 2D offset for each bar.
    Point3D seriesCorner = rotateAboutYAxis(0,0,barSeriesDepth,angleY);
    seriesCorner = rotateAboutXAxis(seriesCorner.x,seriesCorner.y,
                                                seriesCorner.z,angleX);

    bar.depth = barDepth;
    bar.alpha = alpha;
    bar.angleY = angleY;
    bar.angleX = angleX;

    for (int i=0; i < model.getValueCount(); i++) {
      double x = xMapper.map(model.getXValueAt(i));
      // The decimal index string is the key used for this item's colours and font.
      String itemKey = new StringBuffer().append("").append(i).toString();

      bar.x = x - bar.width/2;
      computeStackedPosition(i,stackedPosition);

      // Bars always get a non-negative height: y is the smaller bound and height the difference. A
      // bar with bounds 0 and -2 gets y -2 and height 2.
      if( stackedPosition.getUpperBound()
          > stackedPosition.getLowerBound() )
      {
        bar.y = stackedPosition.getLowerBound();
        bar.height = stackedPosition.getUpperBound()-bar.y;

        // The legacy switch overrides the lines above with the upper bound as y and a negative
        // height.
        if(legacy)
        {
          bar.y = stackedPosition.getUpperBound();
          bar.height = stackedPosition.getLowerBound()-bar.y;
        }
      }
      else
      {
          bar.y = stackedPosition.getUpperBound();
          bar.height = stackedPosition.getLowerBound()-bar.y;
      }

      // Shifting by the rotated corner offsets the whole series by its depth.
      bar.x += seriesCorner.x;
      bar.y += seriesCorner.y;

      bar.outLineColor = style.getColor(itemKey,"outline");
      bar.fillColor = style.getColor(itemKey,"fill");

      //
      // Finally, draw the bar...
      //

      bar.draw(g);

      // -- Draw a Label, if labeled data model available --
      if (model instanceof ChartDataModelAnnotations) {

        // Labels may lie anywhere in the union of the projection area and that area shifted by the
        // projected depth offset; the intersection below clips each label to it.
        Rectangle projectionArea = projector.getProjectionArea();
        Rectangle shiftedArea = new Rectangle(projectionArea);
        shiftedArea.x += projector.project(planeMapper.map(seriesCorner.x,seriesCorner.y)).x
            - projector.project(planeMapper.map(0,0)).x;
        shiftedArea.y += projector.project(planeMapper.map(seriesCorner.x,seriesCorner.y)).y
            - projector.project(planeMapper.map(0,0)).y;
        Rectangle area = projectionArea.union(shiftedArea);

        // --- Initialize the text painter
        TextPainter textPainter = new TextPainter(null, 1, 1);

        String text = ((ChartDataModelAnnotations) model).getLabelAt(i);

        if (text != null) {
          textPainter.setText(text);
          g.setColor(style.getForeground(itemKey));
          g.setFont(style.getFont(itemKey));

          // --- Compute the position of label relative to item ---
          Rectangle labelRectangle = bar.getLabelBounds(textPainter.getMinimumSize(g), style.getFlag("label."+i,"position"));

          // --- Paint the label ---

          if (!labelRectangle.isEmpty())
            textPainter.paint(g, area.intersection(labelRectangle));
        }
      }
    }
  }

  protected void draw3D(Projector3D projector, Graphics g) {
    boolean legacy = useLegacyPath;
    BarSeries3D.StackedBarPosition stackedPosition = new BarSeries3D.StackedBarPosition();
    Environment3D environment = new Environment3D(projector);
    // Fixed light direction used for shading every bar in this pass.
    environment.setLightVector(new Vector3D(-2, 0, 1));

    Graphics2DFallback.strategy.setComposite(g, style.getComposite());
    Graphics2DFallback.strategy.setStroke(g, style.getStroke());

    // The right and left plane mappers become the two z faces of each bar; they are null until
    // setRightPlaneMapper and setLeftPlaneMapper are called.
    Bar3D bar = new Bar3D(environment, rightMapper, leftMapper);

    double dx = 1.0/model.getValueCount();
    // Width is twice the mapped x of the first value; if it maps to 0.05, width is 0.1, and 0.075
    // after a spacing of 0.25.
    if(model.getValueCount()>0) {
      bar.width = 2*xMapper.map(model.getXValueAt(0));
    }
    double sep = bar.width*relativeSpace;
    bar.width -= sep;
    bar.alpha = alpha;

    for (int i=0; i < model.getValueCount(); i++) {
      double x = xMapper.map(model.getXValueAt(i));
      String itemKey = new StringBuffer().append("").append(i).toString();

      bar.x = x - bar.width/2;
      computeStackedPosition(i,stackedPosition);

      if( stackedPosition.getUpperBound()
          > stackedPosition.getLowerBound() )
      {
        bar.y = stackedPosition.getLowerBound();
        bar.height = stackedPosition.getUpperBound()-bar.y;

        if(legacy)
        {
          bar.y = stackedPosition.getUpperBound();
          bar.height = stackedPosition.getLowerBound()-bar.y;
        }
      }
      else
      {
        bar.y = stackedPosition.getUpperBound();
        bar.height = stackedPosition.getLowerBound()-bar.y;
      }

      bar.outLineColor = style.getColor(itemKey,"outline");
      bar.fillColor = style.getColor(itemKey,"fill");

      //
      // Finally, draw the bar...
      //

      bar.draw(g);
    }
  }

  // %%%% Computing OTHERS %%%%
  protected double getBarWidth(){
    // Falls back to 1 when the scale has fewer than two marks.
    double width = 1;

    AxisScale scale = xMapper.getScale();
    if (scale.getMarkCount() >= 2) {
      double x1 = scale.mapMark(0);
      double x2 = scale.mapMark(1);
      width = x2-x1;
    }
    if(model.getValueCount()>0) {
      double widthPerValue = width/model.getValueCount();
    }

    return width;
  }

  /**
   * A null argument detaches the listener when one may be registered and unstacks the series.
   */
  public void setStackBaseSeries(BarSeries series) {
    if (series==null) {
      if (chart()!=null && stackOnSeries!=null)
        stackOnSeries.getDataModel().removeListener(stackListener);
      stackOnSeries = null;
      return;
    }
    // Arguments that are not BarSeries3D are ignored and the current base is kept.
    if (! (series instanceof BarSeries3D)) return;
    if (chart()!=null && stackOnSeries!=null)
      stackOnSeries.getDataModel().removeListener(stackListener);
    stackOnSeries = (BarSeries3D) series;
    // The listener is added only when this series already has a chart.
    if (chart()!=null && stackOnSeries!=null)
      stackOnSeries.getDataModel().addListener(stackListener);
  }

  BarSeries3D getStackOnSeries() {
    return stackOnSeries;
  }

  public int getTransparencyValue() {
    return alpha;
  }

  /**
   * Fills stackedPosition with this series' bounds at index, after the bounds of every series
   * beneath it in the chain.
   */
  void computeStackedPosition(int index, BarSeries3D.StackedBarPosition stackedPosition) {
    stackedPosition.reset();
    if (stackOnSeries != null) {
      // Recursion stacks the bottom series first, so the sums hold everything below this series.
      stackOnSeries.computeStackedPosition(index, stackedPosition);
    }

    // Values are stacked in mapped pixel space as offsets from the mapped zero, not in data units.
    double zeroYPosition = yMapper.map(zeroDouble);
    double y;
    boolean legacy = useLegacyPath;
    // An index beyond this model's values stacks 0, so a shorter series still passes on its base's
    // top.
    if (model.getValueCount() > index) {
      y = yMapper.map(model.getYValueAt(index)) - zeroYPosition;
      stackedPosition.stack(y);
      // With the legacy switch, execution continues and an extra zero is stacked after the real
      // value.
      if (!legacy) return;
    }
    y = 0.0;
    stackedPosition.stack(y);
  }

  protected AxisMapper getXMapper() {
    return xMapper;
  }

  static AxisMapper getYMapper(BarSeries3D series) {
    return series.yMapper;
  }

  /**
   * Inner class, so it reads the enclosing series' yMapper and zeroDouble.
   */
  class StackedBarPosition {
    private double zeroValue;
    private double negativeSum;
    private double positiveSum;
    private double lowerBound;
    private double upperBound;

    StackedBarPosition() {
      // The zero line is captured once, from the series that creates the position, and reset
      // returns to it.
      zeroValue = yMapper.map(zeroDouble);
    }

    double getUpperBound() {
      return upperBound;
    }

    double getLowerBound() {
      return lowerBound;
    }

    void reset() {
      // All four values restart at the zero line before each computation.
      upperBound = lowerBound = positiveSum = negativeSum = zeroValue;
    }

    /**
     * Positive and negative offsets grow separate sums from zero. Stacking 3 and then -2 with zero
     * at 0 gives bounds 0..3 and then 0..-2, so lower exceeds upper for the negative bar.
     */
    void stack(double y) {
      if (y>=0.0) {
        lowerBound = positiveSum;
        positiveSum += y;
        upperBound = positiveSum;
        if (!useLegacyPath) return;
      }
      // negativeSum -= -y adds y, so negative offsets move the sum further below zero.
      lowerBound = negativeSum;
      negativeSum -= -y;
      upperBound = negativeSum;
    }
  }

}
