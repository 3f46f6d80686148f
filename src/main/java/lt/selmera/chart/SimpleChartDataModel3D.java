/*
 * Holds 3D chart points as three parallel ObjectArray columns, so point i is (x[i], y[i], z[i]).
 * add appends to all three columns and then fires a model change, while removeAll clears them
 * without notifying listeners.
 */
package lt.selmera.chart;

import lt.selmera.util.ObjectArray;

public class SimpleChartDataModel3D extends AbstractChartDataModel implements ChartDataModel3D {

	protected final ObjectArray pointsX;
	protected final ObjectArray pointsY;
	protected final ObjectArray pointsZ;

	public SimpleChartDataModel3D(Object[] x, Object[] y, Object[] z) {
		pointsX = new ObjectArray(x);
		pointsY = new ObjectArray(y);
		pointsZ = new ObjectArray(z);
	}

	public SimpleChartDataModel3D() {
		pointsX = new ObjectArray();
		pointsY = new ObjectArray();
		pointsZ = new ObjectArray();
	}

	/**
	 * The count comes from the X column alone, and the array constructor does not compare the
	 * lengths of the three arrays it is given.
	 */
	public int getValueCount() {
		return pointsX.size();
	}

	public Object getXValueAt(int i) {
		return pointsX.elementAt(i);
	}

	public Object getYValueAt(int i) {
		return pointsY.elementAt(i);
	}

	public Object getZValueAt(int i) {
		return pointsZ.elementAt(i);
	}

	public void removeAll() {
		pointsX.removeAllElements();
		pointsY.removeAllElements();
		pointsZ.removeAllElements();
	}

	public void add(Object x, Object y, Object z) {
		pointsX.addElement(x);
		pointsY.addElement(y);
		pointsZ.addElement(z);

		// Listeners are notified only after all three columns have grown, so they never see a
		// half-added point.
		fireModelChanged();
	}
}
