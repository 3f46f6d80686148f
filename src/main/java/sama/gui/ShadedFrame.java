/*
 * Provides a top-level frame that draws a shaded inner border, adds spacing inside it, and will
 * not shrink below its minimum size. The insets() method caches the platform's frame insets and
 * rebuilds the derived insets only when those change or when a mutator clears the cache.
 * frameInsets positions the border, minInsets clips painting to the area inside it, and insets is
 * what layout sees. Both reshape and the resize listener pass sizes through checkSize.
 */
package sama.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import sama.util.Debug;

public class ShadedFrame extends Frame
{

    private static Image applicationIcon = null;

    public ShadedFrame()
    {
	// The default title is a single space, not an empty string.
	this(" ");
    }

    public ShadedFrame(String title)
    {
	super(title);
	setFont(Awt.getDialogFont());
	setBackground(Shaded.getBackground());
	// Resizes made by the window system do not go through reshape, so this listener catches them;
	// checkSize raises s in place, and setSize pushes the frame back up to the minimum.
	addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
	      Debug.println(e);
	      Dimension s = new Dimension(getSize
	       ());
	      if (!checkSize(s)) {
		setSize(s);
	      }
	    }
	  });
          // The icon is read only here, so frames built before setApplicationIcon is called keep
          // no icon.
          if(applicationIcon != null) {
             setIconImage(applicationIcon);
          }
    }

    public static void setApplicationIcon(Image icon) { 
          applicationIcon = icon; 
    }

    public void disableShadedBorder()
    {
	disabledBorder = true;
	// Clearing the cached platform insets forces insets() to rebuild even though the platform
	// insets are unchanged.
	lastFrameInsets = null;
	insets();
    }

    public Insets getInsets()
    {
	return insets();
    }

    public Insets getMinimumInsets()
    {
	// minInsets stays null until insets() has run at least once, so it is refreshed before being
	// returned.
	insets();
	return(minInsets);
    }

    public Insets insets()
    {
      Insets newFrameInsets =  super.insets();
      // When the platform insets are unchanged, the cached result is returned; otherwise the
      // layout is invalidated so it is redone with the new insets.
      if(lastFrameInsets != null) {
          if(lastFrameInsets.equals(newFrameInsets)) return(insets);
          invalidate();
      } else
          lastFrameInsets = new BetterInsets(0);

      lastFrameInsets.setValue(newFrameInsets);

      frameInsets = new BetterInsets(lastFrameInsets);
      if(frameAdjustment != null) frameInsets.add(frameAdjustment);
      insets =      new BetterInsets(frameInsets);
      // minInsets is copied before the clip insets are removed and never gets the spacing, so it
      // covers only the platform insets, the adjustment and the shaded border.
      minInsets =   new BetterInsets(frameInsets);
      if(clipInsets != null) insets.subtract(clipInsets);

      // With the border disabled, neither the shaded border nor the spacing is added, and
      // minInsets equals frameInsets.
      if(disabledBorder) return(insets);
      insets.add(Shaded.frameInsets());
      minInsets.add(Shaded.frameInsets());
      insets.add(spaceInsets);
      return(insets);
    }

    public void reshape(int x, int y, int width, int height)
    {
	Debug.println("Reshape : " + new Rectangle(x, y, width, height));
	Dimension size = new Dimension(width, height);
	// The return value is ignored because checkSize already raised size in place, so every reshape
	// is clamped to the minimum size.
	checkSize(size);
	super.reshape(x, y, size.width, size.height);
    }

    public void repaint(long tm, int x, int y, int width, int height)
    {
	// Failures during repaint are logged rather than passed to the caller.
	try {
	    super.repaint(tm, x, y, width, height);
	}
	catch(Throwable e) {
	    Debug.printStackTrace(e);
	}
    }

    public void nextRepaintWithClear()
    {
	clearBackground = true;
    }

    /**
     * AWT's default clear is skipped; the background is filled only when paint decides it is
     * needed.
     */
    public void update(Graphics g)
    {
	try {
	    paint(g);
	}
	catch(Throwable e) {
	    Debug.printStackTrace(e);
	}
    }

    public void paint(Graphics g)
    {
	insets();
	Dimension s = getSize();
	Rectangle clip = g.getClipBounds();
	if(clip == null) clip = new Rectangle(s);
	// A clip covering the whole frame means a full repaint, so the background is cleared.
	if(clip.x <= 0 && clip.y <= 0	&& s.width <= clip.width && s.height <= clip.height) clearBackground = true;
        if(!disabledBorder) {
	  Shaded.drawFrameInnerBorder(g, s, frameInsets);
	  // Children are clipped to the area inside the border, so they cannot paint over it.
	  g.setClip(clip.intersection(minInsets.shrinkRect(s)));
	}
	if(clearBackground) { 
          g.setColor(getBackground());
          g.fillRect(0, 0, s.width, s.height);
	  g.setColor(getForeground());
	  // The flag is one-shot and is reset once the background has been filled.
	  clearBackground = false;
	}
	try {
	    Awt.paintLightweightChildren(this, g);
	}
	catch(Throwable e) {
	    Debug.printStackTrace(e);
	}
    }

    protected void finalize() throws Throwable
    {
	dispose();
	super.finalize();
    }

    protected void addFrameInsetAdjustment(Insets i)
    {
        if(i == null) return;
	BetterInsets newAdjustment = new BetterInsets(i);
	// Adjustments accumulate: each call adds to the total built up so far.
	if(frameAdjustment != null) newAdjustment.add(frameAdjustment);
	frameAdjustment = newAdjustment;
        lastFrameInsets = null;
	insets();
    }

    protected void addClipInsets(Insets i)
    {
        if(i == null) return;
	BetterInsets newInsets = new BetterInsets(i);
	if (clipInsets != null) newInsets.add(clipInsets);
	clipInsets = newInsets;
        lastFrameInsets = null;
	insets();
    }

    protected void setSpaceInsets(Insets i)
    {
        if(i == null) return;
        // The values are copied into the existing object, so the object returned by getSpaceInsets
        // reflects later changes.
        spaceInsets.setValue(i);
        lastFrameInsets = null;
        insets();
    }

    protected Insets getSpaceInsets()
    {
        return(spaceInsets);
    }

    protected boolean checkSize(Dimension s)
    {
	Dimension m = getMinimumSize();
	Dimension o = new Dimension(s);
	boolean OK = true;
	// For example, a request of 100x300 with a minimum of 200x150 becomes 200x300, and the method
	// returns false.
	if(s.width < m.width) {OK = false; s.width = m.width;}
	if(s.height < m.height) {OK = false; s.height = m.height;}
	if(!OK) {
	    Debug.println("Frame Size : " + getSize());
	    Debug.println("Frame re-Size : " + o);
	    Debug.println("Frame Size (Min): " + m);
	    Debug.println("Frame Size (Mgr): " + getLayout());
	    if(getLayout() != null) Debug.println("Frame Size (Lyt): "
	     + getLayout().minimumLayoutSize(this));
	    Debug.println("Frame Size (OK): " + s);
	}
	return OK;
    }

    private   boolean disabledBorder = false;
    private   BetterInsets spaceInsets = new BetterInsets(13, 13, 30, 13);
    private   BetterInsets insets = null; 
    private   BetterInsets   minInsets = null;
    private   BetterInsets clipInsets = null;
    private   BetterInsets frameInsets = null;
    /**
     * Holds the platform insets seen at the last rebuild; null means the next insets() call must
     * rebuild.
     */
    private   BetterInsets lastFrameInsets   = null;
    /**
     * The starting adjustment comes from Awt.frameFixInsets and may be null, in which case no
     * adjustment is added.
     */
    private   BetterInsets frameAdjustment = Awt.frameFixInsets();
    private   boolean clearBackground = false;
}
