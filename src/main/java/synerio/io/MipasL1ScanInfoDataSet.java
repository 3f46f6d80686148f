/*
 * Sizes each variable-length record. It sets the record's peak structure array from its num_pk_fit
 * count, and its nesr_data array as the sweep count times a points value taken from the product
 * header. The peak entry is marked as a variable-length complex field before the superclass
 * initializes. When the header cannot be fetched, sizing fails with an IOException.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

public class MipasL1ScanInfoDataSet
    extends SimpleVarLenDataSet
{
    private MipasL1SphRecord sph;

    public MipasL1ScanInfoDataSet(DataFileFormatEntry entry, DataSetLocation location)
        throws IOException
    {
        super(entry, location);
    }

    public boolean isVariableLengthPerRecord() { return true; }

    protected void initSubclass()
        throws IOException
    {
        getEntry("peak").setVariableLengthComplexField(true);
        super.initSubclass();
    }

    protected void setFieldSizes(final DataSetRecord dsr)
        throws IOException
    {
        // special handling for any but the first record because
        // we don't know the number of points yet
        int recordIndex = dsr.getRecordIndex();
        if (recordIndex == 0) return;

        // Both counts are read before anything in this record is resized.
        int M = ((Number) dsr.getFieldValue("num_sweeps")).intValue();
        int R = ((Number) dsr.getFieldValue("num_pk_fit")).intValue();
        setVarStructureSizes(dsr, R, "peak", "seq_id_scene_coadd", "num_coadd_scene");

        // the NESR point count comes from the SPH
        loadSph();
        if (sph == null) throw new IOException("MIPAS L1 SPH record is not available");
        int N = ((Number) sph.getFieldValue("num_nesr_pnts")).intValue();
        // One block of header points per sweep: 4 sweeps with num_nesr_pnts 10 give 40 nesr_data
        // entries.
        setFieldSize(dsr.getField("nesr_data"), M * N);
    }



    private void loadSph()
    {
        // A failure is printed and leaves sph null, so the next call tries again.
        if (sph == null) {
            try {
                sph = (MipasL1SphRecord)((PdsProductFile) getDataFile()).getSph();
            }
            catch (Exception e) {
                Debug.printStackTrace(e);
            }
        }
    }
}
