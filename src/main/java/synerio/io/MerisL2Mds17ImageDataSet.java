/*
 * Presents a MERIS level-2 record field as an image with two quantities drawn from plane 0,
 * blanking pixels whose flags lack the quantity's surface bit when a flags plane is present. The
 * constructor loads the header through getSph(), keeps its flags data set as the co-image, and
 * reads a factor and offset per quantity from the first scale-factor record. A quantity whose
 * values are read also gets its scaled unit and a formatter. Geometry comes from field 3, using
 * its minimum data length and minimum offset.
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
import sama.image.ImageData;
import sama.util.Debug;

public class MerisL2Mds17ImageDataSet extends MerisImageDataSet {

    private static final int SM_WATER = 0x20;
    private static final int SM_CLOUD = 0x40;
    private static final int SM_LAND  = 0x80;

    private static int quantityCount = 2;
    private static String[] quantityNames = { "Algal II", "BOAVI" };
    private static String[] scaledQuantityUnits = { "log10(mg.m-3)", "-" };
    /**
     * Not static: units start as "-" and each instance swaps in the scaled unit only after that
     * quantity's factor and offset are read.
     */
    private String[] quantityUnits = { "-", "-" };
    private static int[] surfaceMask = new int[] { SM_WATER, SM_LAND };
    private float[] scaleFactors = { 1f, 1f};
    private float[] offsets;
    private PdsImageDataSet.ScaledFormatter[] scaledFormatters;

    private final ImageDataSet flagsDataSet ;
    protected DecimalFormat fmt = new DecimalFormat("##########");

    public MerisL2Mds17ImageDataSet(DataFileFormatEntry meta, DataSetLocation location) throws IOException {

        super(meta, location);
        offsets = new float[quantityCount] ;
        scaledFormatters = new PdsImageDataSet.ScaledFormatter[quantityCount];

        getSph() ;
        flagsDataSet = this.sph.getFlagsDataSet();

        try {
            DataSet sfGads = this.sph.getScaleFactorDataSet();
            DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
            // Set before any field is read, so both formatters built below use this pattern.
            fmt = new DecimalFormat("##0.###");
            // Quantity 0 is fully set up before quantity 1 is read, so a failure on the second set
            // of fields keeps the first quantity's scaling, units and formatter.
            scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_algal_pig_ind")).floatValue();
            offsets[0] = ((Number)sfGadsr.getFieldValue("off_algal")).floatValue();
            quantityUnits[0] = scaledQuantityUnits[0];
            scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(scaleFactors[0], offsets[0], fmt);

            scaleFactors[1] = ((Number)sfGadsr.getFieldValue("sf_boa_veg")).floatValue();
            offsets[1] = ((Number)sfGadsr.getFieldValue("off_boa_veg")).floatValue();
            quantityUnits[1] = scaledQuantityUnits[1];
            scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1], fmt);
        } catch (Exception e) {
            Debug.println("Error occured getting scale factor. " + e) ;
        }


    }

    public ImageData getCoImageData() {
      return flagsDataSet;
    }

    public int getPixel(byte[][] data, int p, int quantity) {
        // pixels outside the quantity's surface type read as 0
        if (data.length > 1) {
            // Flags are read at p*3, three bytes per pixel; for example, p = 5 checks flags byte
            // 15.
            int m = data[1][p * 3] & surfaceMask[quantity];
            if (m == 0) return 0;
        }
        return getPixel(data[0], p, 1, false);
    }

    protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException {
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
        getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // The width is the header's pixels per line; the length and start come from field 3's
        // minimum data length and minimum offset.
        iSpec = new ImageDataSet.ImageSpecification(iSpec,
                                                    sph.pixelsPerLine,
                                                    f.getMinimumDataLength(),
                                                    meta.getMinimumOffset(f));
        return iSpec;
    }

    public int getQuantityCount() {
        return quantityCount;
    }

    /**
     * getPixel returns the same raw byte for both quantities, which differ only in which surface
     * bit must be set.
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
        // Uses the stored factor and offset directly, so when scaling was never read a raw 7
        // prints as 7.0, with factor 1 and offset 0.
        return Float.toString(pixelValue*scaleFactors[quantity] + offsets[quantity]);
    }

    public ImageData.ValueFormatter getPixelValueFormatter(int quantity) {
        return scaledFormatters[quantity];
    }

}
