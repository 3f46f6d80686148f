/*
 * Exposes 21 quantities read from three 2-byte planes of each record. Six are geophysical values
 * split across planes 1 and 2, and fifteen are single-bit flags taken from plane 0. getPixel turns
 * each flag quantity into 0 or 1. For the six values, it checks the plane-0 land and cloud bits
 * and returns the value only under its matching condition, otherwise 0. All the quantity tables
 * are indexed by quantity number and must stay in step with quantityCount.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;
import sama.image.ImageData;

public class AatsrGSSTImageDataSet3G extends AatsrImageDataSet {

	private static int quantityCount = 21;
	/**
	 * Quantities 0 to 2 read plane 1, 3 to 5 read plane 2, and 6 to 20 read the flag plane 0.
	 */
	private static int[] quantityPlanes = { 1, 1, 1, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static String[] quantityNames = { "SST Nadir", "Cloud top temp", "Land Surface temp", "SST combined",
			"Cloud top height", "NDVI", "Nadir SST valid", "Nadir SST 3.7mi", "Dual SST valid",
			"Dual SST 3.7mi", "Land", "Nadir cloud", "Nadir blanking",
			"Nadir fill", "Forward cloud", "Forward blanking", "Forward fill", "1.6 mi cloud",
			"11_12mi cloud", "IR hist cloud", "LST topographic flags" };
	private static String[] quantityUnits = { "K", "K", "K", "K", "m", "", "", "", "", "", "", ""
			, "", "", "", "", "", "", "", "", ""};

	/**
	 * Only quantities 0 to 4 go through the shared scaledFormatter; NDVI and the flags print as
	 * raw integers.
	 */
	private static boolean[] quantityScaled = { true, true, true, true, true, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false };
	/**
	 * Bit tested in plane 0 for each flag quantity; the six value quantities hold 0 and are never
	 * masked here. Entry 20 spans two bits, so it reads 1 if either 0x2000 or 0x200 is set.
	 */
	private static int[] mask = { 0, 0, 0, 0, 0, 0, 
		0x1, 0x2, 0x4, 0x8, 
		0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x2200 };
	
	/**
	 * Quantity numbers used as indexes into mask: land is 0x10, nadir cloud 0x20, forward cloud
	 * 0x100.
	 */
	private static final int NADIR_CLOUD_FLAG = 11;
	private static final int FORWARD_CLOUD_FLAG = 14;
	private static final int LAND_FLAG = 10;

	public AatsrGSSTImageDataSet3G(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
		super(entry, location);
	}

	protected ImageSpecification initImageSpecification() throws IOException {
		DataSetRecordFormatEntry f = meta.getFieldEntry(6);
		int planes = 3;
		int pixelCount = f.getArraySize();
		int[] pixelSizes = { 2, 2, 2 };
		// Planes lie back to back after a 20-byte lead: with 512 pixels the offsets are 20, 1044
		// and 2068.
		int[] recordOffsets = { 20, pixelCount * 2 + 20, pixelCount * 4 + 20 };
		boolean[] signs = { false, true, true };

		return new ImageSpecification(getRecordCount(), pixelCount, 1, planes, true, pixelSizes, recordOffsets, signs);
	}

	public int getQuantityCount() {
		return quantityCount;
	}

	public int getQuantityPlaneIndex(int quantity) {
		return quantityPlanes[quantity];
	}

	public String getQuantityName(int quantity) {
		return quantityNames[quantity];
	}

	public String getPixelUnits(int quantity) {
		return quantityUnits[quantity];
	}

	public String getPixelValueString(int pixelValue, int quantity) {
		if (quantityScaled[quantity])
			return scaledFormatter.intToString(pixelValue);
		return Integer.toString(pixelValue);
	}

	public ImageData.ValueFormatter getPixelValueFormatter(int quantity) {
		if (quantityScaled[quantity])
			return scaledFormatter;
		return null;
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
		int plane = quantityPlanes[quantity];
		
		if (plane == 0) {
			return (p & mask[quantity]) != 0 ? 1 : 0;
		}
		
		// Raw flag word for this pixel, fetched as the land-flag quantity, whose plane is 0.
		int flags = super.getPixel(data, offset, LAND_FLAG);
		
		if (plane == 1) {
			// Nadir SST needs neither land nor nadir cloud, cloud top temp needs nadir cloud, land
			// temp needs land without nadir cloud. Example: flags 0x10 return p for quantity 2 but
			// 0 for quantities 0 and 1.
			if ((quantity == 0 && (flags & (mask[LAND_FLAG] | mask[NADIR_CLOUD_FLAG])) == 0)
					|| (quantity == 1 && (flags & mask[NADIR_CLOUD_FLAG]) != 0)
					|| (quantity == 2 && (flags & mask[NADIR_CLOUD_FLAG]) == 0 && (flags
							& mask[LAND_FLAG]) != 0)) {
				return p;
			}
		} else {
			// Combined SST also rejects forward cloud (0x100); quantities 4 and 5 follow the same
			// rules as 1 and 2.
			if ((quantity == 3 && (flags & (mask[LAND_FLAG] | mask[NADIR_CLOUD_FLAG] 
					| mask[FORWARD_CLOUD_FLAG])) == 0)
					|| (quantity == 4 && (flags & mask[NADIR_CLOUD_FLAG]) != 0)
					|| (quantity == 5 && (flags & mask[NADIR_CLOUD_FLAG]) == 0 && (flags
							& mask[LAND_FLAG]) != 0)) {
				return p;
			}				

		}
		return 0;
	}	
	
	public ColorScale getDefaultColorScale(int quantity) {
		
		if (quantityPlanes[quantity]==0) {
			int[] range = new int[]{0,1};			
			ColorScale sc = ColorScale.newGreyScale(range, pixelSize[quantityPlanes[quantity]], signed[quantityPlanes[quantity]]);
			return sc;
		}		
		// Value quantities keep the plane's grey-scale maximum but have the lower bound forced to
		// 0.
		ColorScale sc = ColorScale.newGreyScale(pixelSize[quantityPlanes[quantity]], signed[quantityPlanes[quantity]]);
		double[] range = sc.getRange();
		range[0] = 0;
		sc.setRange(range);
		return sc;
	}
}
