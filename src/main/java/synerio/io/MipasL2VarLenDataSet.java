package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records, assuming that the
 * DATASET STRUCTURE ADS has been read.
 * <p>
 * The record map and the field sizes per state are taken from the DATASET STRUCTURE ADS
 * (these datasets are not self-describing).<br>
 */

public abstract class MipasL2VarLenDataSet 
extends DataSet 
{
    /**
     * Cached after the first getStructAds call.
     */
    protected MipasL2StructureDataSet structAds;

    public MipasL2VarLenDataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
        getStructAds();
    }
    
    public boolean isVariableLengthPerRecord()
    {
        return true;
    }

    /**
     * Identifies this dataset to the structure ADS for record mapping and state lookup.
     */
    protected abstract int getMipasL2DsType();
    
    /**
     * Uses the structure ads.
     */
    protected void createRecordMap()
    {
        MipasL2StructureDataSet structAds = getStructAds();
        structAds.createRecordMap(getMipasL2DsType(), location);
    }
    
    protected abstract void setFieldSizes(DataSetRecord dsr) 
        throws IOException;
   
    /**
     * The data file must be a PdsProductFile. Without a DATASET STRUCTURE ADS this throws, so
     * construction of any subclass fails for such products.
     */
    protected MipasL2StructureDataSet getStructAds()
    {
        if ( structAds == null )
        {
            structAds = (MipasL2StructureDataSet) ((PdsProductFile)getDataFile()).getAds("DATASET STRUCTURE ADS");
            if ( structAds == null ) throw new IllegalArgumentException("No DATASET STRUCTURE ADS found , cannot compute size");
        }
        return structAds;
    }
}
