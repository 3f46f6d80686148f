/*
 * Decodes a wave-spectrum record into a grid of floats indexed by direction bin and wavelength
 * bin. Bin counts and bin geometry come from the product's wave SPH record, which each accessor
 * loads lazily before use. Each stored 8-bit value is rescaled linearly between the record's min
 * and max spectrum fields. setFieldSizes uses the same bin counts to size the "ocean_spectra"
 * field, so the decoded grid and the record layout always match.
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

public class AsarOceanSpectraDataSet extends DataSet {
    
    AsarWaveSphRecord sph;
    
    /** Create a new data set from the given file format entry and location */
    public AsarOceanSpectraDataSet( DataFileFormatEntry entry, DataSetLocation location )
            throws IOException {
        super( entry, location );
    }
    
    /**
     * Viewer class names appended to the inherited viewers, so callers see both.
     */
    static String[] waveViewer = { "synerio.gui.WaveSpectraViewer" };
    public Class[] getDataViewers() {
        return appendDataViewers( super.getDataViewers(),
                waveViewer );
    }
    
    /**
     * Values are read in stored order with the wavelength index varying fastest, so row i holds
     * all wavelength bins of direction bin i.
     */
    public float[][] getSpectrum( DataSetRecord r ) {
        String fieldName = "ocean_spectra";
        loadSph();
        final Field.Reference f = r.getField( fieldName );
        final int Nwl = sph.wavelengthBinsCount;
        final int Nd = sph.directionBinsCount;
        final float minValue, maxValue, scale;
        minValue = getMinValue( r );
        maxValue = getMaxValue( r );
        // One step of the 0–255 code range; e.g. min 0 and max 510 give scale 2, so stored byte
        // 128 decodes to 256.
        scale = ( maxValue - minValue ) / 255f;
        Debug.println( "Min: " + minValue + "  max: " + maxValue
                + "  scale:" + scale );
        final float[][] spectrum = new float[ Nd ][ Nwl ];
        int index = 0;
        for( int i = 0; i < Nd; i++ ) {
            for( int j = 0; j < Nwl; j++ ) {// unsigned 8 bit
                // Masking with 0xff treats the byte as unsigned, so a value read as -1 becomes
                // 255.
                spectrum[ i ][ j ] =
                        ( ( ( Number ) f.getValue( index++ ) ).intValue()
                        & 0xff ) * scale + minValue;
            }
        }
        return spectrum;
    }
    
    
    /**
     * Only an IOException falls back to the default; a non-numeric field value still throws.
     */
    public float getFieldValue( DataSetRecord r, String fieldName,
            float defaultValue ) {
        float f = defaultValue;
        try {
            f = ( ( Number ) r.getFieldValue( fieldName ) ).floatValue();
        } catch( java.io.IOException e ) {
            f = defaultValue;
        }
        Debug.println( "get:" + fieldName + " -> " + f );
        return f;
    }
    
    public float getMaxValue( DataSetRecord r ) {
        final float maxValue = 255f;
        return getFieldValue( r, "max_spectrum", 255f );
    }
    
    public float getMinValue( DataSetRecord r ) {
        final float minValue = 0f;
        return getFieldValue( r, "min_spectrum", 0f );
    }
    
    public float getFirstBinAngle() {
        loadSph();
        return sph.firstBinAngle;
    }
    
    public float getBinAngleStep() {
        loadSph();
        return sph.binAngleStep;
    }
    
    public float getFirstBinWavelength() {
        loadSph();
        return sph.firstBinWavelength;
    }
    
    public float getLastBinWavelength() {
        loadSph();
        return sph.lastBinWavelength;
    }
    
    public float getLogWavelengthStep() {
        loadSph();
        return sph.logWavelengthStep;
    }
    
    protected void setFieldSizes( DataSetRecord dsr ) {
        loadSph();
        int elementCount = ( sph.wavelengthBinsCount *
                sph.directionBinsCount );
        setFieldSize( dsr.getField( "ocean_spectra" ), elementCount );
    }
    
    /**
     * Caches the SPH after the first call.
     */
    private void loadSph() {
        if( sph == null )
            sph = ( AsarWaveSphRecord )
                    ( ( PdsProductFile ) getDataFile() ).getSph();
    }
    
}
