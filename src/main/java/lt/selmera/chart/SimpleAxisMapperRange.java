/*
 * Window within 0..1 stored as a minimum and an extent. Each setter clamps its input so the window
 * stays inside 0..1, and it fires a shifted event when the window moves or a changed event when
 * its width changes.
 */
package lt.selmera.chart;

public class SimpleAxisMapperRange extends AbstractAxisMapperRange {

	private double minimum = 0;
	private double extent = 1;

	public double getMinimum() {
		return minimum;
	}

	public double getMaximum() {
		return minimum + extent;
	}

	public void setMinimum(double minimumVal) {

		if (minimumVal < 0)
			minimumVal = 0;
		// With extent 0.3, a requested minimum of 0.8 becomes 0.7, so the maximum stays at 1.
		if (minimumVal + extent > 1)
			minimumVal = 1 - extent;

		boolean fire = (minimum != minimumVal);
		this.minimum = minimumVal;

		if (fire)
			fireRangeShifted();
	}

	public void setExtent(double extentVal) {

		if (extentVal < 0)
			extentVal = 0;
		// With minimum 0.6, a requested extent of 0.5 becomes 0.4.
		if (minimum + extentVal > 1)
			extentVal = 1 - minimum;

		boolean fire = (extent != extentVal);
		this.extent = extentVal;

		if (fire)
			fireRangeChanged();
	}

	public void setRange(double minimumVal, double maximumVal) {

		if (minimumVal < 0)
			minimumVal = 0;
		if (minimumVal > 1)
			minimumVal = 1;

		if (maximumVal > 1)
			maximumVal = 1;
		if (maximumVal < minimumVal)
			maximumVal = minimumVal;

		double extentVal = maximumVal - minimumVal;

		boolean extentChanged = (extent != extentVal);
		// At most one event fires: changed if the extent differs, even when the minimum also
		// moved, otherwise shifted; moving 0.2–0.5 to 0.4–0.7 fires only shifted.
		boolean fireShift = (!extentChanged && (minimum != minimumVal));

		this.minimum = minimumVal;
		this.extent = extentVal;

		if (fireShift)
			fireRangeShifted();

		if (extentChanged)
			fireRangeChanged();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("AxisMapperRange[").append(getMinimum())
				.append(", ").append(getMaximum()).append("]");
		return sb.toString();
	}
}
