/*
 * Decodes a single plane of cloud flag bits, located by record field 5, into 13 quantities. Each
 * quantity reads 1 when its bit is set and 0 otherwise. Tie points come from the product's SPH
 * record, which loadSph fetches once and caches.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;

public class AatsrL1CloudImageDataSet extends PdsImageDataSet {

	private static int quantityCount = 13;
	private static String[] quantityNames =
		{ "Land",
		  "Cloudy",
		  "Sunglint",
		  "1.6mi refl hist",
		  "1.6mi spat coher",
		  "11mi spat coher",
		  "12mi gross",
		  "11_12mi thin cirrus",
		  "3.7_12mi med_high",
		  "11_3.7mi fog_low",
		  "11_12mi view diff",
		  "3.7_11mi view diff",
		  "11_12mi therm hist" };
	/**
	 * The mask for quantity i is 1 << i, so the order of names must match the bit order.
	 */
	private static int[] mask = 
		{ 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096 };
	private AatsrSphRecord sph;
	

	public AatsrL1CloudImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);
	}

	protected ImageSpecification initImageSpecification() throws IOException {
        ImageSpecification iSpec = super.initImageSpecification();	

        DataSetRecordFormatEntry f = meta.getFieldEntry(5);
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
	
	public ColorScale getDefaultColorScale() {
		int[] range = new int[]{0,1};		
		// Every quantity is 0 or 1, so the grey scale spans just that range.
		ColorScale sc = ColorScale.newGreyScale(range, pixelSize[0], signed[0]);
		return sc;
	}
	
	protected final AatsrSphRecord loadSph() {
		if (sph==null) {
			// The casts throw ClassCastException if the data file or its SPH has another type.
			sph = (AatsrSphRecord)((PdsProductFile)getDataFile()).getSph();
		}
		return sph;
	}

	//PdsImageDataSet support
	
	
	public int getQuantityCount() {
		return quantityCount;
	}

	public int getQuantityPlaneIndex(int quantity) {
		// All quantities share plane 0 and differ only in the bit tested.
		return 0;
	}

	public String getQuantityName(int quantity) {
		return quantityNames[quantity];
	}

	public String getPixelUnits(int quantity) {
		return "";
	}
	
	/**
	 * Get pixel value for a quantity by number.  Derived classes may override
	 * this method to perform quality/flag/resolution/unscaling
	 * @param data The byte[][] data for the record
	 * @param offset The {x,y} offset in the record
	 * @param quantity The quantity ID (plane) to retrieve
	 * @return Pixel value
	 */
	public int getPixel(byte[][] data, int offset, int quantity) {
		int p = super.getPixel(data, offset, quantity);
		// Example: quantity 2 (Sunglint) has mask 4, so a raw value of 6 gives 1 and 9 gives 0. A
		// quantity of 13 or more throws ArrayIndexOutOfBoundsException.
		return (p & mask[quantity]) != 0 ? 1 : 0;
	}	

}
