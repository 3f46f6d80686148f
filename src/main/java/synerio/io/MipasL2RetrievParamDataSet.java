/*
 * Sizes the per-band FOV table fields of each record from counts stored inside that same record.
 * For records after index 0, setFieldSizes walks the five bands in order, reading each band's
 * point count and sizing that band's heights and grid fields to it.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records.
 * <p>
 * Fieldsizes are only reduced for dsr with recordIndex > 0.
 *   
 */

public class MipasL2RetrievParamDataSet 
extends SimpleVarLenDataSet 
{
    private static final boolean DEBUG = false;
    
    public MipasL2RetrievParamDataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
    }
    
    public boolean isVariableLengthPerRecord()
    {
        return true;
    }

    protected void setFieldSizes(DataSetRecord dsr) 
        throws IOException
    {
        int record = dsr.getRecordIndex();
        if ( record == 0 ) return;
        
        // set the band fields:
        String[] band = { "a", "ab", "b", "c", "d" };
        for (int i=0; i<5; i++)
        {
            String bandv = band[i];
            // From the second band on, the field map is rebuilt before the next count is read, so
            // the read follows the sizes just set for earlier bands.
            if (i>0) recalculateFieldMap(dsr);
            int Nfov = ((Number) dsr.getFieldValue("num_points_fov_tab_band_"+bandv)).intValue();
            // A zero count gives empty fields; a negative one aborts with IOException.
            if ( Nfov < 0 ) throw new IOException("Invalid field size: " + Nfov);
            
            setFieldSize( dsr.getField("heights_fov_func_band_"+bandv),   Nfov);
            setFieldSize( dsr.getField("grid_fov_func_band_"+bandv),      Nfov);
        }
    }
   
    
}
