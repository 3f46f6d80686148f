/*
 * Keeps an integer calibration array given at construction and a fixed list of eight calibration
 * step names. apply does nothing, and applyFilterPerRecord accepts every record.
 */
package synerio.io;

import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

public class SciaCalibrationFilter implements ProductFilter 
{
	
	static final String[] names = {"Memory Effect", 
			                     "Leakage Correction",
	                             "StrayLight Correction",
	                             "PPG Correaction",
	                             "Etalon Correaction",
	                             "WaveLength Calibration",
			                    "Polarisation Sensitivity",
			                    "Radiance Sensitivity"};
	
	private int []cal_array;
	
	public SciaCalibrationFilter(int []cal) {
         // The array is stored by reference, so later changes by the caller show through
         // getCal_array.
         cal_array = cal;
	}
	
	public void apply(PdsProductFile product, Vector granules, Vector dataSetLocations) {
	}
	
	public boolean applyFilterPerRecord(DataSetRecord dsr) {
		return true;	
	}
	
	
	public int[] getCal_array() {
		return cal_array;
	}
	
	/**
	 * Returns the shared static array itself, so writing into it changes the names for every
	 * caller.
	 */
	public static String[] getNames() {
		return names;
	}
	
}
