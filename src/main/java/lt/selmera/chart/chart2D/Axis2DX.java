/*
 * Draws a horizontal chart axis: the axis line, tick marks, value labels that are either level or
 * rotated, and an optional title. prepare works out the reserved height from font metrics, label
 * rotation and row count, and creates the title painter; computeRotatedLabelHeight runs inside it
 * when labels are rotated. draw then paints the line, clones and configures the label layouter,
 * and calls drawTitle before drawLabels. drawLabels walks the axis scale and its sub scales,
 * builds one Label per visible labelled mark, lets the layouter arrange them and paints them. The
 * fields markHeight, height and titlePainter are shared between these calls, so prepare (or
 * getTitleHeight) must run before draw.
 */
package lt.selmera.chart.chart2D;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.StylesheetConstants;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.util.ObjectArray;
import lt.selmera.util.SpecialSymbols;
import lt.selmera.util.TextPainter;

/**
 * <code>Axis2DX</code> - marks are below or above, labels are right below or
 * rotated
 * <p>
 *
 * @see lt.selmera.chart.chart2D.Axis2D
 */

public class Axis2DX extends Axis2D {

  /**
   * Flag for {@link #setTickOrientation setTickOrientation} tick orientation
   * below axis
   */
  public static final int TICK_ORIENTATION_BELOW = 0;

  /**
   * Flag for {@link #setTickOrientation setTickOrientation} tick orientation
   * above axis
   */
  public static final int TICK_ORIENTATION_ABOVE = 1;

  /**
   * Flag for {@link #setHorizontalTitleAlignment setHorizontalTitleAlignment}
   * title alignment
   */
  public static final int TITLE_ALIGNMENT_LEFT = 2;

  /**
   * Flag for {@link #setHorizontalTitleAlignment setHorizontalTitleAlignment}
   * title alignment
   */
  public static final int TITLE_ALIGNMENT_CENTER = 3;

  /**
   * Flag for {@link #setHorizontalTitleAlignment setHorizontalTitleAlignment}
   * title alignment
   */
  public static final int TITLE_ALIGNMENT_RIGHT = 4;

  /**
   * Flag for {@link #setVerticalTitleAlignment setVerticalTitleAlignment} title
   * alignment
   */
  public static final int TITLE_ALIGNMENT_TOP = 5;

  /**
   * Flag for {@link #setVerticalTitleAlignment setVerticalTitleAlignment} title
   * alignment
   */
  public static final int TITLE_ALIGNMENT_BOTTOM = 6;

  /**
   * Used only by drawTitle when the title is not inline; values other than LEFT, CENTER or RIGHT
   * are treated as CENTER.
   */
  protected int horizontalTitleAlignment = TITLE_ALIGNMENT_CENTER;

  /**
   * drawTitle turns CENTER, TOP and BOTTOM into shifts of the title box by font leading and
   * descent; any other value sets the painter's vertical alignment to bottom instead.
   */
  protected int verticalTitleAlignment = TITLE_ALIGNMENT_CENTER;

  /**
   * Passed to a MultiLineLabelLayouter in draw; orderRowCounts raises it to at least 1 during
   * prepare.
   */
  protected int minRowCount = 1;

  /**
   * Multiplies the reserved height in prepare; orderRowCounts raises it to at least minRowCount.
   */
  protected int maxRowCount = 1;

  /**
   * Clockwise radians, kept within [-PI/2, PI/2] by setLabelsRotation; 0 selects level labels.
   */
  protected double labelRotation = 0.0;

  /**
   * Largest vertical extent of the laid out rotated labels, written by computeRotatedLabelHeight.
   */
  protected int maxRotatedLabelHeight;

  /**
   * Rebuilt by prepare and getTitleHeight; drawTitle paints through it without a null check, so
   * one of them must run first when a title is set.
   */
  private TextPainter titlePainter;

  /**
   * Height reserved for the axis; stays 0 until prepare runs with a chart attached.
   */
  private int height;

  /**
   * Width of a space in the axis font, used as the tick length and as the gap between tick and
   * label; getTitleHeight overwrites it using the key label font.
   */
  private int markHeight;

  /**
   * Create a X-axis.
   *
   * @param mapper
   *          a mapper instance calculating axis marks for given axis scale
   */
  public Axis2DX(AxisMapper mapper) {
    super(mapper);
  }

  /**
   * Sets where marks are located relativly to axis - below or above
   *
   * @param orientation
   *          position of tick relative to axis: <br>
   *          <code><b>TICK_ORIENTATION_BELOW</b></code> - below axis<br>
   *          <code><b>TICK_ORIENTATION_ABOVE</b></code> - above axis
   */
  public void setTickOrientation(int orientation) {
    // Stored as a style flag rather than a field; the drawing code treats every value except
    // TICK_ORIENTATION_BELOW as above.
    style.setFlag("tick", "orientation", orientation);
  }

  /**
   * Sets rotation of value labels. Measured in clockwise radians.
   *
   * @param angle
   *          rotation in radians
   * @throws IllegalArgumentException
   *           if angle is greater than 90 degrees
   */
  public void setLabelsRotation(double angle) throws IllegalArgumentException {
    // Both limits are inclusive, so exactly plus or minus 90 degrees is accepted.
    if (angle > Math.PI / 2 || angle < -Math.PI / 2)
      throw new IllegalArgumentException("Axis labels can't be rotated by more than 90 degrees");
    labelRotation = angle;

  }

  /**
   * Sets minimal row count, by default its <code>1</code>.
   *
   * @param count
   *          - minimal places, where labels might go
   */
  public void setMinRowCount(int count) {
    // Not checked here; orderRowCounts corrects out of range values during prepare.
    minRowCount = count;
  }

  /**
   * Sets maximal row count, by default its <code>1</code>
   *
   * @param maxRowCount
   *          - maximal places, where labels might go
   */
  public void setMaxRowCount(int maxRowCount) {
    this.maxRowCount = maxRowCount;
  }

  /**
   * Gets minimal space, reserved for this axis representation
   *
   * @return minimal height for this axis.
   */
  public int getHeight() {
    return height;
  }

  /**
   * @return TICK_ORIENTATION_ABOVE or TICK_ORIENTATION_BELOW
   */
  public int getTickOrientation() {
    return style.getFlag("tick", "orientation");
  }

  /**
   * @return rotation angle in radians
   */
  public double getLabelsRotation() {
    return labelRotation;
  }

  /**
   * Reserves height per label row as ascent + descent + tick length, plus the rotated label height
   * when rotation is set, times maxRowCount. Example: ascent 10, descent 3 and a space 4 px wide
   * give 17 px per row, so 34 px for two rows.
   */
  public void prepare(Graphics g) {
    if (chart() == null)
      return;
    // Must precede the height calculation because maxRowCount is the multiplier.
    orderRowCounts();
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    FontMetrics fontMetrics = g.getFontMetrics(getFont());
    markHeight = fontMetrics.stringWidth(" ");
    height = fontMetrics.getAscent() + fontMetrics.getDescent() + markHeight;
    if (labelRotation != 0) {
      // Added before the row multiplication, so every row gets room for rotated text.
      maxRotatedLabelHeight = computeRotatedLabelHeight(g);
      height += maxRotatedLabelHeight;
    }
    height *= maxRowCount;

    if (title != null) {
      // A new painter each time picks up the current title text.
      titlePainter = new TextPainter(title);
      titlePainter.setMargin(0);
      // TITLE_POSITION_BELOW gives the title its own band, added to the reserved height.
      if (style.getFlag("title", "position") == TITLE_POSITION_BELOW) {
        g.setFont(style.getFont("title"));
        g.setColor(style.getColor("title"));
        height += titlePainter.getMinimumSize(g).height;
      }
    }
  }

  /**
   * Draw axis labels
   * 
   * @param g2
   *          graphics to draw on
   * @param labelLayout
   *          label layount algorithm
   */
  public void drawLabels(Graphics g2, LinearLabelLayouter labelLayout) {
    // Rotated labels are not supported with multi-line layout; nothing is drawn in that case, not
    // even ticks.
    if (labelLayout instanceof MultiLineLabelLayouter) {
      if (labelRotation != 0)
        return;
    }

    // Local copy so tick lengths can halve per sub scale without touching the field; label offsets
    // below still use the field.
    int markHeight = this.markHeight;

    Font parentFont = getFont();
    Font font = getFont();
    chart().validate(g2);

    g2.setColor(style.getForeground("ticks") == null ? style.getForeground() : style
        .getForeground("ticks"));
    ObjectArray labels = new ObjectArray();
    Point p = new Point();
    Point2D point = new Point2D();
    lt.selmera.chart.Projector projector = chart().projector();
    // Projecting the unit range gives the pixel span of the axis; min.x and max.x bound every tick
    // drawn.
    Point min = projector.project(new Point2D(0, 0));
    Point max = projector.project(new Point2D(1, 1));
    Rectangle r = getBounds();
    boolean tooSmallSpace = false;
    int lastMarkCount = 0;
    AxisScale scale = mapper.getScale();
    int level = 1;
    // smart labeling: walk the scale and its sub scales while marks have room
    while (scale != null) {
      FontMetrics fontMetrics = g2.getFontMetrics(font);
      // Stops descending once mark spacing would fall to minTickSpacing or less. Example: a 400 px
      // span with 19 marks gives 400 / 20 = 20 px, so a minTickSpacing of 20 stops here.
      // Multi-line layouters skip this check.
      if ((double) (max.x - min.x) / (scale.getMarkCount() + 1) <= minTickSpacing
          && !(labelLayout instanceof MultiLineLabelLayouter)) {
        break;
      }

      // A sub scale with more than two marks beyond the previous level's visible count makes its
      // ticks shorter.
      if (lastMarkCount != 0 && scale.getMarkCount() > lastMarkCount + 2) {
        tooSmallSpace = true;
      }

      // Halves the tick at each crowded level, e.g. 8, 4, 2; the check after the mark loop then
      // ends the walk.
      if (tooSmallSpace) {
        markHeight /= 2;
      }
      if (markHeight <= 1) {
        markHeight = 1;
      }

      // Records the deepest scale that actually got ticks.
      finestVisibleScale = scale;
      int markCount = 0;
      // Marks are visited from last to first; one left of the axis start ends the level, as if the
      // marks before it lay further left, while ones past the right end are only skipped.
      for (int i = scale.getMarkCount() - 1; i >= 0; i--) {
        point.x = scale.mapMark(i);
        projector.project(point, p);
        String label = scale.getLabelAt(i, chart().getLocale());
        if (p.x < min.x)
          break;
        if (p.x > max.x)
          continue;
        if (getTickOrientation() == TICK_ORIENTATION_BELOW)
          g2.drawLine(p.x, r.y, p.x, r.y + markHeight);
        else
          g2.drawLine(p.x, r.y, p.x, r.y - markHeight);
        markCount++;

        if (label != null) {
          int w;
          // Compares version strings as text; runtimes whose version sorts before "1.4" measure
          // through SpecialSymbols instead.
          if (System.getProperty("java.version").compareTo("1.4") < 0) {
            // Label width includes one tick length of padding.
            w = SpecialSymbols.getStringWidth(fontMetrics, label) + this.markHeight;
          } else {
            w = fontMetrics.stringWidth(label) + this.markHeight;
          }
          Label l;
          // Level placement is also used when rotation is requested but the graphics is not a
          // Graphics2D.
          if (labelRotation == 0 || !Graphics2DFallback.strategy.isGraphics2D(g2)) {
            int ww = w;
            // Centred labels are clipped at the right edge of the bounds. Example: right edge 500,
            // tick at 490, w 40: the label starts at 470 and ww = 500 - 490 + 20 = 30, ending at
            // 500.
            if (p.x + w / 2 > r.x + r.width) {
              ww = r.x + r.width - p.x + w / 2;
            }
            l = new Label(level, new Rectangle(p.x - w / 2, r.y + this.markHeight, ww,
                fontMetrics.getAscent()), font, label);
          } else if (labelRotation < 0) {
            // negative angles: label ends at the mark
            int ww = (int) (w * Math.cos(labelRotation));
            // Clipping the horizontal span also shrinks w, so the height below follows. Example: w
            // 100 at -45 degrees gives ww 70 and height 70; if only 50 px lie left of the tick, ww
            // becomes 50 and w becomes 70.
            if (p.x - ww < r.x) {
              ww = p.x - r.x;
              w = (int) (ww / Math.cos(labelRotation));
            }
            int height = (int) Math.abs(w * Math.sin(labelRotation));
            // Shifted left by half a text line height so the rotated text's line, not its corner,
            // meets the tick.
            l = new RotatedLabel(level, new Rectangle(p.x - ww
                - (fontMetrics.getDescent() + fontMetrics.getAscent()) / 2, r.y + this.markHeight, ww,
                height), font, label);
            ((RotatedLabel) l).setAngle(labelRotation);
          } else {
            // positive angles: label starts at the mark
            int ww = (int) (w * Math.cos(labelRotation));
            // Same clipping as the negative case, but against the right edge, since the label runs
            // rightward from the tick.
            if (p.x + ww > r.x + r.width) {
              ww = r.x + r.width - p.x;
              w = (int) (ww / Math.cos(labelRotation));
            }
            int height = (int) Math.abs(w * Math.sin(labelRotation));
            l = new RotatedLabel(level, new Rectangle(p.x
                + (fontMetrics.getDescent() + fontMetrics.getAscent()) / 2, r.y + this.markHeight, ww,
                height), font, label);
            ((RotatedLabel) l).setAngle(labelRotation);
          }
          // Labels from every level are collected together; the stored level lets the layouter
          // rank them.
          labels.addElement(l);
        }
      }

      // Once ticks are 2 px or shorter no finer level is tried.
      if (markHeight <= 2) {
        break;
      }
      // Marks the next level as crowded when this level showed more marks than the previous one,
      // unless this is the first level with only one mark.
      tooSmallSpace = (markCount > lastMarkCount) && ((lastMarkCount != 0) || (markCount > 1));
      lastMarkCount = markCount;
      // The layouter's maximum level caps how many sub scales are labelled.
      if (level + 1 > labelLayout.getMaxLevel()) {
        break;
      }
      scale = scale.getSubScale();
      if (markCount > 2) {
        font = parentFont;
      }
      level++;
    }

    Label[] lbl = new Label[labels.size()];
    labels.toArray(lbl);

    // layout labels
    labelLayout.layout(lbl);

    // For multi-line layout, ticks are drawn once per laid out label in addition to the ones drawn
    // above.
    if (labelLayout instanceof MultiLineLabelLayouter) {
      drawTicks(lbl, g2);
    }
    // Labels at the deepest level the layouter allows are painted in the axis font.
    int maxLevel = labelLayout.getMaxLevel();
    for (int i = 0; i < lbl.length; i++) {
      if (lbl[i] != null && lbl[i].level == maxLevel) {
        lbl[i].setFont(parentFont);
      }
    }
    g2.setColor(style.getForeground("label"));
    for (int i = 0; i < lbl.length; i++) {
      if (lbl[i] != null) {
        lbl[i].paint(g2);
      }
    }
  }

  /**
   * Paints the axis line along the top of the bounds, then prepares a private copy of the label
   * layouter and hands it to drawTitle and drawLabels in that order.
   */
  public void draw(Graphics g) {
    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    lt.selmera.chart.Projector projector = chart().projector();

    Point p1 = projector.project(new Point2D(0, 0));
    Point p2 = projector.project(new Point2D(1, 1));
    Rectangle r = getBounds();

    // draw axis line
    Graphics2DFallback.strategy.setStroke(g, style.getStroke());
    g.setColor(style.getForeground("axis") == null ? style.getForeground() : style
        .getForeground("axis"));
    // The line spans the projected x range of 0 to 1 at the top edge of the bounds.
    g.drawLine(p1.x, r.y, p2.x, r.y);
    // The axis stroke is reset before ticks and labels are drawn.
    Graphics2DFallback.strategy.setStroke(g, null);

    // Cloning keeps the range and width settings below from altering the shared layouter.
    LinearLabelLayouter layout = (LinearLabelLayouter) getLabelLayout().clone();
    layout.setVisibleRange(r.x, r.x + r.width);
    if (layout instanceof MultiLineLabelLayouter) {
      ((MultiLineLabelLayouter) layout).setMinRowCount(minRowCount);
      ((MultiLineLabelLayouter) layout).setMaxRowCount(maxRowCount);

      // The preferred label width is the pixel distance between the first two marks; only the x of
      // each projected point is used. Example: if marks map to x 90 and 130, each label gets 40
      // px.
      AxisScale scale = mapper.getScale();
      if (scale.getMarkCount() >= 2) {
        double v1 = scale.mapMark(0);
        double v2 = scale.mapMark(1);
        p1 = projector.project(new Point2D(v2, 0));
        p2 = projector.project(new Point2D(v1, 1));
        int preferredWidth = p1.x - p2.x;
        ((MultiLineLabelLayouter) layout).setPreferredLabelWidth(preferredWidth);
      }
    }

    // The title goes first because an inline title narrows the layouter's visible range before
    // labels are laid out.
    drawTitle(g, layout);
    drawLabels(g, layout);
  }

  protected int getMarkHeight() {
    return markHeight;
  }

  /**
   * Draws a full-length tick for each labelled mark inside the axis span, walking every scale
   * level and stopping once as many ticks as labels have been drawn; unlike drawLabels, ticks
   * start at the projected y rather than the bounds top.
   */
  protected void drawTicks(LinearLabelLayouter.Label[] labels, Graphics g2) {
    int markHeight = this.markHeight;
    Point p = new Point();
    AxisScale scale;
    Point2D point = new Point2D();

    lt.selmera.chart.Projector projector = chart().projector();
    Point min = projector.project(new Point2D(0, 0));
    Point max = projector.project(new Point2D(1, 1));

    scale = mapper.getScale();
    int tickCount = 0;
    g2.setColor(style.getForeground("ticks") == null ? style.getForeground() : style
        .getForeground("ticks"));
    int level = 1;
    while (scale != null) {
      for (int i = scale.getMarkCount() - 1; i >= 0; i--) {
        point.x = scale.mapMark(i);
        projector.project(point, p);
        String label = scale.getLabelAt(i, chart().getLocale());
        // Marks left of the axis start end the current level, as in drawLabels.
        if (p.x < min.x)
          break;
        // one tick per laid out label
        if (p.x <= max.x && label != null && tickCount < labels.length) {
          if (getTickOrientation() == TICK_ORIENTATION_BELOW)
            g2.drawLine(p.x, p.y, p.x, p.y + markHeight);
          else
            g2.drawLine(p.x, p.y, p.x, p.y - markHeight);
          tickCount++;
        }
      }
      scale = scale.getSubScale();
      level++;
    }
  }

  /**
   * Set alignment for title text
   *
   * @param align
   *          - <code>TITLE_ALIGNMENT_LEFT</code>,
   *          <code>TITLE_ALIGNMENT_CENTER</code> or
   *          <code>TITLE_ALIGNMENT_RIGHT</code>
   */
  public void setHorizontalTitleAlignment(int align) {
    horizontalTitleAlignment = align;
  }

  /**
   * Returns title text alignment
   *
   * @return <code>TITLE_ALIGNMENT_LEFT</code>, <code>TITLE_ALIGNMENT_CENTER</code>
   *         or <code> TITLE_ALIGNMENT_RIGHT</code>
   */
  public int getHorizontalTitleAlignment() {
    return horizontalTitleAlignment;
  }

  /**
   * Set alignment for title text
   *
   * @param align
   *          - <code>TITLE_ALIGNMENT_TOP</code>,
   *          <code>TITLE_ALIGNMENT_CENTER</code> or
   *          <code>TITLE_ALIGNMENT_BOTTOM</code>
   */
  public void setVerticalTitleAlignment(int align) {
    verticalTitleAlignment = align;
  }

  /**
   * Returns title text alignment
   *
   * @return <code>TITLE_ALIGNMENT_TOP</code>, <code>TITLE_ALIGNMENT_CENTER</code>
   *         or <code> TITLE_ALIGNMENT_BOTTOM</code>
   */
  public int getVerticalTitleAlignment() {
    return verticalTitleAlignment;
  }

  protected void drawTitle(Graphics g2, LinearLabelLayouter layouter) {
    if (title != null) {
      g2.setFont(style.getFont("title"));

      g2.setColor(style.getColor("title") == null ? style.getForeground() : style
          .getColor("title"));
      Rectangle bounds = getBounds();
      // An inline title is right-aligned inside the axis bounds, and the label range is shortened
      // by its width so labels end before it.
      if (style.getFlag("title", "position") == TITLE_POSITION_INLINE) {
        // leave room for the title at the right end of the label range
        int x = titlePainter.getMinimumSize(g2).width;
        layouter.setVisibleRange(bounds.x, bounds.x + bounds.width - x);
        titlePainter.setHorizontalAlignment(StylesheetConstants.ALIGN_RIGHT);
      } else {
        int spaceBelowAxis = chart().getBounds().y + chart().getBounds().height - bounds.y;
        // The title band is the bottom part of the bounds; getTitleHeight also rebuilds
        // titlePainter and resets markHeight as a side effect.
        bounds.y = bounds.y + bounds.height - getTitleHeight(g2);
        // Subtracting the tick length leaves only the title text height for the box.
        bounds.height = getTitleHeight(g2) - markHeight;
        int titleTop = chart().getBounds().y + chart().getBounds().height - getHeight();
        FontMetrics fontMetrics = g2.getFontMetrics();
        switch (horizontalTitleAlignment) {
        case TITLE_ALIGNMENT_LEFT:
          titlePainter.setHorizontalAlignment(StylesheetConstants.ALIGN_LEFT);
          break;
        case TITLE_ALIGNMENT_CENTER:
          titlePainter.setHorizontalAlignment(StylesheetConstants.ALIGN_CENTER);
          break;
        case TITLE_ALIGNMENT_RIGHT:
          titlePainter.setHorizontalAlignment(StylesheetConstants.ALIGN_RIGHT);
          break;
        default:
          titlePainter.setHorizontalAlignment(StylesheetConstants.ALIGN_CENTER);
        }
        switch (verticalTitleAlignment) {
        case TITLE_ALIGNMENT_CENTER:
          // Centre alignment moves the box down by one leading plus half the descent of the title
          // font.
          bounds.y += (2 * fontMetrics.getLeading() + fontMetrics.getDescent()) / 2;
          break;
        case TITLE_ALIGNMENT_TOP:
          bounds.y -= fontMetrics.getLeading();
          break;
        case TITLE_ALIGNMENT_BOTTOM:
          bounds.y += fontMetrics.getLeading() + fontMetrics.getDescent();
          break;
        default:
          // Only unknown values change the painter's vertical alignment; the three known ones
          // leave it as set before.
          titlePainter.setVerticalAlignment(StylesheetConstants.ALIGN_BOTTOM);
        }

        lt.selmera.chart.Projector projector = chart().projector();
        Point min = projector.project(new Point2D(0, 0));
        Point max = projector.project(new Point2D(1, 1));
        // Horizontally the title spans the plotted range, so left or right alignment follows the
        // axis line, not the full bounds.
        bounds.x = min.x;
        bounds.width = max.x - min.x;
      }
      titlePainter.paint(g2, bounds);
    }
  }

  /**
   * Example: min 0 and max -1 become 1 and 1; min 3 and max 2 become 3 and 3.
   */
  protected void orderRowCounts() {
    if (minRowCount < 1)
      minRowCount = 1;
    if (maxRowCount < minRowCount)
      maxRowCount = minRowCount;
  }

  /**
   * Repeats drawLabels' level walk without drawing, using a projector over the whole chart bounds,
   * then lays the rotated labels out and returns the tallest vertical extent. It also sets
   * finestVisibleScale and the maxRotatedLabelHeight field.
   */
  private int computeRotatedLabelHeight(Graphics g2) {
    int markHeight = this.markHeight;

    Font parentFont = getFont();
    Font font = getFont();

    LinearLabelLayouter lbl = (LinearLabelLayouter) getLabelLayout().clone();

    ObjectArray labels = new ObjectArray();

    Point p = new Point();
    Point2D point = new Point2D();

    SimpleProjector2D projector = new SimpleProjector2D();
    projector.setProjectionArea(chart().getBounds());
    Point min = projector.project(new Point2D(0, 0));
    Point max = projector.project(new Point2D(1, 1));

    // Without Graphics2D labels are painted level, so one font ascent is enough.
    if (!Graphics2DFallback.strategy.isGraphics2D(g2)) {
      maxRotatedLabelHeight = g2.getFontMetrics(font).getAscent();
      return maxRotatedLabelHeight;
    }

    boolean tooSmallSpace = false;
    int lastMarkCount = 0;
    AxisScale scale = mapper.getScale();
    Rectangle chartsBounds = chart().getBounds();
    int level = 1;
    while (scale != null) {
      FontMetrics fontMetrics = g2.getFontMetrics(font);
      if ((double) (max.x - min.x) / (scale.getMarkCount() + 1) <= minTickSpacing) {
        break;
      }

      if (lastMarkCount != 0 && scale.getMarkCount() > lastMarkCount + 2)
        tooSmallSpace = true;
      if (tooSmallSpace)
        markHeight /= 2;
      if (markHeight <= 1)
        markHeight = 1;
      finestVisibleScale = scale;
      int markCount = 0;
      for (int i = scale.getMarkCount() - 1; i >= 0; i--) {
        point.x = scale.mapMark(i);
        projector.project(point, p);
        String label = scale.getLabelAt(i, chart().getLocale());
        if (p.x < min.x)
          break;
        if (p.x > max.x)
          continue;
        markCount++;
        if (label != null) {
          int w = fontMetrics.stringWidth(label) + this.markHeight;
          int ww = (int) (w * Math.cos(labelRotation));
          RotatedLabel l;
          if (labelRotation < 0) {
            if (p.x - ww < chartsBounds.x) {
              ww = p.x - chartsBounds.x;
              w = (int) Math.abs(ww / Math.cos(labelRotation));
            }
            // Equal to |w sin(angle)|. Example: w 60 at 30 degrees gives ww 51 and h = sqrt(3600 -
            // 2601), about 31.
            int h = (int) Math.sqrt((double) (w * w) - ww * ww);
            l = new RotatedLabel(level, new Rectangle(p.x - ww, p.y + this.markHeight, ww, h), font,
                label);
          } else {
            if (p.x + ww > chartsBounds.x + chartsBounds.width) {
              ww = chartsBounds.x + chartsBounds.width - p.x;
              w = (int) (ww / Math.cos(labelRotation));
            }
            int h = (int) Math.sqrt((double) (w * w) - ww * ww);
            l = new RotatedLabel(level, new Rectangle(p.x, p.y + this.markHeight, ww, h), font, label);
          }
          l.setAngle(labelRotation);
          labels.addElement(l);
        }
      }

      if (markHeight <= 2) {
        break;
      }
      tooSmallSpace = markCount > lastMarkCount && (lastMarkCount != 0 || markCount > 1);
      lastMarkCount = markCount;
      if (level + 1 > lbl.getMaxLevel()) {
        break;
      }
      scale = scale.getSubScale();
      if (markCount > 2) {
        font = parentFont;
      }
      level++;
    }

    Label[] lbls = new Label[labels.size()];
    labels.toArray(lbls);
    // The visible range is the whole chart width, matching the projector above.
    lbl.setVisibleRange(chartsBounds.x, chartsBounds.x + chartsBounds.width);
    lbl.layout(lbls);

    int maxHeight = 0;
    for (int i = 0; i < labels.size(); i++) {
      if (lbls[i] != null) {
        maxHeight = Math.max(lbls[i].endPosY() - lbls[i].startPosY(), maxHeight);
      }
    }
    maxRotatedLabelHeight = maxHeight;
    return maxHeight;
  }

  /**
   * Returns the tick length, measured as a space in the key label font, plus the title's minimum
   * height when the title sits below the axis. Example: a 4 px space and a 15 px title give 19.
   * Overwrites markHeight and titlePainter.
   */
  public int getTitleHeight(Graphics g) {

    Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
    markHeight = g.getFontMetrics(getKeyLabelFont()).stringWidth(" ");
    int height = markHeight;

    if (title != null) {
      titlePainter = new TextPainter(title);
      titlePainter.setMargin(0);
      if (style.getFlag("title", "position") == TITLE_POSITION_BELOW) {
        g.setFont(style.getFont("title"));
        height += titlePainter.getMinimumSize(g).height;
      }
    }
    return height;
  }

  /*
   * helper label class
   */
  private static class Label implements LinearLabelLayouter.Label {
    Rectangle bounds;

    String text;

    int level, preferredWidth, offset = 0;

    Font font;

    static String ellipsis = "...";

    Label(int level, Rectangle r, Font font, String text) {
      bounds = r;
      this.level = level;
      this.text = text;
      this.font = font;
      // Text is fitted to the full bounds width until the layouter sets a preferred width.
      preferredWidth = r.width;
    }

    public void setFont(Font font) {
      this.font = font;
    }

    public void setPreferredWidth(int w) {
      preferredWidth = w;
    }

    public void moveTo(int p) {
      bounds.x = p - bounds.width / 2;
    }

    public void moveToY(int p) {
      bounds.y = p;
    }

    public int startPosY() {
      return bounds.y;
    }

    public int endPosY() {
      return bounds.y + bounds.height;
    }

    public void paint(Graphics g) {
      paintText(g, bounds);
    }

    public int level() {
      return level;
    }

    public String getText() {
      return text;
    }

    public int position() {
      return bounds.x + bounds.width / 2;
    }

    public int startPos() {
      return bounds.x;
    }

    public int endPos() {
      return bounds.x + bounds.width;
    }

    /**
     * Centres a box of preferredWidth inside the bounds, shortens the text to fit it, and draws it
     * centred horizontally with the baseline near the vertical middle, one pixel to the right.
     */
    protected void paintText(Graphics g2, Rectangle r) {
      Rectangle textRect = new Rectangle(r);
      textRect.x = r.x + (r.width - preferredWidth) / 2;
      textRect.width = preferredWidth;
      g2.setFont(font);
      FontMetrics fm = g2.getFontMetrics();
      String t = fitText(text, fm, textRect.width);

      g2.drawString(t, textRect.x + (textRect.width - fm.stringWidth(t)) / 2 + 1, textRect.y
          + fm.getAscent() / 2 + textRect.height / 2 - fm.getDescent() / 2);
    }

    /*
     * shortens the text with a trailing ellipsis until it fits into w
     */
    protected String fitText(String text, FontMetrics fons, int w) {
      // Returns a copy of the text when it fits; otherwise adds characters while prefix width plus
      // ellipsis width stays strictly below w, then appends the ellipsis. Example: w 30, ellipsis
      // 9 px, 6 px characters: three characters (18 + 9 = 27) fit, a fourth (33) does not. If no
      // character fits, only the ellipsis is returned.
      String str = "";
      if (text.length() != 0)
        if (fons.stringWidth(text) > w) {
          int offs = fons.stringWidth(ellipsis);
          boolean fits = true;
          for (int i = 0; i < text.length() && fits; i++) {
            String nstr = text.substring(i, i + 1);
            if (fons.stringWidth(str.concat(nstr)) + offs < w) {
              str = str.concat(nstr);
            } else {
              fits = false;
            }
          }
          return str.concat(ellipsis);
        }
      return new String(text);
    }

  }

  /**
   * Label drawn at an angle; unlike the base class its position is the left edge of the bounds, so
   * moveTo places that edge on the given x.
   */
  private class RotatedLabel extends Label {

    protected double angle = 0;
    private String str;

    public RotatedLabel(int level, Rectangle r, Font font, String text) {
      super(level, r, font, text);
      str = "...";
    }

    public void setAngle(double angle) {
      this.angle = angle;
    }

    public double getAngle() {
      return angle;
    }

    public int position() {
      return bounds.x;
    }

    public void moveTo(int p) {
      bounds.x = p;
    }

    public int endPos() {
      // Above 13 degrees either way, the footprint along the axis is taken as font size /
      // sin(angle), the horizontal run of one text line. Example: size 12 at 45 degrees gives 16
      // px.
      if (Math.abs(180 * angle / Math.PI) > 13) {
        double a = font.getSize() / Math.sin(angle);
        return bounds.x + Math.abs((int) a);
      }
      return bounds.x + bounds.width;
    }

    /**
     * Same truncation rule as the base class, using this label's own ellipsis string.
     */
    protected String fitText(String text, FontMetrics fons, int w) {
      String str = "";
      if (text.length() != 0)
        if (fons.stringWidth(text) > w) {
          int offs = fons.stringWidth(this.str);
          boolean fits = true;
          for (int i = 0; i < text.length() && fits; i++) {
            String nstr = text.substring(i, i + 1);
            if (fons.stringWidth(str.concat(nstr)) + offs < w) {
              str = str.concat(nstr);
            } else {
              fits = false;
            }
          }
          return str.concat(this.str);
        }
      return new String(text);
    }

    protected void paintText(Graphics g2, Rectangle r) {
      // Without Graphics2D rotated labels are not painted at all.
      if (!Graphics2DFallback.strategy.isGraphics2D(g2))
        return;

      Graphics2D g = (Graphics2D) g2;

      Rectangle textRect = new Rectangle(r);
      textRect.width = preferredWidth;

      g.setFont(font);
      FontMetrics fm = g.getFontMetrics();
      // The text is fitted to the box diagonal, the length it has when drawn corner to corner.
      int diag = (int) Math.sqrt(textRect.width * textRect.width + textRect.height
          * textRect.height);
      String t = fitText(text, fm, diag);
      if (angle > 0) {

        // p1-----p2
        // |
        // |
        // p0-----p3
        Point p0 = new Point(textRect.x, textRect.y + textRect.height);
        Point p1 = new Point(textRect.x, textRect.y);
        Point p2 = new Point(textRect.x + textRect.width, textRect.y + textRect.height);
        Point p3 = new Point(textRect.x + textRect.width, textRect.y);
        // Positive angles turn about the top-left corner; rotating back afterwards leaves later
        // drawing unrotated.
        g.rotate(angle, p1.x, p1.y);
        g.drawString(t, p1.x, p1.y + fm.getAscent());
        g.rotate(-angle, p1.x, p1.y);
      } else {
        // p1-----p2
        // |
        // |
        // p0-----p3
        Point p0 = new Point(textRect.x, textRect.y + textRect.height);
        Point p1 = new Point(textRect.x, textRect.y);
        Point p2 = new Point(textRect.x + textRect.width, textRect.y + textRect.height);
        Point p3 = new Point(textRect.x + textRect.width, textRect.y);
        // Negative angles turn about the bottom-left corner so the text rises from there.
        g.rotate(angle, p0.x, p0.y);
        g.drawString(t, p0.x, p0.y + fm.getAscent());
        g.rotate(-angle, p0.x, p0.y);
      }
    }
  }
}
