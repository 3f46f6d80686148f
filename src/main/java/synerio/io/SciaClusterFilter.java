package synerio.io;

import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

/**
 * Holds a selection of cluster numbers and a filter type for SCIA products.
 */
public class SciaClusterFilter implements ProductFilter
{
	/** List of clusters to extract */
    private int[] clus_array;
    /**
     * The type is final and set by each constructor. The no_clusters constructor always sets it to
     * 5.
     */
    private final int type;
    private boolean no_clusters = false;

    /**
     * This constructor leaves clus_array null, so getClus_array returns null.
     */
    public SciaClusterFilter(boolean no_clusters) {
	  this.no_clusters = no_clusters;	
          type = 5;
    }
    /**
     * Creates a SCIA cluster filter
     * @param clus_array table with cluster numbers
     */
    public SciaClusterFilter(int[] clus_array, int type )
    {
        // The array is stored by reference, so changes made by the caller stay visible.
        this.clus_array = clus_array;
        this.type = type;
    }

    /**
	 * Applies this filter to an ordered set of measurement granules.
     * The granules are left unchanged.
	 * @param product the product to apply filtering criteria to
	 * @param granules an ordered Vector with Granule elements
     * @param dataSetLocations vector with locations of DataSetRecords
	 */
    public void apply (PdsProductFile product, Vector granules,
						Vector dataSetLocations)
    { 
    	// Granules are never changed here. This filter only holds values that are read through its
    	// getters.
    	return;	
    }

    /**
	 * Applies this filter to a DataSetRecord. Always returns true.
	 * @param dsr the record to be considered for inclusion
     * @return true if the record should be processed further
	 */
    public boolean applyFilterPerRecord (DataSetRecord dsr)
    {
		return true;
    }

public int[] getClus_array()
{
   return clus_array;
}

	public boolean isNo_clusters() {
		return no_clusters;
	}
	
public final int getType() {
   return type;
}
}
