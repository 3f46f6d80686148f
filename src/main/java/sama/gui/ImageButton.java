/*
 * A lightweight AWT button drawn from images. The constructor loads the up image, and the down
 * image if one is given, before it returns. It records the up image's size and builds a disabled
 * image from it; if there is no down image it builds one too. A private mouse handler sets the
 * shared pressed flag on press and clears it on release, repainting each time. On release it
 * builds an ActionEvent with the current command and passes it to processEvent, which hands it to
 * the registered listeners. paint picks an image from the pressed and enabled state and draws it
 * offset by borderWidth, over a shaded frame unless imageOnly is set.
 */
package sama.gui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.net.URL;

import sama.image.DarkenFilter;
import sama.image.FadeFilter;
import sama.util.Debug;

public class ImageButton
        extends Component
{
    /**
     * downImage is shown while pressed, disabledImage while disabled and not pressed, upImage
     * otherwise.
     */
    protected Image upImage, downImage, disabledImage;
    protected boolean pressed = false, lit = false;

    /**
     * AWTEventMulticaster chain of listeners, null while none are registered.
     */
    private transient ActionListener actionListener;
    private String actionCommand;
    /**
     * Offset of the image from the top-left corner, added twice to each preferred dimension.
     */
    private int borderWidth = 3;

    private boolean imageOnly = false;
    /**
     * Read once from the loaded up image; they fix the preferred size for the button's lifetime.
     */
    private int imageWidth = 0, imageHeight = 0;

    //FOR buttons that blend into the background

    public ImageButton(URL upImageURL, URL downImageURL) {
        this(upImageURL, downImageURL, (String) null);
    }

    public ImageButton(URL upImageURL) {
        this(upImageURL, (String) null);
    }

    public ImageButton(Image upImage) {
        this(upImage, null, (String) null);
    }

    public ImageButton(Image upImage, Image downImage) {
        this(upImage, downImage, (String) null);
    }

    public ImageButton(URL upImageURL, URL downImageURL, String cmd) {
        this(Toolkit.getDefaultToolkit().getImage(upImageURL),
                Toolkit.getDefaultToolkit().getImage(downImageURL), cmd);
    }

    public ImageButton(URL upImageURL, String cmd) {
        this(Toolkit.getDefaultToolkit().getImage(upImageURL), null, cmd);
    }

    public ImageButton(Image upImage, String cmd) {
        this(upImage, null, cmd);
    }

    /**
     * Every other constructor delegates here.
     */
    public ImageButton(Image upImage, Image downImage, String cmd) {
        this.upImage = upImage;
        this.downImage = downImage;
        this.actionCommand = cmd;
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(upImage, 0);
        if (downImage != null) {
            tracker.addImage(downImage, 0);
        }
        // Blocks the constructing thread until both images finish loading or an error is reported;
        // an interrupt is logged and the loop waits again.
        while (!tracker.checkAll(true) && !tracker.isErrorAny()) {
            try {
                tracker.waitForAll(0);
            } catch (InterruptedException e) {
                Debug.printStackTrace(e);
            }
        }
        imageWidth = upImage.getWidth(this);
        imageHeight = upImage.getHeight(this);
        // Both derived images are built from the up image's producer, so they share its size.
        disabledImage = createImage(new FilteredImageSource(upImage.getSource(),
                new FadeFilter(0.5)));
        // A down image is always present after construction, either given or derived.
        if (downImage == null)
            this.downImage = createImage(new FilteredImageSource(upImage.getSource(),
                    new DarkenFilter(0.25)));
        addMouseListener(new MouseEventHandler());
    }

    public final boolean getImageOnly() {
        return imageOnly;
    }

    public final void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    public boolean isLit() {
        return lit;
    }

    /**
     * Repaints only on a real change, so repeated calls with the same flag cost nothing.
     */
    public void setLit(boolean flag) {
        if (lit != flag) {
            lit = flag;
            repaint();
        }
    }

    /**
     * Repaint so paint switches between upImage and disabledImage.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        repaint();
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Neither repaints nor revalidates; a layout pass is needed before the new preferred size
     * takes effect.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * Minimum equals preferred, so layouts cannot shrink the button below image plus border.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension preferredSize() { //JDK 1.0.x compatibility
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        // For example, a 32x24 image with the default border of 3 gives 38x30.
        return new Dimension(imageWidth+ 2 * borderWidth, imageHeight + 2 * borderWidth);
    }

    public void setActionCommand(String command) {
        this.actionCommand = command;
    }

    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * The whole rectangle counts as a hit, whatever the image's transparency; a point exactly at
     * width or height is outside.
     */
    public boolean contains(int x, int y) {
        Dimension size = getSize();
        if (x<0 || y<0 || x>=size.width || y >= size.height)
            return false;
        return true;
    }

    public void paint(Graphics g) {
        Image image;
        // pressed is checked first, so the down image wins over the disabled one.
        if (pressed)
            image = downImage;
        else
            image = isEnabled() ? upImage : disabledImage;
        if (!imageOnly)
            Shaded.drawButton(g, getSize(), pressed, lit, isEnabled());
        g.drawImage(image, borderWidth, borderWidth, this);
    }

    public synchronized void addActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    /**
     * ActionEvents from the mouse handler arrive here directly, not through the event queue; every
     * other event goes to Component.
     */
    protected void processEvent(AWTEvent evt) {
        if (evt instanceof ActionEvent)
            processActionEvent((ActionEvent) evt);
        else
            super.processEvent(evt);
    }

    protected void processActionEvent(ActionEvent evt) {
        if (actionListener != null) {
            actionListener.actionPerformed(evt);
        }
    }

    /**
     * Calls paint directly, skipping the default background clear.
     */
    public void update(Graphics g) {
        paint(g);
    }


    private class MouseEventHandler
            extends MouseAdapter
    {
        MouseEventHandler()
        {}

        public void mousePressed(MouseEvent evt) {
            if ( !isEnabled()) {
                return;
            }
            pressed = true;
            repaint();
        }

        /**
         * AWT delivers the release to the component that got the press, so this fires even when
         * the pointer has left the button.
         */
        public void mouseReleased(MouseEvent evt) {
            if (! isEnabled() ) {
                return;
            }
            pressed= false;
            repaint();
            ActionEvent aevt = new ActionEvent( ImageButton.this, ActionEvent.ACTION_PERFORMED, actionCommand );
            processEvent(aevt );
        }
    }
}
