package sama.gui.plot;

/**
 * AxisGraphics for data whose first coordinate runs along a horizontal
 * axis: the screen coordinates of the axes are those of the Graphics.
 */
public class XAxisGraphics extends AxisGraphics
{
	public XAxisGraphics() { }

	protected int x(int a, int b) { return a; }

	protected int y(int a, int b) { return b; }
}
