/*
 * AATSR product header record that returns fixed tie point geometry: line spacing 32, sample
 * spacing 25, first tie point x of -18 and image width 512. It also fetches the product's
 * GEOLOCATION_ADS dataset as a tie point dataset on first request and caches it in tpds.
 */
package synerio.io;

import pds.io.PdsProductFile;
import pds.io.SphRecord;

import sama.dataset.DataSet;
import sama.dataset.meta.DataSetRecordFormat;
import sama.util.Debug;

public class AatsrSphRecord extends SphRecord
{
	private int pixelsPerLine = -1;
	private AatsrTiePointDataSet tpds;
	
	public AatsrSphRecord(DataSetRecordFormat format, DataSet dataset)
	{
		super(format, dataset);
	}
	
	public int getTiePointLineSpacing() { return 32; }
	
	public float getTiePointSampleSpacing() { return 25; }
		
	public float getXPixelOfFirstTiePoint() { return -18.0f; }
 
	public int getImageWidth() { return 512; }
	
	public AatsrTiePointDataSet getTiePointDataSet()
	{
		if(tpds != null) {
			return tpds;
		}
		PdsProductFile product = (PdsProductFile)dataSet.getDataFile();
		try {
			return tpds =
				(AatsrTiePointDataSet)product.getAds("GEOLOCATION_ADS");
		}
		catch(Exception e) {
			Debug.printStackTrace(e);
			return null;
		}
	}
}
