/*
 * Two-dimensional data model holding parallel X and Y lists, where index i pairs the X value with
 * the Y value. add keeps the lists in step and fires a single model change.
 */
package lt.selmera.chart;

import lt.selmera.util.ObjectArray;

public class SimpleChartDataModel2D extends AbstractChartDataModel implements
		ChartDataModel2D {

	protected final ObjectArray pointsX;
	protected final ObjectArray pointsY;

	public SimpleChartDataModel2D(Object[] valuesX, Object[] valuesY) {
		pointsX = new ObjectArray(valuesX);
		pointsY = new ObjectArray(valuesY);
	}

	public SimpleChartDataModel2D() {
		pointsX = new ObjectArray();
		pointsY = new ObjectArray();
	}

	/**
	 * @return number of points, including null points
	 */
	public int getValueCount() {
		// The count comes from the X list alone, so it matches the Y list only while both grow
		// together.
		return pointsX.size();
	}

	/**
	 * @param which -
	 *            which point to get?
	 */
	public Object getXValueAt(int which) {
		return pointsX.elementAt(which);
	}

	/**
	 * @param which -
	 *            which point to get?
	 */
	public Object getYValueAt(int which) {
		return pointsY.elementAt(which);
	}

	public void removeAll() {
		// Clears both lists without firing a model change, unlike add.
		pointsX.removeAllElements();
		pointsY.removeAllElements();
	}

	/**
	 * Appends to both lists before notifying, so listeners see a complete pair.
	 */
	public void add(Object xValue, Object yValue) {
		pointsX.addElement(xValue);
		pointsY.addElement(yValue);
		fireModelChanged();
	}
}
