/*
 * Grid of z values whose x and y are implied by the grid index and spread evenly from 0 to 1. It
 * offers in-place transforms: rescaling z to 0..1, a shifted logarithm, and 3x3 or 5x5 weighted
 * smoothing over edge-padded copies. Each transform overwrites z, so call order matters; for
 * example, logBase followed by normalize yields log values rescaled to 0..1.
 */
package lt.selmera.chart;

public class NormalizedMatrix extends Matrix {

	/**
	 * Indexed as [ix][iy] and sized resolutionX by resolutionY.
	 */
	public double z[][];

	public NormalizedMatrix(int resolutionX, int resolutionY) {
		super(resolutionX, resolutionY);

		z = new double[resolutionX][resolutionY];
	}

	public double getZValueAt(int ix, int iy) {
		return z[ix][iy];
	}

	public double getXValueAt(int ix, int iy) {
		// With resolutionX 5, ix 0..4 gives 0, 0.25, 0.5, 0.75 and 1; a resolution of 1 gives 0/0,
		// which is NaN.
		return (1.0 * ix) / (resolutionX - 1);
	}

	public double getYValueAt(int ix, int iy) {
		return (1.0 * iy) / (resolutionY - 1);
	}

	/**
	 * Linear map that sends min to 0 and max to 1, e.g. min 2, max 6, z 5 gives (5-2)/4 = 0.75;
	 * when min equals max the division is by zero.
	 */
	public void normalize(double min, double max) {
		double mult = max - min;
		for (int iy = 0; iy < resolutionY; iy++)
			for (int ix = 0; ix < resolutionX; ix++) {
				z[ix][iy] = (z[ix][iy] - min) / mult;
			}
	}

	/**
	 * Finds the extremes while skipping infinite cells, so they cannot swallow the scale; after
	 * rescaling, an infinite cell stays infinite.
	 */
	public void normalize() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		for (int iy = 0; iy < resolutionY; iy++) {
			for (int ix = 0; ix < resolutionX; ix++) {
				if ((z[ix][iy] > max) && (z[ix][iy] != Double.POSITIVE_INFINITY))
					max = z[ix][iy];

				if ((z[ix][iy] < min) && (z[ix][iy] != Double.NEGATIVE_INFINITY))
					min = z[ix][iy];
			}
		}
		normalize(min, max);
	}

	public void logBase(double base) {
		for (int y = 0; y < resolutionY; y++) {
			for (int x = 0; x < resolutionX; x++) {
				// Adds base before taking the log, so with base 1 a zero cell becomes 0 and a cell
				// of e-1 becomes 1.
				z[x][y] = Math.log(z[x][y] + base);

			}
		}
	}

	public void soften3x3() {
		// Padded copy, one cell wider on every side, so the kernel can read neighbours at the
		// edges.
		double[][] newValues = new double[resolutionX + 2][resolutionY + 2];
		for (int ix = 0; ix < resolutionX; ix++) {
			System.arraycopy(z[ix], 0, newValues[ix + 1], 1, resolutionY);
			// border
			newValues[ix + 1][0] = newValues[ix + 1][1];
			newValues[ix + 1][resolutionY + 1] = newValues[ix + 1][resolutionY];
		}

		// Copies whole padded columns, corners included, into the outer padding columns.
		System.arraycopy(newValues[1], 0, newValues[0], 0, resolutionY + 2);
		System.arraycopy(newValues[resolutionX], 0, newValues[resolutionX + 1], 0,
				resolutionY + 2);

		for (int iy = 0; iy < resolutionY; iy++)
			for (int ix = 0; ix < resolutionX; ix++) {
				// Weights 1 2 1 / 2 3 2 / 1 2 1 sum to 15, so a constant grid stays unchanged; a
				// lone 15 among zeros becomes 3 at its own cell and 2 at each side neighbour.
				z[ix][iy] = (newValues[ix][iy] * 1 + newValues[ix + 1][iy] * 2
						+ newValues[ix + 2][iy] * 1 + newValues[ix][iy + 1] * 2
						+ newValues[ix + 1][iy + 1] * 3 + newValues[ix + 2][iy + 1] * 2
						+ newValues[ix][iy + 2] * 1 + newValues[ix + 1][iy + 2] * 2 + newValues[ix + 2][iy + 2]
						* 1)
						/ 15;
			}
	}

	public void soften5x5() {
		// Two cells of padding on every side for the 5x5 kernel.
		double[][] newValues = new double[resolutionX + 4][resolutionY + 4];
		for (int ix = 0; ix < resolutionX; ix++) {
			System.arraycopy(z[ix], 0, newValues[ix + 2], 2, resolutionY);
			// border
			newValues[ix + 2][0] = newValues[ix + 2][1] = newValues[ix + 2][2];
			newValues[ix + 2][resolutionY + 3] = newValues[ix + 2][resolutionY + 2] =

			newValues[ix + 2][resolutionY + 1];
		}

		// Both leading padding columns copy the first real column and both trailing ones copy the
		// last, corners included.
		System.arraycopy(newValues[2], 0, newValues[0], 0, resolutionY + 4);
		System.arraycopy(newValues[2], 0, newValues[1], 0, resolutionY + 4);
		System.arraycopy(newValues[resolutionX + 1], 0, newValues[resolutionX + 2], 0,
				resolutionY + 4);
		System.arraycopy(newValues[resolutionX + 1], 0, newValues[resolutionX + 3], 0,
				resolutionY + 4);

		for (int iy = 0; iy < resolutionY; iy++)
			for (int ix = 0; ix < resolutionX; ix++) {
				// Kernel rows 0 1 2 1 0, 1 2 3 2 1, 2 3 4 3 2, 1 2 3 2 1, 0 1 2 1 0 sum to 40, so
				// a constant grid stays unchanged.
				z[ix][iy] = (newValues[ix][iy] * 0 + newValues[ix + 1][iy] * 1
						+ newValues[ix + 2][iy] * 2 + newValues[ix + 3][iy] * 1 + newValues[ix + 4][iy]
						* 0

						+ newValues[ix][iy + 1] * 1 + newValues[ix + 1][iy + 1] * 2 + newValues[ix + 2][iy
						+ 1]
						* 3 + newValues[ix + 3][iy + 1] * 2 + newValues[ix + 4][iy + 1] * 1

						+ newValues[ix][iy + 2] * 2 + newValues[ix + 1][iy + 2] * 3
						+ newValues[ix + 2][iy + 2] * 4 + newValues[ix + 3][iy + 2] * 3 + newValues[ix + 4][iy
						+ 2]
						* 2

						+ newValues[ix][iy + 3] * 1 + newValues[ix + 1][iy + 3] * 2
						+ newValues[ix + 2][iy + 3] * 3 + newValues[ix + 3][iy + 3] * 2 + newValues[ix + 4][iy
						+ 3]
						* 1

						+ newValues[ix][iy + 4] * 0 + newValues[ix + 1][iy + 4] * 1
						+ newValues[ix + 2][iy + 4] * 2 + newValues[ix + 3][iy + 4] * 1 + newValues[ix + 4][iy
						+ 4]
						* 0)
						/ 40;
			}

	}

}
