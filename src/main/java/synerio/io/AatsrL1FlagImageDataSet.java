package synerio.io;

import java.io.IOException;

import pds.io.PdsImageDataSet;
import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.ImageTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.dataset.meta.DataSetRecordFormatEntry;
import sama.image.ColorScale;

/**
 * Level 1 quality flag word. Each of the 10 quantities is a single bit of it on plane 0.
 */
public class AatsrL1FlagImageDataSet extends PdsImageDataSet {

	private static int quantityCount = 10;
	private static String[] quantityNames =
		{ "Blanking Pixel",
		  "Cosmetic Fill",
		  "Scan Absent",
		  "Pixel Absent",
		  "Packet Error",
		  "No signal",
		  "Saturation",
		  "Out of range",
		  "No cal",
		  "Unfilled"			
		};
	
	/**
	 * One bit per quantity, in the order of quantityNames. Both arrays must have quantityCount
	 * entries.
	 */
	private static int[] mask = 
		{ 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	private AatsrSphRecord sph;
	

	public AatsrL1FlagImageDataSet(DataFileFormatEntry entry, DataSetLocation location) throws IOException {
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
		// The range 0..1 fits the 0/1 values from getPixel.
		int[] range = new int[]{0,1};		
		ColorScale sc = ColorScale.newGreyScale(range, pixelSize[0], signed[0]);
		return sc;
	}
	
	/**
	 * Fetched on first call and then reused. The data file must be a PdsProductFile whose SPH is
	 * an AatsrSphRecord.
	 */
	protected final AatsrSphRecord loadSph() {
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
		// Returns 1 when the quantity's bit is set, otherwise 0. For example, word 0x41 gives 1
		// for "Blanking Pixel" (1) and "Saturation" (64).
		return (p & mask[quantity]) != 0 ? 1 : 0;
	}	

}
