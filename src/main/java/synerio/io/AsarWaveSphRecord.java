/*
 * Reads the special header record of a wave-mode ASAR product. It takes the direction and
 * wavelength bin layout from the record's own fields and derives a logarithmic wavelength step
 * from them. It links each image data set to its per-imagette processing-parameters record by the
 * image's position in the product's measurement-data descriptor list. Pixel width, signedness and
 * line length are read from that record. The level flag is fixed from the product type when the
 * object is built, before loadData can use it.
 */
package synerio.io;

import java.io.DataInput;
import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.dataset.types.AsciiString;
import sama.util.Debug;

public class AsarWaveSphRecord extends AsarSphRecord {

	public int directionBinsCount = 0;
	public int wavelengthBinsCount = 0;
	public float firstBinAngle;
	public float binAngleStep;
	public float firstBinWavelength;
	public float lastBinWavelength;
	public float logWavelengthStep;
	
	/**
	 * Fixed at construction from character index 8 of the product type, true only when that
	 * character is '2'.
	 */
	private final boolean level2Product;
	
	private final boolean DEBUG = false;

	public AsarWaveSphRecord(DataSetRecordFormat recordFormat, DataSet dataSet) {
		super(recordFormat, dataSet);
		
		PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
		String productType = product.getMph().getProductType();
		char L = productType.charAt(8);
		level2Product = (L == '2');
	}

	protected String getProcessingParametersAdsrName() {
		return "PROCESSING PARAMS ADS";
	}

	/**
	 * Only descriptor indices from 1 upward are searched, so entry 0 never matches; null means the
	 * location matches no descriptor.
	 */
	public DataSetRecord getProcessingParametersAdsr(DataSetLocation location) 
	throws IOException {
		PdsProductFile product = (PdsProductFile)dataSet.getDataFile();
		for(int i = 1 ; i < product.mdsDsd.length ; i++) {
			if(product.mdsDsd[i].isDsdOf(location)) {
				return getProcessingParametersAdsr(i);
			}
		}
		return null;
	}

	public int getImagetteIndex(AsarImageDataSet image) {
		return getImagetteIndex(image.getLocation());
	}
	
	/**
	 * Uses the same descriptor scan as getProcessingParametersAdsr, but reports the index itself;
	 * 0 means no match, since the loop never yields 0.
	 */
	public int getImagetteIndex(DataSetLocation location) {
		PdsProductFile product = (PdsProductFile) dataSet.getDataFile();
		for(int i = 1 ; i < product.mdsDsd.length ; i++) {
			if(product.mdsDsd[i].isDsdOf(location)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Any failure while building the tie-point set is logged and turned into a null result instead
	 * of an exception.
	 */
	public ImageTiePointDataSet getTiePointDataSet(AsarImageDataSet image) {
		AsarTiePointDataSet tp;
		try {
			tp = new AsarTiePointDataSet(image, this);
            Debug.println(tp.toString());
		} catch(Exception e) {
			Debug.printStackTrace(e);
			tp = null;
		}
		return tp;
	}

	protected void loadData(DataInput in) throws IOException {
		// The superclass must load the record first, because the values below are read back by
		// field name.
		super.loadData(in);

		directionBinsCount  = ((Number) getFieldValue("num_dir_bins")).intValue();
		wavelengthBinsCount = ((Number) getFieldValue("num_wl_bins")).intValue();
		
        firstBinAngle = ((Number) getFieldValue("first_dir_bin")).floatValue();
        binAngleStep = ((Number) getFieldValue("dir_bin_step")).floatValue();

        firstBinWavelength = ((Number) getFieldValue("first_wl_bin")).floatValue();
        lastBinWavelength = ((Number) getFieldValue("last_wl_bin")).floatValue();
        Debug.println("firstBinAngle " + firstBinAngle);
        Debug.println("binAngleStep " + binAngleStep);
        Debug.println("firstBinWavelength " + firstBinWavelength);
        Debug.println("lastBinWavelength " + lastBinWavelength);
        
        if(level2Product) {
			// Bins are spaced evenly in log wavelength: with 30 and 600 over 24 bins, (ln 600 − ln
			// 30) / 23 = ln 20 / 23 ≈ 2.996 / 23 ≈ 0.130.
			logWavelengthStep = (float) ( Math.log(lastBinWavelength) - Math.log(firstBinWavelength) ) / (wavelengthBinsCount - 1);
		} else {
			logWavelengthStep = (float) ( Math.log(lastBinWavelength) - Math.log(firstBinWavelength) ) / (wavelengthBinsCount - 1);
		}
	}
	
	public boolean isComplexPixels(DataSetLocation location) throws IOException {
		return true;
	}

	public int getPixelsPerLine(DataSetLocation location) throws IOException {
		DataSetRecord ads = getProcessingParametersAdsr(location);
		return ((Number) ads.getFieldValue("num_samples_per_line")).intValue();
	}

	public boolean isSignedPixels(DataSetLocation location) throws IOException {
		DataSetRecord ads = getProcessingParametersAdsr(location);
		String s = ((AsciiString) ads.getFieldValue("data_type")).toString();
		// The first character of data_type gives the sign, so a value such as "SBYTE" counts as
		// signed.
		return (s.charAt(0) == 'S');
	}

	public int getBytesPerSample(DataSetLocation location) throws IOException {
		DataSetRecord ads = getProcessingParametersAdsr(location);
		String s = ((AsciiString) ads.getFieldValue("data_type")).toString();
		// Everything after the first character is compared, so "SBYTE" gives 1 byte and any other
		// suffix gives 2.
		if("BYTE".equals(s.substring(1))) return 1;
		return 2;
	}

}
