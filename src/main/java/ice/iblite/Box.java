package ice.iblite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Boxes form a singly linked chain through next.
 */
abstract class Box
{
	//----Fields------------------------------------------------------------------------------

	protected DocContainer	doc;
	protected String		link;
	protected String		linkTargetFrame;
	protected String		anchor;
	protected Color		color;
	protected Color		backColor;
	protected int 		attrib;				//font attribs like size or style.
	protected int			ox;
	protected int			oy;
	protected int			width;
	protected int			height;
	protected boolean		breakBefore;	//when checked by a layout and this Box is required to be on a new line.
	protected boolean		selected;
	private Box			next;				//Next Box in the chain. Accessor methods should be used.

	//------Constants------------------------------------------------------------------------
	static final int TYPE_NONE		= 0;
	static final int TYPE_TEXT		= 1;
	static final int TYPE_IMAGE		= 2;
	static final int TYPE_TABLE		= 3;
	static final int TYPE_ROW		= 4;
	static final int TYPE_CELL		= 5;
	static final int TYPE_LINE		= 6;
	static final int TYPE_FORM		= 7;
	static final int TYPE_BUTTON	= 8;
	static final int TYPE_INPUT		= 9;
	static final int TYPE_SELECT	= 10;
	static final int TYPE_FRAME		= 11;


	//----Constructors------------------------------------------------------------------------
	Box( DocContainer doc )
	{
		color = Color.black;
		// New boxes start on a new line unless setBreakBefore(false) is called.
		breakBefore = true;
		selected = false;
		backColor = null;
		attrib = 0;
		
		link = null;
		linkTargetFrame = null;
		
		this.doc	= doc;
		// Starts at (-1000,-1000) until setOffset places it.
		oy = -1000;
		ox = -1000;
		height = 0;
		width = 0;
		next = null;
	}

	//----Accessors--------------------------------------------------------------------------
	final Box getNext()
	{
		return next;
	}
	
	/**
	 * Replaces the link only. The previous successor drops out of this chain unless it is
	 * relinked.
	 */
	final void setNext( Box next )
	{
		this.next = next;
	}

	//----Methods----------------------------------------------------------------------------
	//Does nothing here; subclasses paint themselves.
	void paint( Graphics g )
	{
		
	}

	void layout( int viewWidth, boolean cutAfterLine )
	{
		
	}
	
	void setOffset( int x, int y )
	{
		ox = x;
		oy = y;
	}
	
	Point getOffset()
	{
		// A new Point is returned on each call, so changing it does not move this box.
		return new Point(ox, oy);
	}
	
	Dimension size()
	{
		// A new Dimension is returned on each call, so changing it does not resize this box.
		return new Dimension( width, height );
	}

	protected void resize( int width, int height )
	{
		this.width = width;
		this.height = height;
	}
	
	//Returns this Box if it has a link, wherever it is clicked.
	Box mouseClicked( int ox, int oy )
	{
		if( link != null ) return this;
		else return null;
	}
	
	//Returns this Box if it has a link.
	Box mouseMoved( int ox, int oy )
	{
		if( link != null ) return this;
		else return null;
	}

	int getHeight()
	{
		return height;
	}

	//Height above the baseline; boxes without text sit on it with their full height.
	int getHeight2()
	{
		return height;
	}
			
	void setAttrib( int attrib )
	{
		this.attrib = attrib;
	}
	
	int getAttrib()
	{
		return attrib;
	}
	
	void setLink( String link, String linkTargetFrame )
	{
		this.link = link;
		this.linkTargetFrame = linkTargetFrame;
	}

	String getLinkTargetFrame()
	{
		return linkTargetFrame;
	}
	
	//Objects can conjure their own strings.
	String getOutputString()
	{
		return null;		//not implemented.
	}
	
	String getLink()
	{
		return link;
	}
	
	void setAnchor( String anchor )
	{
		this.anchor = anchor;
	}
	
	//Returns this Box if its anchor matches the given name.
	Box findAnchor( String aName )
	{
		// aName must be non-null. A box with no anchor never matches.
		if( aName.equals(anchor) ) return this;
		else return null;
	}
	
	void setColor( Color color )
	{
		this.color = color;
	}
		
	void setBackColor( Color color )
	{
		backColor = color;
	}
		
	void setBreakBefore( boolean breakBefore )
	{
		this.breakBefore = breakBefore;
	}
	
	boolean isBreakBefore()
	{
		return breakBefore;
	}
	
	void setSelected( boolean selected )
	{
		this.selected = selected;
	}
	
	boolean isSelected()
	{
		return selected;
	}
	
	public String toString()
	{
		return new StringBuffer("Box [").append(this.getClass().getName()).append("] ").append(ox).append(", ").append(oy).append("; ").append(width).append(", ").append(height).append(" link=").append(link).toString();		
	}
	
	
}
