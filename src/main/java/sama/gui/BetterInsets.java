package sama.gui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/** extends Insets with more operations */

public class BetterInsets extends Insets {

	/** constructs insets from 4 numbers.
		<br>AWT insets ordering sequence is: top, left, bottom, right */
	public BetterInsets(int top, int left, int bottom, int right) {
		super(top, left, bottom, right);
	}

	/** difference between outer and inset rectangles */
	public BetterInsets(Rectangle outerRect, Rectangle innerRect) {
		// bottom and right depend on top and left, so they are set after super. Outer (0,0,100,50)
		// and inner (10,5,80,40) give top 5, left 10, bottom 5, right 10.
		super(innerRect.y - outerRect.y, innerRect.x - outerRect.x, 0,0);
		bottom = outerRect.height - innerRect.height - top;
		right = outerRect.width - innerRect.width - left;
	}
	
	/** difference between outer size and rectangle */
	public BetterInsets(Dimension outerSize, Rectangle clipRect) {
		// clipRect is taken relative to the outer origin, so its x and y become left and top.
		super(clipRect.y, clipRect.x, 0, 0);
		bottom = outerSize.height - clipRect.height - top;
		right = outerSize.width - clipRect.width - left;
	}
	
	/** difference between outer size and rectangle */
	public BetterInsets(Dimension outerSize, Point innerPoint, Dimension innerSize) {
		super(innerPoint.y, innerPoint.x, 0, 0);
		bottom = outerSize.height - innerSize.height - top;
		right = outerSize.width - innerSize.width - left;
	}
	
	/** constructor from AWT insets */
	public BetterInsets(Insets insets) {
		// A null insets leaves all four sides at 0.
		this(0);
		setValue(insets);
	}

	/** constructor using the same value for all sides */
	public BetterInsets(int value) {
		super(value,value,value,value);
	}
	
	/** return AWT Insets object */
	public Insets newInsets() {
		return new Insets(top, left, bottom, right);
	}

	/** set value from AWT insets */
	public void setValue(Insets insets) {
		if (insets == null) return;
		top = insets.top;
		bottom = insets.bottom;
		left = insets.left;
		right = insets.right;
	}

	/** set value from numbers */
	public void setValue(int top, int left, int bottom, int right) {
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	/** set value from number */
	public void setValue(int value) {
		setValue(value, value, value, value);
	}

	/** add another insets */
	public BetterInsets add(Insets insets) {
		// Changes this object in place and returns it for chaining; null changes nothing.
		if (insets == null) return this; 
		top += insets.top;
		bottom += insets.bottom;
		left += insets.left;
		right += insets.right;
		return this;
	}

	/** subtract insets */
	public BetterInsets subtract(Insets insets) {
		if (insets == null) return this; 
		top -= insets.top;
		bottom -= insets.bottom;
		left -= insets.left;
		right -= insets.right;
		return this;
	}

	/** enlarge an object-size including margins */
	public Dimension stretchSize(Dimension size) {
		return new Dimension(size.width + left + right, size.height + top + bottom);
	}

	/** shrink a rectangle (e.g. clip) */
	public Rectangle shrinkRect(Rectangle rect) {
		return shrinkRect(rect.x, rect.y, rect.width, rect.height);
	}
	
	/** shrink a rectangle (e.g. clip) */
	public Rectangle shrinkRect(int x, int y, int width, int height) {
		// There is no clamping, so insets larger than the rectangle give a negative width or
		// height.
		return new Rectangle(x + left, y + top, width- (left + right),height- (top + bottom));
	}
	
	/** shrink an object-size (e.g. open space for x,y) */
	public Rectangle shrinkRect(Dimension size) {
		return shrinkRect(size.width, size.height);
	}
	
	/** shrink an object-size (e.g. open space for size) */
	public Rectangle shrinkRect(int width, int height) {
		// The result's origin is (left, top), relative to the unshrunk area.
		return new Rectangle(left, top, width- (left + right),height- (top + bottom));
	}

	/** shrink a size  */
	public Dimension shrinkSize(Dimension size) {
		return new Dimension(size.width - (left + right), size.height - (top + bottom));
	}
}
