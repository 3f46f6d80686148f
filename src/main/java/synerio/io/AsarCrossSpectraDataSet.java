/*
 * ASAR wave cross-spectra dataset. Spectra field sizes come from the wave SPH bin counts. A full
 * direction-by-wavelength spectrum is rebuilt from the stored half: bytes are scaled into the
 * record's min..max range, and the second half of directions repeats the first, negated for the
 * imaginary part. The SPH is loaded by loadSph on first use.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.meta.DataFileFormatEntry;
import sama.util.Debug;

public class AsarCrossSpectraDataSet extends DataSet
{
	/**
	 * Null until loadSph runs; every method that reads it calls loadSph first.
	 */
	AsarWaveSphRecord sph;

	public AsarCrossSpectraDataSet(DataFileFormatEntry dsf, DataSetLocation dsl) throws IOException
	{
		super(dsf, dsl);
	}

	static String waveViewer[] = { "synerio.gui.WaveSpectraViewer" };

	public Class[] getDataViewers()
	{
		return appendDataViewers(super.getDataViewers(), waveViewer);
	}

	public float[][] getSpectrum(DataSetRecord drs, boolean getReal)
	{
		String fieldName = getReal ? "real_spectra" : "imag_spectra";

		loadSph();
		Debug.println("*** GET " + (getReal ? "REAL" : "IMAG") + " SPECTRUM");

		Field.Reference f = drs.getField(fieldName);
		int
			Nwl = sph.wavelengthBinsCount,
			Nd = sph.directionBinsCount,
			Nd2 = Nd / 2;

		// Maps bytes 0..255 onto min..max: min 0 and max 510 give scale 2, so byte 100 becomes
		// 200.
		float
			min = getMinValue(drs, getReal),
			max = getMaxValue(drs, getReal),
			scale = (max - min) / 255f;

		Debug.println("Min: " + min + "  max: " + max + "  scale:" + scale);

		float[][] spectrum = new float[Nd][Nwl];
			
		// Stored values fill rows 0..Nd2-1 in order, with v running across the wavelength bins of
		// each row.
		for(int v=0, i=0; i<Nd2; i++)
		{
			for(int j=0; j<Nwl; j++) {
				// Masking treats each stored value as unsigned 0..255 before scaling.
				spectrum[i][j] = ((Number)f.getValue(v++)).intValue() & 0xff;
				spectrum[i][j] = spectrum[i][j] * scale + min;
			}
		}
				// Rows Nd2 onward copy the first half, negated for the imaginary part; with an odd
				// Nd the last row stays zero.
				if(getReal)
			for(int i=0; i<Nd2; i++) {
				for(int j=0; j<Nwl; j++) {
					spectrum[i+Nd2][j] = spectrum[i][j];
				}
			}
		else
			for(int i=0; i<Nd2; i++) {
				for(int j=0; j<Nwl; j++) {
					spectrum[i+Nd2][j] = -spectrum[i][j];
				}
			}
		return spectrum;
	}

	public float getFieldValue(DataSetRecord drs, String fieldName, float defaultValue)
	{
		float f = defaultValue;
		try {
			// An IOException returns the default; the defaults 0 and 255 give a scale of 1, so
			// bytes pass through unchanged.
			f = ((Number)drs.getFieldValue(fieldName)).floatValue();
		}
		catch(IOException e) { }
		Debug.println("get:" + fieldName + " -> " + f);
		return f;
	}

	public float getMaxValue(DataSetRecord drs, boolean getReal)
	{
		float max = 255;
		max = getFieldValue(drs, getReal ? "max_real" : "max_imag", max);
		return max;
	}

	public float getMinValue(DataSetRecord drs, boolean getReal)
	{
		float min = 0;
		min = getFieldValue(drs, getReal ? "min_real" : "min_imag", min);
		return min;
	}

	public float getFirstBinAngle()
	{
		loadSph();
		return sph.firstBinAngle;
	}

	public float getBinAngleStep()
	{
		loadSph();
		return sph.binAngleStep;
	}

	public float getFirstBinWavelength()
	{
		loadSph();
		return sph.firstBinWavelength;
	}

	public float getLastBinWavelength()
	{
		loadSph();
		return sph.lastBinWavelength;
	}

	public float getLogWavelengthStep()
	{
		loadSph();
		return sph.logWavelengthStep;
	}

	protected void setFieldSizes(DataSetRecord dsr)
	{
		loadSph();
		// Only half the directions are stored, so 24 wavelength bins and 36 directions give 432
		// elements per field.
		int elementCount = (sph.wavelengthBinsCount * sph.directionBinsCount) / 2;

		setFieldSize(dsr.getField("real_spectra"), elementCount);
		setFieldSize(dsr.getField("imag_spectra"), elementCount);		
	}

	private void loadSph()
	{
		if(sph == null) {
			sph = (AsarWaveSphRecord)((PdsProductFile)getDataFile()).getSph();
		}
	}
}
