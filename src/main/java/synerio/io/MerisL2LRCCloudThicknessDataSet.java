/*
 * Builds the dataset for a single cloud optical thickness image from a reduced-resolution level 2
 * product. The constructor fixes the quantity name and empty units. It reads the cloud-thickness
 * scale factor and offset from record 1 of the scale-factor dataset and wraps them in a formatter
 * that prints whole numbers. The image specification takes its width from the SPH pixels per line,
 * and its pixel length and offset from field 3.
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

public class MerisL2LRCCloudThicknessDataSet extends MerisImageDataSet {
	private boolean isExtractedProduct = true;
	/**
	 * The "###" pattern rounds each scaled value to a whole number; for example, 2.7 prints as
	 * "3".
	 */
	private final DecimalFormat fmt = new DecimalFormat("###");

	public MerisL2LRCCloudThicknessDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);

		getFieldEntry(3);
		this.quantityName = "Cloud opt. thickness";
		this.pixelUnits = "";

		// Find and initialise the pixel scale-factors.
		try {
			// If the lookup throws, the error is only logged and the superclass scale and offset
			// remain in effect.
			getSph();
			DataSet sfGads = sph.getScaleFactorDataSet();
			DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);

			scaleFactor = ((Number)sfGadsr.getFieldValue("sf_cl_opt_thick")).floatValue();
			offsetValue = ((Number)sfGadsr.getFieldValue("off_cl_opt_thick")).floatValue();
			
		} catch (Exception e) {
			Debug.println("Error occured getting scale factor. " + e);
		}

		// Created even when the lookup failed, so the formatter always exists, using whatever
		// scale and offset are current.
		scaledFormatter = new PdsImageDataSet.ScaledFormatter(scaleFactor, offsetValue, fmt);

		Debug.println("MERIS Image " + pixelSize + " bpp");
		Debug.println("     Scale :" + scaleFactor + " Offset:" + offsetValue + " L2:");
	}

	protected ImageDataSet.ImageSpecification initImageSpecification()
			throws IOException {
		ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
		getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        iSpec = new ImageDataSet.ImageSpecification(iSpec, sph.pixelsPerLine,
				f.getMinimumDataLength(), meta.getMinimumOffset(f));
		return iSpec;
	}
}
