package sama.gui.plot;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Values on a polar grid, drawn as annular sectors filled in the color each
 * value has in the color scale. Cell [i][j] lies between the angles
 * thFirst + i*thStep and thFirst + (i+1)*thStep (degrees, counter-clockwise
 * from the x axis) and between the radii radii[j] and radii[j+1] (in units of
 * the radial axis).
 */
public class GriddedPolarGraphData extends AbstractGraphData
{
	private float[][] values;
	private float thFirst;
	private float thStep;
	private float[] radii;
	private GraphAxis rAxis;

	/** degrees per edge segment of a drawn sector */
	private static final float ARC_STEP = 2f;

	/**
	 * @param values  values[angle bin][radius bin]
	 * @param thFirst angle of the first edge of angle bin 0, in degrees
	 * @param thStep  angle step from bin to bin, in degrees (may be negative)
	 * @param radii   the radius bin edges, one more than radius bins
	 */
	public GriddedPolarGraphData(float[][] values, float thFirst, float thStep, float[] radii)
	{
		this.values = values;
		this.thFirst = thFirst;
		this.thStep = thStep;
		this.radii = radii;
		plotCount = values.length;
		connectPoints = false;
	}

	/** the axis giving the pixel radius of the radii */
	public void setRAxis(GraphAxis rAxis) { this.rAxis = rAxis; }

	/** draws the cells; the Graphics origin is the centre of the plot */
	public void draw(Graphics g)
	{
		if (rAxis == null || getColorScale() == null) return;
		int segments = Math.max(1, (int)Math.ceil(Math.abs(thStep) / ARC_STEP));
		int n = 2 * (segments + 1);
		int[] xs = new int[n];
		int[] ys = new int[n];
		double[] cos = new double[segments + 1];
		double[] sin = new double[segments + 1];
		for (int i = 0; i < values.length; i++) {
			double a0 = thFirst + i * thStep;
			for (int k = 0; k <= segments; k++) {
				double a = Math.toRadians(a0 + thStep * k / segments);
				cos[k] = Math.cos(a);
				sin[k] = Math.sin(a);
			}
			for (int j = 0; j < values[i].length && j + 1 < radii.length; j++) {
				float v = values[i][j];
				if (Float.isNaN(v)) continue;
				int r0 = rAxis.screenPointFromValue(radii[j]);
				int r1 = rAxis.screenPointFromValue(radii[j + 1]);
				for (int k = 0; k <= segments; k++) {
					xs[k] = (int)Math.round(r0 * cos[k]);
					ys[k] = -(int)Math.round(r0 * sin[k]);
					xs[n - 1 - k] = (int)Math.round(r1 * cos[k]);
					ys[n - 1 - k] = -(int)Math.round(r1 * sin[k]);
				}
				Color c = new Color(getColorScale().getRGB(v));
				g.setColor(c);
				g.fillPolygon(xs, ys, n);
				g.drawPolygon(xs, ys, n);
			}
		}
	}
}
