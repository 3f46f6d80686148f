/*
 * Draws one group of bars for a one-dimensional data model, centred on a single x position of a 2D
 * chart, and supplies legend entries and an optional series label for it. draw checks that the
 * projector is two-dimensional, clips to the projection area and hands off to drawBars. drawBars
 * gets a slot width from computeSlotWidth, reuses one Bar2D for every non-null value starting from
 * the zero baseline, and builds the union of the bars' screen bounds. drawLabel then places the
 * label around that union using getLabelBounds. Per-bar colours live in style sub-styles keyed by
 * the bar index written as a decimal string.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.ChartDataModel1D;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.StylesheetConstants;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.legend.LegendBoxSymbol;
import lt.selmera.chart.legend.LegendSymbol;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.TextPainter;

public class PackedBarSeries extends AbstractChartSeries implements StylesheetConstants
{
  // PUBLIC
  public static final int LABEL_POSITION_TOP = 0;
  /**
   * These values are stored through setLabelPosition as the "label"/"position" style flag and are
   * matched in getLabelBounds; any other value gives an empty label area.
   */
  public static final int LABEL_POSITION_INSIDE = 1;
  public static final int LABEL_HIDDEN = 2;

  // PROTECTED
  protected final ChartDataModel1D model;
  protected final AxisMapper xMapper;
  protected final AxisMapper yMapper;
  protected PlaneMapper planeMapper;
  protected Object position;
  /**
   * Stays null until setBarNames gets a non-null array, and until then every legend entry is
   * titled "<untitled>".
   */
  protected String[] barNames;
  protected String label;

  // PRIVATE
  private float relativeWidth = 0.9f;
  private float barWidth = 0.9f;
  private boolean outlineEnabled = false;
  /**
   * Read only by ReversingPlaneMapper, through getBasePlaneMapper.
   */
  private final PlaneMapper basePlaneMapper;

  public PackedBarSeries(ChartDataModel1D model,
                         Object position,
                         PlaneMapper basePlaneMapper, AxisMapper xMapper, AxisMapper yMapper)
  {
    super(model);

    style.setTag("Bar2DPacked");

    this.model = model;
    this.basePlaneMapper = basePlaneMapper;
    this.xMapper = xMapper;
    this.yMapper = yMapper;
    this.position = position;
  }

  public PackedBarSeries(ChartDataModel1D model, Object position, Axis2D xAxis, Axis2D yAxis)
  {
    // Builds a new PlaneMapper2D as the base mapper and takes both mappers from the given axes.
    this(model, position, new PlaneMapper2D(), xAxis.getMapper(), yAxis.getMapper());
  }

  /**
   * Returns an entity for the specified bar of this series' model.
   */
  public ChartEntity getBarEntity(int index)
  {
    return new IndexedChartElementEntity(this, model, index);
  }

  public LegendSymbol createLegendSymbol(int index)
  {
    // The index string is the same key that setBarColor and drawBars use, so the legend box shows
    // the bar's own style.
    LegendSymbol legendSymbol =
            new LegendBoxSymbol(style.getSubStyle(index + ""));

    legendSymbol.setReferencedEntity(getBarEntity(index));

    return legendSymbol;
  }

  public Legend.Entry[] createLegendEntries()
  {
    Legend.Entry[] legendEntries = new Legend.Entry[model.getValueCount()];
    // label is not reset inside the loop; when barNames is null every entry keeps "<untitled>".
    String label = "<untitled>";

    for (int i = 0; i < model.getValueCount(); i++)
    {
      if (barNames != null)
      {
        label = barNames[i];
      }

      legendEntries[i] = new Legend.Entry(label, createLegendSymbol(i));
    }
    return legendEntries;
  }

  /**
   * Set the relativeWidth for the column.
   *
   * @param rel relative width the width of a column relative to the space
   *            an ideal bar plot would receive when no space between bars and only
   *            one value at each x-axis grid-mark.
   */
  public void setRelativeWidth(float rel)
  {
    relativeWidth = rel;
  }

  public void setOutlineColor(Color outlineColor)
  {
    style.setColor("outline", outlineColor);
  }

  public void setFillColor(Color fillColor)
  {
    style.setColor("fill", fillColor);
  }

  /**
   * Sets the fill color for the specified bar.
   */
  public void setBarColor(int barNr, Color fillColor)
  {
    // The key "3" for bar 3 is the same tag drawBars builds with StringBuffer.append(i).
    style.setColor(barNr + "", "fill", fillColor);
  }

  /**
   * Returns the fill color for the specified bar.
   */
  public Color getBarColor(int barNr)
  {
    return style.getColor(barNr + "", "fill");
  }

  public void setLabelFont(Font font)
  {
    style.setFont("label", font);
  }

  public void setLabelColor(Color color)
  {
    style.setColor("label", color);
  }

  public void setLabelPosition(int position)
  {
    style.setFlag("label", "position", position);
  }

  public void draw(Graphics graphics)
  {
    Graphics2DFallback.strategy.setHints(graphics, style.getRenderingHints());
    // Hot spots are cleared before the projector check, so a non-2D projector also leaves this
    // series without any.
    chart().container().getHotSpotMap().clearEntity(this);
    if (!(chart().projector() instanceof Projector2D))
    {
      return;
    }

    Rectangle projectionArea =
            chart().projector().getProjectionArea();

    // clipRect intersects with the existing clip, so drawing is confined to the projection area
    // inset by one pixel on the top and left.
    graphics.clipRect(projectionArea.x + 1, projectionArea.y + 1,
            projectionArea.width - 1, projectionArea.height - 1);

    Projector2D projector = (Projector2D) chart().projector();

    drawBars(graphics, projector);

  }

  private void drawBars(Graphics graphics, Projector2D projector)
  {
    Bar2D bar = new Bar2D(projector);
    // This local shadows the field barWidth: here it is the slot width, and the field is the bar's
    // share of it.
    double barWidth = computeSlotWidth();
    double currentY, newY = 0;
    bar.isOutline = outlineEnabled;
    // The zero value is the baseline, so positive and negative values grow in opposite directions
    // from it.
    currentY = yMapper.map(new Double(0)); // y-offset is value 0
    // is the offset from the positioning number to the left border
    bar.x = (xMapper.map(position)) - (barWidth * model.getValueCount()) / 2;
    // offset one bar
    bar.x -= barWidth;
    // The bar starts at its slot's left edge, so the unused part of the slot lies to its right.
    bar.width = barWidth * this.barWidth;

    //remember boundaries of the plot area. will be used to position the label
    Rectangle barBounds = null;

    for (int i = 0; i < model.getValueCount(); i++)
    {
      if (model.getValueAt(i) == null)
      {
        // A null value still uses up its slot, so the indices of later bars stay in line with
        // their columns.
        bar.x += barWidth; // keep following bars in their own columns
        continue;
      }

      String barStyleTag = new StringBuffer().append(i).toString();

      newY = yMapper.map(model.getValueAt(i));
      bar.x += barWidth; // go to new bar column along x-axis
      bar.y = currentY; // set height of filled area start

      // The height is kept positive and y is set to the lower of the baseline and the mapped
      // value, so the rectangle always spans upward from y.
      bar.height = Math.abs(newY - currentY);

      if (newY < currentY)
      {
        bar.y -= bar.height;
      }

      bar.outLineColor = style.getColor(barStyleTag, "outline");
      bar.fillColor = style.getColor(barStyleTag, "fill");

      bar.draw(graphics);

      // barBounds is the running union of the screen rectangles, the same as Rectangle.union; if
      // every value is null it stays null and drawLabel draws nothing.
      if (barBounds == null)
      {
        barBounds = bar.getBounds();
      }
      else
      {
        Rectangle bounds = bar.getBounds();
        barBounds = new Rectangle(Math.min(barBounds.x, bounds.x),
                Math.min(barBounds.y, bounds.y),
                Math.max(barBounds.x + barBounds.width,
                        bounds.x + bounds.width) - Math.min(barBounds.x, bounds.x),
                Math.max(barBounds.y + barBounds.height,
                        bounds.y + bounds.height) - Math.min(barBounds.y, bounds.y));
      }
    }
    drawLabel(graphics, (Projector2D) chart().projector(), barBounds);
  }

  private void drawLabel(Graphics g, Projector2D projector, Rectangle barsBounds)
  {
    Rectangle projectionArea = projector.getProjectionArea();

    // Both alignments are centred, so the text sits in the middle of whatever rectangle
    // getLabelBounds returns.
    TextPainter textPainter = new TextPainter(null, ALIGN_CENTER, ALIGN_CENTER);

    if (label == null || barsBounds == null) return;

    textPainter.setText(label);

    g.setColor(style.getColor("label"));
    g.setFont(style.getFont("label"));

    final int labelPosition = style.getFlag("label", "position");

    Rectangle labelBounds =
            getLabelBounds(textPainter.getMinimumSize(g), labelPosition, barsBounds);

    // An empty rectangle comes from LABEL_HIDDEN, an unknown flag value or a zero-size label, and
    // in all these cases painting is skipped.
    if (!labelBounds.isEmpty())
    {
      // Intersecting with the projection area keeps a TOP label above the plot from being painted
      // outside it.
      textPainter.paint(g, projectionArea.intersection(labelBounds));
    }
  }

  protected Rectangle getLabelBounds(Dimension labelSize,
                                     int labelPosition, Rectangle barsBounds)
  {
    Rectangle bounds = new Rectangle();
    PlaneMapper planeMapper = new PlaneMapper2D();

    switch (labelPosition)
    {
      case LABEL_HIDDEN:
        // An empty rectangle here makes drawLabel skip painting.
        bounds.setSize(0, 0);
        break;

      case LABEL_POSITION_INSIDE:
        // vertically center, with left over space above and below
        bounds.width = Math.min(barsBounds.width, labelSize.width);
        bounds.height = barsBounds.height;
        bounds.x = barsBounds.x + barsBounds.width / 2 - bounds.width / 2;
        bounds.y = barsBounds.y + barsBounds.height / 2 - bounds.height / 2;
        break;

      case LABEL_POSITION_TOP:
        bounds.width = Math.min(barsBounds.width, labelSize.width);
        bounds.height = Math.min(barsBounds.height, labelSize.height);
        bounds.x = barsBounds.x + barsBounds.width / 2 - bounds.width / 2;
        // The label box ends just at the top edge of the bars, and its height is capped by the
        // bars' height.
        bounds.y = barsBounds.y - bounds.height;

        break;
    }
    return bounds;
  }

  /**
   * Returns this series' basePlaneMapper.
   */
  static PlaneMapper getBasePlaneMapper(PackedBarSeries series)
  {
    return series.basePlaneMapper;
  }

  /**
   * Two dimensional bar.
   */
  public class Bar2D
  {

    // PUBLIC
    public double x, y;

    public double width, height;
    public boolean isFilled = true; //filled is default
    public boolean isOutline = false; //outLined not the default
    public Color fillColor = Color.black; //fill color by default
    public Color outLineColor = Color.black; //outline color by default
    public Projector2D projector = null;
    /**
     * Used only by drawOutLine; the fill projects its corners directly and does not go through
     * this mapper.
     */
    protected PlaneMapper planeMapper = new PlaneMapper2D();

    // PRIVATE
    private Point2D scratchPoint = new Point2D();

    // Public constructors
    public Bar2D()
    {
    }

    public Bar2D(Projector2D projector)
    {
      this.projector = projector;
    }

    // Public instance methods
    public void draw(Graphics g)
    {
      if (isFilled)
      {
        drawFilledArea(g);
      }
      if (isOutline)
      {
        drawOutLine(g);
      }
    }

    public void drawFilledArea(Graphics g)
    {
      // This changes the bar's own height and width, and getBounds later reports the changed
      // values; drawBars sets the height again for each value, so nothing carries over to the next
      // bar.
      normalizeSize();

      // build fill polygon (mapping coordinates from data set to screen coordinates)
      Point2D pntDataRel0 = new Point2D(x, y);
      Point2D pntDataRel1 = new Point2D(x + width, y);
      Point2D pntDataRel2 = new Point2D(x + width, y + height);
      Point2D pntDataRel3 = new Point2D(x, y + height);

      g.setColor(fillColor);
      Polygon screenPolygon = new Polygon();
      // Each corner is projected twice, once for x and once for y.
      screenPolygon.addPoint(projector.project(pntDataRel0).x, projector.project(pntDataRel0).y);
      screenPolygon.addPoint(projector.project(pntDataRel1).x, projector.project(pntDataRel1).y);
      screenPolygon.addPoint(projector.project(pntDataRel2).x, projector.project(pntDataRel2).y);
      screenPolygon.addPoint(projector.project(pntDataRel3).x, projector.project(pntDataRel3).y);

      g.fillPolygon(screenPolygon);
    }

    public void drawOutLine(Graphics g)
    {
      // get points and place bar
      Point2D pntDataRel0 = new Point2D(x, y);
      Point2D pntDataRel1 = new Point2D(x + width, y);
      Point2D pntDataRel2 = new Point2D(x + width, y + height);
      Point2D pntDataRel3 = new Point2D(x, y + height);

      // Lines are drawn normalized

      // draw outline
      g.setColor(outLineColor);
      // The outline goes through planeMapper before projection, and the fill does not.
      drawNormalizedLine(pntDataRel0.x, pntDataRel0.y, pntDataRel1.x, pntDataRel1.y, projector, planeMapper, g);
      drawNormalizedLine(pntDataRel1.x, pntDataRel1.y, pntDataRel2.x, pntDataRel2.y, projector, planeMapper, g);
      drawNormalizedLine(pntDataRel2.x, pntDataRel2.y, pntDataRel3.x, pntDataRel3.y, projector, planeMapper, g);
      drawNormalizedLine(pntDataRel3.x, pntDataRel3.y, pntDataRel0.x, pntDataRel0.y, projector, planeMapper, g);
    }

    public Rectangle getBounds()
    {
      // Get points and place bar
      Point2D pntDataRel0 = new Point2D(x, y);
      Point2D pntDataRel1 = new Point2D(x + width, y);
      Point2D pntDataRel2 = new Point2D(x + width, y + height);
      Point2D pntDataRel3 = new Point2D(x, y + height);


      // Corner 3 (x, y + height) is taken as the top-left, since a larger data y projects to a
      // smaller screen y; the height is the screen distance from corner 3 down to corner 0.
      return new Rectangle(projector.project(pntDataRel3).x, // x
              projector.project(pntDataRel3).y, // y
              // width
              projector.project(pntDataRel1).x - projector.project(pntDataRel3).x,
              // height
              projector.project(pntDataRel0).y - projector.project(pntDataRel3).y
      );
    }

    private void normalizeSize()
    {
      // A zero or negative height becomes the data-space height of one screen pixel, found by
      // projecting back pixel rows 0 and 1, so a zero value still shows as a line.
      if (height <= 0)
      {
        // minimal possible height in screen coordinates
        height = projector.projectBack(new Point(0, 0)).y -
                projector.projectBack(new Point(0, 1)).y;
      }

      if (width < 0)
      {
        width = 0;
      }
    }

    //  General utility method
    public void drawNormalizedLine(double relX1, double relY1, double relX2, double relY2, Projector projector, PlaneMapper planeMapper, Graphics g)
    {
      g.drawLine(projector.project(planeMapper.map(relX1, relY1)).x, projector.project(planeMapper.map(relX1, relY1)).y, // point 1
              projector.project(planeMapper.map(relX2, relY2)).x, projector.project(planeMapper.map(relX2, relY2)).y // point 2
      );
    }
  }

  // Inner classes
  class ReversingPlaneMapper implements PlaneMapper
  {
    public NormalizedPoint map(double x, double y)
    {
      // Swaps x and y before delegating, so it maps through the base mapper with the axes
      // exchanged.
      return PackedBarSeries.getBasePlaneMapper(PackedBarSeries.this).map(y, x);
    }

    public NormalizedPoint map(double x, double y,
                               NormalizedPoint storeNormalizedPointHere)
    {
      return PackedBarSeries.getBasePlaneMapper(PackedBarSeries.this).map(y, x, storeNormalizedPointHere);
    }
  }

  /**
   * Sets the bar names.
   *
   * @param names The new bar names.
   */
  public void setBarNames(String[] names)
  {
    // A null argument leaves the current names unchanged.
    if (names == null)
    {
      return;
    }

    if (barNames == null)
    {
      // The array is sized from the value count at the first call, and later calls keep that
      // length even if the model's count changes.
      barNames = new String[model.getValueCount()];
    }

    // only replace the first numBars names...
    for (int i = 0; i < Math.min(barNames.length, names.length); i++)
    {
      barNames[i] = names[i];
    }

    // if the array is larger, fill the rest with <untitled>
    String label = "<untitled>";

    // When names has at least as many entries as the array, this loop does not run.
    for (int i = names.length; i < barNames.length; i++)
    {
      barNames[i] = label;
    }
  }

  public String[] getBarNames()
  {
    // Returns the internal array itself, not a copy.
    return this.barNames;
  }

  /**
   * Sets the label drawn for this series.
   */
  public void setSeriesLabel(String label)
  {
    this.label = label;
  }

  /**
   * Renders an outline of the bars.
   *
   * @param renderOutLine if true the outline will be rendered, else not
   */
  public void renderOutline(boolean renderOutLine)
  {
    this.outlineEnabled = renderOutLine;
  }

  /**
   * @param barShare share of bar relative to its slot
   */
  public void setRelatiBarWidth(float barShare)
  {
    // Writes the field barWidth, which drawBars multiplies by the slot width.
    this.barWidth = barShare;
  }

  /**
   * @return the bar relative width
   */
  public float getRelatiBarWidth()
  {
    return barWidth;
  }

  private double computeSlotWidth()
  {
    // With fewer than two axis marks the mark spacing defaults to 1, so the group spans
    // relativeWidth data units.
    double slotWidth = 1.d;
    double barWidth = 1.d;
    AxisScale xMappersScale = xMapper.getScale();
    if (xMappersScale.getMarkCount() >= 2)
    {
      // Example: marks mapped 2.0 apart with relativeWidth 0.9 give a group width of 1.8, and with
      // 3 values each slot is 0.6.
      barWidth =
              (xMappersScale.mapMark(1) - xMappersScale.mapMark(0));
    }

    barWidth = barWidth * relativeWidth;

    // With no values the method returns 1, and drawBars then loops zero times.
    if (model.getValueCount() > 0)
    {
      slotWidth = barWidth / model.getValueCount();
    }
    return slotWidth;
  }
}
