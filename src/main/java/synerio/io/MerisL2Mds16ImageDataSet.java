/*
 * Presents one MERIS level-2 record field as an image with four quantities, each pixel taking a
 * byte pair in plane 0, plus an optional flags plane that blanks pixels of the wrong surface type.
 * The constructor loads the product header through getSph(), keeps the header's flags data set as
 * the co-image, and reads a scale factor and offset per quantity from the first scale-factor
 * record. These values feed both getPixelValueString and the per-quantity formatters. Image
 * geometry and field sizing both use record field 3 and the header's pixels per line.
 */
package synerio.io;

import java.io.IOException;
import java.text.DecimalFormat;

import pds.io.PdsImageDataSet;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;
import sama.util.Debug;

public class MerisL2Mds16ImageDataSet extends MerisImageDataSet {

    private static final int SM_WATER = 0x20;
    private static final int SM_CLOUD = 0x40;
    private static final int SM_LAND  = 0x80;

    private static int quantityCount = 4;
    private static String[] quantityNames = { "Yellow sub.", "TSM", "IR refl.", "nIR refl." };
    private static String[] quantityUnits = { "m-1", "log10(g.m-3)", "", "" };
    /**
     * Indexed by quantity like quantityNames: the first two quantities need the water bit in a
     * pixel's flags, the last two need the land bit.
     */
    private static int[] surfaceMask = new int[] { SM_WATER, SM_WATER, SM_LAND, SM_LAND};
    private float[] scaleFactors;
    private float[] offsets;
    private PdsImageDataSet.ScaledFormatter[] scaledFormatters;

    private final ImageDataSet flagsDataSet ;
    protected DecimalFormat fmt = new DecimalFormat("##########");

    public MerisL2Mds16ImageDataSet(DataFileFormatEntry meta, DataSetLocation location) throws IOException {

        super(meta, location);
        scaleFactors = new float[] { 1f, 1f, 1f, 1f };
        offsets = new float[quantityCount] ;
        scaledFormatters = new PdsImageDataSet.ScaledFormatter[quantityCount];

        getSph();
        flagsDataSet = this.sph.getFlagsDataSet();
        // Fields are read in quantity order, so an exception partway keeps the values already
        // stored and leaves the rest at their defaults.
        try {
            DataSet sfGads = this.sph.getScaleFactorDataSet();
            DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
            // The decimal pattern changes only after the scale-factor record is fetched, so a
            // failure before this point leaves every formatter using the whole-number pattern.
            fmt = new DecimalFormat("##0.###");

            scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_yellow_subs")).floatValue();
            offsets[0] = ((Number)sfGadsr.getFieldValue("off_yellow_subs")).floatValue();

            scaleFactors[1] = ((Number)sfGadsr.getFieldValue("sf_susp_sed")).floatValue();
            offsets[1] = ((Number)sfGadsr.getFieldValue("off_total_susp")).floatValue();

            scaleFactors[2] = ((Number)sfGadsr.getFieldValue("sf_rectified_ir_refl")).floatValue();
            offsets[2] = ((Number)sfGadsr.getFieldValue("off_rectified_ir_refl")).floatValue();

            scaleFactors[3] = ((Number)sfGadsr.getFieldValue("sf_rectified_nir_refl")).floatValue();
            offsets[3] = ((Number)sfGadsr.getFieldValue("off_rectified_nir_refl")).floatValue();

        } catch (Exception e) {
            Debug.println("Error occured getting scale factor. " + e) ;
        }
        // Built outside the try so every quantity gets a formatter; any factor not read stays 1 and
        // any offset 0.
        scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(scaleFactors[0], offsets[0], fmt);
        scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1], fmt);
        scaledFormatters[2] = new PdsImageDataSet.ScaledFormatter(scaleFactors[2], offsets[2], fmt);
        scaledFormatters[3] = new PdsImageDataSet.ScaledFormatter(scaleFactors[3], offsets[3], fmt);
    }

    protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException {
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
        getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // Rebuilds the inherited specification around field 3: the width is the header's pixels
        // per line and the start is that field's minimum offset in the record.
        iSpec = new ImageDataSet.ImageSpecification(iSpec,
                                                    sph.pixelsPerLine,
                                                    2,
                                                    meta.getMinimumOffset(f));
        return iSpec;
    }


    public ImageData getCoImageData() {
      return flagsDataSet;
    }

    protected void setFieldSizes(DataSetRecord dsr) {
        getSph();
        setFieldSize(dsr.getField(3), sph.pixelsPerLine);
    }

    public int getQuantityCount() {
        return quantityCount;
    }

    /**
     * Every quantity shares plane 0; getPixel picks the byte within each pixel pair instead of
     * using a separate plane.
     */
    public int getQuantityPlaneIndex(int quantity) {
        return 0;
    }

    public String getQuantityName(int quantity) {
        return quantityNames[quantity];
    }

    public String getPixelUnits(int quantity) {
        return quantityUnits[quantity];
    }

    public String getPixelValueString(int pixelValue, int quantity) {
        // Raw value times factor plus offset; for example, raw 100 with factor 0.02 and offset -1
        // gives 1.0.
        return Float.toString(pixelValue*scaleFactors[quantity] + offsets[quantity]);
    }

    public ImageData.ValueFormatter getPixelValueFormatter(int quantity) {
        return scaledFormatters[quantity];
    }

    public ColorScale getDefaultColorScale() {
        return ColorScale.newGreyScale(1, false);
    }

    public int getPixel(byte[][] data, int p, int quantity) {
        // pixels outside the quantity's surface type read as 0
        if (data.length > 1) {
            // Maps three flags bytes to every two data bytes, so for p = 4 the flags byte checked
            // is 4*3>>1 = 6.
            int m = data[1][p * 3 >> 1] & surfaceMask[quantity];
            if (m == 0) return 0;
        }
        // odd quantities use the second byte of the pixel pair
        p = (quantity & 1) == 1 ? p+1 : p;
        return ((int) data[0][p]) & 255;
    }
}
