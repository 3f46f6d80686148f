/*
 * Exposes one image plane of a product file as a single-quantity radiance image. The constructor
 * takes the zero-based plane number from a trailing "(n)" in the plane's descriptor name, reads
 * that plane's scale factor through the SPH, and then builds the scaled formatter from the scale
 * factor, offset and fmt. initImageSpecification later replaces the inherited geometry with the
 * SPH's pixels per line and field 3's length and offset.
 */
package synerio.io;

import java.io.IOException;
import java.text.DecimalFormat;

import pds.io.Dsd;
import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.util.Debug;

public class MerisL1ImageDataSet extends MerisImageDataSet {

    /**
     * Zero-based plane number, or -1 when the descriptor name gives none; -1 skips the
     * scale-factor lookup.
     */
    protected int imagePlaneIndex;

    /**
     * The pattern has no decimal point, so values are formatted with no fraction digits.
     */
    protected DecimalFormat fmt = new DecimalFormat("##########");

    public MerisL1ImageDataSet(DataFileFormatEntry anEntry, DataSetLocation aLocation) throws IOException {
        super(anEntry, aLocation);
        Dsd dsd = ((PdsProductFile) getDataFile()).getDsd(this);
        // A name ending in "(3)" gives indexText "3" and plane index 2; any text between the last
        // '(' and ')' that is not an integer gives -1.
        if (dsd.name.endsWith(")")) {
            int openIndex = dsd.name.lastIndexOf('(');
            String indexText = dsd.name.substring(openIndex + 1, dsd.name.length() - 1);
            try {
                imagePlaneIndex = Integer.parseInt(indexText) - 1;
            } catch (NumberFormatException nfe) {
                imagePlaneIndex = -1;
            }
        } else {
            imagePlaneIndex = -1;
        }

        DataSetRecordFormatEntry fEntry = getFieldEntry(3);
        pixelUnits = fEntry.getUnits();
        // With no plane index, scaleFactor keeps the value set before this constructor ran.
        if (imagePlaneIndex >= 0) {
            try {
                getSph();
                DataSet sfGads = this.sph.getScaleFactorDataSet();
                DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
                // The first scale-factor record holds an sf_rad entry per plane, so the plane
                // index picks this plane's factor.
                scaleFactor = ((Number) sfGadsr.getFieldValue("sf_rad", imagePlaneIndex)).floatValue();
            } catch (Exception e) {
                // Any failure is only logged, so construction still completes with the earlier
                // scaleFactor.
                Debug.println("Error occured getting scale factor. " + e);
            }
        }
        // Built only after the scale factor is settled, so the formatter gets the final value.
        scaledFormatter = new PdsImageDataSet.ScaledFormatter(scaleFactor, offsetValue, fmt);
        Debug.println("MERIS Image " + pixelSize + " bpp. Image Plane :" + imagePlaneIndex);
        Debug.println("     Scale :" + scaleFactor + " Offset:" + offsetValue + " L1:");
    }

    protected ImageDataSet.ImageSpecification initImageSpecification() throws IOException {
        ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
    	getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // getSph() must run first because sph supplies the line width; field 3 gives the pixel
        // data length and offset.
        iSpec = new ImageDataSet.ImageSpecification(iSpec, this.sph.pixelsPerLine, f.getMinimumDataLength(), meta.getMinimumOffset(f));
        return iSpec;
    }

    public int getQuantityCount() {
        return 1;
    }

    /**
     * The one quantity always lives on plane 0.
     */
    public int getQuantityPlaneIndex(int quantity) {
        return 0;
    }

    public String getQuantityName(int quantity) {
        return "TOA Radiance";
    }

}
