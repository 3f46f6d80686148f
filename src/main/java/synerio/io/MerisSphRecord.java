/*
 * Reads a product header record, works out the tie-point grid spacing and the image line width
 * from it, and fetches auxiliary datasets from the owning product file on first use, keeping each
 * one for later calls. Each dataset getter tries one or more dataset names in turn. Any failure is
 * printed and the getter returns null. loadData must run before MerisTiePointDataSet reads
 * pixelsPerLine, lineSpacing and sampleSpacing; until then all three stay at -1.
 */
package synerio.io;

import java.io.DataInput;
import java.io.IOException;

import pds.io.PdsProductFile;
import pds.io.SphRecord;

import sama.dataset.DataSet;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.util.Debug;

public class MerisSphRecord
    extends SphRecord
{
    /**
     * Each of these three stays -1 until loadData has run.
     */
    public int pixelsPerLine = -1;
    public int lineSpacing = -1;
    public int sampleSpacing = -1;

    private MerisTiePointDataSet tpds;
    private DataSet scaleFactorGads;
    private ImageDataSet flagsDataSet;

    public MerisSphRecord(DataSetRecordFormat recordFormat, DataSet dataSet)
    {
        super(recordFormat, dataSet);
    }

    public DataSet getScaleFactorDataSet()
    {
        // Only a non-null result is kept, so after a failed lookup every later call tries the
        // lookup again.
        if (scaleFactorGads != null) return scaleFactorGads;
        PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
        try {
            return scaleFactorGads = product.getAds("Scaling Factor GADS");
        }
        catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        return null;
    }

    public MerisTiePointDataSet getTiePointDataSet()
    {
        if (tpds != null) return tpds;
        PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
        try {
            // If this lookup returns null or throws (a failed cast included, since Throwable is
            // caught), the second dataset name is tried next.
            tpds = (MerisTiePointDataSet) product.getAds("Tie points ADS");
            if (tpds != null) {
                return tpds;
            }
        }
        catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        try {
            // The result of the second name is returned as is, even when it is null.
            tpds = (MerisTiePointDataSet) product.getAds("GEOLOCATION_ADS");
            return tpds;
        }
        catch (Throwable e) {
            Debug.printStackTrace(e);
        }
        return null;
    }

    public ImageDataSet getFlagsDataSet()
    {
        if (flagsDataSet != null) return flagsDataSet;
        PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
        try {
            // Names are tried in order and the first non-null result is kept. An exception on any
            // of them ends the search and returns null.
            flagsDataSet = (ImageDataSet) product.getMds("Flags          - MDS(20)");
            if (flagsDataSet == null) {
                flagsDataSet = (ImageDataSet) product.getMds("MDS Flags");
            }
            if (flagsDataSet == null) {
                flagsDataSet = (ImageDataSet) product.getMds("Flags MDS(16)");
            }
        }
        catch (Throwable e) {
            Debug.printStackTrace(e);
            return null;
        }
        return flagsDataSet;
    }

    public void loadData(DataInput in)
        throws IOException
    {
        super.loadData(in);

        // Both spacings are read from this record's own fields after super.loadData has filled
        // them.
        lineSpacing = ((Number) getFieldValue("lines_per_tie_pt")).intValue();
        sampleSpacing = ((Number) getFieldValue("samples_per_tie_pt")).intValue();

        PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
        // For this product type the line width is fixed at 280, and a spacing of 16 is rewritten
        // to 4 (lines_per_tie_pt 16 gives lineSpacing 4). Any other spacing is kept as read. Other
        // product types read the width from line_length and keep both spacings.
        if ("MER_RR__BP".equals(product.getMph().getProductType())) {
            pixelsPerLine = 280;
            if (lineSpacing == 16) {
                lineSpacing = 4;
            }
            if (sampleSpacing == 16) {
                sampleSpacing = 4;
            }
        }
        else {
            pixelsPerLine = ((Number) getFieldValue("line_length")).intValue();
        }
    }
}
