/*
 * Draws an image overview and lets the user move the main view by dragging its selected rectangle
 * or pressing arrow keys. The main canvas reports its viewable area through a listener, and that
 * area becomes the selected area here. A press near the area starts a drag, drag events move an
 * XOR-drawn outline, and the release translates the main view to match.
 */
package sama.dataset.gui.image;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import sama.gui.ImageOverViewCanvas;
import sama.gui.ImageViewCanvas;
import sama.image.LazyImageProducer;
import sama.util.Debug;

/**
 * overview canvas + mouse dragging and key scrolling of the viewed area
 */
public class ImageOverViewControls extends ImageOverViewCanvas {
    /**
     * True only between a press that hits the area and the next release; it switches paint between
     * XOR outline drawing and a full repaint.
     */
    boolean dragOn = false;
    Point dragOffset = new Point();
    Rectangle dragArea = new Rectangle();
    /**
     * Last outline drawn in XOR, so drawing it again erases it.
     */
    Rectangle dragAreaBefore = new Rectangle();

    ImageViewCanvas iv;

    public ImageOverViewControls(LazyImageProducer ip, ImageViewCanvas iv) {
	super(ip);
	this.iv = iv;

	iv.addViewableAreaListener(new sama.gui.ImageViewCanvas.ViewableAreaListener() {
	    public final void setViewableArea(Rectangle viewableArea) {
		setSelectedArea(viewableArea);
	    }
	});

	addMouseMotionListener(new MouseMotionHandler());
	addMouseListener(new MouseHandler());
	addKeyListener(new KeyHandler());
    }

    /**
     * Lets the canvas take keyboard focus so arrow keys reach the key handler.
     */
    public boolean isFocusTraversable() { return true; }

    public void paint(Graphics g) {
	if(dragOn) {
	    // XOR drawing erases the previous frame and draws the new one
	    g.setXORMode(Color.red);
	    g.setColor(Color.white);
	    g.drawRect(dragAreaBefore.x, dragAreaBefore.y, dragAreaBefore.width, dragAreaBefore.height-1);
	    g.drawRect(dragArea.x, dragArea.y, dragArea.width, dragArea.height-1);
	    g.setPaintMode();
	    dragAreaBefore.setBounds(dragArea);
	}

	else {
	    super.paint(g);
	    dragAreaBefore.setBounds(-1, -1, 0, 0);
	}
    }

    class MouseHandler extends MouseAdapter {
	public void mousePressed(MouseEvent evt) {
	    Rectangle clickArea = new Rectangle(getScaledSelectedArea());
	    // Accepts presses up to 5 pixels outside the area's edges.
	    clickArea.grow(5,5);

	    if(clickArea.contains(evt.getPoint())) {
		dragOn = true;
		dragArea.setBounds(getScaledSelectedArea());
		dragOffset.setLocation(evt.getPoint());
		// Example: an area at (30,40) pressed at (35,48) gives an offset of (5,8), keeping that
		// spot under the cursor.
		dragOffset.translate(-getScaledSelectedArea().x, -getScaledSelectedArea().y);
	    }

	    requestFocus();
	}

	public void mouseReleased(MouseEvent evt) {
	    if(! dragOn) return;

	    requestFocus();
	    dragOn = false;

	    final float scale = getScale();

	    dragArea.setLocation(evt.getPoint());
	    dragArea.translate(-dragOffset.x, -dragOffset.y);

	    // The scaled overview position is compared with the view's current origin, so only the
	    // difference is passed: x 50, scale 4 and origin 120 move the view by 80.
	    iv.translate(Math.round(dragArea.x*scale) - iv.getViewableAreaRect().x,
			 Math.round(dragArea.y*scale) - iv.getViewableAreaRect().y);

	    requestFocus();
	    repaint();
	}

	public void mouseEntered(MouseEvent evt) {
	    requestFocus();
	}
    }

    /**
     * move area.
     */
    class MouseMotionHandler extends MouseMotionAdapter {
	public void mouseDragged(MouseEvent evt) {
	    if(! dragOn) return;

	    dragArea.setLocation(evt.getPoint());
	    dragArea.translate(-dragOffset.x, -dragOffset.y);

	    ImageViewCanvas.limit(dragArea, new Rectangle(getScaledImageSize()), false);

	    repaint();
	    debug: {
		Debug.println(dragArea);
		Debug.println(dragOffset);
	    }
	}
    }

    class KeyHandler extends KeyAdapter {
	public void keyPressed(KeyEvent evt) {
	    int keyCode = evt.getKeyCode();
	    // The step is 10, or 200 with Shift, and Ctrl divides it by 10 to give 1 or 20; Up and
	    // Left pass it negative, Down and Right positive.
	    int value = -10;
	    if(evt.isShiftDown()) value = -200;
	    if(evt.isControlDown()) value /= 10;

	    switch(keyCode) {
		case KeyEvent.VK_UP:
		iv.translate(0, value); break;
		case KeyEvent.VK_DOWN:
		iv.translate(0, -value); break;
		case KeyEvent.VK_RIGHT:
		iv.translate(-value, 0); break;
		case KeyEvent.VK_LEFT:
		iv.translate(value, 0); break;
	    }
	}
    }

}
