/*
 * Sizes each band's complex_points array at two entries per point. initSubclass decides where the
 * point counts come from. For one product type they come from the header record, and records are
 * fixed length. Otherwise, or when the header cannot be fetched, they come from each record's own
 * num_band_points fields, and records are treated as variable length.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1GainCal1DataSet
    extends DataSet
{
    private MipasL1SphRecord sph;
    /**
     * True only while the product type matched and the header loaded. It also decides the answer
     * of isVariableLengthPerRecord.
     */
    private boolean sphAvail;

    public MipasL1GainCal1DataSet(DataFileFormatEntry entry, DataSetLocation location)
        throws IOException
    {
        super(entry, location);
    }

    public boolean isVariableLengthPerRecord()
    {
        // Records count as variable length exactly when the header counts are not in use.
        return sphAvail ? false : true;
    }

    protected void initSubclass()
        throws IOException
    {
        PdsProductFile product = (PdsProductFile) getDataFile();
        // Only this product type uses the header counts, and loadSph may still turn that off.
        sphAvail = "MIP_NL__1P".equals(product.getMph().getProductType());
        loadSph();
    }

    protected void setFieldSizes(final DataSetRecord dsr)
        throws IOException
    {
        if (sphAvail) {
            loadSph();
        }

        if (sph != null) {
            // Two entries per point: a header count of 100 gives 200 complex_points entries.
            setFieldSize(dsr.getField("band_info_a", "complex_points"), 2 * sph.getPointsPerBand(0));
            setFieldSize(dsr.getField("band_info_ab", "complex_points"), 2 * sph.getPointsPerBand(1));
            setFieldSize(dsr.getField("band_info_b", "complex_points"), 2 * sph.getPointsPerBand(2));
            setFieldSize(dsr.getField("band_info_c", "complex_points"), 2 * sph.getPointsPerBand(3));
            setFieldSize(dsr.getField("band_info_d", "complex_points"), 2 * sph.getPointsPerBand(4));
        }
        else {

            // special handling for any but the first record because
            // we don't know the number of points yet
            int recordIndex = dsr.getRecordIndex();
            if (recordIndex == 0) return;

            // Each count is read from the record before its array is resized. The field map is
            // recalculated after each resize so that the next band's count is read at its shifted
            // offset. For that reason the order a, ab, b, c, d must be kept.
            int NA = ((Number) dsr.getFieldValue("band_info_a", "num_band_points")).intValue();
            setFieldSize(dsr.getField("band_info_a", "complex_points"), 2 * NA);
            recalculateFieldMap(dsr);

            int NAB = ((Number) dsr.getFieldValue("band_info_ab", "num_band_points")).intValue();
            setFieldSize(dsr.getField("band_info_ab", "complex_points"), 2 * NAB);
            recalculateFieldMap(dsr);

            int NB = ((Number) dsr.getFieldValue("band_info_b", "num_band_points")).intValue();
            setFieldSize(dsr.getField("band_info_b", "complex_points"), 2 * NB);
            recalculateFieldMap(dsr);

            int NC = ((Number) dsr.getFieldValue("band_info_c", "num_band_points")).intValue();
            setFieldSize(dsr.getField("band_info_c", "complex_points"), 2 * NC);
            recalculateFieldMap(dsr);

            int ND = ((Number) dsr.getFieldValue("band_info_d", "num_band_points")).intValue();
            setFieldSize(dsr.getField("band_info_d", "complex_points"), 2 * ND);
        }
    }

    private void loadSph()
    {
        // Any exception is swallowed and leaves sph null, which sets sphAvail to false for good
        // and switches to per-record counts.
        if (sphAvail && sph == null) {
            try {
                sph = (MipasL1SphRecord)((PdsProductFile) getDataFile()).getSph();
            }
            catch (Exception e) {}
            sphAvail = sph != null;
        }
    }
}
