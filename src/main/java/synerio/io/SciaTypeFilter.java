/*
 * Keeps only the granules whose measurement type was chosen, given either as names from arguments
 * or as codes 0 to 4 in the same order, where "all" or 4 selects all four types. apply walks a
 * clone of the granule vector and removes from the original each granule that allow rejects;
 * per-record filtering lets everything through.
 */
package synerio.io;

import java.util.Enumeration;
import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

public final class SciaTypeFilter implements ProductFilter {

    /**
     * The index order here matches the integer codes in the int[] constructor.
     */
    public static final String[] arguments = {"limb", "nadir", "occultation",
            "monitoring", "all"};

    private boolean limb = false;

    private boolean nadir = false;

    private boolean occulation = false;

    private boolean monitoring = false;

    /**
     * A null array leaves every flag false; unknown names are ignored, and repeated names are
     * harmless.
     */
    public SciaTypeFilter(String[] types) {
        if (types == null)
            return;
        for (int i = 0; i < types.length; i++)
            if (types[i].equals(arguments[0]))
                limb = true;
            else if (types[i].equals(arguments[1]))
                nadir = true;
            else if (types[i].equals(arguments[2]))
                occulation = true;
            else if (types[i].equals(arguments[3]))
                monitoring = true;
            else if (types[i].equals(arguments[4]))
                limb = nadir = occulation = monitoring = true;
    }

    /**
     * Same mapping as the String constructor, by position in arguments; other codes are ignored.
     */
    public SciaTypeFilter(int[] types) {
        if (types == null)
            return;
        for (int i = 0; i < types.length; i++)
            if (types[i] == 0)
                limb = true;
            else if (types[i] == 1)
                nadir = true;
            else if (types[i] == 2)
                occulation = true;
            else if (types[i] == 3)
                monitoring = true;
            else if (types[i] == 4) // ALL
                limb = nadir = occulation = monitoring = true;
    }

    public static String[] getArgs() {
        return arguments;
    }

    public boolean isLimb() {
        return limb;
    }

    public boolean isNadir() {
        return nadir;
    }

    public boolean isOcculation() {
        return occulation;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void apply(PdsProductFile product, Vector granules,
            Vector DataSetLocations) {
        // apply filter on the granules
        Vector copyGranules = (Vector) granules.clone();
        // Enumerates the copy because removing from the vector being enumerated would skip
        // elements.
        Enumeration enumeration = copyGranules.elements();
        while (enumeration.hasMoreElements()) {
            // Each element must be a SciaGranule, or the cast throws ClassCastException.
            SciaGranule granule = (SciaGranule) enumeration.nextElement();
            if (!allow(granule))
                granules.removeElement(granule);
        }
    }

    /**
     * Always returns true; the filtering is done per granule in apply().
     */
    public boolean applyFilterPerRecord(DataSetRecord dsr) {
        return true;
    }

    /**
     * The granule's MDS type codes differ from the constructor codes, where 0 is limb and 1 is
     * nadir.
     */
    private boolean allow(SciaGranule granule) {
        // see whether the granule is allowed to pass to the results.
        if ((SciaGranule.NADIR_STATE == granule.getMdsType()) && nadir)
            return true;
        if ((SciaGranule.LIMB_STATE == granule.getMdsType()) && limb)
            return true;
        if ((SciaGranule.MONITORING_STATE == granule.getMdsType()) && monitoring)
            return true;
        if ((SciaGranule.OCCULTATION_STATE == granule.getMdsType()) && occulation)
            return true;
        // With no flag set, every granule reaches this line, so apply empties the vector.
        return false;
    }

}
