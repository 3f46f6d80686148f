/*
 * Sizes the variable fields of each monitoring record from per-state counts kept in the STATES
 * annotation data set, which is fetched lazily from the product file, cached, and also builds the
 * record map.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataFileFormatEntry;

public class SciaMonitoringDataSet extends DataSet {

    private SciaStatesDataSet statesAds;

    public SciaMonitoringDataSet(DataFileFormatEntry dsd, DataSetLocation location) throws IOException {
        super(dsd, location);
    }

    public boolean isVariableLengthPerRecord() {
        // Records can differ in length from what the DSD describes.
        return true;
    }

    protected void createRecordMap() {
        getStatesAds().createMonitoringRecordMap(location);
    }

    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
        // Record index 0 has no state yet, so the field sizes are left as they are.

        int iRecno = dsr.getRecordIndex();
        if (iRecno == 0) {
            return;
        }

        int iCurrentState = getStatesAds().getMonitoringStateIndex(iRecno);

        // Relies on getStatesAds() just above having filled the field; state indices start at 1,
        // so state 1 reads array slot 0.
        int nAux = statesAds.nAux[iCurrentState - 1];
        int nClus = statesAds.nClus[iCurrentState - 1];

        setFieldSize(dsr.getField("sat_flag"), nAux);
        // One flag per auxiliary entry per cluster: nAux 3 and nClus 4 give 12.
        setFieldSize(dsr.getField("red_grass_flag"), nAux * nClus);
        setFieldSize(dsr.getField("geo"), nAux);
        setFieldSize(dsr.getField("l0_header"), nAux);

        // Offsets must reflect the new sizes before clus_dat's offset is read below.
        recalculateFieldMap(dsr);

        Field.Reference clusDatField = dsr.getField("clus_dat");
        // clus_dat takes the rest of the record: a record length of 1000 with clus_dat at offset
        // 400 gives 600.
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
