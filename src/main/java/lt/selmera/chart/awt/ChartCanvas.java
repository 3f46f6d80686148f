/*
 * AWT canvas that shows one View through an off-screen image. The canvas size less a fixed 5-pixel
 * margin becomes the view's bounds, and the image is rebuilt at that size whenever the canvas size
 * changes. Painting clears the damaged area in the image, lets the view render into it and copies
 * the image to the screen. A dirty flag set by revalidate makes the next paint validate again, and
 * the view is attached only while the canvas has a native peer.
 */
package lt.selmera.chart.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.HotSpotMap;
import lt.selmera.chart.NullHotSpotMap;
import lt.selmera.chart.View;
import lt.selmera.chart.ViewContainer;

public class ChartCanvas extends Canvas implements ViewContainer {

    protected Dimension currentChartSize = new Dimension();
    /**
     * Starts true so the first paint validates the view; while it is set, revalidate does nothing,
     * so repeated requests queue only one invalidate and repaint.
     */
    private boolean dirty = true;
    protected HotSpotMap hotSpotMap;
    protected View chart;
    protected Image buffer;
    public static int validateCount;

    public ChartCanvas (View chart) {
        int c = validateCount;

        this.setBackground (Color.white);

        hotSpotMap = NullHotSpotMap.instance;

        this.chart = chart;

        if (c != 0)
            AbstractChartObject.objectCount++;
    }

    public HotSpotMap getHotSpotMap() {
        return hotSpotMap;
    }

    public void setHotSpotMap (HotSpotMap hotSpotMap) {
        this.hotSpotMap = hotSpotMap;
    }

    public Insets getInsets() {
        return new Insets (5, 5, 5, 5);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Adds the margins to the view's own preferred size, e.g. a 200x100 view gives 210x110;
     * without a Graphics AWT's default answer is used, and the Graphics is disposed even if the
     * view throws.
     */
    public Dimension getPreferredSize() {
        Graphics g = getGraphics();
        if (g == null)
            return super.getPreferredSize();
        try {
            Dimension size = chart.getPreferredSize(g);
            Insets insets = getInsets();
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;
            return size;
        }
        finally {
            g.dispose();
        }
    }

    /**
     * Acts only when the canvas size differs from the last one handled: a 300x200 canvas gives the
     * view bounds (5,5,290,190) and a 290x190 image. The old image is dropped first, so a canvas
     * no larger than its margins ends with no image.
     */
    private synchronized void resizeChart() {
        Dimension size = getSize();
        if (!size.equals (currentChartSize)) {
            currentChartSize = size;
            Insets insets = getInsets();
            Rectangle bounds = new Rectangle (insets.left, insets.top,
                                              size.width - insets.right - insets.left,
                                              size.height- insets.bottom - insets.top);
            chart.setBounds (bounds);
            buffer = null;

            if (bounds.width > 0 && bounds.height > 0) {
                buffer = createImage (bounds.width, bounds.height);
                // Before the canvas is displayable no image is created, so the size is forgotten
                // and the next call tries again.
                if (buffer == null)
                    currentChartSize = new Dimension();
            }
        }
    }
    
    public void repaint (Rectangle area) {
        if (area != null) {
            this.repaint (area.x, area.y, area.width, area.height);
        }
    }
    
    public void revalidate() {
        if (this.dirty)
            return;
        this.dirty = true;
        this.invalidate();
        this.repaint();
    }

    public Component getComponent() {
        return this;
    }
    
    public Graphics getUpdateGraphics() {
        return this.getGraphics();
    }

    public void update (Graphics g) {
        this.paint (g);
    }

    /**
     * Without an image the method returns before clearing dirty, and paint retries whenever the
     * image is missing.
     */
    public synchronized void validate() {
        int c = validateCount;

        super.validate();
        resizeChart();
        Graphics g = createBufferGraphics();
        if (g == null)
            return;
        chart.validate (g);
        g.dispose();
        this.dirty = false;

        if (AbstractChartObject.objectCount != 0)
            validateCount = c + 1;
    }

    public synchronized void paint (Graphics g) {
        if (this.dirty || this.buffer == null) {
            resizeChart();
            chart.validate (g);
            this.dirty = false;
        }
        this.paintBuffer (g);
    }

    /**
     * Translating by the negated view origin lets the view draw in canvas coordinates: with bounds
     * at (5,5), a point drawn at (5,5) lands on image pixel (0,0).
     */
    private Graphics createBufferGraphics() {
        if (buffer == null)
            return null;
        Rectangle bounds = chart.getBounds();
        Graphics g = buffer.getGraphics();
        g.translate (-bounds.x, -bounds.y);
        return g;
    }
    
    /**
     * Because the image Graphics is translated, the screen clip maps onto it unchanged; only that
     * area is refilled with the background before the view renders, starting in black, and the
     * image is copied back at the view's origin.
     */
    private final synchronized void paintBuffer (Graphics g) {

        Graphics buf = createBufferGraphics();
        if (buf == null)
            return;
        Rectangle clip = g.getClipBounds();

        buf.setColor (this.getBackground());
        buf.clipRect (clip.x, clip.y, clip.width, clip.height);
        buf.fillRect (clip.x, clip.y, clip.width, clip.height);
        buf.setColor (Color.black);

        chart.render (buf);
        buf.dispose();
        Rectangle bounds = chart.getBounds();
        g.drawImage (buffer, bounds.x, bounds.y, null);
    }

    public synchronized void addNotify() {
        super.addNotify();
        chart.setContainer (this);
    }

    public synchronized void removeNotify() {
        super.removeNotify();
        chart.setContainer (null);
    }
}
