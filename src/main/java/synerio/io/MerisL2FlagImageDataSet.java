/*
 * Exposes a 24-bit flag image as 24 separate yes/no quantities that share one plane.
 * initImageSpecification and setFieldSizes size each line from the SPH's pixels per line, with 3
 * bytes per pixel. getPixel reads the full pixel through the parent class and keeps only the bit
 * chosen by the quantity's mask, so each quantity is an image of 0s and 1s shown on a 0 to 1 grey
 * scale. Quantity i uses quantityNames[i] and mask[i], so the two arrays must stay the same length
 * and in the same order.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;

public class MerisL2FlagImageDataSet extends MerisImageDataSet {

    /**
     * Equals the number of entries in quantityNames and in mask.
     */
    private static int quantityCount = 24;

    private static String[] quantityNames =
        {
            "Land",
            "Cloud",
            "Water",
            "Confidence MDS 1-13",
            "Confidence MDS 14",
            "Confidence MDS 15",
            "Confidence MDS 16",
            "Confidence MDS 17",
            "Confidence MDS 18",
            "Confidence MDS 19",
            "Coastline",
            "L1b Cosmetic",
            "L1b Suspect",
            "Cont. absorbing aerosol",
            "Dust absorbing aerosol",
            "Turbid water",
            "Anomalous scattering water",
            "YS loaded water",
            "Ice/high aerosol load",
            "Corrected for glint",
            "Dense dark vegitation",
            "High (uncorrected) glint",
            "Pressure confidence",
            "Low pressure" };

    /**
     * mask[i] picks bit 23 - i of the 24-bit pixel: quantity 0 tests 0x00800000, the top bit, and
     * quantity 23 tests bit 0.
     */
    private static int[] mask =
        {
            0x00800000,
            0x00400000,
            0x00200000,
            0x00100000,
            0x00080000,
            0x00040000,
            0x00020000,
            0x00010000,
            0x00008000,
            0x00004000,
            0x00002000,
            0x00001000,
            0x00000800,
            0x00000400,
            0x00000200,
            0x00000100,
            0x00000080,
            0x00000040,
            0x00000020,
            0x00000010,
            0x00000008,
            0x00000004,
            0x00000002,
            0x00000001, };

    public MerisL2FlagImageDataSet(DataFileFormatEntry anEntry, DataSetLocation aLocation) throws IOException {
        super(anEntry, aLocation);
    }

    protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException {
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
        getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // The pixel length is fixed at 3 bytes, enough for the 24 flag bits, rather than taken
        // from field 3's length.
        iSpec = new ImageDataSet.ImageSpecification(iSpec, this.sph.pixelsPerLine, 3, meta.getMinimumOffset(f));
        return iSpec;
    }

    protected void setFieldSizes(DataSetRecord dsr) {
    	getSph();
        // Field 3 of each record is sized to one line of pixels.
        setFieldSize(dsr.getField(3), this.sph.pixelsPerLine);
    }

    public int getQuantityCount() {
        return quantityCount;
    }

    public int getQuantityPlaneIndex(int quantity) {
        // Every flag comes from plane 0; getPixel separates them with the mask.
        return 0;
    }

    public String getQuantityName(int quantity) {
        // A quantity outside 0 to 23 throws ArrayIndexOutOfBoundsException.
        return quantityNames[quantity];
    }
    public String getPixelUnits(int quantity) {
        return "";
    }

    public ColorScale getDefaultColorScale() {
        // The range is 0 to 1 because getPixel only ever returns 0 or 1.
        double[] range = new double[]{0, 1};
        ColorScale scale = ColorScale.newGreyScale(range);
        return scale;
    }

    public ColorScale getDefaultColorScale(int quantity) {
        // Every flag uses the same grey scale.
        return getDefaultColorScale();
    }

    public int getPixel(byte[][] data, int offset, int quantity) {
        int p = super.getPixel(data, offset, quantity);
        // For a pixel of 0x00A00000, quantity 0 tests 0x00800000 and returns 1, quantity 1 tests
        // 0x00400000 and returns 0, and quantity 2 tests 0x00200000 and returns 1.
        return (p & mask[quantity]) != 0 ? 1 : 0;
    }

}
