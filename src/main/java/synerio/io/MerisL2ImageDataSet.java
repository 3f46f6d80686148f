/*
 * Builds a MERIS level 2 image dataset for one image plane and sets up how its raw pixels are
 * scaled and shown. The constructor reads the product type from the main product header to decide
 * whether this is a reduced RRC/LRC level 2 product. It takes the plane number from a "(n)" suffix
 * on the DSD name, then looks up that plane's scale factor and offset in the scale-factor record.
 * It also sets the quantity name, the units and the number format, and wraps them in the scaled
 * formatter. The image specification and the record field sizing both set pixel field 3 to the
 * SPH's pixels per line.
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

public class MerisL2ImageDataSet extends MerisImageDataSet {
	private boolean isExtractedProduct = false;
	
	/**
	 * Zero-based plane index taken from the DSD name, or -1 when the name carries no numeric "(n)"
	 * suffix.
	 */
	protected int imagePlaneIndex;
	
	/**
	 * Default pattern prints whole numbers only; it is replaced with three decimals when a scaled
	 * quantity is found.
	 */
	private DecimalFormat fmt = new DecimalFormat("##########");

	public MerisL2ImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);
		String productType = ((PdsProductFile) getDataFile()).getMph()
				.getProductType();
		isExtractedProduct = productType.startsWith("MER_RRC_2")
							|| productType.startsWith("MER_LRC_2");

		Dsd dsd = ((PdsProductFile) getDataFile()).getDsd(this);
		if (dsd.name.endsWith(")")) {
			// Retrieve the Image Plane Index
			int openIndex = dsd.name.lastIndexOf('(');
			// Text between the last '(' and the final ')'; a name ending in "(14)" yields "14".
			String planeText = dsd.name.substring(openIndex + 1,
					dsd.name.length() - 1);
			try {
				// The name's plane number starts at 1, so "(14)" becomes index 13 (water vapour on
				// a full product).
				imagePlaneIndex = Integer.parseInt(planeText) - 1;
			} catch (NumberFormatException e) {
				// A non-numeric suffix disables the scale-factor lookup below, leaving the values
				// the superclass set.
				imagePlaneIndex = -1;
			}
		} else {
			imagePlaneIndex = -1;
		}

		// Obtain pixel units from the MDS field format entry.
		DataSetRecordFormatEntry fEntry = getFieldEntry(3);
		pixelUnits = fEntry.getUnits();

		// Find and initialise the pixel scale-factors.
		if (imagePlaneIndex >= 0) {
			try {
				getSph();
				DataSet sfGads = sph.getScaleFactorDataSet();
				// All scale factors and offsets are read from record 1 of the scale-factor
				// dataset.
				DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
				if (isExtractedProduct) {
					// In reduced products, plane 0 is cloud optical thickness and every other
					// plane is water vapour.
					if (imagePlaneIndex == 0) {
						scaleFactor = ((Number) sfGadsr.getFieldValue("sf_cl_opt_thick")).floatValue();
						offsetValue = ((Number) sfGadsr.getFieldValue("off_cl_opt_thick")).floatValue();
						quantityName = "Cloud, Opt. Thick.";
						pixelUnits = " ";
						fmt = new DecimalFormat("##0.###");
					} else {
						scaleFactor = ((Number) sfGadsr.getFieldValue("sf_wvapour")).floatValue();
						offsetValue = ((Number) sfGadsr.getFieldValue("off_wvapour")).floatValue();
						quantityName = "Water Vapour";
						pixelUnits = "g.cm-2";
						fmt = new DecimalFormat("##0.###");
					}
				} else {
					// On full products, planes 0 to 12 each index into the reflectance scale and
					// offset arrays.
					if (imagePlaneIndex < 13) {
						scaleFactor = ((Number) sfGadsr.getFieldValue("sf_reflec", imagePlaneIndex)).floatValue();
						offsetValue = ((Number) sfGadsr.getFieldValue("off_reflec", imagePlaneIndex)).floatValue();
						quantityName = "Reflectance";
						fmt = new DecimalFormat("##0.###");
					} else
					if (imagePlaneIndex == 13) {
						scaleFactor = ((Number) sfGadsr.getFieldValue("sf_wvapour")).floatValue();
						offsetValue = ((Number) sfGadsr.getFieldValue("off_wvapour")).floatValue();
						quantityName = "Water Vapour";
						fmt = new DecimalFormat("##0.###");
						pixelUnits = "g.cm-2";
					} else {
						pixelUnits = "unscaled";
					}
				}	
				
			} catch (Exception e) {
				// A missing field or an unexpected value type is only logged, and construction
				// continues with whatever values were already assigned.
				Debug.println("Error occured getting scale factor. " + e);
			}
		}

		// Built after the branches so that it captures the final scale, offset and format,
		// including the defaults when the lookup was skipped or failed.
		scaledFormatter = new PdsImageDataSet.ScaledFormatter(scaleFactor, offsetValue, fmt);

		Debug.println("MERIS Image " + pixelSize + " bpp. " + "Image Plane :" + imagePlaneIndex);
		Debug.println("     Scale :" + scaleFactor + " Offset:" + offsetValue + " "
				+ "L2:");
	}

	protected ImageDataSet.ImageSpecification initImageSpecification()
			throws IOException {
		ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
		getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        // Keeps the base specification but uses the SPH line width and the length and offset of
        // pixel field 3.
        iSpec = new ImageDataSet.ImageSpecification(iSpec, sph.pixelsPerLine,
				f.getMinimumDataLength(), meta.getMinimumOffset(f));
		return iSpec;
	}

	protected void setFieldSizes(DataSetRecord dsr) {
		getSph();
		// Sizes pixel field 3 to one line of pixels, so that records match the width used in
		// initImageSpecification.
		setFieldSize(dsr.getField(3), sph.pixelsPerLine);
	}

}
