/*
 * Draws a NormalizedMatrix as a grid of shaded dots, one per cell. Each dot sits at the cell
 * centre in x and y, uses the cell's z value as its height, and is placed by the chart projector.
 */
package lt.selmera.chart.chart3D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import lt.selmera.chart.AbstractChartObject;
import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.chart3D.engine.Point3D;
import lt.selmera.chart.util.Graphics2DFallback;

/**
 * Draw surface chart using 3D dots.
 */
public class DotMatrixSeries extends AbstractChartObject {

	protected NormalizedMatrix matrix;
	/**
	 * Dots are 8 pixels across.
	 */
	int dotRadius = 4;


	public DotMatrixSeries(NormalizedMatrix matrix)
	{
		this.style.setTag("dotMatrix3D");
		this.matrix = matrix;
	}


	public void draw(Graphics g)
	{
		Graphics2DFallback.strategy.setHints(g, this.style.getRenderingHints());

		Point p;
		Point3D point = new Point3D();
		Color fill = this.style.getColor("fill");
		Color outline = this.style.getColor("outline");
		for(int i = 0; i < matrix.resolutionX; i++) {
			for(int j = 0; j < matrix.resolutionY; j++) {
				// These are cell centres: with resolutionX 4, x is 0.125, 0.375, 0.625 and 0.875.
				point.x = (i + 0.5) / matrix.resolutionX;
				point.y = (j + 0.5) / matrix.resolutionY;
				point.z = matrix.z[i][j];
				p = this.chart().projector().project(point);

				// Brightness grows with height: z 0 gives one third of the fill color and z 1 the
				// full fill color. Channels stay within 0..255 only while z lies between -0.5 and
				// 1; beyond that, the Color constructor throws IllegalArgumentException.
				double lighting = (point.z / 1.5) + (1.0 - 2.0 / 3.0);
				g.setColor(new Color(
					(int) (lighting * fill.getRed()),
					(int) (lighting * fill.getGreen()),
					(int) (lighting * fill.getBlue())
				));
				g.fillOval(p.x - this.dotRadius, p.y - this.dotRadius, 
					this.dotRadius * 2, this.dotRadius * 2);
				g.setColor(outline);
				g.drawOval(p.x - this.dotRadius, p.y - this.dotRadius, 
					this.dotRadius * 2, this.dotRadius * 2);
			}
		}
	}

}
