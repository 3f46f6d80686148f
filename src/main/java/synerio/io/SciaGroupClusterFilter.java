package synerio.io;

import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

/**
 * Holds a group of cluster filters. The group itself leaves granules
 * and records unchanged.
 */
public class SciaGroupClusterFilter implements ProductFilter
{
    /**
     * Only addClusterFilter adds to this list, so every element is a SciaClusterFilter and the
     * cast in getClusterFilterAt holds.
     */
    private Vector fils = new Vector();

    public SciaGroupClusterFilter()
    {}

    /**
     * Creates a group containing the given filter.
     */
    public SciaGroupClusterFilter(SciaClusterFilter fil)
    {
        // A null filter is stored as it is, and getClusterFilterAt later returns null for that
        // slot.
        this.addClusterFilter(fil);
    }

    /**
	 * Applies this group to a set of Granules. The granules are left unchanged.
	 * @param product the product to apply filtering criteria to
	 * @param granules an ordered Vector with Granule elements
     * @param dataSetLocations vector with locations of DataSetRecords
	 */
    public void apply (PdsProductFile product, Vector granules,
						Vector dataSetLocations)
    {}

    /**
	 * Applies the current list of filters to a DataSetRecord.
     * This step is currently not implemented, but always returns true.
	 * @param dsr the record to be considered for inclusion
     * @return true if the record should be processed further
	 */
    public boolean applyFilterPerRecord (DataSetRecord dsr)
    {
        // The per-record check accepts every record.
        return true;
    }

    /**
	 * Adds the mentioned cluster filter.
	 * @param fil the filter to be added to the list of active filters
	 */
    public void addClusterFilter (SciaClusterFilter fil)
    {
		fils.addElement(fil);
    }

    /**
	 * Returns the current number of active filters.
	 * Filters are numbered starting from zero.
	 * @return the current number of defined filters
	 */
    public int getNoOfClusterFilters ()
    {
        return fils.size();
    }


    /**
	 * Returns a reference to the specified filter.
	 * @param number the filter index
	 * @return the filter at the specified index
	 */
    public final SciaClusterFilter getClusterFilterAt(int number)
    {
        // The valid range is 0 to getNoOfClusterFilters()-1. Any other value makes
        // Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return (SciaClusterFilter) fils.elementAt(number);
    }
}
