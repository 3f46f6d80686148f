/*
 * Builds the geographic tie point grid for an AATSR product from its geolocation records.
 * getImageArea first turns the SPH spacing into the image rectangle handed to the superclass. The
 * constructor then reads each record's tie_pt_lat and tie_pt_long arrays into flat latitude and
 * longitude arrays, together with the pixel x and y of each point. setFieldSizes picks the element
 * count of the array fields from the record length.
 */
package synerio.io;

import java.awt.Rectangle;
import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.GeographicTiePointDataSet;
import sama.dataset.meta.DataFileFormatEntry;
import sama.lang.DoubleValue;

public class AatsrTiePointDataSet extends GeographicTiePointDataSet
{
	public AatsrTiePointDataSet(DataFileFormatEntry dsf, DataSetLocation dsl)
		throws IOException
	{
		// getImageArea is static because it must run before the superclass constructor; 101
		// records give a height of 100 * 32 = 3200 lines.
		super(dsf, dsl, getImageArea(dsl));
		AatsrSphRecord sph = (AatsrSphRecord)((PdsProductFile)getDataFile()).getSph();

		tiedLineCount = dsl.getRecordCount();

		int lineSpacing = sph.getTiePointLineSpacing();
		float sampleSpacing = sph.getTiePointSampleSpacing();
		float xPixel = sph.getXPixelOfFirstTiePoint();

		DataSetRecord dsr = newDataSetRecord();
		Field.Reference latField = dsr.getField("tie_pt_lat"),
	                lonField = dsr.getField("tie_pt_long");

		tiedSamplesPerLine = latField.getElementCount();

		// The tie arrays are row-major: point j of line i sits at t = i * tiedSamplesPerLine + j.
		int tiePoints = tiedLineCount * tiedSamplesPerLine;

		latitudeTie = new double[tiePoints];
		longitudeTie = new double[tiePoints];
		xTie = new int[tiePoints];
		yTie = new int[tiePoints];

		for(int t=0, i=0; i<tiedLineCount; i++)
		{
			// Record indices start at 1 here, so line i reads record i+1, and its image line is 1
			// + i * 32, giving 65 for i = 2.
			dsr.setRecordIndex(i+1);
			int rangeLine = 1 + i * lineSpacing;
			for(int j=0; j<tiedSamplesPerLine; j++, t++)
			{
				latitudeTie[t] = getDoubleValue(latField, j);
				longitudeTie[t] = getDoubleValue(lonField, j);

				// Flooring rounds to the nearest pixel, so j = 0 gives floor(-17.5) = -18 and j = 1
				// gives floor(7.5) = 7.
				xTie[t] = (int)Math.floor(xPixel + j * sampleSpacing + 0.5);
				yTie[t] = rangeLine;
			}
		}
	}

	private final double getDoubleValue(Field.Reference fr, int index)
	{
		return ((DoubleValue)fr.getValue(index)).doubleValue();
	}

	protected void setFieldSizes(DataSetRecord dsr)
	{
		int tiePoints = 0;

		int recordLength = dsr.getRecordLength();

			// 71 tie points per line
		if(recordLength == 3563) tiePoints = 71;

			// 36 tie points per line
		else if(recordLength == 1813) tiePoints = 36;

			// 19 tie points per line
		else if(recordLength == 963) tiePoints = 19;

		for(int i=3; i<=17; i++) {
			setFieldSize(dsr.getField(i), tiePoints);
		}
	}

	private static Rectangle getImageArea(DataSetLocation dsl)
	{
		AatsrSphRecord sph = (AatsrSphRecord)((PdsProductFile)dsl.getDataFile()).getSph();
		int lines =
			dsl.getRecordCount() - 1;
	
		int height = lines * sph.getTiePointLineSpacing();
		return new Rectangle(1, 1, sph.getImageWidth(), height);
	}
}
