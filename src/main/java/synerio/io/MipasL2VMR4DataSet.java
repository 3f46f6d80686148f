package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records, assuming that the
 * DATASET STRUCTURE ADS has been read.
 */

public class MipasL2VMR4DataSet 
extends MipasL2VMR1DataSet 
{
    /**
     * Sized like MipasL2VMR1DataSet; the species, and with it the state layout, comes from this
     * dataset's name.
     */
    public MipasL2VMR4DataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
    }
    
           
}
