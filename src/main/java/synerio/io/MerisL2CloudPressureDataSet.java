/*
 * Exposes a cloud top pressure image in hPa. The constructor sets the name and units, reads the
 * pressure scale factor and offset from the first record of the SPH's scale-factor data set, and
 * builds the formatter from them. initImageSpecification narrows the inherited geometry to the
 * SPH's pixels per line and field 3's length and offset.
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
import sama.util.Debug;

public class MerisL2CloudPressureDataSet extends MerisImageDataSet {

    private boolean isExtractedProduct = true;

    /**
     * Has no fraction digits, so pressures are shown as whole hPa.
     */
    private final DecimalFormat fmt = new DecimalFormat("####");

    public MerisL2CloudPressureDataSet(DataFileFormatEntry anEntry, DataSetLocation aLocation) throws IOException {
        super(anEntry, aLocation);
        DataSetRecordFormatEntry fEntry = getFieldEntry(3);
        quantityName = "Cloud top pres.";
        pixelUnits = "hPa";
        // Both values come from record 1; a failure is logged and leaves the earlier values, so if
        // only the offset lookup fails the new scale is kept with the old offset.
        try {
            getSph();
            DataSet sfGads = this.sph.getScaleFactorDataSet();
            DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
            scaleFactor = ((Number) sfGadsr.getFieldValue("sf_cloud_top_press")).floatValue();
            offsetValue = ((Number) sfGadsr.getFieldValue("off_cloud_top_press")).floatValue();
        } catch (Exception e) {
            Debug.println("Error occured getting scale factor. " + e);
        }
        // Created after the lookup so it holds the final scale and offset.
        scaledFormatter = new PdsImageDataSet.ScaledFormatter(scaleFactor, offsetValue, fmt);
        Debug.println("MERIS Image " + pixelSize + " bpp");
        Debug.println("     Scale :" + scaleFactor + " Offset:" + offsetValue + " L2:");
    }

    protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException {
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
    	// Loads sph, whose pixels per line sets the image width below.
    	getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // Pixel length and data offset are taken from field 3.
        iSpec = new ImageDataSet.ImageSpecification(iSpec, this.sph.pixelsPerLine, f.getMinimumDataLength(), meta.getMinimumOffset(f));
        return iSpec;
    }

}
