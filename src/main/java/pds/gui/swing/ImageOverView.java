/*
 * Shows a thumbnail of an image with a frame marking the part of the full image currently visible
 * in an ImageScrollPane, and lets the user move that view by dragging the frame or pressing arrow
 * keys. Image coordinates are divided by the model's overview scale factor to get thumbnail
 * coordinates, and multiplied back when a drag is turned into a translateImageArea call on the
 * scroller. The model's action events refresh the scale and thumbnail size, while the scroller's
 * change events only move the frame. The mouse handlers share drag state through package fields: a
 * press near the frame starts a drag, moves update an outline clamped to the thumbnail, and the
 * release scrolls the image.
 */
package pds.gui.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sama.dataset.gui.swing.ImageScrollPane;
import sama.util.Debug;

public class ImageOverView extends javax.swing.JPanel {
    /**
     * The scroller's viewable area in full-image pixels, as last passed to setSelectedArea.
     */
    private Rectangle selectedArea;
    /**
     * selectedArea divided by scale, in thumbnail pixels; this is what gets painted and hit-tested
     * by the mouse.
     */
    private Rectangle scaledSelectedArea;
    /**
     * Full image size divided by scale, used as the bound that keeps a dragged outline on the
     * thumbnail.
     */
    private Dimension scaledImageSize;
    
    /** Creates new form ImageOverView */
    public ImageOverView(ImageViewPanel.Model model, ImageScrollPane theImageScroller) {
        super(new BorderLayout());
        this.setBorder(new BevelBorder(BevelBorder.LOWERED)); 
        
        imageScroller = theImageScroller;
        this.ivModel = model;
        selectedArea = new Rectangle();
        scaledSelectedArea = new Rectangle(0,0,100,100);
        scaledImageSize = new Dimension();
        
        JLabel imageLabel = new JLabel(ivModel.getOverviewImageIcon());
        imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        // On a model action the scale may have changed, so the thumbnail size and frame are
        // recomputed from the scroller's current image size and viewable area before the label is
        // repainted.
        ivModel.addActionListener( new java.awt.event.ActionListener(){
            public void actionPerformed(ActionEvent evt){
                scale = ivModel.getOverviewScaleFactor();
                Dimension imageSize = imageScroller.getImageSize();
                scaledImageSize.setSize((int)(imageSize.width / scale), (int)(imageSize.height / scale));
                setSelectedArea(imageScroller.getImageScrollPaneModel().getViewableImageArea(new Rectangle()));
                imageLabel.repaint();
            }
        });
        
        add(imageLabel, BorderLayout.CENTER);
        // Scrolling the main image only moves the frame; the scale is left as it is.
        imageScroller.addChangeListenerToComponent(new javax.swing.event.ChangeListener(){
            public void stateChanged(ChangeEvent e){
                Rectangle viewableArea = imageScroller.getImageScrollPaneModel().getViewableImageArea(new Rectangle());
                setSelectedArea(viewableArea);
            }
        });
        addMouseMotionListener(new MouseMotionHandler(this));
        addMouseListener(new MouseHandler(this));
        addKeyListener( new KeyHandler(this) );
     
    }
    
    /**
     * Lets the panel take keyboard focus so KeyHandler receives arrow keys; the mouse handlers
     * request focus on press, release and enter.
     */
    public boolean isFocusTraversable(){ return true; }
    
    public void setSelectedArea(Rectangle selectedArea){
        Debug.println("SELECTED AREA " + selectedArea + " " + scale);
        this.selectedArea.setBounds(selectedArea);
        // Each field is divided by scale and truncated, e.g. with scale 4 the area
        // (400,200,800,600) becomes (100,50,200,150).
        scaledSelectedArea.setBounds((int)((selectedArea.x / scale )), (int)(selectedArea.y / scale),
        (int)(selectedArea.width / scale), (int)(selectedArea.height / scale));
        Debug.println("ScSELECTED AREA " + scaledSelectedArea + " " + scale );
        repaint();
    }
    
    public final java.awt.Rectangle getScaledSelectedArea() {
        return scaledSelectedArea;
    }
    
    public final float getScale() {
        return scale;
    }
    
    public final Dimension getScaledImageSize(){ return scaledImageSize; }
        
    public void paint(Graphics g){
        // Nothing, not even the background, is painted until the model has an overview image.
        if( (ivModel.getOverviewImageIcon() == null) || (ivModel.getOverviewImageIcon().getImage() == null) ) return;
        super.paint(g);
        // While dragging, the outline follows the mouse instead of the real frame, which only
        // moves once the release has scrolled the scroller and its change event calls
        // setSelectedArea.
        if( dragOn ){
            // XOR drawing erases the previous drag rectangle and draws the new one
            g.setXORMode(Color.red);
            g.setColor(Color.white);
            g.drawRect( dragAreaBefore.x, dragAreaBefore.y, dragAreaBefore.width, dragAreaBefore.height - 1 );
            g.drawRect( dragArea.x, dragArea.y, dragArea.width, dragArea.height - 1 );
            g.setPaintMode();
            // Remembered so the next drag paint XORs over this same rectangle again.
            dragAreaBefore.setBounds(dragArea);
        } else {
            dragAreaBefore.setBounds(-1,-1,0,0);
            // A white frame with a black frame one pixel inside it, so the marker contrasts with
            // both light and dark image content.
            g.setColor(Color.white);
            g.drawRect( scaledSelectedArea.x, scaledSelectedArea.y, scaledSelectedArea.width, scaledSelectedArea.height - 1 );
            g.setColor(Color.black);
            g.drawRect( scaledSelectedArea.x + 1, scaledSelectedArea.y + 1, scaledSelectedArea.width-2, scaledSelectedArea.height - 3 );
        }        
    }

    /**
     * Set by MouseHandler on a press near the frame and cleared on release; paint and mouseDragged
     * check it.
     */
    boolean dragOn = false;
    /**
     * Mouse position relative to the frame's top-left corner at press time, subtracted on each
     * move so the outline does not jump to the cursor.
     */
    Point dragOffset = new Point();
    Rectangle dragArea = new Rectangle();
    Rectangle dragAreaBefore = new Rectangle();
    ImageScrollPane imageScroller;
    ImageViewPanel.Model ivModel;
    float scale;

    static class MouseHandler extends MouseAdapter{
        private final ImageOverView overView;
        MouseHandler(ImageOverView overView){
            super();
            this.overView = overView;
        }
    public void mousePressed(MouseEvent evt){
        Rectangle clickArea = new Rectangle(overView.getScaledSelectedArea());
        // The frame is grown by 5 pixels on every side so a press just outside its edge still
        // starts a drag.
        clickArea.grow(5,5);
        
        if( clickArea.contains(evt.getPoint())){
            overView.dragOn = true;
            overView.dragArea.setBounds(overView.getScaledSelectedArea());
            overView.dragOffset.setLocation(evt.getPoint());
            overView.dragOffset.translate(-overView.getScaledSelectedArea().x, -overView.getScaledSelectedArea().y);
        }
        overView.requestFocus();
    }

    public void mouseReleased(MouseEvent evt){
        if( ! overView.dragOn ) return;
        overView.requestFocus();
        overView.dragOn = false;
        float scale = overView.getScale();
        // Same placement as in mouseDragged, but without clamping.
        overView.dragArea.setLocation(evt.getPoint());
        overView.dragArea.translate(-overView.dragOffset.x, -overView.dragOffset.y);
        // The thumbnail displacement is scaled back to image pixels: with scale 4 and the outline
        // moved from x 100 to 120, the image is translated by 80 pixels horizontally.
        overView.imageScroller.translateImageArea(Math.round((overView.dragArea.x - overView.scaledSelectedArea.x) * scale),
        Math.round((overView.dragArea.y - overView.scaledSelectedArea.y) * scale));
        overView.requestFocus();
        overView.repaint();
    }
    
    public void mouseEntered(MouseEvent evt){
        overView.requestFocus();
    }
    }
    
    static class MouseMotionHandler extends MouseMotionAdapter{
        private final ImageOverView overView;
        MouseMotionHandler(ImageOverView overView){
            super();
            this.overView = overView;
        }
    public void mouseDragged(MouseEvent evt){
        if( ! overView.dragOn ) return;
        overView.dragArea.setLocation(evt.getPoint());
        overView.dragArea.translate(-overView.dragOffset.x, -overView.dragOffset.y);
        // A width of 0 means no model action has set the scale yet, so scale and thumbnail size
        // are computed here with the same formulas as the constructor's listener.
        if(overView.scaledImageSize.width == 0){
            overView.scale = overView.ivModel.getOverviewScaleFactor();
            Dimension imageSize = overView.imageScroller.getImageSize();
            overView.scaledImageSize.setSize((int)(imageSize.width / overView.scale), (int)(imageSize.height / overView.scale));
        }
        // Clamps without shrinking, so the outline keeps the frame's size while being held inside
        // the thumbnail.
        ImageOverView.limit(overView.dragArea, new Rectangle(overView.getScaledImageSize()), false);
        overView.repaint();
        Debug.println(overView.dragArea);
        Debug.println(overView.dragOffset);
    }}
    
    /** Moves newArea back inside wholeArea, shrinking it to fit if reduce is set. */
    private static final void limit(Rectangle newArea, Rectangle wholeArea, boolean reduce){
        // Nothing changes when newArea already lies inside wholeArea.
        if( wholeArea.equals(wholeArea.union(newArea)) ) return;
        
        // On each axis an area starting before the whole or larger than it is pinned to the
        // whole's start, and one running past the end is shifted back; e.g. whole (0,0,200,150)
        // with x 180 and width 50 gives x 150.
        if( (newArea.x < wholeArea.x) || (newArea.width > wholeArea.width)){
            if( reduce && (newArea.width > wholeArea.width) ) newArea.width = wholeArea.width;
            newArea.x = wholeArea.x;
        } else
            if( newArea.x + newArea.width > wholeArea.x + wholeArea.width)
        newArea.x = (wholeArea.x + wholeArea.width) - newArea.width;
        
        if( (newArea.y < wholeArea.y) || (newArea.height > wholeArea.height)){
            if( reduce && (newArea.height > wholeArea.height) ) newArea.height = wholeArea.height;
            newArea.y = wholeArea.y;
        } else
            if( newArea.y + newArea.height > wholeArea.y + wholeArea.height)
                newArea.y = (wholeArea.y + wholeArea.height) - newArea.height;
    }
    
    
    static class KeyHandler extends KeyAdapter{
        
        private final ImageOverView overView;
        KeyHandler(ImageOverView overView){
            super();
            this.overView = overView;
        }
        
    public void keyPressed(KeyEvent evt){        
        int key = evt.getKeyCode();
        // Steps are 10 pixels, 200 with Shift, and Ctrl divides either by 10 (1 or 20); the
        // negative sign serves left and up and is flipped for right and down.
        int shift = evt.isShiftDown() ? -200 : -10;
        if(evt.isControlDown()) shift /= 10;
        
        switch (key) {
            case KeyEvent.VK_LEFT:
                overView.imageScroller.translateImageArea(shift, 0);
                break;
            case KeyEvent.VK_UP:
                overView.imageScroller.translateImageArea(0, shift);
                break;
            case KeyEvent.VK_RIGHT:
                overView.imageScroller.translateImageArea(-shift, 0);
                break;
            case KeyEvent.VK_DOWN:
                overView.imageScroller.translateImageArea(0, -shift);
                break;
        }
        
    }
    }
    
}
