package sama.gui.swing;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

import sama.gui.glyph.Glyph;

/**
 * An <code>Icon</code> view for a <code>Glyph</code> object.
 *
 */
public final class GlyphIcon implements Icon {
    private Glyph glyph;
    private JComponent jc;

    /* Some methods of Icon need a Graphics object to work.
     * We try to find a Graphics object of some component.
     */

    // The Graphics context of last call of paintIcon() method.
    private Graphics lastGraphicsContext;

    // Font used to check that a Graphics context yields font metrics.
    private static Font f = new Font("serif",Font.BOLD,10);

    // for getting a Graphics object
    private static Frame tempFrame;

    /**
     * Constructor.
     *
     * @param glyph The <code>Glyph</code> object.
     */
    public GlyphIcon(Glyph glyph) {
        this.glyph = glyph;
    }

    /**
     * Constructor with a JComponent. The Graphics object of the
     * JComponent is used for measuring when no painting has happened
     * yet.
     *
     * @param glyph The <code>Glyph</code> object.
     * @param jc The <code>JComponent</code> object.
     */
    public GlyphIcon (Glyph glyph, JComponent jc) {
        this.glyph = glyph;
        this.jc = jc;
    }
    
    public int getIconWidth() {
        return glyph.getWidth(this.getGraphics());
    }

    public int getIconHeight() {
        Graphics g = this.getGraphics();
        return glyph.getLineSpacing(g);
    }

    /**
     * Returns <code>Glyph</code> object.
     */
    public Glyph getGlyph() {
        return glyph;
    }

    /**
     * Draws the <code>Glyph</code> object on the given coordinates.
     */
    public void paintIcon (Component c, Graphics g, int x, int y) {
        // we draw the glyph according to its baseline.
        glyph.draw(g, x, y+glyph.getBaseline(g)+
                   glyph.getDescent(g)/2);
        lastGraphicsContext = g;
        
        // Release the temporary frame once a real Graphics object is known.
        if (tempFrame != null) {
            tempFrame.dispose();
            tempFrame = null;
        }
    }
    /* Some methods of Icon need a Graphics object to work. We try to
     * find a Graphics object of some component.
     */
    private Graphics getGraphics() {
        try {
            if (lastGraphicsContext != null &&
                lastGraphicsContext.getFontMetrics(f) !=null){              
                return lastGraphicsContext;
            }
        } catch(NullPointerException e) {}

        try {
            if (jc != null) {
                lastGraphicsContext = jc.getGraphics();
            }                
            if (lastGraphicsContext != null && 
                lastGraphicsContext.getFontMetrics(f) !=null){              
                return lastGraphicsContext;
            }
        } catch(NullPointerException e) {} 
        
        try {           
            // addNotify creates the native peer, without which getGraphics gives null. The frame
            // is kept until the next paintIcon disposes it.
            if (tempFrame == null) {
                tempFrame = new Frame();
                tempFrame.addNotify();
            }
            lastGraphicsContext = tempFrame.getGraphics();  
            
            if (lastGraphicsContext != null &&
                lastGraphicsContext.getFontMetrics(f) !=null){              
                return lastGraphicsContext;
            } else {
                return null;
            }
        } catch(NullPointerException e) {
            return null;
        }
    }
}
