package synerio.io;

import java.util.Enumeration;
import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;
import sama.util.Debug;

/**
 * Filters products for measurement category. The category must be part
 * of the predefined set of values.
 */
public class SciaCategoryFilter implements ProductFilter
{
	/** List of categories to extract */
    int[] selectedCategories;

	/** Dictionary of categories */
    private static String[] categoryNames = {
        /* 0 */ "Nadir",
        /* 1 */ "Limb",
        /* 2 */ "Nadir_pointing",
        /* 3 */ "Solar Occultation, Scanning and Pointing at end of state",
        /* 4 */ "Solar Occultation, Pointing",
        /* 5 */ "Moon Occultation, Pointing",
        /* 6 */ "Moon Scanning",
        /* 7 */ "Sun over Diffuser, Neutral Density Filter out",
        /* 8 */ "Sub Solar Calibaration Pointing",
        /* 9 */ "Spectral Lamp Calibration",
        /*10 */ "White Lamp Caliration",
        /*11 */ "dark current Calibration",
        /*12 */ "Nadir/Elevation Mirror Calibration, Pointing using the sun", 
	    /*13 */ "Nadir/Elevation Mirror Calibration, Scanning using the moon",
        /*14 */ "ADC Calibration/Scanner Maintenance",  
	    /*15 */ "Sun over Diffuser, Neutral Density Filter in",
        /*16 */ "Nadir Eclipse, pointing",
        /*17 */ "Nadir Eclipse, scanning",
        /*18 */ "White lamp over Diffuser"
    };

    /**
     * Creates a SCIA Measurement Category filter
     * @param categories list of measurement categories of interest starting from 1
     */
    public SciaCategoryFilter(int[] categories)
    {
        // The array is kept by reference, so later changes by the caller change the selection. A
        // null selection makes apply keep every granule and makes allow accept every granule.
        selectedCategories = categories;
        if(selectedCategories == null)
            Debug.println("SciaCategoryFilter constructor : selectedCategories are null");
        
Debug.println("SciaCategoryFilter : selectedCategories : ");
    }

    public int[] getCategoryArray() {
        return selectedCategories;
    }
    /**
     * Retrieves all category names
     * @return array of strings containing category names
     */
    public static String[] getCategoryNames()
    {
        // This returns the shared dictionary array itself, so a caller that writes into it changes
        // the names for every user.
        return categoryNames;
    }

    /**
	 * Returns the category name for a specified category
     *	@param category integer category starting from 1
     *	@return the name defined for the specified category
	 */
    public static String getCategoryName(int category)
    {
        // Categories start at 1 and the array starts at 0, so category 1 gives "Nadir" and
        // category 19 gives "White lamp over Diffuser". Any value outside 1 to 19 throws
        // ArrayIndexOutOfBoundsException.
        return categoryNames[category-1];
    }

    /**
	 * Returns the number of categories defined for Scia.
     * @return number of defined categories
	 */
    public static int getCategoryCount()
    {
        return categoryNames.length;
    }

	/**
	 * Converts category information into an integer array.
	 * @return array of criteria values as integers
	 */
    public int[] getSelectedCategories ()
	{
		return selectedCategories;
	}

	/**
	 * Applies this filter to an ordered set of measurement granules.
     * Granules are removed if they do not match
     * any of the specified measurement categories.
	 * @param product the product to apply filtering criteria to
	 * @param granules an ordered Vector with Granule elements
     * @param DataSetLocations vector with locations of DataSetRecords
	 */
    public void apply (PdsProductFile product, Vector granules,
						Vector DataSetLocations)
    {
        // With no selection, the granule list is left exactly as it is.
        if(selectedCategories == null)
        {
            Debug.println("SciaCategoryFilter.apply : selectedCategories are null");
            return;
        }
        
        // The loop walks a shallow copy, so removing from the original list does not disturb the
        // enumeration. Every entry of the copy is visited, including duplicates, and removeElement
        // drops one matching entry each time.
        Vector copyGranules = (Vector)granules.clone();
        Enumeration enumv = copyGranules.elements();
        while (enumv.hasMoreElements())
		{
			// Every element must be a SciaGranule, or the cast throws ClassCastException.
			SciaGranule g = (SciaGranule) enumv.nextElement();
			if (!allow(g)) granules.removeElement(g);
		}
    }

    /**
	 * Applies this filter to a DataSetRecord. As categories cannot be stored
     * within the record directly, this method always returns true.
     * Filtering is performed on whole granules.
	 * @param dsr the record to be considered for inclusion
     * @return true if the record should be processed further
	 */
    public boolean applyFilterPerRecord (DataSetRecord dsr)
    {
		// Category filtering happens only in apply, on whole granules.
		return true;
    }

    /**
	 * Tells if a granule's measurement category should be included.
     * All values in 'selectedCategories' array are checked against the current
	 * granule.
	 */
    private boolean allow (SciaGranule granule)
    {
        if(selectedCategories == null)
        {
            Debug.println("SciaCategoryFilter.allow : selectedCategories are null");
            return true;
        }
		// An empty selection matches nothing, so apply removes every granule.
		for (int i = 0; i < selectedCategories.length; ++i) {
		  Debug.println("selectedCategory , i " + selectedCategories[i]);
		  Debug.println("granule.getMeasurementCategory()" + granule.getMeasurementCategory());

			// This is an exact integer comparison with no check against the dictionary range. A
			// selected value that no granule carries simply matches nothing.
			if (selectedCategories[i] == granule.getMeasurementCategory())
			{
				return true;
			}
		}
		return false;
    }
}
