/*
 * Sizes the pressure, height correction and temperature fields of each record after index 0 from
 * Npt, the per-state count read from the structure ADS. The derived triangle and square sizes are
 * computed in long and range-checked by checkedSize.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records, assuming that the
 * DATASET STRUCTURE ADS has been read.
 *   
 */

public class MipasL2ptDataSet 
extends MipasL2VarLenDataSet 
{
    public MipasL2ptDataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
    }
    
    protected final int getMipasL2DsType()
    {
        return 0;  //  tan press. + h corr. + temp.
    }   
    
    protected void setFieldSizes(DataSetRecord dsr) 
        throws IOException
    {
        int record = dsr.getRecordIndex();
        if ( record == 0 ) return;

        MipasL2StructureDataSet structAds = getStructAds();
        int ite  = structAds.getDsStateIndex(getMipasL2DsType(), record);
        
        int Npt     = structAds.Npt[ite-1];      
           
        // The result is discarded; this call only rejects a negative Npt.
        checkedSize(Npt);
        // Gives a packed triangle count: Npt 4 gives 4*5/2 = 10.
        int NptA   = checkedSize((long) Npt*(Npt+1)/2);
        // One less than Npt but never below zero, so Npt 0 gives 0, not -1. With Npt 4, NptB is 3
        // and NptC is 4*3/2 = 6.
        int NptB = Math.max(Npt-1, 0);
        int NptC = checkedSize((long) Npt*NptB/2);
        // Gives a full square: Npt 4 gives 16.
        int NptNpt = checkedSize((long) Npt*Npt);
        
        setFieldSize( dsr.getField("tan_press"), Npt);
        setFieldSize( dsr.getField("tan_press_var_cov"), NptA);  
        setFieldSize( dsr.getField("h_corr"), NptB);  
        setFieldSize( dsr.getField("h_corr_var_cov"), NptC);  
        setFieldSize( dsr.getField("temp"), Npt);  
        setFieldSize( dsr.getField("temp_var_cov"), NptA); 
        setFieldSize( dsr.getField("pres_temp_var_cov"), NptNpt);     
    }

    private static int checkedSize(long size) throws IOException
    {
        if ( size < 0 || size > Integer.MAX_VALUE )
            throw new IOException("Invalid field size: " + size);
        return (int) size;
    }
}
