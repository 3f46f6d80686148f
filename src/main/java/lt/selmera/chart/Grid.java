/*
 * Draws a chart's background plane and its grid lines. The unit square of a PlaneMapper is
 * projected into a polygon that is filled and optionally outlined, and lines are then drawn across
 * it at the marks of the y and x scales. Colours, stroke, rendering hints, composite and the
 * outline flag come from the style tagged "grid". A depth per axis limits how many nested
 * sub-scales receive lines.
 */
package lt.selmera.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;

import lt.selmera.chart.chart2D.Axis2D;
import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.util.Graphics2DFallback;

public class Grid extends AbstractChartObject {

  public static final int OUTLINE_NONE = 0;
  public static final int OUTLINE_DRAW = 1;
  protected final PlaneMapper mapper;
  protected final AxisMapper xMapper;
  protected final AxisMapper yMapper;
  protected int xDepth;
  protected int yDepth;

  public Grid(PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
    // Both depths start at 1, so only the top-level scale of each axis gets lines until a setter
    // raises them.
    this.xDepth = 1;
    this.yDepth = 1;
    this.style.setTag("grid");
    this.mapper = mapper;
    this.xMapper = xMapper;
    this.yMapper = yMapper;
  }

  public Grid(Axis2D xAxis, Axis2D yAxis) {
    // A null axis gives a null mapper, and draw then draws no lines in that direction; the plane
    // mapper is always a new PlaneMapper2D.
    this(new PlaneMapper2D(), xAxis == null ? null : xAxis.getMapper(), yAxis == null ? null : yAxis.getMapper());
  }

  /**
   * A depth of zero or less draws no lines at x marks; each further level allows one more
   * sub-scale.
   */
  public void setXGridDepth(int depth) {
    this.xDepth = depth;
  }

  public void setYGridDepth(int depth) {
    this.yDepth = depth;
  }

  public void setGridColor(Color color) {
    this.style.setForeground(color);
  }

  public void setFillColor(Color color) {
    this.style.setBackground(color);
  }

  public Color getGridColor() {
    return this.style.getForeground();
  }

  public Color getFillColor() {
    return this.style.getBackground();
  }

  public void draw(Graphics context) {
    boolean debugMode = Stylesheet.debugMode;
    Graphics2DFallback.strategy.setHints(context, this.style.getRenderingHints());
    // Antialiasing is turned off after the style hints are applied, so in draft mode this setting
    // takes precedence over the hints.
    if (this.chart().isDraftMode()) {
      Graphics2DFallback.strategy.setAntialiasing(context, false);
    }
    Color fillColor = this.getFillColor();
    Color gridColor = this.getGridColor();
    Graphics2DFallback.strategy.setStroke(context, this.style.getStroke());
    Projector projector = this.chart().projector();
    // mapperRef, taken at the origin, is passed to every later map call; the corners (0,0), (0,1),
    // (1,1), (1,0) are added in this order so the polygon runs around the plane's edge without
    // crossing itself.
    NormalizedPoint mapperRef = this.mapper.map(0.0D, 0.0D);
    Point p1 = projector.project(this.mapper.map(0.0D, 0.0D, mapperRef));
    Point p2 = projector.project(this.mapper.map(0.0D, 1.0D, mapperRef));
    Point p3 = projector.project(this.mapper.map(1.0D, 1.0D, mapperRef));
    Point p4 = projector.project(this.mapper.map(1.0D, 0.0D, mapperRef));
    Polygon polygon = new Polygon();
    polygon.addPoint(p1.x, p1.y);
    polygon.addPoint(p2.x, p2.y);
    polygon.addPoint(p3.x, p3.y);
    polygon.addPoint(p4.x, p4.y);
    if (fillColor != null) {
      // The style composite applies only to the fill and is reset with null before the outline and
      // lines are drawn.
      Graphics2DFallback.strategy.setComposite(context, this.style.getComposite());
      context.setColor(fillColor);
      context.fillPolygon(polygon);
      Graphics2DFallback.strategy.setComposite(context, null);
    }

    // With OUTLINE_NONE or any value other than OUTLINE_DRAW, no outline is drawn.
    if (this.style.getFlag("grid", "outline") == OUTLINE_DRAW) {
      context.setColor(gridColor);
      context.drawPolygon(polygon);
    }

    // p5 and p6 are created once and passed to every project call for the lines.
    Point p5 = new Point();
    Point p6 = new Point();
    context.setColor(gridColor);
    // lines are drawn for the scale and its sub-scales, down to the grid depth,
    // while a scale has no more than 5 marks
    AxisScale xTier;
    yLines:
    {
      // With debugMode off, each y tier gets a line from x=0 to x=1 at every mark, starting from
      // the last index, and the pass moves to getSubScale only while the tier has at most 5 marks
      // and depth+1 is below yDepth. Example: with yDepth 2, a scale with 4 marks draws 4 lines
      // and then lines at its sub-scale's marks; a scale with 6 marks stops after its own 6 lines.
      if (this.yMapper != null) {
        AxisScale tier = this.yMapper.getScale();
        int depth = 0;
        boolean checkTier = !debugMode;

        tiers:
        while (true) {
          if (!checkTier) {
            int index = tier.getMarkCount() - 1;
            boolean checkIndex = !debugMode;

            while (true) {
              AxisScale current;
              if (checkIndex) {
                if (index >= 0) {
                  checkIndex = false;
                  continue;
                }
                current = tier;
                if (!debugMode) {
                  if (current.getMarkCount() > 5 || depth + 1 == this.yDepth) {
                    break;
                  }
                  tier = tier.getSubScale();
                  ++depth;
                  checkTier = true;
                  continue tiers;
                }
              } else {
                current = tier;
              }
              double value = current.mapMark(index);
              projector.project(this.mapper.map(0.0D, value, mapperRef), p5);
              projector.project(this.mapper.map(1.0D, value, mapperRef), p6);
              context.drawLine(p5.x, p5.y, p6.x, p6.y);
              --index;
              checkIndex = true;
            }
            break;
          }

          // The depth test comes before the null test, so a yDepth of zero or less draws no y
          // lines, and a null scale or sub-scale ends the y pass.
          if (depth >= this.yDepth) {
            break;
          }
          // xTier holds the current y tier only briefly; it receives the x scale once the y pass
          // ends.
          xTier = tier;
          if (debugMode) {
            break yLines;
          }
          if (xTier == null) {
            break;
          }
          checkTier = false;
        }
      }

      // Without an x mapper, drawing ends after the y lines.
      if (this.xMapper == null) {
        return;
      }
      xTier = this.xMapper.getScale();
    }

    int depth = 0;
    boolean checkTier = !debugMode;

    // The x pass follows the same rule, drawing lines from y=0 to y=1 at the x marks of each tier
    // it reaches.
    while (true) {
      if (checkTier) {
        if (depth < this.xDepth && xTier != null) {
          checkTier = false;
          continue;
        }
        break;
      }

      int index = xTier.getMarkCount() - 1;
      boolean checkIndex = !debugMode;

      while (true) {
        AxisScale current;
        if (checkIndex) {
          if (index >= 0) {
            checkIndex = false;
            continue;
          }
          current = xTier;
          if (!debugMode) {
            // A tier with more than 5 marks, or one that reaches xDepth, ends the whole method
            // here.
            if (current.getMarkCount() > 5 || depth + 1 == this.xDepth) {
              return;
            }
            xTier = xTier.getSubScale();
            ++depth;
            checkTier = true;
            break;
          }
        } else {
          current = xTier;
        }
        double value = current.mapMark(index);
        projector.project(this.mapper.map(value, 0.0D, mapperRef), p5);
        projector.project(this.mapper.map(value, 1.0D, mapperRef), p6);
        context.drawLine(p5.x, p5.y, p6.x, p6.y);
        --index;
        checkIndex = true;
      }
    }

  }
}
