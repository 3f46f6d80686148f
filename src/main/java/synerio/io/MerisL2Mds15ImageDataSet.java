/*
 * Builds one MDS image whose raw pixels hold three quantities: algal index over water, a
 * vegetation index over land and cloud top pressure over cloud. A quantity number selects which
 * one is read. Every quantity reads plane 0, and getPixel blanks pixels whose surface flag in the
 * companion flags data does not match that quantity. The constructor fetches the flags dataset
 * from the SPH and loads a scale factor, offset, units and formatter for each quantity from record
 * 1 of the scale-factor dataset. The arrays are indexed by quantity, 0 to 2.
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

public class MerisL2Mds15ImageDataSet extends MerisImageDataSet {
	/**
	 * Bit masks tested against the first flags byte of a pixel.
	 */
	private static final int SM_CLOUD = 0x40;
	private static final int SM_LAND = 0x80;
	private static final int SM_WATER = 0x20;

	private static int quantityCount = 3;
	private static String[] quantityNames = {
		"Algal I",
		"TOAVI",
		"Cloud top pres." };
	private static String[] scaledQuantityUnits = {
		"log10(mg.m-3)",
		"-",
		"hPa" };
	private String[] quantityUnits = {
		"-",
		"-",
		"-" };
	/**
	 * Indexed by quantity: 0 needs the water bit, 1 the land bit and 2 the cloud bit.
	 */
	private static int[] surfaceMask = {
		SM_WATER,
		SM_LAND,
		SM_CLOUD };
	/**
	 * With a scale of 1 and zero offsets, a failed lookup leaves the raw values unchanged in
	 * getPixelValueString.
	 */
	private float[] scaleFactors = {
		1.0f,
		1.0f,
		1.0f };
	private float[] offsets = new float[3];
	/**
	 * Each entry stays null for any quantity whose lookup did not complete before an exception.
	 */
	private PdsImageDataSet.ScaledFormatter[] scaledFormatters = new PdsImageDataSet.ScaledFormatter[3];
	protected DecimalFormat fmt = new DecimalFormat("##########");

	/**
	 * The dataset containing the 'flags' product corresponding to this MDS.
	 */
	private final ImageDataSet flagsDataSet;

	public MerisL2Mds15ImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);
		getSph();
		flagsDataSet = sph.getFlagsDataSet();
		
		try {
			DataSet sfGads = sph.getScaleFactorDataSet();
			DataSetRecord sfGadsr = sfGads.newDataSetRecord(1);
			fmt = new DecimalFormat("##0.###");

			// Quantities are filled in the order 1, 0, 2, so an exception part way leaves the
			// later ones with default scale, "-" units and no formatter.
			scaleFactors[1] = ((Number)sfGadsr.getFieldValue("sf_toa_veg")).floatValue();
			offsets[1] = ((Number)sfGadsr.getFieldValue("off_toa_veg")).floatValue();
			quantityUnits[1] = scaledQuantityUnits[1];
			scaledFormatters[1] = new PdsImageDataSet.ScaledFormatter(scaleFactors[1], offsets[1], fmt);

			scaleFactors[0] = ((Number)sfGadsr.getFieldValue("sf_algal_pig_ind")).floatValue();
			offsets[0] = ((Number)sfGadsr.getFieldValue("off_algal")).floatValue();
			quantityUnits[0] = scaledQuantityUnits[0];
			scaledFormatters[0] = new PdsImageDataSet.ScaledFormatter(
												scaleFactors[0],
												offsets[0],
												fmt);

			scaleFactors[2] = ((Number)sfGadsr.getFieldValue("sf_cloud_top_press")).floatValue();
			offsets[2] = ((Number)sfGadsr.getFieldValue("off_cloud_top_press")).floatValue();
			quantityUnits[2] = scaledQuantityUnits[2];
			scaledFormatters[2] = new PdsImageDataSet.ScaledFormatter(
												scaleFactors[2],
												offsets[2],
												new DecimalFormat("####"));
		} catch (Exception e) {
			Debug.println("Error occured getting scale factor. " + e);
		}
	}

	/**
	 * The flags dataset taken from the SPH in the constructor.
	 */
	@Override
	public ImageData getCoImageData() {
		return flagsDataSet;
	}

	public int getPixel(byte data[][], int p, int quantity) {
		if (data.length > 1) {
			// Flags are 3 bytes per pixel and only the first is tested; for quantity 2, a byte of
			// 0x40 passes, while 0x80 makes the pixel read as 0.
			int flags = data[1][p*3] & surfaceMask[quantity];
			if (flags == 0) {
				return 0;
			}
		}
		// With no flags row supplied, no masking happens and the raw value is always returned.
		return getPixel(data[0], p, 1, false);
	}

	protected ImageDataSet.ImageSpecification initImageSpecification()
		throws IOException
	{
		ImageDataSet.ImageSpecification iSpec = super.initImageSpecification();
		getSph();
        DataSetRecordFormatEntry f = meta.getFieldEntry(3);
        iSpec = new ImageDataSet.ImageSpecification(iSpec, sph.pixelsPerLine,
				f.getMinimumDataLength(), meta.getMinimumOffset(f));
		return iSpec;
	}

	public int getQuantityCount() {
		return quantityCount;
	}

	public int getQuantityPlaneIndex(int quantity) {
		// All quantities share plane 0; they differ only in the mask applied in getPixel.
		return 0;
	}

	public String getQuantityName(int quantity) {
		return quantityNames[quantity];
	}

	public String getPixelUnits(int quantity) {
		return quantityUnits[quantity];
	}

	public String getPixelValueString(int pixelValue, int quantity) {
		// For example, a pixel of 100 with scale 0.5 and offset 10 yields "60.0".
		return Float.toString((pixelValue * scaleFactors[quantity]) + offsets[quantity]);
	}

	public ImageData.ValueFormatter getPixelValueFormatter(int quantity) {
		return scaledFormatters[quantity];
	}
}
