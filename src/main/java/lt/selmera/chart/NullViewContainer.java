package lt.selmera.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The container of a detached view: it has no component, no graphics and no hot spots, drops
 * listeners and ignores repaints. AbstractView.container() returns this instead of null.
 */
public class NullViewContainer implements ViewContainer {

    public static final NullViewContainer instance = new NullViewContainer();

    private NullViewContainer() {
    }

    public Graphics getUpdateGraphics() {
        return null;
    }

    public Component getComponent() {
        return null;
    }

    public void repaint(Rectangle area) {
    }

    public void revalidate() {
    }

    public HotSpotMap getHotSpotMap() {
        return NullHotSpotMap.instance;
    }

    public void addMouseListener(MouseListener l) {
    }

    public void removeMouseListener(MouseListener l) {
    }

    public void addMouseMotionListener(MouseMotionListener l) {
    }

    public void removeMouseMotionListener(MouseMotionListener l) {
    }
}
