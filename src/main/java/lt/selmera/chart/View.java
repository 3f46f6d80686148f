/*
 * Contract for a chart element hosted by a ViewContainer. ChartCanvas shows the expected use. It
 * attaches itself through setContainer when it gains a peer and passes null when it loses one. It
 * assigns bounds on resize, asks getPreferredSize with a live Graphics, and calls validate before
 * render, with render drawing into an off-screen image.
 */
package lt.selmera.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface View {
    
    public void addViewListener(ViewListener viewListener);

    public void removeViewListener(ViewListener viewListener);
    
    public void setContainer(ViewContainer container);

    public void setBounds(Rectangle bounds);

    public Rectangle getBounds();

    public ViewContainer container();

    /**
     * ChartCanvas calls this with the image's Graphics after a resize, or with the screen Graphics
     * from paint while dirty, before any render.
     */
    public void validate(Graphics g);

    public void render(Graphics g);

    public Dimension getPreferredSize(Graphics g);

    public void repaint();

    public void repaint(Rectangle bounds);

    public void invalidate();

    public Style getStyle();


    public void setBounds(int x, int y, int width, int height);

    public void setLocation(int x, int y);

    public int getX();

    public int getY();

    public Dimension getMaximumSize(Graphics g);

    public Dimension getMinimumSize(Graphics g);

    public void setSize(int width, int height);

    public Dimension getSize();

    public Dimension getSize(Dimension size);

    public int getHeight();

    public int getWidth();

    public void setMinimumSize(int width, int height);

    public void setMaximumSize(int width, int height);

    public void setPreferredSize(int width, int height);

    public float getAlignmentX();

    public float getAlignmentY();

    public void setAlignmentX(float alignmentX);

    public void setAlignmentY(float alignmentY);

    public void cleanup();    
}
