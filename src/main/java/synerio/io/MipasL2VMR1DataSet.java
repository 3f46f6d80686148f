package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records, assuming that the
 * DATASET STRUCTURE ADS has been read.
 * <p>
 * These datasets access the VMR index and dimension parameters contained in the DATASET STRUCTURE ADS.
 */

public class MipasL2VMR1DataSet 
extends MipasL2VarLenDataSet 
{
    private static final boolean DEBUG = false;
    protected int VMRindex;     // species index from the DATASET STRUCTURE ADS, 0 until looked up

    public MipasL2VMR1DataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
        // initVMRindex reads the structAds field directly, so the structure ADS must already be
        // loaded when it first runs.
        getStructAds();
    }
    
    /**
     * For these datasets the type code is the species index, so the record map and the state
     * lookup depend on the dataset name.
     */
    protected int getMipasL2DsType()
    {
        initVMRindex();
        return VMRindex;
    }   
    
    protected int getVMRIndex()
    {
        initVMRindex();
        return VMRindex;
    }   
   
    /**
     * 0 means not yet looked up, so the lookup repeats while getSpeciesIndex returns 0. The
     * dataset name must contain a space.
     */
    protected void initVMRindex()
    {
        if ( VMRindex != 0 ) return;
        
        // the species name is the first word of the dataset name
        String dsName = entry.getDataSetTypeName();
        String species = dsName.substring(0,dsName.indexOf(' '));
        VMRindex = structAds.getSpeciesIndex(species);
        
        return ;
    }
    
    protected void setFieldSizes(DataSetRecord dsr) 
        throws IOException
    {
        int record = dsr.getRecordIndex();
        if ( record == 0 ) return;

        MipasL2StructureDataSet structAds = getStructAds();
        int ite  = structAds.getDsStateIndex(getMipasL2DsType(), record);
        
        
        // 2D - VMR:
        int vmr  = getVMRIndex() - 1;        // reduce by 1 ...
        int Nvi = structAds.Nv[ite-1][vmr];
        int FlErr = structAds.FlErr[ite-1][vmr];
        
        checkedSize(Nvi);
        // Packed triangle of a symmetric Nvi x Nvi covariance, e.g. Nvi = 4 gives 10. Formed in
        // long so an oversized count throws.
        int NviA    = checkedSize((long) Nvi*(Nvi+1)/2);
        int NviNvi = checkedSize((long) Nvi*Nvi);
        // error_p_t_vcm holds Nvi*Nvi values only when FlErr is 1. Otherwise it is empty.
        int Nerr = (FlErr == 1) ? NviNvi : 0;
        
        setFieldSize( dsr.getField("vmr"), Nvi);
        setFieldSize( dsr.getField("vmr_var_cov"), NviA);  
        setFieldSize( dsr.getField("conc_alt"), Nvi);  
        setFieldSize( dsr.getField("conc_var_cov"), NviA);  
        setFieldSize( dsr.getField("vert_col"), Nvi);  
        setFieldSize( dsr.getField("vert_col_var_cov"), NviA);  
        setFieldSize( dsr.getField("error_p_t_vcm"), Nerr); 
    }

    private static int checkedSize(long size) throws IOException
    {
        if ( size < 0 || size > Integer.MAX_VALUE )
            throw new IOException("Invalid field size: " + size);
        return (int) size;
    }
           
}
