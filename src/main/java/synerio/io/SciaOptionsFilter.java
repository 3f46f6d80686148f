/*
 * Carries two option flags, PMD and fractional polarisation, for callers to read through its
 * getters. As a product filter it changes nothing, since apply is empty and every record passes.
 */
package synerio.io;

import java.util.Vector;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;

import sama.dataset.DataSetRecord;

public class SciaOptionsFilter implements ProductFilter {

    private boolean pmd;

    private boolean frac_pol;

    public SciaOptionsFilter(boolean pmd, boolean frac_pol) {
        this.pmd = pmd;
        this.frac_pol = frac_pol;
    }

    public void apply(PdsProductFile product, Vector granules,
            Vector DataSetLocations) {
        // granules and DataSetLocations are not altered by this filter.
    }

    public boolean applyFilterPerRecord(DataSetRecord dsr) {
        return true;
    }

    public boolean getFrac_pol() {
        return frac_pol;
    }

    public boolean getPMD() {
        return pmd;
    }

}
