/*
 * Host that a View is placed in: it gives the view the AWT component, a Graphics, a hot-spot map
 * and mouse listener registration, and takes its repaint and revalidate requests.
 */
package lt.selmera.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface ViewContainer {
    public Graphics getUpdateGraphics();
    public Component getComponent();
    public void repaint(Rectangle area);
    public void revalidate();
    public HotSpotMap getHotSpotMap();

    public void addMouseListener (MouseListener l);
    public void removeMouseListener (MouseListener l);
    public void addMouseMotionListener (MouseMotionListener l);
    public void removeMouseMotionListener (MouseMotionListener l);
}
