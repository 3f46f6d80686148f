/*
 * Gives each occultation record its field sizes from the per-state counts in the STATES annotation
 * data set. That data set is looked up once from the product file, cached, and also lays out the
 * record map for this location.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataFileFormatEntry;

public class SciaOccultationDataSet extends DataSet {

    private SciaStatesDataSet statesAds;

    public SciaOccultationDataSet(DataFileFormatEntry dsd,
            DataSetLocation location) throws IOException {
        super(dsd, location);
    }

    public boolean isVariableLengthPerRecord() {
        // Records can differ in length from what the DSD describes.
        return true;
    }

    protected void createRecordMap() {
        getStatesAds().createOccultationRecordMap(location);
    }

    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
        // Record index 0 has no state yet, so the field sizes are left as they are.

        int iRecno = dsr.getRecordIndex();
        if (iRecno == 0) {
            return;
        }

        int iCurrentState = getStatesAds().getOccultationStateIndex(iRecno);

        // Valid only after getStatesAds() above has set the field; the array slot is the 1-based
        // state index minus one.
        int nAux = statesAds.nAux[iCurrentState - 1];
        int nClus = statesAds.nClus[iCurrentState - 1];
        int nIntPmd = statesAds.nIntPmd[iCurrentState - 1];
        int nPol = statesAds.nPol[iCurrentState - 1];

        setFieldSize(dsr.getField("sat_flag"), nAux);
        setFieldSize(dsr.getField("sun_glint_flag"), nAux);
        // nAux times nClus entries, so 5 and 2 give 10.
        setFieldSize(dsr.getField("red_grass_flag"), nAux * nClus);
        setFieldSize(dsr.getField("geo"), nAux);
        setFieldSize(dsr.getField("l0_header"), nAux);
        // Seven entries for each nIntPmd count, so 3 gives 21.
        setFieldSize(dsr.getField("int_pmd"), nIntPmd * 7);
        setFieldSize(dsr.getField("frac_pol"), nPol);

        // Must run before clus_dat's offset is read, or that offset would still reflect the old
        // field sizes.
        recalculateFieldMap(dsr);

        Field.Reference clusDatField = dsr.getField("clus_dat");
        // Everything from clus_dat's offset to the end of the record becomes its size.
        setFieldSize(clusDatField, dsr.getRecordLength()
                - clusDatField.getOffset());
    }

    private SciaStatesDataSet getStatesAds() {
        if (statesAds == null) {
            statesAds = (SciaStatesDataSet) ((PdsProductFile) getDataFile()).getAds("STATES");
        }
        return statesAds;
    }
}
