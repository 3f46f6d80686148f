/*
 * Axis for polar plots: setLocation treats every orientation as RADIAL, making it an X-type,
 * non-bottom-left axis named "R".
 */
package sama.gui.plot;

/** For polar coordinates. */
public class PolarGraphAxis extends GraphAxis {

public static final int RADIAL = 5; 

PolarGraphAxis() {
	super(RADIAL);
}

void setLocation(int orientation) {
	switch(orientation) {
		// Default shares this branch, so any orientation value gets the radial settings.
		case RADIAL: default:
			isX = true;
			name="R";
			isBottomLeft = false;
			gr = new XAxisGraphics();
	}
}

}
