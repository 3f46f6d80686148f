/*
 * One-dimensional data model backed by a list. add appends a value, which may be null, and fires a
 * model change.
 */
package lt.selmera.chart;

import lt.selmera.util.ObjectArray;

public class SimpleChartDataModel1D extends AbstractChartDataModel implements
		ChartDataModel1D {

	protected final ObjectArray points;

	public SimpleChartDataModel1D(final Object[] points) {
		this.points = new ObjectArray(points);
	}

	public SimpleChartDataModel1D() {
		this.points = new ObjectArray();
	}

	/**
	 * @return number of points, including null points
	 */
	public int getValueCount() {
		return points.size();
	}

	/**
	 * @param which -
	 *            which point to get?
	 */
	public Object getValueAt(int which) {
		return points.elementAt(which);
	}

	public void removeAll() {
		// Clears the values without firing a model change, unlike add.
		points.removeAllElements();
	}

	public void add(Object value) {
		points.addElement(value);
		fireModelChanged();
	}
}
