/*
 * Builds a geographic tie-point grid with one record per grid row. For each row it reads the
 * latitude and longitude arrays and gives each point a 1-based pixel position, using the spacings
 * held by the product's MerisSphRecord. The image rectangle passed to the superclass comes from
 * the record count and the same header values, so the header must already be loaded. setFieldSizes
 * picks the per-row point count from the record length, and the constructor then reads that count
 * back as the number of samples per row.
 */
package synerio.io;

import java.awt.Rectangle;
import java.io.IOException;

import pds.io.PdsProductFile;
import pds.io.SphRecord;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.GeographicTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.lang.DoubleValue;

public class MerisTiePointDataSet
        extends GeographicTiePointDataSet
{
    static final int tiePointOffset = 13;

    public MerisTiePointDataSet(DataFileFormatEntry entry,
            DataSetLocation location) throws IOException
    {
        super(entry, location, getImageArea(location));
        SphRecord sph = ((PdsProductFile) getDataFile()).getSph();
        tiedLineCount = location.getRecordCount();
        int lineLength = ((MerisSphRecord) sph).pixelsPerLine;
        int lineSpacing = ((MerisSphRecord) sph).lineSpacing;
        int sampleSpacing = ((MerisSphRecord) sph).sampleSpacing;
        DataSetRecord record = newDataSetRecord();
        Field.Reference latField = record.getField("lat_tie_pt");
        Field.Reference lonField = record.getField("long_tie_pt");
        // The number of samples per row is the element count of the latitude field, as set by
        // setFieldSizes.
        tiedSamplesPerLine = latField.getElementCount();
        int tiePoints = tiedLineCount * tiedSamplesPerLine;
        latitudeTie = new double[tiePoints];
        longitudeTie = new double[tiePoints];
        xTie = new int[tiePoints];
        yTie = new int[tiePoints];
        // t walks the flat arrays in row-major order, so t = i * tiedSamplesPerLine + j.
        int t = 0;
        for (int i = 0; i < tiedLineCount; i++) {
            // Grid row i is read from record index i + 1.
            record.setRecordIndex(i + 1);
            int rangeLine = 1 + i * lineSpacing;
            for (int j = 0; j < tiedSamplesPerLine; ++j, ++t) {
                latitudeTie[t] = getDoubleValue(latField, j);
                longitudeTie[t] = getDoubleValue(lonField, j);
                // Columns start at pixel 1 and step by sampleSpacing. With a spacing of 4, they
                // fall on pixels 1, 5, 9 and so on.
                xTie[t] = 1 + j * sampleSpacing;
                yTie[t] = rangeLine;
            }
        }
    }

    private final double getDoubleValue(Field.Reference field, int index)
    {
        return ((DoubleValue) field.getValue(index)).doubleValue();
    }

    protected void setFieldSizes(final DataSetRecord dsr)
    {
        int tiePoints = 0;
        final int recordLength = dsr.getRecordLength();
        // The record length selects the points per row: 963 gives 19, 1813 gives 36 and 3563 gives
        // 71. Any other length leaves 0.
        if (recordLength == 963) {
            tiePoints = 19;
        }
        else if (recordLength == 1813) {
            tiePoints = 36;
        }
        else if (recordLength == 3563) {
            tiePoints = 71;
        }
        // Each of the fields at index 3 to 17, fifteen in all, gets the same point count.
        for (int i = 3; i <= 17; i++) {
            setFieldSize(dsr.getField(i), tiePoints);
        }
    }

    private static Rectangle getImageArea(DataSetLocation location)
    {
        final PdsProductFile product = (PdsProductFile) location.getDataFile();
        final MerisSphRecord sph = (MerisSphRecord) product.getSph();
        int height = 0;
        // For this product type the height is count * spacing, so 10 records with spacing 4 give
        // 40. Otherwise it is (count - 1) * spacing + 1, so 10 records with spacing 16 give 145,
        // which is the y of the last grid row.
        if ("MER_RR__BP".equals(product.getMph().getProductType())) {
            height = location.getRecordCount() * sph.lineSpacing;
        }
        else {
            height = (location.getRecordCount() - 1) * sph.lineSpacing + 1;
        }
        return new Rectangle(1, 1, sph.pixelsPerLine, height);
    }
}
