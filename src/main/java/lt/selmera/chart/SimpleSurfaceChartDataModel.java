/*
 * Adapts a Matrix to the SurfaceChartDataModel interface. The grid widths come from the matrix
 * resolution fields, and each coordinate lookup is boxed into a new Double.
 */
package lt.selmera.chart;

public class SimpleSurfaceChartDataModel extends AbstractChartDataModel implements SurfaceChartDataModel {

	/**
	 * The matrix is kept by reference, so a caller that changes it in place must call
	 * fireMatrixChanged for listeners to hear of it.
	 */
	public SimpleSurfaceChartDataModel (NormalizedMatrix matrix) {
		super();
		this.matrix = matrix;
	}

	public SimpleSurfaceChartDataModel (Matrix matrix) {
		super();
		this.matrix = matrix;
	}

	public int getXGridWidth() {
		return matrix.resolutionX;
	}

	public int getYGridWidth() {
		return matrix.resolutionY;
	}

	protected final Matrix matrix;

	public Object getZValueAt(int x, int y) {
		return new Double(matrix.getZValueAt(x, y));
	}

	public Object getXValueAt(int x, int y) {
		return new Double(matrix.getXValueAt(x, y));
	}

	public Object getYValueAt(int x, int y) {
		return new Double(matrix.getYValueAt(x, y));
	}

	public void fireMatrixChanged() {
		fireModelChanged();
	}
}
