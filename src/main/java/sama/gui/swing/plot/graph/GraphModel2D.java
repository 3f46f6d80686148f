package sama.gui.swing.plot.graph;

import java.text.DecimalFormat;

import lt.selmera.chart.Axis;

import sama.gui.swing.plot.GraphAxis;
import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.GraphModel;
import sama.gui.swing.plot.data.GraphData2D;
import sama.gui.swing.plot.data.GraphDataLabeled;
import sama.gui.swing.plot.data.GraphDataMatrix;
import sama.util.Debug;

public abstract class GraphModel2D extends GraphModel {
	private final GraphAxis xAxis;
	
	private final GraphAxis yAxis;
	
	public GraphModel2D(String name, GraphManager graphManager) {
		super(name, graphManager);
		// These abstract calls run before any subclass constructor body, so overrides must not
		// depend on subclass instance fields.
		this.xAxis = GraphAxis.getDefaultXAxis(getMChartXAxis(), isXAxisLogAllowed());
		this.yAxis = GraphAxis.getDefaultYAxis(getMChartYAxis(), isYAxisLogAllowed());
	}
	
	public final GraphAxis getXAxis() {
		return xAxis;
	}
	
	public final GraphAxis getYAxis() {
		return yAxis;
	}
	
	protected abstract boolean isXAxisLogAllowed();
	
	protected abstract boolean isYAxisLogAllowed();
	
	protected abstract Axis getMChartXAxis();
	
	protected abstract Axis getMChartYAxis();
	
	public void updateRanges() {
		// With no data sets, both axes keep their current ranges and formats.
		if (getNoOfGraphData() == 0) {
			return;
		}
		// The first data set's type picks the branch, and every other set is cast to that type, so
		// mixing data kinds throws ClassCastException.
		GraphData graphData = getGraphData(0);
		if (graphData instanceof GraphDataLabeled) {
			//find ymax and ymin for all data
			double max = -Double.MAX_VALUE;
			// Maxima start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
			// double, not the most negative.
			double min = Double.MAX_VALUE;
			for (int i=0; i < getNoOfGraphData(); i++) {
				GraphDataLabeled graphDataLabeled = (GraphDataLabeled)getGraphData(i);
				double tmax = graphDataLabeled.getYMaxValue();
				if (tmax > max) {
					max = tmax;
				}
				double tmin = graphDataLabeled.getYMinValue();
				if (tmin < min) {
					min = tmin;
				}
			}
			
			// A zero span is replaced by 1, so equal minimum and maximum still get a non-empty
			// padded range.
			double x10p = getTenPerCent(max-min==0 ? 1 : max-min);
			max += x10p;
			min -= x10p;
			//adjust the axis format if needed depending on the ymax and ymin values
			double k = Math.abs(max); //max value
			double kmin = Math.abs(min); //min value
			//if some limit is reached than use power like format #.###E00 i.e. 1.345E-5 will be displayed
			if ((max != yAxis.getMaxValue()) || (min != yAxis.getMaxValue())) {
			 	yAxis.setRange(min, max);
			}
			Debug.println(" max min " + max + " " + min);
			// A bound of exactly 0 is below 1e-5, so it also selects the exponent format.
			if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5) {
				//use powers
				yAxis.setNumberFormat(new java.text.DecimalFormat("##.####E00"));
			} else
				yAxis.setNumberFormat(new java.text.DecimalFormat("####.####"));
		 			    
		} else if (graphData instanceof GraphDataMatrix) {
			//find xmax and ymax for all data 
			double xmax = -Double.MAX_VALUE;
			double ymax = -Double.MAX_VALUE;
			for (int i=0; i < getNoOfGraphData(); i++) {
				GraphDataMatrix graphDataMatrix = (GraphDataMatrix)getGraphData(i);
				double txmax = graphDataMatrix.getXMaxValue();
				if (txmax > xmax) {
					xmax = txmax;
				}
				double tymax = graphDataMatrix.getYMaxValue();
				if (tymax > ymax) {
					ymax = tymax;
				}
			}
			// Matrix data only updates the maxima; both axis minima keep their previous values.
			if (xmax != xAxis.getMaxValue()) {
				xAxis.setMaxValue(xmax);
			}
			if (ymax != yAxis.getMaxValue()) {
				yAxis.setMaxValue(ymax);
			}
			
		} else if (graphData instanceof GraphData2D) {
			//find xmax,xmin and ymax,ymin for all data
			double xmax = -Double.MAX_VALUE;
			double ymax = -Double.MAX_VALUE;
			double xmin = Double.MAX_VALUE;
			double ymin = Double.MAX_VALUE;
			for (int i=0; i < getNoOfGraphData(); i++) {
				GraphData2D graphData2D = (GraphData2D)getGraphData(i);
				double txmax = graphData2D.getXMaxValue();
				if (txmax > xmax) {
					xmax = txmax;
				}
				Debug.println(" tymax " + graphData2D.getYMaxValue());
				double tymax = graphData2D.getYMaxValue();
				if (tymax > ymax) {
					ymax = tymax;
				}
				Debug.println(" ymax " + ymax);
				
				double txmin = graphData2D.getXMinValue();
				if (txmin < xmin) {
					xmin = txmin;
				}
				double tymin = graphData2D.getYMinValue();
				if (tymin < ymin) {
					ymin = tymin;
				}
			}
			//set the x axis
			if (xAxis.isLogarithmic()) {
				// Bounds widen to whole decades, e.g. xmin=3, xmax=250 gives floor(0.48)=0 and
				// ceil(2.40)=3, so the range is 1 to 1000.
				if (xmax != xmin) {
					xmax = Math.ceil(logBase10(xmax));
					xmin = Math.floor(logBase10(xmin));
					xmax = Math.pow(10.0, xmax);
					xmin = Math.pow(10.0, xmin);
					// A minimum of 0 gives log -Infinity, and 10 to that power is 0, so the lower
					// bound falls back to 1.
					if (xmin == 0) {
						xmin = 1;
					}
				} else {
					xmax = Math.pow(10.0, Math.ceil(Math.log(xmax)/Math.log(10)));
					xmin = 1;
				}
				if ((xmax != xAxis.getMaxValue()) || (xmin != xAxis.getMinValue())) {
				 	xAxis.setRange(xmin, xmax);
				}
			} else { //live scaling
				// The format is chosen from the padded bounds, not the raw data bounds.
				double x10p = getTenPerCent(xmax-xmin==0 ? 1 : xmax-xmin);
				xmax += x10p;
				xmin -= x10p;
				//adjust the axis format if needed depending on the xmax and xmin values 
				double k = Math.abs(xmax); //max value
				double kmin = Math.abs(xmin); //min value
				//if some limit is reached than use power like format #.###E00 i.e. 1.345E-5 will be displayed
				if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5) {
					//use powers
					xAxis.setNumberFormat(new java.text.DecimalFormat("##.####E00"));
				} else {
					xAxis.setNumberFormat(new java.text.DecimalFormat("####.####"));
				}
				if ((xmax != xAxis.getMaxValue()) || (xmin != xAxis.getMinValue())) {
				   xAxis.setRange(xmin, xmax);
				   
				} 
			}
			//set the axis if needed
			if (yAxis.isLogarithmic()) {
				if (ymax != ymin) {
					ymax = Math.ceil(logBase10(ymax));
					ymin = Math.floor(logBase10(ymin));
					ymax = Math.pow(10.0, ymax);
					ymin = Math.pow(10.0, ymin);
					if (ymin == 0) { //min is limited to 1
						ymin = 1;
					}
				}
				else {
					ymax = Math.pow(10.0, Math.ceil(Math.log(ymax)/Math.log(10)));
					ymin = 1;
				}
				if ((ymax != yAxis.getMaxValue()) || (ymin != yAxis.getMinValue())) {
				 	yAxis.setRange(ymin, ymax);
				}
					
			} else { //live scaling
				double y10p = getTenPerCent(ymax-ymin==0 ? 1 : ymax-ymin);
				ymax += y10p;
				ymin -= y10p;				
				//adjust the axis format if needed depending on the ymax and ymin values
				double k = Math.abs(ymax); //max value
				double kmin = Math.abs(ymin); //min value
				//if some limit is reached than use power like format #.###E00 i.e. 1.345E-5 will be displayed
				if (k > 1e9 || k < 1e-5 || kmin > 1e9 || kmin < 1e-5) {
					//use powers
					yAxis.setNumberFormat(new java.text.DecimalFormat("##.####E00"));
				} else
					yAxis.setNumberFormat(new java.text.DecimalFormat("####.####"));
				if ((ymax != yAxis.getMaxValue()) || (ymin != yAxis.getMinValue())) {
				 	yAxis.setRange(ymin, ymax);
				}
			}
		} 
		
	}
	private static final double log10 = Math.log(10);
	
	private static double logBase10(double value) {
		return Math.log(value)/log10;
	}

	protected final GraphAxis[] getAxis() {
		// A new array is built on each call, always in x-then-y order.
		return new GraphAxis[] {xAxis, yAxis};
	}
}
