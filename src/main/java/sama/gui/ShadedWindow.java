/*
 * Provides a borderless window with the same shaded-border inset scheme as the frame: platform
 * insets, plus an adjustment, minus clip insets, plus the shaded border and spacing. Results are
 * cached until the platform insets change. Unlike the frame, it has no resize listener, icon or
 * background clearing, and insets() is synchronized. The spacing object is static and shared, so
 * setSpaceInsets changes it for every ShadedWindow, each applying it at its next rebuild.
 */
package sama.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import sama.util.Debug;

public class ShadedWindow extends Window
{

    public ShadedWindow(Frame parent)
    {
	super(parent);
	// No font is set here, unlike in the frame.
	setBackground(Shaded.getBackground());
    }

    public void disableShadedBorder()
    {
	disabledBorder = true;
	// Clearing the cache forces the next insets() call to rebuild.
	lastWindowInsets = null;
	insets();
    }

    public Insets getInsets()
    {
	return insets();
    }

    public Insets getMinimumInsets()
    {
	insets();
	return(minInsets);
    }

    public synchronized Insets insets()
    {
      Insets newFrameInsets =  super.insets();
      if(lastWindowInsets != null) {
          // When the platform insets are unchanged, the cached result is returned; any change
          // invalidates the layout.
          if(lastWindowInsets.equals(newFrameInsets)) return(insets);
          invalidate();
      } else
          lastWindowInsets = new BetterInsets(0);

      lastWindowInsets.setValue(newFrameInsets);

      windowInsets = new BetterInsets(lastWindowInsets);
      if(windowAdjustment != null) windowInsets.add(windowAdjustment);
      insets =      new BetterInsets(windowInsets);
      // minInsets is copied before the clip subtraction and never receives the spacing, so it
      // marks only the inside of the border.
      minInsets =   new BetterInsets(windowInsets);
      if(clipInsets != null) insets.subtract(clipInsets);

      // With the border disabled, neither the shaded border nor the spacing is applied.
      if(disabledBorder) return(insets);
      insets.add(Shaded.windowInsets());
      minInsets.add(Shaded.windowInsets());
      insets.add(spaceInsets);
      return(insets);
    }

    public void reshape(int x, int y, int width, int height)
    {
	Dimension size = new Dimension(width, height);
	// checkSize raises the size in place to at least getMinimumSize.
	checkSize(size);
	super.reshape(x, y, size.width, size.height);
    }

    public void repaint(long tm, int x, int y, int width, int height)
    {
	try {
	    super.repaint(tm, x, y, width, height);
	}
	catch(Throwable e) {
	    Debug.printStackTrace(e);
	}
    }

    /**
     * Paints directly with no background clear.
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
        if(!disabledBorder) {
          Shaded.drawWindowInnerBorder(g, getSize(), windowInsets);
          Rectangle clip = g.getClipBounds();
          if(clip == null) clip = new Rectangle(getSize());
          // Children are clipped to the area inside the border.
          g.setClip(clip.intersection(
                    minInsets.shrinkRect(getSize())));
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

    protected void addWindowInsetAdjustment(Insets i)
    {
        if(i == null) return;
	BetterInsets newAdjustment = new BetterInsets(i);
	if(windowAdjustment != null) newAdjustment.add(windowAdjustment);
	windowAdjustment = newAdjustment;
        // Adjustments accumulate, and clearing the cache forces a rebuild that includes the new
        // total.
        lastWindowInsets = null;
	insets();
    }

    protected void addClipInsets(Insets i)
    {
        if(i == null) return;
	BetterInsets newInsets = new BetterInsets(i);
	if (clipInsets != null) newInsets.add(clipInsets);
	clipInsets = newInsets;
        lastWindowInsets = null;
	insets();
    }

    protected void setSpaceInsets(Insets i)
    {
        if(i == null) return;
        // This writes to the shared static object, so the change affects all instances.
        spaceInsets.setValue(i);
        lastWindowInsets = null;
        insets();
    }

    protected Insets getSpaceInsets()
    {
        return(spaceInsets);
    }

    private void checkSize(Dimension s)
    {
	Dimension m = getMinimumSize();
	s.width = Math.max(s.width, m.width);
	s.height = Math.max(s.height, m.height);
    }

    private   boolean         disabledBorder = false;
    /**
     * Shared by every instance because it is static; final fixes the reference, but setSpaceInsets
     * still changes its values.
     */
    private   final static BetterInsets spaceInsets = new BetterInsets(5, 5, 5, 5);
    private   BetterInsets         insets = null;
    private   BetterInsets         minInsets = null;
    private   BetterInsets         clipInsets = null;
    private   BetterInsets         windowInsets = null;
    private   BetterInsets         lastWindowInsets  = null;
    /**
     * The starting adjustment comes from Awt.windowFixInsets and may be null, in which case no
     * adjustment is added.
     */
    private   BetterInsets         windowAdjustment = Awt.windowFixInsets();
}
