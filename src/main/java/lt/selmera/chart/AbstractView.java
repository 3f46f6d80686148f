package lt.selmera.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import lt.selmera.util.DefaultListenerList;

/**
 * Base of all views. A view is active while it has a real container (not
 * NullViewContainer.instance); it is laid out again by validate after it was invalidated, and
 * render clips to its bounds, fills its background and paints.
 */
public abstract class AbstractView implements View {

    public final Style style = new Style();

    private Rectangle bounds = new Rectangle();
    private ViewContainer container = NullViewContainer.instance;
    private boolean valid;
    private final DefaultListenerList viewListeners = new DefaultListenerList(new ViewListener[0]);

    private Dimension minimumSize;
    private Dimension maximumSize;
    private Dimension preferredSize;
    private float alignmentX = 0.5f;
    private float alignmentY = 0.5f;

    public void addViewListener(ViewListener viewListener) {
        viewListeners.addListener(viewListener);
    }

    public void removeViewListener(ViewListener viewListener) {
        viewListeners.removeListener(viewListener);
    }

    /**
     * A null container detaches the view. The view is deactivated before it loses a real
     * container and activated once it has one, and then needs a new layout.
     */
    public void setContainer(ViewContainer container) {
        if (container == null) {
            container = NullViewContainer.instance;
        }
        if (container == this.container) {
            return;
        }
        ViewListener[] listeners = (ViewListener[]) viewListeners.getListeners();
        if (this.container != NullViewContainer.instance) {
            deactivate();
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].viewDeactivated(this);
            }
        }
        this.container = container;
        if (container != NullViewContainer.instance) {
            activate();
            for (int i = 0; i < listeners.length; i++) {
                listeners[i].viewActivated(this);
            }
            invalidate();
        }
    }

    public ViewContainer container() {
        return container;
    }

    /**
     * Called when the view gets a real container.
     */
    protected void activate() {
    }

    /**
     * Called before the view loses its real container.
     */
    protected void deactivate() {
    }

    /**
     * New bounds (a copy is kept) invalidate the view; equal bounds change nothing.
     */
    public void setBounds(Rectangle bounds) {
        if (!this.bounds.equals(bounds)) {
            this.bounds = new Rectangle(bounds);
            invalidate();
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        setBounds(new Rectangle(x, y, width, height));
    }

    /**
     * Returns a copy, which callers may change.
     */
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    public void setLocation(int x, int y) {
        setBounds(x, y, bounds.width, bounds.height);
    }

    public void setSize(int width, int height) {
        setBounds(bounds.x, bounds.y, width, height);
    }

    public Dimension getSize() {
        return bounds.getSize();
    }

    public Dimension getSize(Dimension size) {
        if (size == null) {
            return getSize();
        }
        size.width = bounds.width;
        size.height = bounds.height;
        return size;
    }

    public int getX() {
        return bounds.x;
    }

    public int getY() {
        return bounds.y;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    /**
     * Marks the view for a new layout, tells the view listeners (a CompositeView invalidates
     * itself in turn) and asks the container to lay out and repaint.
     */
    public void invalidate() {
        valid = false;
        ViewListener[] listeners = (ViewListener[]) viewListeners.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].viewInvalidated(this);
        }
        container.revalidate();
        container.repaint(getBounds());
    }

    /**
     * Lays the view out if it is invalid. Invalidations raised during layout (e.g. by subviews
     * receiving new bounds) are settled by this layout.
     */
    public void validate(Graphics g) {
        if (!valid) {
            layout(g);
            valid = true;
        }
    }

    /**
     * Clips to the bounds, fills the background when there is one, then paints.
     */
    public void render(Graphics g) {
        Graphics gr = g.create();
        try {
            gr.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
            Color background = getBackground();
            if (background != null) {
                gr.setColor(background);
                gr.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            paint(gr);
        } finally {
            gr.dispose();
        }
    }

    protected void layout(Graphics g) {
    }

    protected void paint(Graphics g) {
    }

    public void repaint() {
        container.repaint(getBounds());
    }

    public void repaint(Rectangle bounds) {
        container.repaint(bounds);
    }

    public Style getStyle() {
        return style;
    }

    protected Color getBackground() {
        return style.getBackground();
    }

    public void setBackground(Color background) {
        style.setBackground(background);
        repaint();
    }

    /**
     * The size set by setPreferredSize, else the minimum size.
     */
    public Dimension getPreferredSize(Graphics g) {
        return preferredSize != null ? new Dimension(preferredSize) : getMinimumSize(g);
    }

    /**
     * The size set by setMinimumSize, else 0x0.
     */
    public Dimension getMinimumSize(Graphics g) {
        return minimumSize != null ? new Dimension(minimumSize) : new Dimension(0, 0);
    }

    /**
     * The size set by setMaximumSize, else unbounded.
     */
    public Dimension getMaximumSize(Graphics g) {
        return maximumSize != null ? new Dimension(maximumSize)
                : new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public void setMinimumSize(int width, int height) {
        minimumSize = new Dimension(width, height);
        invalidate();
    }

    public void setMaximumSize(int width, int height) {
        maximumSize = new Dimension(width, height);
        invalidate();
    }

    public void setPreferredSize(int width, int height) {
        preferredSize = new Dimension(width, height);
        invalidate();
    }

    public float getAlignmentX() {
        return alignmentX;
    }

    public float getAlignmentY() {
        return alignmentY;
    }

    public void setAlignmentX(float alignmentX) {
        this.alignmentX = alignmentX;
    }

    public void setAlignmentY(float alignmentY) {
        this.alignmentY = alignmentY;
    }

    /**
     * Releases the style; the view is not usable afterwards.
     */
    public void cleanup() {
        style.cleanup();
    }
}
