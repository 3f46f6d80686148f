/*
 * Keeps a colour density map of the normalized matrix that GraphDataMatrix supplies, and rebuilds
 * it when the data changes: after an x-selection change, a plus or minus step, or a step-position
 * change. Each rebuild fetches a fresh matrix and normalizes it in place. It then wraps the matrix
 * in a DensityMap with a new PlaneMapper2D and gives it a default palette of PALLETTE_COUNT
 * colours. getDensityMap builds the map on first request and returns the cached one after that.
 * Only the x-selection path fires a model-changed event of its own after the rebuild.
 */
package sama.gui.swing.plot.data;

import java.awt.Color;

import lt.selmera.chart.NormalizedMatrix;
import lt.selmera.chart.chart2D.DensityMap;
import lt.selmera.chart.chart2D.PlaneMapper2D;

import sama.gui.swing.plot.GraphData;
import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.SpecificGraphDataPanel;
import sama.util.ProgressWatcher;

public final class DensityGraphData extends GraphDataMatrix {
	
	// ***********************************************************************************
	// Constants

	public static final int PALLETTE_COUNT = 12;
	
	// ***********************************************************************************
	// Variables

	private DensityMap densityMap = null;
	/**
	 * Holds the matrix behind the current densityMap and is replaced on every rebuild.
	 */
	private NormalizedMatrix matrix = null;
	
	// ***********************************************************************************
	// Constructor
	
	public DensityGraphData(String name, GraphManager graphManager) {
		super(name, graphManager);
	}

	// ***********************************************************************************
	// Override Methods


	// From GraphData
	public SpecificGraphDataPanel getSpecificPanel() {
		return null;
	}
	
	/**
	 * @see GraphDataMatrix#xSelectionChanged()
	 */
	protected void xSelectionChanged() {
		// Create new Density Map
		matrix = getNormalizedMatrix();
		// Normalization runs before the DensityMap is constructed, so the map is built from the
		// normalized values.
		matrix.normalize();
		densityMap = new DensityMap(new PlaneMapper2D(), matrix);
		densityMap.setPalette(DensityMap.createDefaultPalette(PALLETTE_COUNT));
		// The event is fired only after densityMap has been replaced, so listeners that redraw see
		// the new map.
		fireModelChanged();
	}
	
	// ***********************************************************************************
	// Class Methods
	
	public DensityMap getDensityMap() {
		// densityMap is null only until the first build, so later calls skip the rebuild.
		if (densityMap != null) {
			return densityMap;
		}
		matrix = getNormalizedMatrix();
		matrix.normalize();
		densityMap = new DensityMap(new PlaneMapper2D(), matrix);
		densityMap.setPalette(DensityMap.createDefaultPalette(PALLETTE_COUNT));
		return densityMap;
	}

	protected void plusData(ProgressWatcher pw) throws Exception {
		// The superclass step runs first, so the map is rebuilt from the matrix as it stands after
		// the increment.
		super.plusData(pw);
		// Regenerate the DensityMap
		matrix = getNormalizedMatrix();
		matrix = getNormalizedMatrix();
		matrix.normalize();
		densityMap = new DensityMap(new PlaneMapper2D(), matrix);
		densityMap.setPalette(DensityMap.createDefaultPalette(PALLETTE_COUNT));
	}

	protected void minusData(ProgressWatcher pw) throws Exception {
		// The superclass runs first here too, so the rebuild reflects the decremented data.
		super.minusData(pw);
		// Regenerate the DensityMap
		matrix = getNormalizedMatrix();
		matrix.normalize();
		densityMap = new DensityMap(new PlaneMapper2D(), matrix);
		densityMap.setPalette(DensityMap.createDefaultPalette(PALLETTE_COUNT));
	}

	public void setStepPosition(int value, int maxValue, ProgressWatcher pw) {
		// After the superclass moves the step, the map is rebuilt whether or not the step actually
		// changed.
		super.setStepPosition(value, maxValue, pw);
		// Regenerate the DensityMap
		matrix = getNormalizedMatrix();
		matrix.normalize();
		densityMap = new DensityMap(new PlaneMapper2D(), matrix);
		densityMap.setPalette(DensityMap.createDefaultPalette(PALLETTE_COUNT));
	}

	
	// ***********************************************************************************
	// Private GraphDataPanel

	private class DenSpecificGraphDataPanel extends SpecificGraphDataPanel {
		
		// ******************************************************************************
		// Constructor
		
		DenSpecificGraphDataPanel() {
		}
		
		// ******************************************************************************
		// Method
		
		protected void setGraphData(GraphData graphData) {
		}
		
		protected void updateGraphComponents() {
		}
		
		protected boolean isGraphComponentsChanged() {
			return false;
		}
	}
}
