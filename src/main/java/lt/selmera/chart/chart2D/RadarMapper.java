/*
 * Converts an axis index and a value into polar chart coordinates, and tracks how many axes the
 * radar has. The count is the largest value count among the registered models. It is recomputed
 * whenever a model is added, removed or reports a change, and series register their models through
 * addModel and removeModel.
 */
package lt.selmera.chart.chart2D;

import java.util.Enumeration;

import lt.selmera.chart.AxisMapper;
import lt.selmera.chart.ChartDataModel1D;
import lt.selmera.chart.ChartDataModelChangeEvent;
import lt.selmera.chart.ChartDataModelListener;
import lt.selmera.util.ObjectArray;

public class RadarMapper implements ChartDataModelListener {
	/**
	 * Value 1.0 maps to radius 0.4 in chart units.
	 */
	private final double radiusFactor = 0.4;
	protected final AxisMapper axisMapper;
	private ObjectArray models = new ObjectArray();
	private int axisCount;

	public RadarMapper(AxisMapper axisMapper) {
		this.axisMapper = axisMapper;
	}

	public AxisMapper getAxisMapper() {
		return axisMapper;
	}

	public int getAxisCount() {
		return axisCount;
	}

	public PolarPoint map(int axis, Object v) {
		return mapAxis(axis, axisMapper.map(v));
	}
	public PolarPoint map(int axis, Object v, PolarPoint pp) {
		return mapAxis(axis, axisMapper.map(v), pp);
	}

	public PolarPoint mapAxis(int axis, double a) {
		// Axes split the full circle evenly: with 5 axes, axis 2 sits at 4π/5 and value 1.0 at
		// radius 0.4.
		return new PolarPoint( Math.PI * 2 * axis / axisCount, a * radiusFactor);
	}

	/**
	 * Writes into the caller's point instead of allocating, for use inside drawing loops.
	 */
	public PolarPoint mapAxis(int axis, double a, PolarPoint pp) {
		pp.radius = a * radiusFactor;
		pp.angle = Math.PI * 2 * axis / axisCount;
		return pp;
	}

	void addModel(ChartDataModel1D model) {
		// Duplicate adds are ignored, so each model is listened to once.
		if (!models.contains(model)) {
			model.addListener(this);
			models.addElement(model);
			updateAxisCount();
		}
	}

	void removeModel(ChartDataModel1D model) {
		if (models.contains(model)) {
			models.removeElement(model);
			model.removeListener(this);
			updateAxisCount();
		}
	}

	public void modelChanged(ChartDataModelChangeEvent e) {
		updateAxisCount();
	}

	private void updateAxisCount() {
		axisCount = 0;
		for (Enumeration en = models.elements(); en.hasMoreElements();) {
			ChartDataModel1D model = (ChartDataModel1D)en.nextElement();
			axisCount = Math.max(axisCount, model.getValueCount());
		}
	}
}
