/*
 * Vertical chart axis: it measures labels and title to report a width, then draws the axis line,
 * ticks for a scale and its successively finer sub-scales, and labels spaced by a
 * LinearLabelLayouter. prepare must run before draw, since it sets the width, tick space and
 * insets and creates the title painter. draw paints the line, clones the style's layouter, lets
 * drawTitle shrink its range around an inline title, and drawLabels collects, places and paints
 * the labels. Positions given to the layouter are negated screen y, so they grow upward.
 */
package lt.selmera.chart.chart2D;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Projector;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.chart.util.TextLabelBase;
import lt.selmera.util.ObjectArray;
import lt.selmera.util.SpecialSymbols;
import lt.selmera.util.TextPainter;

public class Axis2DY extends Axis2D {

    /**
     * When true the axis line sits on the left edge of the bounds with ticks, labels and title to
     * its right; otherwise the line is on the right edge and they extend left.
     */
    protected boolean alignRight;

    private TextPainter titlePainter;

    private int axisWidth;
    /**
     * Width of a space in the axis font; it is the first-level tick length and the gap between the
     * axis line and the labels.
     */
    private int spaceWidth;

    /**
     * Half the font ascent plus one, reported as top and bottom insets so the half of a label
     * above the top tick or below the bottom tick still fits.
     */
    private int insetVertical;

    public Axis2DY (AxisMapper axisMapper) {
        super (axisMapper);
    }

    /**
     * With fallbackLayout off, width becomes the widest tick label, measured with
     * SpecialSymbols.getStringWidth when java.version sorts below "1.4" and with
     * FontMetrics.stringWidth otherwise. An inline title raises it to the title's width if that is
     * wider; any other position adds the vertical title's width plus a space.
     */
    public void prepare (Graphics g) {
        boolean compatibilityMode = fallbackLayout;
        if (this.chart() == null)
            return;

        Graphics2DFallback.strategy.setHints (g, this.style.getRenderingHints());

        FontMetrics fontMetrics = g.getFontMetrics (this.getFont());
        AxisScale scale = this.mapper.getScale();

        spaceWidth = fontMetrics.stringWidth (" ");
        int width = 0;
        int index;
        int state;

        if (System.getProperty ("java.version").compareTo ("1.4") < 0) {
            // older runtimes measure the labels with special symbols taken into account
            index = 0;
            int check = compatibilityMode ? 0 : 1;
            while (true) {
                if (check != 0) {
                    if (index >= scale.getMarkCount()) {
                        state = 2;
                        break;
                    }
                    check = 0;
                }
                else {
                    width = Math.max (width, SpecialSymbols.getStringWidth (fontMetrics,
                                      scale.getLabelAt (index, this.chart().getLocale())));
                    index++;
                    check = 1;
                }
            }
        }
        else {
            index = 0;
            state = compatibilityMode ? 0 : 1;
        }

        // States: 0 measures the label at index, 1 advances or moves to 2 once every mark is
        // measured, and 2 handles the title and finishes.
        while (true) {
            String label;
            switch (state) {
                case 0:
                    label = scale.getLabelAt (index, this.chart().getLocale());
                    break;
                case 1:
                    if (index >= scale.getMarkCount()) {
                        state = 2;
                        continue;
                    }
                    state = 0;
                    continue;
                default:
                    label = title;
                    if (!compatibilityMode) {
                        if (label != null) {
                            if (this.style.getFlag ("title", "position") == TITLE_POSITION_INLINE) {
                                this.titlePainter = new TextPainter (title);
                                if (compatibilityMode)
                                    this.titlePainter = Graphics2DFallback.strategy.createVerticalPainter (title);
                            }
                            else {
                                this.titlePainter = Graphics2DFallback.strategy.createVerticalPainter (title);
                            }

                            this.titlePainter.setMargin (0);
                            g.setFont (this.style.getFont ("title"));
                            g.setColor (this.style.getColor ("title"));

                            if (this.style.getFlag ("title", "position") == TITLE_POSITION_INLINE) {
                                width = Math.max (width, this.titlePainter.getMinimumSize (g).width);
                                if (compatibilityMode)
                                    width += titlePainter.getMinimumSize (g).width + spaceWidth;
                            }
                            else
                                width += titlePainter.getMinimumSize (g).width + spaceWidth;
                        }

                        // Worked case: 30-pixel labels, a 12-pixel vertical title and a 4-pixel
                        // space give width 30+12+4 = 46 and axisWidth 46+4+1 = 51, leaving room
                        // for the tick and the line; ascent 12 gives insets of 7.
                        insetVertical = fontMetrics.getAscent() / 2 + 1;
                        axisWidth = width + spaceWidth + 1;
                        return;
                    }
                    break;
            }

            width = Math.max (width, fontMetrics.stringWidth (label));
            index++;
            state = 1;
        }
    }

    public int getWidth() {
        return axisWidth;
    }

    public Insets getPreferredInsets() {
        return new Insets (insetVertical, 0, insetVertical, 0);
    }

    /**
     * Walks the scale from its last mark down, then each finer sub-scale as the next level. It
     * stops when ticks would be too dense, the sub-scale is missing, the tick length is 2 pixels
     * or less after a level, or the layouter's maximum level is reached. Visible marks get a tick
     * and a label box, and the layouter then places the boxes.
     */
    public void drawLabels (Graphics g, LinearLabelLayouter labelLayouter) {
        boolean compatibilityMode = fallbackLayout;

        int axisX = alignRight ? this.getBounds().x :
                                 this.getBounds().x + this.getBounds().width;
        int tickLength = spaceWidth;
        Font visibleLabelFont = this.getFont();
        // First-level labels use the key label font; once a level shows more than two marks, later
        // levels use the normal axis font.
        Font labelFont = this.getKeyLabelFont();

        ObjectArray labelList = new ObjectArray();
        Point P1 = new Point();
        Point2D P = new Point2D (0.0, 0.0);

        Projector projector = this.chart().projector();
        // Value 0 projects to the bottom of the axis and value 1 to the top; screen y grows
        // downward, so zero.y is larger than top.y.
        Point zero = projector.project (new Point2D (0.0, 0.0));
        Point top = projector.project (new Point2D (0.0, 1.0));

        boolean extend = false;
        int last_markNum = 0;

        AxisScale scale = this.mapper.getScale();
        
        g.setColor (this.style.getForeground ("ticks") == null
                        ? this.style.getForeground()
                        : this.style.getForeground ("ticks"));

        int level = 1;
        int state = compatibilityMode ? 0 : 1;

        // walk the marks of each scale from the top down, then continue with the finer sub-scale
        scales:
        while (true) {
            if (state != 0) {
                if (scale != null) {
                    state = 0;
                    continue;
                }
            }
            else {
                FontMetrics fontMetrics = g.getFontMetrics (labelFont);
                // Density check: a 200-pixel axis with 9 marks gives 200/10 = 20 pixels per tick
                // and is drawn with the default spacing of 4; with 60 marks it gives about 3.3 and
                // drawing stops here.
                if (!((double)(zero.y - top.y) / (scale.getMarkCount() + 1) <= minTickSpacing)) {
                    // Either this check or the extend flag left by the previous level halves the
                    // tick length, never below 1: a 4-pixel tick becomes 2, then 1.
                    if (last_markNum != 0 && scale.getMarkCount() > last_markNum + 2)
                        extend = true;

                    if (extend)
                        tickLength /= 2;
                    if (tickLength <= 1)
                        tickLength = 1;

                    // Set before any tick is drawn, so it names the deepest scale that passed the
                    // density check.
                    finestVisibleScale = scale;
                    int visibleMarks = 0;
                    int markNum = scale.getMarkCount() - 1;
                    int markState = compatibilityMode ? 0 : 1;

                    marks:
                    while (true) {
                        int drawState;
                        if (markState != 0) {
                            if (markNum >= 0) {
                                markState = 0;
                                continue;
                            }
                            drawState = 1;
                        }
                        else {
                            P.y = scale.mapMark (markNum);
                            projector.project (P, P1);
                            drawState = 0;
                        }

                        while (true) {
                            if (drawState == 0) {
                                String label = scale.getLabelAt (markNum, this.chart().getLocale());

                                // A mark projected below the axis bottom ends this scale's walk;
                                // marks above the top get no tick or label.
                                if (P1.y > zero.y) {
                                    drawState = 1;
                                    continue;
                                }

                                if (P1.y >= top.y) {
                                    visibleMarks++;
                                    g.drawLine (axisX, P1.y, (alignRight ? axisX + tickLength : axisX - tickLength), P1.y);
                                    if (label != null) {
                                        int labelWidth = fontMetrics.stringWidth (label);
                                        int labelX;
                                        if (alignRight)
                                            labelX = axisX + spaceWidth + 1;
                                        else
                                            labelX = axisX - labelWidth - spaceWidth - 1;
                                        int labelAscent = fontMetrics.getAscent();

                                        // The box starts a space plus one pixel past the line and
                                        // is centred on the tick: with ascent 12 at y 100 it spans
                                        // 93 to 105.
                                        labelList.addElement (new Label (level, new Rectangle (labelX, P1.y - labelAscent / 2 - 1,
                                                                          labelWidth, labelAscent), labelFont, label));
                                    }
                                }
                                markNum--;
                                markState = 1;
                                break;
                            }

                            // Level end with fallbackLayout off: extend is set when this level
                            // showed more marks than the last and either a previous level existed
                            // or more than one mark was seen, so 5 marks after none halve the next
                            // level's tick.
                            if (!compatibilityMode) {
                                if (tickLength <= 2)
                                    break marks;
                                extend = visibleMarks > last_markNum && (last_markNum != 0 || visibleMarks > 1);
                                last_markNum = visibleMarks;
                                if (level + 1 > labelLayouter.getMaxLevel())
                                    break marks;
                                scale = scale.getSubScale();

                                if (visibleMarks > 2)
                                    labelFont = visibleLabelFont;
                                level++;

                                state = 1;
                                continue scales;
                            }
                            drawState = 0;
                        }
                    }
                }
            }
            break;
        }

        Label[] labels = new Label[labelList.size()];
        labelList.toArray (labels);

        // The layouter works on the negated positions each Label reports; entries that are null
        // afterwards are neither refitted nor painted.
        labelLayouter.layout (labels);

        // Labels at this level get the normal axis font, then every non-null label is painted in
        // the style's label colour.
        int maxLevel = labelLayouter.getMaxLevel();
        int labelNum = 0;

        state = compatibilityMode ? 0 : 1;

        while (true) {
            if (state != 0) {
                if (labelNum < labels.length) {
                    state = 0;
                    continue;
                }
                g.setColor (this.style.getForeground ("label"));
                int paintNum = 0;
                if (!compatibilityMode) {
                    int paintState = compatibilityMode ? 0 : 1;
                    while (true) {
                        if (paintState != 0) {
                            if (paintNum < labels.length) {
                                paintState = 0;
                                continue;
                            }
                            if (!compatibilityMode)
                                return;
                        }
                        else if (labels[paintNum] != null) {
                            labels[paintNum].paint (g);
                        }
                        paintNum++;
                        paintState = 1;
                    }
                }
            }
            else if (labels[labelNum] != null && labels[labelNum].labelLevel == maxLevel) {
                labels[labelNum].setFont (visibleLabelFont);
            }
            labelNum++;
            state = 1;
        }
    }

    /**
     * Draws the line from the projection of 0 up to that of 1 with the style's stroke, then resets
     * the stroke so ticks use the default.
     */
    public void draw (Graphics g) {
        Graphics2DFallback.strategy.setHints (g, this.style.getRenderingHints());

        int axisX = alignRight ? this.getBounds().x :
                                 this.getBounds().x + this.getBounds().width;

        Projector projector = this.chart().projector();

        Point origin = projector.project (new Point2D (0.0, 0.0));
        Point end = projector.project (new Point2D (0.0, 1.0));

        Graphics2DFallback.strategy.setStroke (g, this.style.getStroke());
        g.setColor (this.style.getForeground ("axis") == null
                        ? this.style.getForeground()
                        : this.style.getForeground ("axis"));

        g.drawLine (axisX, origin.y, axisX, end.y);
        Graphics2DFallback.strategy.setStroke (g, null);

        Rectangle bounds = this.getBounds();
        // Cloning keeps the style's layouter unchanged when the range is narrowed; bounds at y 10
        // with height 200 give the range -210 to -10.
        LinearLabelLayouter labelLayouter = (LinearLabelLayouter)getLabelLayout().clone();
        labelLayouter.setVisibleRange (-bounds.y - bounds.height, -bounds.y);

        // The title goes first because an inline title removes its strip from the range the labels
        // may use.
        this.drawTitle (g, labelLayouter);
        this.drawLabels (g, labelLayouter);
    }

    /**
     * An inline title sits in the bounds narrowed by the tick space, and the layouter loses the
     * top h pixels so labels stay below it. Any other position, or inline with fallbackLayout on,
     * spans vertically from the projected y of 1 down to that of 0.
     */
    protected void drawTitle (Graphics g, LinearLabelLayouter labelLayouter) {
        if (this.title == null)
            return;
        g.setFont (this.style.getFont ("title"));
        g.setColor (this.style.getColor ("title") == null
                        ? this.style.getForeground()
                        : this.style.getColor ("title"));
        Rectangle bounds = this.getBounds();

        layout: {
            if (style.getFlag ("title", "position") == TITLE_POSITION_INLINE) {
                titlePainter.setHorizontalAlignment (alignRight ? 2 : 3);
                titlePainter.setVerticalAlignment (2);
                bounds.width -= spaceWidth + 1;
                if (alignRight)
                    bounds.x += spaceWidth + 2;
                int h = titlePainter.getMinimumSize (g).height;
                labelLayouter.setVisibleRange (-bounds.y - bounds.height, -bounds.y - h);

                if (!fallbackLayout)
                    break layout;
            }

            titlePainter.setVerticalAlignment (alignRight ? 3 : 2);
            titlePainter.setHorizontalAlignment (1);
            Projector projector = this.chart().projector();
            Point origin = projector.project (new Point2D (0.0, 0.0));
            Point end = projector.project (new Point2D (1.0, 1.0));
            bounds.y = end.y;
            bounds.height = origin.y - end.y;
        }

        titlePainter.paint (g, bounds);
    }

    /**
     * Label box in screen coordinates, exposed to LinearLabelLayouter along one direction: a box
     * at y 95 with height 10 reports position -100, start -105 and end -95. The Y-direction and
     * width methods return zero or do nothing.
     */
    private static class Label extends TextLabelBase implements LinearLabelLayouter.Label {
        int labelLevel;
        Rectangle labelBounds;

        Label (int labelLevel, Rectangle bounds, Font font, String text) {
            super (text, font);

            this.labelBounds = bounds;
            this.labelLevel = labelLevel;
        }

        /**
         * Inverse of position(): moveTo(-120) on a 10-pixel box sets y to 115, centring it at
         * screen y 120.
         */
        public void moveTo (int pos) {
            labelBounds.y = -pos - labelBounds.height / 2;
        }

        public void paint (Graphics g) {
            this.drawText (g, labelBounds);
        }

        public int level() {
            return labelLevel;
        }

        public int position() {
            return -(labelBounds.y + labelBounds.height / 2);
        }

        public int startPos() {
            return -(labelBounds.y + labelBounds.height);
        }

        public int endPos() {
            return -labelBounds.y;
        }

        public void moveToY (int posy) {
        }

        public int startPosY() {
            return 0;
        }

        public int endPosY() {
            return 0;
        }

        public void setPreferredWidth (int width) {
        }
    }
}
