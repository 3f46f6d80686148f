/*
 * Reads fixed-length records that hold five band arrays. Each array is sized from that band's
 * point count in the product header, and the same sizes apply to every record.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL1CalSpectraDataSet
    extends DataSet
{
    private MipasL1SphRecord sph;

    public MipasL1CalSpectraDataSet(DataFileFormatEntry entry, DataSetLocation location)
        throws IOException
    {
        super(entry, location);
    }

    public boolean isVariableLengthPerRecord() { return false; }

    protected void setFieldSizes(final DataSetRecord dsr)
        throws IOException
    {
        // The header record is fetched once and kept. Band indexes 0 to 4 map, in order, to bands
        // a, ab, b, c and d.
        loadSph();

        setFieldSize(dsr.getField("band_a"), sph.getPointsPerBand(0));
        setFieldSize(dsr.getField("band_ab"), sph.getPointsPerBand(1));
        setFieldSize(dsr.getField("band_b"), sph.getPointsPerBand(2));
        setFieldSize(dsr.getField("band_c"), sph.getPointsPerBand(3));
        setFieldSize(dsr.getField("band_d"), sph.getPointsPerBand(4));

    }

    private void loadSph()
    {
        if (sph == null) {
            // This cast throws if the product's header is not a MipasL1SphRecord.
            sph = (MipasL1SphRecord)((PdsProductFile) getDataFile()).getSph();
        }
    }
}
