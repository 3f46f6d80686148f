/*
 * Grid that stores an explicit Point3D for each cell, instead of deriving x and y from the index.
 * Every cell is created up front, and the setters write components into those existing points.
 */
package lt.selmera.chart;

import lt.selmera.chart.chart3D.engine.Point3D;

public class NormalizedPointMatrix extends Matrix {

	public Point3D points[][];

	public NormalizedPointMatrix(int resolutionX, int resolutionY) {
		super(resolutionX, resolutionY);
		// Filling every cell means the getters and setters never find a null point.
		points = new Point3D[resolutionX][resolutionY];
		for (int y = 0; y < resolutionY; y++) {
			for (int x = 0; x < resolutionX; x++) {
				points[x][y] = new Point3D();
			}
		}
	}

	public void setValueAt(int ix, int iy, Point3D point) {

		// Copies the components, so the grid does not hold the caller's object; a null point
		// resets the cell to 0, 0, 0.
		if (point != null) {
			points[ix][iy].x = point.x;
			points[ix][iy].y = point.y;
			points[ix][iy].z = point.z;
		} else {
			points[ix][iy].x = 0;
			points[ix][iy].y = 0;
			points[ix][iy].z = 0;
		}
	}

	public void setXValueAt(int ix, int iy, double value) {
		points[ix][iy].x = value;
	}

	public void setYValueAt(int ix, int iy, double value) {
		points[ix][iy].y = value;
	}

	public void setZValueAt(int ix, int iy, double value) {
		points[ix][iy].z = value;
	}

	public double getZValueAt(int ix, int iy) {
		return points[ix][iy].z;
	}

	public double getXValueAt(int ix, int iy) {
		return points[ix][iy].x;
	}

	public double getYValueAt(int ix, int iy) {
		return points[ix][iy].y;
	}

}
