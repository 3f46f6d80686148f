package lt.selmera.chart.view;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import lt.selmera.chart.AbstractChartPlugin;
import lt.selmera.chart.ChartEntity;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.Marker;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.util.DirectProjector;

/**
 * Chart plugin that shows a marker (e.g. a LabeledMarker) as a tooltip for the entity under the
 * mouse. Entities come from the container's hot spot map; a point entity puts the marker at its
 * mapped position, an area entity at the mouse position. Not javax.swing.ToolTipManager.
 */
public class ToolTipManager extends AbstractChartPlugin implements MouseListener, MouseMotionListener {

    private final Marker marker;
    private ChartEntity entity;
    private Rectangle shownBounds;

    public ToolTipManager(Marker marker) {
        this.marker = marker;
    }

    protected void activate() {
        chart().container().addMouseListener(this);
        chart().container().addMouseMotionListener(this);
    }

    protected void deactivate() {
        chart().container().removeMouseListener(this);
        chart().container().removeMouseMotionListener(this);
        hide();
    }

    /**
     * Draws the marker of the current entity on top of the chart.
     */
    public void paint(Graphics g) {
        if (entity == null) {
            return;
        }
        marker.prepare(g);
        marker.draw(g);
        shownBounds = marker.getBounds();
    }

    public void mouseMoved(MouseEvent e) {
        HotSpotMap map = chart().container().getHotSpotMap();
        ChartEntity found = map.findEntityAt(e.getPoint());
        if (found == null) {
            hide();
            return;
        }
        Point position = map.getEntityPosition(found);
        if (found == entity && position != null) {
            return;
        }
        if (position == null) {
            position = e.getPoint();
        }
        repaintShown();
        if (found != entity) {
            marker.reset();
            marker.setEntity(found);
            entity = found;
        }
        marker.setLocation(DirectProjector.instance, new Point2D(position.x, position.y));
        Graphics g = chart().container().getUpdateGraphics();
        if (g != null) {
            // Sizes the marker so that only its area is repainted.
            marker.prepare(g);
            g.dispose();
            shownBounds = marker.getBounds();
            repaintShown();
        } else {
            chart().repaint();
        }
    }

    public void mouseDragged(MouseEvent e) {
        hide();
    }

    public void mouseExited(MouseEvent e) {
        hide();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    private void hide() {
        if (entity != null) {
            entity = null;
            marker.reset();
            repaintShown();
            shownBounds = null;
        }
    }

    private void repaintShown() {
        if (shownBounds != null && chart() != null) {
            Rectangle r = new Rectangle(shownBounds);
            r.grow(1, 1);
            chart().repaint(r);
        }
    }
}
