package sama.gui.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import sama.gui.Awt;
import sama.gui.glyph.Glyph;
import sama.gui.glyph.StyledText;
import sama.lang.MathUtils;

/** Static helpers for plots: the default plot fonts and the drawing of
* direction arrows and compasses.
*/
public abstract class Plot {

private Plot() {}

/**
 * Each font is looked up once on first use and then cached.
 */
private static Font defaultAnnotationFont, defaultAnnotationBoldFont,
	defaultAxisTickFont, defaultAxisTitleFont;

public static Font getAnnotationFont() {
	if(defaultAnnotationFont!=null) return defaultAnnotationFont;
	return defaultAnnotationFont = Awt.getFont(
		"default.font.plot.annotation", "SansSerif-plain-9");
}

public static Font getAnnotationBoldFont() {
	if(defaultAnnotationBoldFont!=null) return defaultAnnotationBoldFont;
	return defaultAnnotationBoldFont = Awt.getFont(
		"default.font.plot.annotation.bold", "SansSerif-bold-9");
}

public static Font getAxisTickFont() {
	if(defaultAxisTickFont!=null) return defaultAxisTickFont;
	// Falls back to the annotation font, which is resolved first.
	return defaultAxisTickFont = Awt.getFont(
		"default.font.plot.axis.tick", getAnnotationFont());
}

public static Font getAxisTitleFont() {
	if(defaultAxisTitleFont!=null) return defaultAxisTitleFont;
	return defaultAxisTitleFont = Awt.getFont(
		"default.font.plot.axis.title", getAnnotationBoldFont());
}

/** Draw 2 arrows for the X and Y directions, rotated by dirOffset degrees.
* @param xYo plot origin wrt g origin; also direction icon location
* @param xYs plot arrow length
*/
public static void drawNEDirection(Graphics g, double dirOffset,
							Point xYo, int xYs, Glyph xTitle, Glyph yTitle) {
	g.translate(xYo.x, xYo.y); //move to plot origin
	Graphics xyGraphics = g.create(); //plotting can occur in this frame

	double dirOffsetRadians = MathUtils.radians(dirOffset);
	double cos=Math.cos(dirOffsetRadians), sin=Math.sin(dirOffsetRadians);
	// Screen y grows downward, so dY is negated to make a positive angle point up. Adding 0.5
	// before the int cast rounds the positive lengths.
	int dX = (int) (0.5+cos*xYs), dY = -(int) (0.5+sin*xYs);
	float textOffset =
		(Math.max(xTitle.getLineSpacing(g), xTitle.getWidth(g)))/2f+2;
	//watch out for descent
	int centerOffset = (int) (0.5f+xTitle.getLineSpacing(g)/2f
							 -xTitle.getDescent(g));
	// The label is pushed past the tip by textOffset. For example, xYs 20 and textOffset 8 scale
	// the vector by 1.4, so dX 20 becomes 28.
	int dX2 = (int) (0.5f+dX*(1f+textOffset/xYs)),
		dY2 = (int) (0.5f+dY*(1f+textOffset/xYs));
	xyGraphics.setColor(Color.blue);
	drawArrow(xyGraphics, dX, dY);
	xTitle.drawCentered(xyGraphics, dX2, dY2 + centerOffset);

	xyGraphics.setColor(Color.red);
	// (dY, -dX) is the X arrow turned a quarter turn, so at offset 0 the Y arrow points up.
	drawArrow(xyGraphics, dY, -dX);
	yTitle.drawCentered(xyGraphics, dY2, -dX2 + centerOffset);

	xyGraphics.dispose();
	// The translation is undone and the copy disposed, so the caller's Graphics is left as it was.
	g.translate(-xYo.x, -xYo.y); //move back to original frame
}

/** Draws a compass directly on the surface.  Offset in degrees (measured
* CW from N, which at 0 corresponds to North).  Drawn as a circle with N
* arrow leading to top.<BR>
* After this, the translation will be returned to its original value.
* @param xYo plot origin wrt g origin; also direction icon location
* @param xYs plot arrow length
*/
public static void drawCompass(Graphics g, double dirOffset,
															Point xYo, int xYs) {
	StyledText Nstr =new StyledText("N");
	g.translate(xYo.x, xYo.y); //move to plot origin
	Graphics xyGraphics = g.create(); //plotting can occur in this frame

	// The angle is negated so the offset turns clockwise.
	double dirOffsetRadians = MathUtils.radians(-dirOffset);
	double cos=Math.cos(dirOffsetRadians), sin=Math.sin(dirOffsetRadians);
	int dX = (int) (0.5+cos*xYs), dY = -(int) (0.5+sin*xYs);
	float textOffset = (Math.max(Nstr.getLineSpacing(g), Nstr.getWidth(g)))/2f+2;
	//watch out for descent
	int centerOffset = (int) (0.5f+Nstr.getLineSpacing(g)/2f-Nstr.getDescent(g));
	int dX2 = (int) (0.5f+dX*(1f+textOffset/xYs)),
		dY2 = (int) (0.5f+dY*(1f+textOffset/xYs));
	// The circle radius is a quarter of the arrow length.
	int xYc=xYs/4;
	xyGraphics.drawOval(-xYc,-xYc,2*xYc,2*xYc);
	int dXe=dX/2, dYe=dY/2;
	// This line crosses the center at right angles to the N arrow, with half the arrow's length.
	xyGraphics.drawLine(dXe,dYe,-dXe,-dYe);
	drawArrow(xyGraphics, dY, -dX);
	xyGraphics.drawLine(0,0,-dY,dX);
	Nstr.drawCentered(xyGraphics, dY2, -dX2 + centerOffset);
	xyGraphics.dispose();
	g.translate(-xYo.x, -xYo.y); //move back to original frame
}

/** Draw a line from (0,0) to (dX,dY) with a filled arrow head at (dX,dY). */
public static void drawArrow(Graphics g, int dX, int dY) {
	final float headWidth=.175f;
	final int headLength=2;
	//arrow
	g.drawLine(0,0,dX,dY);
	float dXv=dX*headWidth, dYv=dY*headWidth;
	// Each head side is 0.175 of the arrow vector off the shaft, and the base lies 0.35 of the
	// vector back from the tip. An arrow to (20,0) has its base at x=13.
	float pX=dX-headLength*dXv, pY=dY-headLength*dYv;
	int[] xx={(int)(0.5f + pX-dYv), dX, (int)(0.5f+pX+dYv)};
	int[] yy={(int)(0.5f + pY+dXv), dY, (int)(0.5f+pY-dXv)};
	g.fillPolygon(xx,yy,3);
}

}
