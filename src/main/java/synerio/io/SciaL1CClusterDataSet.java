/*
 * Reads L1C cluster records whose arrays depend on each record's own observation and pixel counts.
 * Before a record is decoded, setFieldSizes reads num_obs and num_pixels and sizes every dependent
 * array from them; record 0 is skipped and keeps the sizes from the format.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/*
	L1C Clustr have the following changing dimensions defined:
		num_obs
		num_pixels

*/
public class SciaL1CClusterDataSet extends SimpleVarLenDataSet
{
    public SciaL1CClusterDataSet(DataFileFormatEntry file,
             DataSetLocation location)
		throws IOException
    {
		super(file, location);
    }

    public boolean isVariableLengthPerRecord()
    {
		return true;
    }

    protected void setFieldSizes(DataSetRecord dsr) throws IOException
    {
		int dsr_index = dsr.getRecordIndex();
		if(dsr_index == 0) return;

		int Nobs =
			((java.lang.Number) dsr.getFieldValue("num_obs")).intValue();
		int Npix =
			((java.lang.Number) dsr.getFieldValue("num_pixels")).intValue();

		// The three per-pixel arrays all take the pixel count.
		setFieldSize(dsr.getField("pixel_ids"), Npix);
		setFieldSize(dsr.getField("pixel_wavelength"), Npix);
		setFieldSize(dsr.getField("pixel_wavelength_error"), Npix);

		// Each observation holds one pixels array, e.g. num_obs 2 and num_pixels 5 give 2
		// observations of 5 pixels each.
		setFieldSize(dsr.getField("observations"), Nobs);
		setFieldSize(dsr.getField("observations", "pixels"), Npix);

		// The error block mirrors the observations block in both dimensions.
		setFieldSize(dsr.getField("observation_errors"), Nobs);
		setFieldSize(dsr.getField("observation_errors", "pixel_errors"), Npix);

		// One geolocation per observation.
		setFieldSize(dsr.getField("geo"), Nobs);
    }
}
