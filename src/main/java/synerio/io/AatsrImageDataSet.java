/*
 * Presents one reflectance quantity from a single plane located by record field 5. It fetches the
 * product's SPH record lazily to supply tie points. Its static scaledFormatter is also used by
 * subclasses.
 */
package synerio.io;

import java.io.IOException;
import java.text.DecimalFormat;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;

public class AatsrImageDataSet extends PdsImageDataSet {

	private static int quantityCount = 1;
	private static String[] quantityNames = { "Reflectance" };
	private static String[] quantityUnits = { "%" };
	private AatsrSphRecord sph;
	

	public AatsrImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);
	}

	protected ImageSpecification initImageSpecification() throws IOException {
        ImageSpecification iSpec = super.initImageSpecification();	

        DataSetRecordFormatEntry f = meta.getFieldEntry(5);
		// Rebuilds the inherited specification from field 5's array size, minimum data length and
		// minimum offset.
		iSpec = new ImageSpecification(iSpec, 
				f.getArraySize(), 
				f.getMinimumDataLength(), 
				meta.getMinimumOffset(f),
				true);		
		
		return iSpec;
	}	

	public ImageTiePointDataSet getTiePointDataSet() {
		loadSph();
		return sph.getTiePointDataSet();
	}
	
	public ImageData.ValueFormatter getPixelValueFormatter(int quantity) {		
		return scaledFormatter;
	}
	
	public ColorScale getDefaultColorScale() {
		
		
		// The range is fixed at 0 to 10000, replacing whatever the pixel size would give.
		ColorScale sc = ColorScale.newGreyScale(pixelSize[0], signed[0]);
		double [] range = new double[2];
		range[0] = 0;
		range[1] = 10000;
		sc.setRange(range);
		return sc;
	}
	
	protected final AatsrSphRecord loadSph() {
		// The SPH is fetched once and cached; the casts throw ClassCastException if the data file
		// or its SPH is of another type.
		if (sph==null) {
			sph = (AatsrSphRecord)((PdsProductFile)getDataFile()).getSph();
		}
		return sph;
	}

	//PdsImageDataSet support
	
	
	public int getQuantityCount() {
		return quantityCount;
	}

	public int getQuantityPlaneIndex(int quantity) {
		return 0;
	}

	public String getQuantityName(int quantity) {
		return quantityNames[quantity];
	}

	public String getPixelUnits(int quantity) {
		return quantityUnits[quantity];
	}

	/**
	 * Shared by every instance and by subclasses; built with factor 0.01, offset argument 0 and at
	 * most two decimals.
	 */
	protected static ScaledFormatter scaledFormatter = new ScaledFormatter(0.01, 0, new DecimalFormat("###0.##"));

}
