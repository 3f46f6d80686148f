package sama.gui.plot;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledText;
import sama.image.ColorScale;
import sama.lang.MathUtils;

/**  2D graphics for displaying images, with a color bar for the
* {@link ColorScale} of the image, optional text in the corners and an
* optional compass.
*/
public class ImageGraphCanvas extends GraphCanvas {

public static final int TOP_LEFT_CORNER = 0;
public static final int TOP_RIGHT_CORNER = 1;
public static final int BOTTOM_LEFT_CORNER = 2;
public static final int BOTTOM_RIGHT_CORNER = 3;

public static final int BOTH = 0;
public static final int ABOVE = 1;
public static final int BELOW = 1;
public static final int BESIDE = 2;

private GraphAxis cAxis;
private Image image = null;
private ColorScale scale;
private Dimension imageSize = new Dimension();
private Rectangle imageArea = null;

//used for drawing compass
private StyledText xTitle = new StyledText("X"), yTitle=new StyledText("Y");
/**
 * Indexed [corner][position]: corner is one of the four *_CORNER constants and position is 0 to 2.
 * Any other index throws ArrayIndexOutOfBoundsException.
 */
StyledText[][] cornerText = new StyledText[4][3];
private boolean drawCompass = false;
private float dirOffset=0;

/** Construct a canvas with no image. */
public ImageGraphCanvas() {
	this(new GraphAxis(GraphAxis.RIGHT));
}

/** Construct a canvas with no image, but with a custom GraphAxis as
* the color-axis.
*/
public ImageGraphCanvas(GraphAxis cAxis) {
	this.cAxis = cAxis;
	cAxis.setLocation(GraphAxis.RIGHT);
	cAxis.setSpacing(0);
	cAxis.setMinRange(255);

	enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	setBackground(Color.white);
}

/** Get the color axis.  Can be useful if, for example, user wants to change
* labeling. */
public GraphAxis getCAxis() {return cAxis;}

public Image getImage() {return image;}

/** Set a limited portion of the image to view */
public void setImageArea(Rectangle imageArea) {this.imageArea = imageArea;}

/** Set the color scale for this canvas and update the range of the
* color axis.
*/
public void setColorScale(ColorScale scale) {
	this.scale = scale;
	if(scale!=null) cAxis.setRange(scale.getRange());
}

/** Sets the image to be displayed on the canvas; the whole image becomes
* the viewed area.
* @param image The image to display; ignored if null
* @param scale The scale that is currently being used
*/
public void setImage(Image image, ColorScale scale) {
	// A null image leaves the previous image, scale and viewed area unchanged.
	if(image==null) return;
	this.image = image;
	this.scale = scale;
	if(scale!=null) cAxis.setRange(scale.getRange());
	// The canvas is the ImageObserver, and AWT returns -1 for a width or height that is not yet
	// known.
	imageSize.setSize(image.getWidth(this),image.getHeight(this));
	// This replaces any area given to setImageArea, so a partial view must be set after setImage.
	imageArea=new Rectangle();
	imageArea.setSize(imageSize);
}

/** Takes up the size of the image once it is known, for a viewed area that was set while
* the size was still unknown.
*/
public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	if(img==image && (flags & (WIDTH|HEIGHT))!=0 && (imageSize.width<0 || imageSize.height<0)) {
		imageSize.setSize(img.getWidth(this),img.getHeight(this));
		if(imageArea!=null && (imageArea.width<0 || imageArea.height<0)) imageArea.setSize(imageSize);
	}
	return super.imageUpdate(img, flags, x, y, w, h);
}

/** Sets the letterings of the compass directions and enables the compass.
* Ignored if either name is null.
*/
public void setCompassNames(String xStr, String yStr) {
	if(xStr==null || yStr==null) return;
	xTitle.setText(xStr);
	yTitle.setText(yStr);
	drawCompass = true;
}

/** Put some text in the corner of the display window.  The info can be
* used to display information about the data is represents.
* @param str If null, then the text at given location is removed
*/
public void setCornerText(String str, int corner, int position) {
	// An existing StyledText is reused, so only its text changes.
	if(str==null) cornerText[corner][position] = null;
	else if(cornerText[corner][position]==null)
		cornerText[corner][position] = new StyledText(str);
	else cornerText[corner][position].setText(str);
}

/** Put some text in the corner of the display window.  The info can be
* used to display information about the data is represents.
*/
public void setCornerText(StyledText text, int corner, int position) {
	cornerText[corner][position] = text;
}

public Glyph getCornerText(int corner, int position) {
	return cornerText[corner][position];
}

/** Prevents display of compass. */
public void disableCompass() {drawCompass = false;}

/** Enables display of a compass. */
public void enableCompass(){drawCompass=true;}

public float getDirOffset() {return dirOffset;}

/**
 * Setting an offset also turns the compass on.
 */
public void setDirOffset(float dirOffset) {this.dirOffset=dirOffset; drawCompass=true;}

public GraphAxis selectAxis(Point oP) {
return cAxis;
}

protected void draw(Graphics g, Dimension size) {
	int annotationHeight=getAnnotationHeight(g);
	// Each margin is a share of the canvas size but at least 20 pixels, and one height margin also
	// reserves room for the annotation.
	Rectangle r = positionPlot(size,
		Math.max(MathUtils.pcent(size.height,5),20),
		Math.max(MathUtils.pcent(size.width,10),20),
		Math.max(MathUtils.pcent(size.height,5)+annotationHeight,20),
		Math.max(MathUtils.pcent(size.width,15),20)
	);
	if(imageArea==null) return;
	float xRatio = (float)r.width / (float)imageArea.width;
	float yRatio = (float)r.height / (float)imageArea.height;

	// Taking the smaller ratio keeps the aspect ratio. For example, a 400x300 plot and a 200x100
	// area give ratios 2 and 3, so the view is 400x200.
	float viewRatio = Math.min(xRatio,yRatio);
	Dimension viewSize = new Dimension(
		(int)(viewRatio*imageArea.width), (int)(viewRatio*imageArea.height));

	//color bar
	if(scale != null){
		// The color bar is drawn from the bottom-left of the plot rectangle, and the translation
		// is undone before the image is placed.
		g.translate(origin.x,origin.y+r.height);
		loadColorBar(scale);
		drawColorBar(g, cAxis);
		g.translate(-origin.x,-origin.y-r.height);
	}

	//plot area
	Point xYo=new Point(origin.x,origin.y+r.height);
	int xYs=origin.x/2;//Affects compass size
	// Overwrites origin with the bottom-left of the centered image, and it is not restored
	// afterwards. For example, 20 + 300/2 + 200/2 = 270.
	origin.y=origin.y + r.height/2 + viewSize.height/2;
	origin.x=origin.x + r.width/2 - viewSize.width/2;

	g.translate(origin.x,origin.y);
	Graphics oGraphics = g.create(); //dispose applies to translated frame of reference
	if(image != null) {
		// With y growing downward, the image fills from -viewSize.height up to the origin, and the
		// viewed area is scaled into it.
		oGraphics.drawImage(image, 0, -viewSize.height, viewSize.width, 0,
			imageArea.x, imageArea.y, imageArea.x + imageArea.width,
			imageArea.y + imageArea.height,	this);
	}

	for(int corner=0; corner<4; corner++) {
		drawCornerText(oGraphics, corner, viewSize);
	}
	oGraphics.dispose();
	g.translate(-origin.x,-origin.y);

	drawAnnotation(g,size);
	if(drawCompass) {
		Plot.drawNEDirection(g,dirOffset,xYo,xYs,xTitle,yTitle);
	}
}

private void drawCornerText(Graphics g, int corner, Dimension viewSize) {
	//line metrics come from the third line, or else the first line present
	StyledText metrics = cornerText[corner][2];
	for(int i=0; metrics==null && i<2; i++) metrics = cornerText[corner][i];
	if(metrics==null) return;
	// The text sits 4 pixels from the corner. A negative xoff puts the left-drawn line outside the
	// image edge.
	int x, y, xoff=4, h=metrics.getLineSpacing(g),
		d=metrics.getDescent(g);
	boolean left;

	switch (corner) {
	case TOP_LEFT_CORNER:
		x=0;
		y=-viewSize.height;
		xoff=-4;
		y-=4;
		left=true;
		break;
	case TOP_RIGHT_CORNER:
		x=viewSize.width;
		y=-viewSize.height;
		xoff=4;
		y-=4;
		left=false;
		break;
	case BOTTOM_LEFT_CORNER: x=0; y=0; xoff=-4; left=true;
			// The first baseline sits just below the bottom edge. Negating h stacks the third line
			// upward, toward the image.
			y+=h-d; h=-h;
		break;
	case BOTTOM_RIGHT_CORNER: x=viewSize.width; y=0; xoff=4; left=false;
			y+=h-d; h=-h;
		break;
	default: return;
	}

	// Positions 0 and 2 share one side of the corner, and position 1 takes the other.
	drawCornerText(g,cornerText[corner][0],x+xoff,y,left);
	drawCornerText(g,cornerText[corner][1],x-xoff,y,!left);
	drawCornerText(g,cornerText[corner][2],x+xoff,y+h,left);
}

private void drawCornerText(Graphics g, StyledText text, int x, int y,
														boolean left) {
	if(text==null) return;
	if(left) text.drawOnLeft(g, x, y);
	else text.draw(g, x, y);
}

}
