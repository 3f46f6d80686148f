/*
 * Draws the Z axis of a 3D chart. It draws a line from the projected origin to (0,0,1), then ticks
 * along the x = 1, y = 0 edge. Each tick has a label that ends just left of the tick. There is no
 * separate title step: the title replaces the label of the last mark.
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

public class Axis3DZ extends Axis3D {

    /** 
     * Constructor with axis mapper
     * @param mapper The mapper to associate with axis
     */
    public Axis3DZ(AxisMapper mapper) {
        super(mapper);
    }
    /** Draws the axis */
    public void draw(Graphics g) {
        // In draft mode only the ticks and the axis line are drawn, so the title is left out too.
        drawAxis(g, !chart().isDraftMode());        
    }
    
    public void drawAxis(Graphics g, boolean labels) {
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());

        final Projector projector = chart().projector();
        final Point p1 = projector.project(new Point3D(0,0,0));
        final Point p2 = projector.project(new Point3D(0,0,1));
        final Point p3 = new Point();
        final Point p4 = new Point();
        final Point pl = new Point();
        final AxisScale scale = mapper.getScale();
        
        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
        Graphics2DFallback.strategy.setStroke(g, null);
       
        g.setFont(getFont());
        FontMetrics metric = g.getFontMetrics();

        // One space is the gap between the right edge of a label and its anchor.
        final int space2 = metric.stringWidth(" ");
        int i = 0;
        // alternates between the bounds check and drawing the mark at i
        boolean atBoundsCheck = !BarSeries3D.useLegacyPath;
        while (true) {
            if (atBoundsCheck) {
                // When the scale has no marks, only the axis line is drawn.
                if (i >= scale.getMarkCount()) {
                    return;
                }
                atBoundsCheck = false;
                continue;
            }
            
            String label = scale.getLabelAt(i);
            // For example, with 5 marks, mark 4 shows the title in the title font instead of its
            // own label.
            if (i + 1 == scale.getMarkCount()) {
                if (title != null) {
                    label = title;
                    g.setFont(style.getFont("title"));
                    metric = g.getFontMetrics();                
                }
            }
            
            double xt = scale.mapMark(i);
            projector.project(new Point3D(1, 0, xt), p3);
            // The label anchor is the tick's outer end before clamping. For marks at the ends, the
            // tick itself is stretched to z = -0.01 or 1.01.
            projector.project(new Point3D(1.01, -.01,  xt), pl);
            if (xt <= 0){
                xt = -0.01;
            }
            if (xt >= 1){
                xt = 1.01;
            }
            projector.project(new Point3D(1.01, -0.01, xt), p4);
            g.drawLine(p3.x, p3.y, p4.x, p4.y);
            if (labels) {
                // The text is right-aligned one space before the anchor, with its baseline a third
                // of a line below it.
                g.drawString(label, pl.x - metric.stringWidth(label) - space2, pl.y + metric.getHeight() / 3);
            }
            i++;
            atBoundsCheck = true;
        }
    }

}
