package synerio.io;

import java.io.IOException;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class SciaPolRadSensDataSet extends DataSet {

    public SciaPolRadSensDataSet(DataFileFormatEntry dsd,
            DataSetLocation location) throws IOException {
        super(dsd, location);
    }

    public boolean isVariableLengthPerRecord() {
        // Records can differ in length from what the DSD describes.
        return true;
    }

    /**
     * Each pos_* field is sized by a num_* count read from the same record. The order matters,
     * because reading each count needs the offsets fixed after the previous resize.
     */
    protected void setFieldSizes(DataSetRecord dsr) throws IOException {
        // Record index 0 carries no counts yet, so the field sizes are left as they are.

        int iRecno = dsr.getRecordIndex();
        if (iRecno == 0) {
            return;
        }

        // Going through Number accepts any numeric type the count field is decoded as.
        int NpolEn = ((Number) dsr.getFieldValue("num_esm_nadir")).intValue();
        setFieldSize(dsr.getField("pos_esm_nadir"), NpolEn);
        recalculateFieldMap(dsr);//needed when calculating next fields value

        int NpolEl = ((Number) dsr.getFieldValue("num_esm_limb")).intValue();
        setFieldSize(dsr.getField("pos_esm_limb"), NpolEl);
        recalculateFieldMap(dsr);//needed when calculating next fields value

        int NpolAl = ((Number) dsr.getFieldValue("num_asm_limb")).intValue();
        setFieldSize(dsr.getField("pos_asm_limb"), NpolAl);
        recalculateFieldMap(dsr);//needed when calculating next fields value

        int NradE = ((Number) dsr.getFieldValue("num_esm_rad")).intValue();
        setFieldSize(dsr.getField("pos_esm_rad"), NradE);
        recalculateFieldMap(dsr);//needed when calculating next fields value

        int NradA = ((Number) dsr.getFieldValue("num_asm_rad")).intValue();
        setFieldSize(dsr.getField("pos_asm_rad"), NradA);
    }
}
