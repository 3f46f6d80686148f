/*
 * Draws the X axis of a 3D chart. It first draws a line from the projected origin to (1,0,0). It
 * then draws one tick and label for each scale mark along the y = 1 edge, and finally the title.
 * Mark positions in the 0..1 range are turned into screen points by the chart's projector.
 */
package lt.selmera.chart.chart3D;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.AxisScale;
import lt.selmera.chart.Projector;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.util.Graphics2DFallback;

public class Axis3DX extends Axis3D {

    /**
     * Constructor with axis mapper
     * 
     * @param mapper The mapper to associate with axis
     */
    public Axis3DX(AxisMapper mapper) {
        super(mapper);
    }
    
    /** Draws the axis */
    public void draw(Graphics g) {
        // In draft mode the line, ticks and title are still drawn, but the tick labels are left
        // out.
        drawAxis(g, !chart().isDraftMode());
    }
    
    private void drawAxis(Graphics g, boolean labels) {
        // This static flag sets where the loop starts. When it is false, the bound is checked
        // before mark 0, and the title is drawn once the marks run out.
        boolean legacy = BarSeries3D.useLegacyPath;
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        final Projector projector = chart().projector();
        final Point p1 = projector.project(new Point3D(0, 0, 0));
        final Point p2 = projector.project(new Point3D(1, 0, 0));
        final Point p3 = new Point();
        final Point p4 = new Point();
        final Point pl = new Point();
        final AxisScale scale = mapper.getScale();
        // The style stroke is used for the main axis line only. It is set to null again before the
        // ticks are drawn.
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
        Graphics2DFallback.strategy.setStroke(g, null);

        g.setFont(getFont());
        FontMetrics metric = g.getFontMetrics();

        final int space = metric.stringWidth(" ");
        int i = 0;
        // alternates between the bounds check and drawing the mark at i
        boolean atBoundsCheck = !legacy;
        while (true) {
            String label;
            if (atBoundsCheck) {
                if (i < scale.getMarkCount()) {
                    atBoundsCheck = false;
                    continue;
                }
                label = this.title;
                if (!legacy) {
                    if (label != null) {
                        g.setFont(style.getFont("title"));
                        // The title anchor sits midway along x, past the tick labels. The title is
                        // moved three spaces right and three spaces down from there.
                        projector.project(new Point3D(.5, 1.05, -0.02), pl);

                        int strlen = g.getFontMetrics().stringWidth(title);
                        g.drawString(title, pl.x - strlen / 2 + space * 3, pl.y + metric.getHeight() * 2 / 3 + space * 3);
                    }
                    return;
                }
            } else {
                label = scale.getLabelAt(i);
            }
            
            int strlen = metric.stringWidth(label);
            // xt is the mark's position in the range 0..1. Its tick starts at (xt,1,0), and its
            // label anchor is at y = 1.03.
            double xt = scale.mapMark(i);
            projector.project(new Point3D(xt, 1, 0), p3);
            projector.project(new Point3D(xt, 1.03, -0.02), pl);
            // Ticks at the two ends are pushed slightly outward. Their labels are moved half their
            // width so the text ends at the anchor. For example, with a 40 px label and pl.x = 100
            // at xt <= 0, the text spans 60 to 100. At xt >= 1 it spans 100 to 140.
            if (xt <= 0) {
                xt = -0.01;
                pl.x -= strlen / 2;
            }
            if (xt >= 1) {
                xt = 1.01;
                pl.x += strlen / 2;
            }
            projector.project(new Point3D(xt, 1.01, -.01), p4);
            g.drawLine(p3.x, p3.y, p4.x, p4.y);
            if (labels) {
                // The label is centred on the anchor, with its baseline two thirds of a line below
                // it.
                g.drawString(label, pl.x - strlen / 2, pl.y + metric.getHeight() * 2 / 3);
            }
            i++;
            atBoundsCheck = true;
        }
    }
}
