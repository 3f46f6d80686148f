package sama.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;

import sama.image.ImageUtils;

/**
 * Double-buffered container implements double buffering with an offscreen image of the right size.
 */
public final class DoubleBufferedContainer extends Container {
    /**
     * The buffer, its size and its graphics context are replaced together in createBuffer().
     * offscreenSize is set before offscreenBuffer, so it is non-null whenever the buffer is.
     */
    private Image offscreenBuffer;
    private Dimension offscreenSize;
    private Graphics offScreenGraphics;

    /**
     * Creates a double buffered container with no layout manager.
     */
    public DoubleBufferedContainer() {
        // No layout manager.
    }
    /**
     * Creates a double buffered container with the specified layout manager.
     * @param layout The layout manager to use.
     */
    public DoubleBufferedContainer(LayoutManager layout) {
        setLayout(layout);
    }
    /**
     * Creates a double buffered container with a single component in its center.
     * @param component The single component in the container.
     */
    public DoubleBufferedContainer(Component component) {
        setLayout(new BorderLayout());
        add(component, BorderLayout.CENTER);
    }

    public Image getOffscreenBuffer() {
        return offscreenBuffer;
    }
    public Graphics getOffscreenGraphics() {
        // Each call makes a new context. It fails before the first paint has created the buffer.
        return offscreenBuffer.getGraphics();
    }
    /**
     * Override update to paint without clearing the background; the offscreen graphics context is ignored.
     */
    public void update(Graphics screenGraphics) {
        // Skips the usual background clear. A call with our own buffer context is ignored.
        if (screenGraphics == offScreenGraphics) {
            return;
        }
        paint(screenGraphics);
    }
    /**
     * Perform double buffered paint of the lightweight components (including their children).
     */
    public synchronized void paint(Graphics screenGraphics) {
        if (screenGraphics == null) {
            return;
        }

        // Painting into our own offscreen context would copy the buffer onto itself.
        if (screenGraphics == offScreenGraphics) {
            return;
        }

        // Recreate buffer if component is resized or has never painted before.
        boolean resized = (isResized());
        // Also true on the first paint, when no buffer exists yet.
        if (resized) {
            createBuffer();
        }

        // Paint into the buffer if new or fully damaged.
        if (resized || isDamaged(screenGraphics)) {
            Awt.setGraphicsDefaults(this, offScreenGraphics);
            Awt.paintLightweightChildren(this, offScreenGraphics); // Paint lightweights into the buffer, which is then copied to screen below.
        }

        // Always copy the clip area of the buffer to the screen graphics.
        Rectangle clip = screenGraphics.getClipBounds();
        if (clip == null) {
            // With no clip the whole buffer is copied.
            clip = new Rectangle(offscreenSize);
        }
        // Source and destination rectangles are the same. For example, clip (10,20,30,40) copies
        // buffer pixels x 10..40, y 20..60 to the same screen area.
        screenGraphics.drawImage(offscreenBuffer, clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
                                                  clip.x, clip.y, clip.x+clip.width, clip.y+clip.height,
                                 this);
        Toolkit.getDefaultToolkit().sync(); // Handle drawImage flushing problem.
    }
    /**
     * Stop receiving image updates once all bits have arrived or loading was aborted.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // Returning false tells the image producer that no more updates are wanted.
        if ((flags & (ALLBITS | ABORT)) == 0) {
            return true;
        }
        else {
            return false;
        }
    }
    public synchronized void dispose() {
        if (offScreenGraphics != null) {
            offScreenGraphics.dispose();
        }
        if (offscreenBuffer != null) {
            offscreenBuffer.flush();
        }
    }
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    // The whole component is damaged when the clip covers all of it.
    private boolean isDamaged(Graphics g) {
        Rectangle clip = g.getClipBounds();
        Dimension size = this.getSize();
        // Example: for size 200x100, clip (0,0,200,100) counts as damaged but (0,0,199,100) does
        // not.
        return (clip != null && clip.x == 0 && clip.y == 0 && clip.width >= size.width && clip.height >= size.height);
    }
    private synchronized boolean isResized() {
        Dimension size = getSize();
        if (offscreenBuffer != null && size.width == offscreenSize.width && size.height == offscreenSize.height) {
            // Offscreen buffer remains the same.
            return false;
        }
        return true;
    }
    private synchronized void createBuffer() {
        // Releases the old context and image before they are replaced. dispose() does not null the
        // fields.
        dispose();
        offscreenSize = getSize();
        offscreenBuffer = ImageUtils.newOffscreenImage(offscreenSize);

        // Ensure buffer image is loaded.
        ImageUtils.waitForImage(offscreenBuffer);

        // This is the context that paint() and update() compare against.
        offScreenGraphics = getOffscreenGraphics();
    }

}
