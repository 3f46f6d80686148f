/*
 * Draws a vertical marker at the normalized x position of level, running across the plane from y =
 * 1 to y = 0, with an optional label. The label's height along the line comes from the style's
 * label position, and its painter from the label orientation. Its box is centered on that point,
 * clamped to the line's vertical extent and, when aligned left or right, to the plane's side edge,
 * then optionally backed by a fill.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.Projector;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.chart.util.Rotated90TextPainter;
import lt.selmera.util.TextPainter;

public class VerticalMarkerLine extends MarkerLine {
    public VerticalMarkerLine(PlaneMapper mapper, AxisMapper axisMapper) {
        super(mapper, axisMapper);
    }

    public VerticalMarkerLine(Axis2DX axis) {
    	this(new PlaneMapper2D(), axis.getMapper());
    }
    
    public void draw(Graphics g) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
         
        // Hints and stroke are set before this check, so they stay set on g even when nothing is
        // drawn.
        if (level == null) {
            return;
        }

        double p = axisMapper.map(level);
        // A level mapping outside [0, 1] draws neither the line nor the label.
        if ((p < 0) || (p > 1)) {
            return;
        }

        Projector projector = chart().projector();

        Point p1 = projector.project(mapper.map(p, 1));
        Point p2 = projector.project(mapper.map(p, 0));

        g.setColor(style.getForeground());
        g.drawLine(p1.x, p1.y, p2.x, p2.y);

        if (label != null) {
            g.setFont(style.getFont());
            Double indentPercent = (Double)style.getObject("label", "position");

            // indentPercent is the label's normalized y; the projected point is the anchor the
            // label box is centered on.
            Point pText = projector.project(mapper.map(p, indentPercent.doubleValue()));
            TextPainter painter;

            // vertical orientation: text rotated by 90 degrees
            if ((style.getFlag("label", "orientation") == ORIENTATION_VERTICAL)
                    && (System.getProperty("java.version").compareTo("1.2") >= 0)
                    && (System.getProperty("java.version").compareTo("1.9") <= 0)) {
                // proceed only for JDK 1.2 to 1.9

                painter = new Rotated90TextPainter(label);
            }
            else {
                painter = new TextPainter(label);
            }
            painter.setVerticalMargin(0);
            painter.setHorizontalMargin(30);

            // painter gives us rectangle near to ideal
            Dimension d = painter.getMinimumSize(g);

            // make requirements
            Rectangle r = new Rectangle(
                pText.x - d.width / 2, pText.y - d.height / 2, d.width, d.height);

            int indent = style.getFlag("label", "alignment");

            // adjust to ensure that it is placed correctly
            // can't go outside Y
            if (r.y < p1.y) {
                r.y = p1.y;
            }
            if ((r.y + r.height) > p2.y) {
                r.y = p2.y - r.height;
            }

            // ALIGN_LEFT puts the label left of the line and ALIGN_RIGHT right of it, with a
            // 2-pixel gap from the line. Other values keep it centered on the line.
            switch (indent) {
            case ALIGN_LEFT:
                // left of the line
                r.x -= d.width / 2 + 2;
                // pText is reused for the plane's left edge at the label height, and a box that
                // would cross that edge is moved back inside it.
                projector.project(mapper.map(0, indentPercent.doubleValue()), pText);
                if (r.x < pText.x) {
                    r.x = pText.x;
                }
                break;

            case ALIGN_RIGHT:
                // right of the line
                r.x += d.width / 2 + 2;
                // Likewise, the box's right side is kept within the plane's right edge.
                projector.project(mapper.map(1, indentPercent.doubleValue()), pText);
                if ((r.x + r.width) > pText.x) {
                    r.x = pText.x - r.width;
                }
                break;
            }

            // The box is filled only when the style gives a label background; the text then uses
            // the label foreground.
            Color background = style.getBackground("label");

            if (background != null) {
                g.setColor(background);
                g.fillRect(r.x, r.y, r.width, r.height);
            }

            g.setColor(style.getForeground("label"));

            painter.paint(g, r);
        }
    }
}
