/*
 * Draws a data series as a smooth cubic-spline curve. The points with both values set are mapped
 * to normalized coordinates and put in ascending x order. They are then handed to a CubicSpline,
 * which is sampled across the normalized x range and projected to pixels. The resulting polyline
 * is optionally filled down to the zero level, clamped into the plane, and then stroked with the
 * style's stroke and foreground. Model changes only trigger a repaint.
 */
package lt.selmera.chart.chart2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel2D;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.NormalizedPoint;
import lt.selmera.chart.PlaneMapper;
import lt.selmera.chart.util.Graphics2DFallback;
import lt.selmera.math.CubicSpline;

public class SplineSeries extends ConnectedSeries {
    public SplineSeries(ChartDataModel2D data, PlaneMapper mapper,
            AxisMapper xMapper, AxisMapper yMapper) {
        super(data, mapper, xMapper, yMapper);
    }

    public SplineSeries(ChartDataModel2D data, Axis2D xAxis, Axis2D yAxis) {
        super(data, xAxis, yAxis);
    }

    public void drawLine(Graphics g) {
        // The one-pixel inset clip is applied only with a 2D projector; clipRect narrows the
        // existing clip of g and is not restored here.
        if (chart().projector() instanceof Projector2D) {
            Rectangle r = chart().projector().getProjectionArea();

            // keep the curve inside the projection area
            g.clipRect(r.x + 1, r.y + 1, r.width - 1, r.height - 1);
        }

        int count = model.getValueCount();

        // get starting and ending values (for later use)
        double x0 = 0, xn = 0;
        {
            int i;
            {{
                // Empty-bodied scan for the first non-null x; only x is tested, so an entry with a
                // null y can still set x0. If every x is null, x0 and xn stay 0 and nothing is
                // reversed.
                for (i = 0; (i < count) && (model.getXValueAt(i) == null); ++i);
                if (i < count) {
                    x0 = xMapper.map(model.getXValueAt(i));
                }
            }}

            i = count - 1;
            {{
                for (; (i > -1) && (model.getXValueAt(i) == null); --i);
                if (i > -1) {
                    xn = xMapper.map(model.getXValueAt(i));
                }
            }}
        }

        // For example x0 = 0.9 and xn = 0.1 sets reverse, so the loop below reads indices from
        // count - 1 down to 0; equal ends keep the stored order.
        boolean reverse = x0 > xn ? true : false;

        double[] x = new double[count];
        double[] y = new double[count];

        int k;
        // number of points inside the visible range
        int visible = 0;
        {{
            k = 0;
            for (int i = 0; i < count; ++i) {
                // collect the points in ascending x order
                int index = reverse ? count - i - 1 : i;
                Object xValue = model.getXValueAt(index);
                Object yValue = model.getYValueAt(index);
                // Entries with a null x or y are dropped, so k ends as the number of usable
                // points.
                if ((xValue == null) || (yValue == null)) {
                    continue;
                } else {
                    x[k] = xMapper.map(xValue);
                    y[k] = yMapper.map(yValue);
                    // Points in [0, 1) are counted in visible, which sets how densely the spline
                    // is sampled.
                    if ((x[k] >= 0.0) && (x[k] < 1.0)) {
                        ++visible;
                    }
                    ++k;
                }
            }
        }}

        // cut-off unused
        count = k;
        double[] x2 = new double[count];
        double[] y2 = new double[count];
        System.arraycopy(x, 0, x2, 0, count);
        System.arraycopy(y, 0, y2, 0, count);
        x = x2;
        y = y2;

        // prepare projecting
        NormalizedPoint np = mapper.map(0, 0);
        Point p = new Point();

        // create spline
        CubicSpline spline;
        try {{
            // If CubicSpline rejects the points, the method returns without drawing.
            spline = new CubicSpline(x, y, x.length);
        }} catch (IllegalArgumentException iae) {
            return;
        }

        Polygon pl = new Polygon();

        double xn1, xn2;
        xn1 = 0;
        xn2 = 1;

        // With 3 visible points dp = 80, giving 81 samples at 0, 1/80, ..., 1.
        for (int i = 0, dp = (visible + 1) * 20; i <= dp; ++i) {
            double xx = ((double)i) / ((double)dp);
            // Clamping keeps the spline within its knots; with x[0] = 0.25 every sample below 0.25
            // lands on the first point, repeating it.
            if (xx < x[0]) {
                // clamp to the first endpoint
                xx = x[0];
            }
            if (xx > x[x.length - 1]) {
                // clamp to the last endpoint
                xx = x[x.length - 1];
            }
            double yy = spline.interpolateAt(xx);

            chart().projector().project(mapper.map(xx, yy, np), p);

            pl.addPoint(p.x, p.y);

            // check line position for correct color filling
            if (i == 0) {
                xn1 = xx;
            }
            if (i == dp) {
                xn2 = xx;
            }
        }

        Color backColor = style.getColor("fill");
        if ((backColor != null) && (k != 0)) {
            Polygon filler = new Polygon(pl.xpoints, pl.ypoints, pl.npoints);

            double zero = yMapper.map(new Double(0));

            // find position for zero level
            double indentAxis = Math.min(zero, 1.0);
            indentAxis = Math.max(indentAxis, 0.0);

            // project every point to the left and to the right
            chart().projector().project(mapper.map(xn2, indentAxis, np), p);
            filler.addPoint(p.x, p.y);
            chart().projector().project(mapper.map(xn1, indentAxis, np), p);
            filler.addPoint(p.x, p.y);

            // The composite applies to the fill only and is reset before the outline is drawn.
            Graphics2DFallback.strategy.setComposite(g, style.getComposite());
            g.setColor(backColor);
            g.fillPolygon(filler);
            Graphics2DFallback.strategy.setComposite(g, null);
        }

        Graphics2DFallback.strategy.setStroke(g, style.getStroke());
        g.setColor(style.getForeground());
        g.drawPolyline(pl.xpoints, pl.ypoints, pl.npoints);
        Graphics2DFallback.strategy.setStroke(g, null);
    }

    /**
     * The spline is rebuilt from the model on each drawLine, so a repaint is enough.
     */
    protected void handleDataModelChangeEvent(ChartDataModelChangeEvent e) {
        repaint();
    }
}
