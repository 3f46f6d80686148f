/*
 * Holds the x, y and z GraphAxis objects of a three-axis graph and fits their ranges and number
 * formats to the graph's data. Each axis wraps a chart Axis and a log flag, both supplied by
 * subclasses through abstract hooks. These hooks run from field initializers, right after the
 * GraphModel constructor returns and before any subclass field initializer or constructor body.
 * updateRanges reads the bounds of every data set, picks its rules from the type of the first one,
 * and writes new ranges and formats into the shared axes, which subclasses read back through the
 * getters.
 */
package sama.gui.swing.plot.graph;

import java.text.DecimalFormat;

import lt.selmera.chart.Axis;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.data.GraphData3D;
import sama.gui.swing.plot.data.GraphDataMatrix;
import sama.util.Debug;

public abstract class GraphModel3D extends GraphModel {

	/**
	 * Calls getMChartXAxis and isXAxisLogAllowed on the subclass before the subclass's own fields
	 * are initialised, so those overrides must not rely on subclass state; values they store in
	 * fields without initialisers stay in place.
	 */
	private final GraphAxis xAxis = GraphAxis.getDefaultXAxis(getMChartXAxis(),
			isXAxisLogAllowed());
	private final GraphAxis yAxis = GraphAxis.getDefaultYAxis(getMChartYAxis(),
			isYAxisLogAllowed());
	private final GraphAxis zAxis = GraphAxis.getDefaultZAxis(getMChartZAxis(),
			isZAxisLogAllowed());

	public GraphModel3D(String name, GraphManager graphManager) {
		super(name, graphManager);
	}

	public final GraphAxis getXAxis() {
		return xAxis;
	}
	
	/**
	 * Read only once, when the axes are built, so a later change in the answer does not reach
	 * existing axes.
	 */
	protected abstract boolean isXAxisLogAllowed();

	protected abstract boolean isYAxisLogAllowed();
	
	protected abstract boolean isZAxisLogAllowed();

	public void updateRanges() {

		// With no data the axes keep whatever range and format they already have.
		if (getNoOfGraphData() == 0) {
			return;
		}
		// The first data set decides the branch, and every later one is cast to the same type, so
		// mixing data types ends in a ClassCastException.
		GraphData graphData = getGraphData(0);
		if (graphData instanceof GraphData2D) {
			// Maxima start at the most negative double and minima at the largest, so the first
			// data set's bounds replace them.
			double xmax = -Double.MAX_VALUE;
			double ymax = -Double.MAX_VALUE;
			double xmin = Double.MAX_VALUE;
			double ymin = Double.MAX_VALUE;
			double txmax;
			double txmin;
			double tymax;
			double tymin;

			for (int i = 0; i < getNoOfGraphData(); i++) {
				GraphData2D graphData2D = (GraphData2D) getGraphData(i);

				txmax = graphData2D.getXMaxValue();
				if (txmax > xmax) {
					xmax = txmax;
				}
				tymax = graphData2D.getYMaxValue();
				if (tymax > ymax) {
					ymax = tymax;
				}
				txmin = graphData2D.getXMinValue();
				if (txmin < xmin) {
					xmin = txmin;
				}
				tymin = graphData2D.getYMinValue();
				if (tymin < ymin) {
					ymin = tymin;
				}
			}

			// Set Ranges
			double x10p = getTenPerCent(xmax - xmin == 0 ? 1 : xmax - xmin);
			// A span of 0, as with a single flat data set, is replaced by 1, so the padding comes
			// from getTenPerCent of 1 rather than of 0.
			double y10p = getTenPerCent(ymax - ymin == 0 ? 1 : ymax - ymin);

			// Each axis is widened on both sides by its padding.
			xmax += x10p;
			ymax += y10p;

			xmin -= x10p;
			ymin -= y10p;

			// setRange runs only when a padded bound differs from the axis's current one, so an
			// update with unchanged data leaves the axis as it is.
			if (xmax != xAxis.getMaxValue() || xmin != xAxis.getMinValue())
				xAxis.setRange(xmin, xmax);

			if (ymax != yAxis.getMaxValue() || ymin != yAxis.getMinValue()) {
				yAxis.setRange(ymin, ymax);
				
			}
		} else if (graphData instanceof GraphDataMatrix) {
			// Only the maxima of x and y are tracked for matrix data; z gets both bounds.
			double xmax = -Double.MAX_VALUE;
			double ymax = -Double.MAX_VALUE;
			double zmax = -Double.MAX_VALUE;
			double zmin = Double.MAX_VALUE;
			double txmax;
			double tymax;
			double tzmax;
			double tzmin;

			for (int i = 0; i < getNoOfGraphData(); i++) {

				GraphDataMatrix graphDataMatrix = (GraphDataMatrix) getGraphData(i);

				txmax = graphDataMatrix.getXMaxValue();
				if (txmax > xmax) {
					xmax = txmax;
				}
				tymax = graphDataMatrix.getYMaxValue();
				if (tymax > ymax) {
					ymax = tymax;
				}
				tzmax = graphDataMatrix.getZMaxValue();
				if (tzmax > zmax) {
					zmax = tzmax;
				}
				tzmin = graphDataMatrix.getZMinValue();
				if (tzmin < zmin) {
					zmin = tzmin;
				}
			}

//			 Set Ranges
			double z10p = getTenPerCent(zmax - zmin == 0 ? 1 : zmax - zmin);
			// Only z is padded in this branch; x and y keep their raw maxima.
			zmax += z10p;
			zmin -= z10p;
			Debug.println(" xmax, ymax , " + xmax + " " +ymax);
			Debug.println(" zmax, zmin , " + zmax + " " +zmin);
			if (zmax != zAxis.getMaxValue() || zmin != zAxis.getMinValue())
				zAxis.setRange(zmin ,zmax);
			
			double k = Math.abs(zmax),kmin = Math.abs(zmin);
			// Scientific notation is chosen when either padded z bound has a magnitude above 1e9
			// or below 1e-5; a padded bound of exactly 0 falls below 1e-5, so for example zmin 0
			// selects the E00 pattern.
			if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5)
				zAxis.setNumberFormat(new DecimalFormat("##.####E00"));
			else
				zAxis.setNumberFormat(new DecimalFormat("####.####"));
			
			if ( xmax != xAxis.getMaxValue()) // Always Start with 0
				xAxis.setRange(0,xmax);
			if ( ymax != yAxis.getMaxValue())
				yAxis.setRange(0 , ymax);

			
		} else if (graphData instanceof GraphData3D) {
			// All three axes are tracked and padded for GraphData3D, unlike the matrix branch.
			double xmax = -Double.MAX_VALUE;
			double ymax = -Double.MAX_VALUE;
			double xmin = Double.MAX_VALUE;
			double ymin = Double.MAX_VALUE;
			double zmax = -Double.MAX_VALUE;
			double zmin = Double.MAX_VALUE;
			double txmax;
			double txmin;
			double tymax;
			double tymin;
			double tzmax;
			double tzmin;

			for (int i = 0; i < getNoOfGraphData(); i++) {

				GraphData3D graphData3D = (GraphData3D) getGraphData(i);

				txmax = graphData3D.getXMaxValue();
				if (txmax > xmax) {
					xmax = txmax;
				}
				tymax = graphData3D.getYMaxValue();
				if (tymax > ymax) {
					ymax = tymax;
				}
				txmin = graphData3D.getXMinValue();
				if (txmin < xmin) {
					xmin = txmin;
				}
				tymin = graphData3D.getYMinValue();
				if (tymin < ymin) {
					ymin = tymin;
				}
				tzmax = graphData3D.getZMaxValue();
				if (tzmax > zmax) {
					zmax = tzmax;
				}
				tzmin = graphData3D.getZMinValue();
				if (tzmin < zmin) {
					zmin = tzmin;
				}
			}
			// Set Ranges
			
			double x10p = getTenPerCent(xmax - xmin == 0 ? 1 : xmax - xmin);
			double y10p = getTenPerCent(ymax - ymin == 0 ? 1 : ymax - ymin);
			double z10p = getTenPerCent(zmax - zmin == 0 ? 1 : zmax - zmin);

			xmax += x10p;
			ymax += y10p;
			xmin -= x10p;
			ymin -= y10p;
			zmax += z10p;
			zmin -= z10p;

			if (zmax != zAxis.getMaxValue() || zmin != zAxis.getMinValue())
				zAxis.setRange(zmin, zmax);
			
			if (xmax != xAxis.getMaxValue() || xmin != xAxis.getMinValue())
				xAxis.setRange(xmin, xmax);
			
			if (ymax != yAxis.getMaxValue() || ymin != yAxis.getMinValue())
				yAxis.setRange(ymin, ymax);
			
			double k = Math.abs(zmax),kmin = Math.abs(zmin);
			if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5)
				zAxis.setNumberFormat(new DecimalFormat("##.####E00"));
			else
				zAxis.setNumberFormat(new DecimalFormat("####.####"));
			
			// The same magnitude test is applied to x and then y, each on its own bounds, so one
			// axis can be scientific while another is plain.
			k = Math.abs(xmax);kmin = Math.abs(xmin);
			if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5)
				xAxis.setNumberFormat(new DecimalFormat("##.####E00"));
			else
				xAxis.setNumberFormat(new DecimalFormat("####.####"));
			
			k = Math.abs(ymax);kmin = Math.abs(ymin);
			if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5)
				yAxis.setNumberFormat(new DecimalFormat("##.####E00"));
			else
				yAxis.setNumberFormat(new DecimalFormat("####.####"));
		}
	}

	protected abstract Axis getMChartXAxis();

	protected abstract Axis getMChartYAxis();

	protected abstract Axis getMChartZAxis();

	public final GraphAxis getYAxis() {
		return yAxis;
	}

	public final GraphAxis getZAxis() {
		return zAxis;
	}

	/**
	 * Builds a new array on every call, in x, y, z order.
	 */
	protected GraphAxis[] getAxis() {
		return new GraphAxis[] { xAxis, yAxis, zAxis };
	}
}
