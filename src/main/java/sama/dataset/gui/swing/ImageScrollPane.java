/*
 * Shows a scaled image inside a scroll pane whose view component reports the model's scaled image
 * size but asks the model only for the pixels under the viewport. Scrollbar changes, arrow keys
 * and model change events all end up moving the inner ImageComponent. That component clips the
 * visible rectangle to the image, converts it to unscaled image coordinates and calls requestData
 * on the model, unless a move is in progress. The shared adjusting flag brackets such moves: set
 * it true, move the viewport, then set it false, which resyncs the component at the final
 * position. Mouse presses and drags draw an XOR crosshair or rectangle and fill a popup with pixel
 * coordinates, values and, when tie points exist, a geographic location; releasing a large enough
 * rectangle opens a selection panel in image coordinates.
 */
package sama.dataset.gui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sama.dataset.ImageDataSet;
import sama.dataset.ImageTiePointDataSet;
import sama.gui.ShadedMenu;
import sama.gui.swing.ImageScrollPaneModel;
import sama.image.ImageData;
import sama.util.Debug;

/**
 * ScrollPane wrapper for the image view's imageComponent. ImageComponent
 * presents an image on virtualized coordinates. The scrollPane and its
 * viewport present a masked portion of the imageComponent.
 * <P>
 * The imageComponent reports the scaled image size from the model, and only
 * the area visible in the viewport is requested from the model.
 */
public class ImageScrollPane extends JScrollPane {

    private static final boolean DEBUG = false;

    /**
     * Shared by the inner component and both handlers, which read scale, origins and rotation from
     * it; the constructor registers a listener on it, so it cannot be null.
     */
    public ImageScrollPaneModel model;

    public ImageScrollPane(ImageScrollPaneModel model)
    {
        // Both scrollbars are always shown, so whether they appear never depends on the view size.
        super(VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_ALWAYS);
        this.model = model;
        // The ImageComponent constructor reads the scaled size and origins from the model, so the
        // model must be assigned before this line.
        setViewportView(new ImageComponent(this));
        // Model events move or resize the view through ModelListener.
        model.addChangeListener(new ModelListener());

        // Connect the scrollbars via a common listener
        final BoundedRangeModel hRangeModel = horizontalScrollBar.getModel();
        final BoundedRangeModel vRangeModel = verticalScrollBar.getModel();

        // One listener serves both bars: once no thumb drag or programmatic move is underway, it
        // moves the component to the viewport's position so the newly visible area gets requested.
        final ChangeListener scrollListener = new ChangeListener() {

            public void stateChanged(ChangeEvent evt)
            {
                final BoundedRangeModel m = (BoundedRangeModel) evt.getSource();

                // While a thumb is dragged or between setPositionIsAdjusting(true) and (false)
                // nothing syncs here; the end of the drag fires another change that does.
                if (!getPositionIsAdjusting()) {
                    Point p = getViewport().getViewPosition();

                    // Syncs when either axis of the view position equals its scrollbar value, that
                    // is once the viewport has caught up with at least one bar.
                    if ((p.x == hRangeModel.getValue())
                            || (p.y == vRangeModel.getValue())) {
                        syncModelToScrollPane();
                    }
                }
            }
        };

        hRangeModel.addChangeListener(scrollListener);

        vRangeModel.addChangeListener(scrollListener);

        // A single instance serves as both mouse and motion listener, so press, drag and release
        // share one selection state.
        final MouseHandler mh = new MouseHandler(this);

        viewport.addMouseListener(mh);

        viewport.addMouseMotionListener(mh);

        // Key events arrive only while the viewport has focus, which MouseHandler.mouseEntered
        // requests.
        viewport.addKeyListener(new KeyHandler(this));
    }


    /**
     * Return the backing image scrollPane model.
     */
    public ImageScrollPaneModel getImageScrollPaneModel()
    {
        return model;
    }


    /**
     * Return the current viewable area, in unscaled image coordinates.
     */
    public Rectangle getViewableArea()
    {
        // Passes a new Rectangle on each call, unlike MouseHandler, which reuses one buffer.
        final Rectangle area = model.getViewableArea(new Rectangle());

        return area;
    }


    /**
     * Return the model's image size.
     */
    public Dimension getImageSize()
    {
        return model.getImageSize();
    }

    public void dispose()
    {
        // Only hides the pane; listeners on the model and scrollbars stay registered.
        setVisible(false);
    }


    /**
     * Translate the viewport by the indicated (virtual) image coordinate
     * distance. Note that the scrollbar positions, and viewport view
     * coordinates, will be altered.
     */
    public void translateImageArea(final int dx, final int dy)
    {


        // Runs later on the Swing event thread and reads the view position at that time, so
        // several queued calls add up instead of overwriting each other.
        SwingUtilities.invokeLater(new Runnable() {

            public void run()
            {
                Point p = getViewport().getViewPosition();
                // With 180 degree rotation the screen axes run opposite to the image axes, so the
                // offset is subtracted; if scaleFromImageToScreen(10) returns 20, dx = 10 moves
                // the view x by +20 normally and by -20 when rotated.
                if (model.isRotated180()) {
                    p.x -= model.scaleFromImageToScreen(dx);
                    p.y -= model.scaleFromImageToScreen(dy);
                }
                else {
                    p.x += model.scaleFromImageToScreen(dx);
                    p.y += model.scaleFromImageToScreen(dy);
                }

                // The flag keeps the scrollbar listener and setViewLocation from requesting data
                // mid-move; clearing it resyncs the component once at the final position.
                setPositionIsAdjusting(true);

                getViewport().setViewPosition(p);

                setPositionIsAdjusting(false);


            }
        });


    }

    /**
     * Listeners added here are notified by fireStateChanged after every setViewLocation and after
     * each model move or resize.
     */
    public void addChangeListenerToComponent(ChangeListener l)
    {
        ((ImageComponent) viewport.getView()).addChangeListener(l);
    }

    public void removeChangeListenerToComponent(ChangeListener l)
    {
        ((ImageComponent) viewport.getView()).removeChangeListener(l);
    }


    /*
     * Move the imageComponent to match the viewport's current view position.
     */
    protected void syncModelToScrollPane()
    {
        // ImageComponent.setLocation negates its arguments again, so passing the negated view
        // position hands it the viewport origin.
        final Point p = viewport.getViewPosition();
        ((ImageComponent) viewport.getView()).setLocation(-p.x, -p.y);
    }


    /* ----- Master image viewport control interface ------------------ */

    protected boolean getPositionIsAdjusting()
    {
        // Also true while the user drags either scrollbar thumb, so data requests wait until the
        // drag ends.
        return adjusting || verticalScrollBar.getValueIsAdjusting() || 
              horizontalScrollBar.getValueIsAdjusting();
    }

    protected void setPositionIsAdjusting(boolean value)
    {
        // A plain boolean, not a counter: in nested true/false pairs the first false clears it.
        adjusting = value;

        // Leaving the adjusting state resyncs the component at the viewport's final position;
        // since the flag is now clear, that resync also requests data.
        if (!adjusting) {
            final ImageComponent ic = (ImageComponent) viewport.getView();
            final Point p = viewport.getViewPosition();
            ic.setLocation(-p.x, -p.y);
        }
    }

    /**
     * Set only through setPositionIsAdjusting, which also resyncs when it is cleared.
     */
    boolean adjusting = false;


    protected void finalize()
    {
        dispose();
    }


    /**
     * The cast throws ClassCastException if the top window is not a JFrame; mouseReleased catches
     * that as a Throwable.
     */
    private final void showSelectionPanel(ImageData.QuantitySource tip,
            Rectangle selection)
    {
        selectionPanel.showSelectionPanel(tip, selection,
                (JFrame) SwingUtilities.windowForComponent(this));
    }
    /**
     * One selection panel per scroll pane, reused for every completed selection.
     */
    public ImageSelection selectionPanel = new ImageSelection();


    /**
     * Draws four arms around (xc, yc) with a clear gap at the centre; each arm is lineThickness
     * pixels wide, built from one-pixel lines shifted one step per pass.
     */
    private static void drawCrossHair(Graphics g,
            int xc,
            int yc,
            int lineThickness)
    {
        // Inner gap offsets: thickness 1 gives j = 3 and k = 3; thickness 2 gives j = 4 (3.5
        // truncated to 3, plus 1) and k = 5, and the larger k allows for the centre moving right
        // and down in the loop.
        final int j = (int) (lineThickness * 1.5 + 0.5) + 1;
        final int k = (int) (lineThickness * 2.5 + 0.5);
        final int xLi = xc - j;
        final int xRi = xc + k;
        final int yBi = yc - j;
        final int yTi = yc + k;

        // Each arm extends 20 pixels beyond its inner end.
        final int xL = xLi - 20;
        final int xR = xRi + 20;
        final int yB = yBi - 20;
        final int yT = yTi + 20;

        // Each pass moves both centre coordinates by one, so vertical arms thicken to the right
        // and horizontal arms thicken downward, while the arm end positions stay fixed.
        for (int i = 0; i < lineThickness; i++) {
            g.drawLine(xc, yB, xc, yBi);
            g.drawLine(xc, yTi, xc, yT);
            g.drawLine(xL, yc, xLi, yc);
            g.drawLine(xRi, yc, xR, yc);
            xc++;
            yc++;
        }
    }


    /**
     * View whose reported size is the model's scaled image size; it never holds the image itself
     * but records the viewport origin, asks the model for only the visible area, and paints by
     * letting the model draw into a translated Graphics.
     */
    private static class ImageComponent extends JComponent
            implements Scrollable {

        public ImageComponent(ImageScrollPane scrollPane)
        {
            this.scrollPane = scrollPane;
            o = new Point();
            size = new Dimension();
            // Starts with zero width and height, so the first setLocation with a non-empty
            // viewport extent is never skipped as a repeat.
            lastRequestedArea = new Rectangle();
            viewableImageArea = new Rectangle();
            size.setSize(scrollPane.model.getScaledImageSize());
            lastRequestedArea.setLocation(scrollPane.model.getScaledViewableOrigin());
            viewableImageArea.setLocation(scrollPane.model.getViewableOrigin());
        }

        public Rectangle getBounds()
        {
            return getBounds(new Rectangle());
        }

        /**
         * Returns the live size object, so a caller that modifies it changes the size this
         * component reports; getWidth and getHeight read the same object instead of Component's
         * own bounds.
         */
        public Dimension getSize()
        {
            return size;
        }

        public int getWidth()
        {
            return size.width;
        }

        public int getHeight()
        {
            return size.height;
        }

        /**
         * A size change also moves the view back to the model's scaled origin, which issues a new
         * data request when not adjusting.
         */
        public void setSize(Dimension v)
        {
            size.setSize(v);

            Point p = scrollPane.model.getScaledViewableOrigin();
            setViewLocation(p.x, p.y);
        }

        public Dimension getPreferredSize()
        {
            return getSize();
        }


        /**
         * Return the area that the viewport is requesting to be painted on this
         * component. This is the unscaled size of the extent seen in the
         * viewport window when the latter is in steady state (i.e., no scrolls
         * in progress).
         */
        protected Rectangle getViewableArea()
        {
            // Returns the live rectangle, which every setViewLocation call overwrites.
            return viewableImageArea;
        }

        /**
         * Arguments are a component location, the negation of the viewport origin, so they are
         * flipped back: a view position of (100, 50) arrives as (-100, -50) and becomes (100, 50).
         * A call with the same origin and extent as the last request returns early, so repeated
         * syncs do not request the same data again.
         */
        public void setLocation(int x, int y)
        {
            Dimension extentSize = scrollPane.getViewport().getExtentSize();

            x = -x;
            y = -y;

            if ((x == lastRequestedArea.x) && (y == lastRequestedArea.y)
                    && (extentSize.width == lastRequestedArea.width)
                    && (extentSize.height == lastRequestedArea.height)) {
                return;
            }

            setViewLocation(x, y);
        }

        /**
         * x and y are the viewport origin in scaled screen coordinates.
         */
        protected void setViewLocation(int x, int y)
        {

            Dimension extentSize = scrollPane.getViewport().getExtentSize();
            // Requested view threshold has this origin and current viewport
            // extents. It is still in the viewport's space, not ours.
            Rectangle requestedArea = new Rectangle(extentSize);
            requestedArea.setLocation(x, y);

            // Clip the request to the virtual extents of the image
            final Rectangle totalArea = new Rectangle(scrollPane.model.getScaledImageSize());
            // Clipping example: a 400x300 extent at (900, 0) over a 1000x800 scaled image leaves
            // (900, 0, 100, 300).
            requestedArea.setBounds(requestedArea.intersection(totalArea));

            // Convert the rectangle to unscaled image coordinates
            viewableImageArea.setBounds(requestedArea);
            // After the round trip to image units and back, requestedArea is the screen rectangle
            // of exactly the image pixels in viewableImageArea; that rectangle is what gets
            // recorded and used to place the component.
            scrollPane.model.scaleFromScreenToImage(viewableImageArea);

            // Convert the rectangle back to screen display coordinates
            requestedArea.setBounds(viewableImageArea);
            scrollPane.model.scaleFromImageToScreen(requestedArea);

            // Compared before lastRequestedArea is updated, so it measures movement since the
            // previous recorded request.
            boolean haveMoved = ((requestedArea.x != lastRequestedArea.x)
                    || (requestedArea.y != lastRequestedArea.y));

            // Only if not in an automatic impulse does this invoke a request
            if (!scrollPane.getPositionIsAdjusting()) {
                lastRequestedArea.setBounds(requestedArea);
                scrollPane.model.requestData(viewableImageArea);
            }

            if (haveMoved) {
                // super is used to bypass the override above, which would negate the values again
                // and call back into this method.
                super.setLocation(-requestedArea.x, -requestedArea.y);
            }

            // Fires on every call, even when nothing moved or a move is in progress.
            fireStateChanged();
        }

        public void paint(Graphics g)
        {
            Point p = this.getLocation();
            Rectangle clip = g.getClipBounds();
            // The shift is o minus the component location; o starts at (0, 0), so the model draws
            // in its own coordinates, and the second translate restores the Graphics for the
            // caller.
            g.translate(o.x - p.x, o.y - p.y);
            // At this point, the x,y origin should be 0,0.
            scrollPane.model.paintImage(g);
            g.translate(p.x - o.x, p.y - o.y);
        }

        /** JComponent-Scrollable interface support ------------- */
        public Dimension getPreferredScrollableViewportSize()
        {
            // Fixed 300x300 preferred viewport, whatever the image size.
            return new Dimension(300, 300);
        }

        /**
         * Arrow-button step is a tenth of the visible extent: a 500-pixel-high viewport scrolls 50
         * pixels per click.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            if (orientation == javax.swing.SwingConstants.VERTICAL) {
                return visibleRect.height / 10;
            } else {
                return visibleRect.width / 10;
            }
        }

        /**
         * A track click scrolls one full visible extent.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            if (orientation == javax.swing.SwingConstants.VERTICAL) {
                return visibleRect.height;
            } else {
                return visibleRect.width;
            }
        }

        /**
         * False in both directions, so the viewport keeps the component at the image size and
         * scrolls, rather than stretching it to fit.
         */
        public boolean getScrollableTracksViewportWidth()
        {
            return false;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        /** ChangeEvent support ------------------------------------ */
        public void addChangeListener(ChangeListener l)
        {
            // Looks up the ChangeListener class once and caches it in the static field; add,
            // remove and fire all use that same key, so registered listeners match when events
            // fire.
            listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass, l);
        }

        public void removeChangeListener(ChangeListener l)
        {
            listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass, l);
        }

        protected void fireStateChanged()
        {
            // Guaranteed to return a non-null array
            Object[] listeners = listenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass)) {
                    // One event object, created on first need and reused for every notification,
                    // with this component as its source.
                    if (changeEvent == null) {
                        changeEvent = new ChangeEvent(this);
                    }
                    ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
                }
            }
        }
        Point o;
        /**
         * Scaled image size, reported as this component's size.
         */
        Dimension size;
        /**
         * Screen rectangle of the last data request; it is updated only when not adjusting.
         */
        Rectangle lastRequestedArea;

        private final ImageScrollPane scrollPane;
        /**
         * Unscaled image rectangle of the latest view position; it is updated even while
         * adjusting.
         */
        private Rectangle viewableImageArea;
        private ChangeEvent changeEvent;
    }


    /**
     * Keeps the viewport and image component in step with changes to the
     * model.
     */
    private class ModelListener implements ChangeListener {

        /**
         * Events are matched by identity against the model's event constants, so the model must
         * fire those very instances; any other event only triggers a repaint.
         */
        public void stateChanged(ChangeEvent evt)
        {
            JViewport vp = getViewport();

            ImageComponent ic = (ImageComponent) vp.getView();

            Point p = model.getScaledViewableOrigin();
            Dimension totalScaledSize = model.getScaledImageSize();

            if (evt == model.MOVE_EVENT) {
                changeViewPosition(vp, ic, p);
            } else if (evt == model.RESCALE_EVENT) {
                // A rescale and a new image are handled the same way: the view size is set to the
                // new scaled total size.
                changeViewSize(vp, ic, p, totalScaledSize);
            } else if (evt == model.NEW_IMAGE_EVENT) {
                changeViewSize(vp, ic, p, totalScaledSize);
            } else if (evt == model.IMAGE_UPDATE_EVENT) {
            }

            // Repaints the whole scroll pane for every event, including IMAGE_UPDATE_EVENT.
            repaint();
        }

        /**
         * modelOrigin is in scaled screen coordinates, as returned by getScaledViewableOrigin; the
         * adjusting bracket keeps the scrollbar listener quiet during the move, and clearing it
         * issues one data request at the new origin.
         */
        public void changeViewPosition(
                JViewport vp,
                ImageComponent ic,
                Point modelOrigin)
        {
            // Simulate scroll to make the change
            setPositionIsAdjusting(true);

            vp.setViewPosition(modelOrigin);

            setPositionIsAdjusting(false);

            // Notify the component's change listeners
            ic.fireStateChanged();
        }

        /**
         * JViewport.setViewSize passes the new size to the view's setSize, which here stores it
         * and moves the view to the model's scaled origin; the request waits until the flag is
         * cleared.
         */
        public void changeViewSize(
                JViewport vp,
                ImageComponent ic,
                Point modelOrigin,
                Dimension newSize)
        {
            // Simulate scroll to get into the view with the new size
            setPositionIsAdjusting(true);

            vp.setViewSize(newSize);

            setPositionIsAdjusting(false);

            // Notify the component's change listeners
            ic.fireStateChanged();
        }
    }

    /**
     * Turns arrow keys into pans by calling translateImageArea with an offset in image units.
     */
    private static class KeyHandler extends KeyAdapter {

        private KeyHandler(ImageScrollPane scrollPane)
        {
            this.scrollPane = scrollPane;
        }

        /**
         * Handle arrow key events as pan key events. SHIFT pans further,
         * CTRL pans a tenth as far.
         */
        public void keyPressed(KeyEvent evt)
        {
            int key = evt.getKeyCode();

            // Base step is -10 image units, or -200 with Shift; Control divides by ten, giving -1
            // or -20. Up passes the step as is and Down negates it, so an unshifted, unrotated Up
            // moves the view origin by -10 in y and Down by +10.
            final int shift = (evt.isShiftDown() ? -200 : -10);

            // nx and ny stay zero and fill the axis that is not moving.
            int nx = 0, ny = 0;

            int move = shift;

            // Control, by itself, implies a shift by 1 pixel (unscaled)
            if (evt.isControlDown()) {
                move /= 10;
            }

            // Keys other than the four arrows do nothing; each arrow move is carried out later on
            // the event thread.
            switch (key) {
                case KeyEvent.VK_UP:

                    scrollPane.translateImageArea(nx, move);
                    break;

                case KeyEvent.VK_DOWN:

                    scrollPane.translateImageArea(nx, -move);
                    break;

                case KeyEvent.VK_LEFT:

                    scrollPane.translateImageArea(move, ny);
                    break;

                case KeyEvent.VK_RIGHT:

                    scrollPane.translateImageArea(-move, ny);
                    break;

                default: // Ignore all other keys

                    break;
            }
        }
        private final ImageScrollPane scrollPane;
    }

    /**
     * A press places a selection anchor and shows a crosshair, drags extend it into a rectangle,
     * and the release erases the outline and may open the selection panel; the popup labels follow
     * the pointer throughout.
     */
    private static class MouseHandler extends MouseAdapter
            implements MouseMotionListener {

        private MouseHandler(ImageScrollPane scrollPane)
        {
            this.scrollPane = scrollPane;
            drawnSelection = false;
            // Starts true so drags that do not follow a press in the viewport are ignored.
            dragIgnored = true;
            ids = null;
            tp = null;
            qs1 = null;
            qs2 = null;
            selection = new Rectangle();
            // Units stay empty until createPopup fills them from the data sets.
            pixelUnits1="";
            pixelUnits2="";
            // Captured once; all drawing and the popup use this viewport.
            vp=this.scrollPane.getViewport();
            viewableAreaRect = new Rectangle();
        }

        /**
         * Assumes the image producer is a QuantityArbiter; otherwise the cast throws, which every
         * caller catches as a Throwable. The data set and its tie points are refreshed only when
         * source 0 changes identity.
         */
        public void obtainImageDataSet()
        {
            ImageProducer ip = scrollPane.model.getImageProducer();
            ImageData.QuantitySource qs1 = ((ImageData.QuantityArbiter) ip).getQuantitySource(0);
            ImageData.QuantitySource qs2 = ((ImageData.QuantityArbiter) ip).getQuantitySource(1);
            if (this.qs1 != qs1) {
                this.qs1 = qs1;
                // Coordinates and tie-point locations always come from source 0's data set, even
                // when a second source exists.
                ids = (ImageDataSet) qs1.getImageData();
                tp = ids.getTiePointDataSet();
            }
            if (this.qs2 != qs2) {
                this.qs2 = qs2;
            }
        }


        public void mouseReleased(MouseEvent evt)
        {
            // A release ends drag handling whether or not anything was drawn.
            scrollPane.requestFocus();
            dragIgnored = true;
            synchronized (selection) {
                if (!drawnSelection) {
                    return;
                }

                popupMenu.hide();
                drawnSelection = false;
                // Drawing the same shape again in XOR mode removes the outline.
                drawSelection(vp.getGraphics());

                // Only a selection wider or taller than 3 screen pixels opens the panel, so a 2x10
                // drag opens it and a plain click does not.
                if ((selection.width > 3) || (selection.height > 3)) {
                    try {
                        obtainImageDataSet();

                        Rectangle s = new Rectangle(selection);
                        Rectangle r = getViewableAreaRect();

                        Debug.println("s:" + s);

                        // The selection is in viewport pixels, so it is scaled to image units and
                        // then offset from the visible area's origin. When rotated, the far corner
                        // is measured back from that origin: r.x = 500, s.x = 10, width 20 gives x
                        // = 470.
                        scrollPane.model.scaleFromScreenToImage(s);

                        Debug.println("s:" + s);

                        Debug.println("r:" + r);

                        if (scrollPane.model.isRotated180()) {
                            s.setLocation(r.x - (s.x + s.width), r.y - (s.y + s.height));
                        } else {
                            s.translate(r.x, r.y);
                        }

                        scrollPane.showSelectionPanel(qs1, s);
                    } catch (Throwable ex) {
                        Debug.printStackTrace(ex);
                    }
                }

                // Cleared so the next press starts from a zero-size selection, which draws as a
                // crosshair.
                selection.setBounds(0, 0, 0, 0);
            }
        }

        public void mousePressed(MouseEvent evt)
        {
            // A press turns on drag handling and sets the anchor through updateLabels.
            dragIgnored = false;
            updateLabels(evt);
        }

        public void mouseEntered(MouseEvent evt)
        {
            // Focus moves to the viewport when the pointer enters, so arrow keys pan without a
            // click.
            vp.requestFocus();
        }

        public void mouseDragged(MouseEvent evt)
        {
            if (dragIgnored) {
                return;
            }
            updateLabels(evt);
        }

        public void mouseMoved(MouseEvent evt)
        {
        }

        private Rectangle getViewableAreaRect()
        {
            // Reuses the one viewableAreaRect, so each call overwrites the previous result.
            return scrollPane.model.getViewableArea(viewableAreaRect);
        }

        void updateLabels(MouseEvent evt)
        {
            try {
                obtainImageDataSet();
                createPopup();

                // Only drag events extend the selection; anything else moves the anchor.
                boolean dragged = (evt.getID() == MouseEvent.MOUSE_DRAGGED);
                Rectangle viewRect = getViewableAreaRect();
                boolean rotate = scrollPane.model.isRotated180();

                int x = evt.getX();
                int y = evt.getY();
                int m;

                Dimension d = vp.getExtentSize();

                synchronized (selection) {
                    // Clamp the screen position to the visible image area
                    m = Math.abs(scrollPane.model.scaleFromImageToScreen(viewRect.width));
                    // Keeps the point on the last visible image pixel: a visible area 250 image
                    // pixels wide at scale 2 gives m = 500, so x = 520 becomes 499.
                    if (x >= m) {
                        x = m - 1;
                    }

                    m = Math.abs(scrollPane.model.scaleFromImageToScreen(viewRect.height));
                    if (y >= m) {
                        y = m - 1;
                    }

                    if (dragged) {
                        // A selection only grows down and right; a pointer above or left of the
                        // anchor is pinned to it.
                        if (x < selection.x) {
                            x = selection.x;
                        }
                        if (y < selection.y) {
                            y = selection.y;
                        }

                        // Dragging back onto the anchor is treated like a press: any outline is
                        // erased and the selection collapses to a point, which draws as a
                        // crosshair again.
                        if ((x == selection.x) && (y == selection.y)) {
                            dragged = false;
                            if (drawnSelection && ((selection.width > 0) ||
                                    (selection.height > 0))) {
                                drawSelection(vp.getGraphics());
                                drawnSelection = false;
                            }
                            selection.setSize(0, 0);
                        }
                    }
                }

                // Convert the screen position to image coordinates
                Point at = new Point(viewRect.x, viewRect.y);

                if (rotate) {
                    at.x -= scrollPane.model.scaleFromScreenToImage(x);
                    at.y -= scrollPane.model.scaleFromScreenToImage(y);
                } else {
                    at.x += scrollPane.model.scaleFromScreenToImage(x);
                    at.y += scrollPane.model.scaleFromScreenToImage(y);
                }

                // The label shows the data set's coordinate for this image point rather than the
                // raw offset.
                Point coord = ids.getCoordinate(at);

                // During a drag the press-time text in locStr is kept and the end is appended, for
                // example "Pixel (10, 20) to (40, 60)".
                if (dragged) {
                    pixelLocation.setLabel(locStr + " to (" + coord.x + ", " +
                            coord.y + ")");
                } else {
                    locStr = "Pixel (" + coord.x + ", " + coord.y + ")";
                    pixelLocation.setLabel(locStr);
                }

                // Value items exist only if a data set was known when the popup was built; a
                // failed lookup leaves "Value -".
                if (pixelValue1 != null) {
                    if (dragged) {
                        pixelValue1.setLabel("Value -");
                    } else {
                        String txt = "Value -";

                        try {
                            txt = qs1.getQuantityName() + " " +
                                  qs1.getPixelValueString(at.x, at.y) + pixelUnits1;
                        } catch (Exception ex) {
                            // Ignore.
                        }

                        pixelValue1.setLabel(txt);
                    }
                }


                // The second value is blank when there is no second source or during a drag.
                if (pixelValue2 != null) {
                    if(qs2==null)
                    {
                        pixelValue2.setLabel("");
                    } else if (dragged) {
                        pixelValue2.setLabel("");
                    } else {
                        String txt = "Value -";

                        try {
                            txt = qs2.getQuantityName() + " " +
                                  qs2.getPixelValueString(at.x, at.y) + pixelUnits2;
                        } catch (Exception ex) {
                            // Ignore.
                        }

                        pixelValue2.setLabel(txt);
                    }
                }


                // The location item is created the first time tie points are available and
                // inserted at index 1, below the pixel line; during a drag the end location is
                // written into the first value line instead.
                if (haveTiePoints()) {
                    if (geographicLocation == null) {
                        geographicLocation = new MenuItem("Location +0.000 N, +0.000 E");
                        geographicLocation.setEnabled(false);
                        popupMenu.insert(geographicLocation, 1);
                    }

                    if (dragged) {
                        if (pixelValue1 != null) {
                            pixelValue1.setLabel("          to " +
                                    getLocationString(coord));
                        }
                    } else {
                        geographicLocation.setLabel("Location " +
                                getLocationString(coord));
                    }
                }

                int xc,  yc;

                synchronized (selection) {
                    Graphics g = vp.getGraphics();

                    // Rounding through image units snaps the marker to image-pixel boundaries on
                    // screen, so at high zoom it lines up with the enlarged pixels.
                    xc = scrollPane.model.scaleFromImageToScreen(scrollPane.model.scaleFromScreenToImage(x));
                    yc = scrollPane.model.scaleFromImageToScreen(scrollPane.model.scaleFromScreenToImage(y));

                    // The old XOR shape must be erased before the selection changes, because
                    // redrawing only cancels it with identical geometry.
                    if (drawnSelection) {
                        drawSelection(g);
                    }
                    if (dragged) {
                        selection.width = xc - selection.x;
                        selection.height = yc - selection.y;
                    } else {
                        selection.x = xc;
                        selection.y = yc;
                    }
                    drawSelection(g);
                    g.dispose();
                    drawnSelection = true;
                }

                popupMenu.invalidate();
                // Places the popup above and to the left of the marker, moved further by the
                // selection's size.
                popupMenu.show(vp, xc - (selection.width + 40), yc - (selection.height + 100));
                vp.getView().requestFocus();
            } catch (Throwable ex) {
                // Ignore.
            }
        }

        void drawSelection(Graphics g)
        {
            // Lines are as thick as one image pixel on screen, and at least 1.
            int lineThickness = Math.max(scrollPane.model.scaleFromImageToScreen(1), 1);

            g.setColor(Color.white);
            // XOR drawing lets a second identical call restore the original pixels, which is how
            // every outline is erased.
            g.setXORMode(Color.black);

            int o = (lineThickness - 1);
            // Flushes pending drawing so the XOR shape applies to what is already on screen.
            Toolkit.getDefaultToolkit().sync();

            if (selection.width == 0 && selection.height == 0) {
                drawCrossHair(g, selection.x, selection.y, lineThickness);
            } else {
                // Widening by thickness minus one makes the right and bottom edges cover the last
                // enlarged pixel.
                g.drawRect(selection.x, selection.y, selection.width + o, selection.height + o);
            }
        }


        /**
         * Build the popup menu that gives positional information, or refresh
         * its pixel unit strings if it already exists.
         */
        void createPopup()
        {
            // When the popup already exists, each call only refreshes the unit strings for the
            // current sources.
            obtainImageDataSet();

            if (popupMenu != null) {
                // Create the units string for the current image
                try {
                    int q = qs1.getQuantityIndex();
                    ImageDataSet ids = (ImageDataSet) qs1.getImageData();
                    pixelUnits1 = " " + ids.getPixelUnits(q);

                    if (qs2 != null) {
                        q = qs2.getQuantityIndex();
                        ids = (ImageDataSet) qs2.getImageData();
                        pixelUnits2 = " " + ids.getPixelUnits(q);
                    } else {
                        pixelUnits2 = "";
                    }
                } catch (Throwable ex) {
                    Debug.printStackTrace(ex);
                }

                return;
            }

            popupMenu = new ShadedMenu("Image Pixels");


            pixelLocation = new MenuItem("Pixel (0,0)");

            pixelLocation.setEnabled(false);

            popupMenu.add(pixelLocation);

            // Value items are made only if a data set is known on the first build; since the menu
            // is not rebuilt, a null data set here means values are never shown.
            if (ids != null) {
                pixelValue1 = new MenuItem("Value 0");

                pixelValue1.setEnabled(false);

                popupMenu.add(pixelValue1);

                pixelValue2 = new MenuItem("Value 0");

                pixelValue2.setEnabled(false);

                popupMenu.add(pixelValue2);

                // Create the units string for the current image
                try {
                    int q = qs1.getQuantityIndex();
                    ImageDataSet ids = (ImageDataSet) qs1.getImageData();
                    pixelUnits1 = " " + ids.getPixelUnits(q);

                    if (qs2 != null) {
                        q = qs2.getQuantityIndex();
                        ids = (ImageDataSet) qs2.getImageData();
                        pixelUnits2 = " " + ids.getPixelUnits(q);
                    } else {
                        pixelUnits2 = "";
                    }
                } catch (Throwable ex) {
                    Debug.printStackTrace(ex);
                }

            } else {
                pixelValue1 = null;
                pixelValue2 = null;
            }

            // The popup is attached to the scroll pane and shown later by updateLabels.
            scrollPane.add(popupMenu);
        }  // end createPopup()


        private String getLocationString(Point p)
        {
            return getLocationString(p.x, p.y);
        } // end getLocationString(p)


        /**
         * Returns null without tie points; callers check haveTiePoints first.
         */
        private String getLocationString(int x, int y)
        {
            if (tp == null) {
                return null;
            }

            ImageTiePointDataSet.Location p = tp.interpolatedLocation(x, y);

            return p.toString();
        }

        private final boolean haveTiePoints()
        {
            return (tp != null);
        }
        private ShadedMenu popupMenu;
        private MenuItem pixelLocation,  pixelValue1,  pixelValue2,  geographicLocation;
        private ImageDataSet ids;
        private ImageTiePointDataSet tp;
        private ImageData.QuantitySource qs1;
        private ImageData.QuantitySource qs2;
        private Rectangle selection;
        private boolean drawnSelection;
        private boolean dragIgnored;
        /**
         * locStr keeps the press-time pixel text that drag labels extend.
         */
        private String locStr,  valStr,  pixelUnits1,  pixelUnits2;
        JViewport vp;
        private Rectangle viewableAreaRect;
        private final ImageScrollPane scrollPane;
    }


    // Cached ChangeListener class, looked up by name on first use
    static Class changeListenerClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
