/*
 * Sizes every array field of a scan information record to one count, taken from the structure ADS
 * for the state the record belongs to. Record 0 is skipped. For later records, the state index
 * from getDsStateIndex selects Nsw, which is rejected if negative. Nsw is then applied to the
 * top-level fields and to the members of the retrieval_p_t and retrieval_vmr groups.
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

public class MipasL2ScanInfoDataSet 
extends MipasL2VarLenDataSet 
{
    public MipasL2ScanInfoDataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
    }
    
    protected final int getMipasL2DsType()
    {
        return 12;    // scan info
    }   
   
    protected void setFieldSizes(DataSetRecord dsr) 
        throws IOException
    {
        int record = dsr.getRecordIndex();
        if ( record == 0 ) return;

        MipasL2StructureDataSet structAds = getStructAds();
        // The state index is 1-based here, as in the other structure-ADS datasets, so Nsw is read
        // at ite-1.
        int ite  = structAds.getDsStateIndex(getMipasL2DsType(), record);
        
        int Nsw           = structAds.Nsw[ite-1];               
        // Zero is accepted and gives empty arrays; only a negative count stops the read with
        // IOException.
        if ( Nsw < 0 ) throw new IOException("Invalid field size: " + Nsw);
        
        setFieldSize( dsr.getField("zpd_crossing_time"),            Nsw);
        setFieldSize( dsr.getField("geolocation_los_tangent"),      Nsw);
        setFieldSize( dsr.getField("tangent_altitude_los"),         Nsw);
        // The two-argument getField addresses a member inside a named group. Every member of both
        // groups gets the same length as the top-level arrays.
        setFieldSize( dsr.getField("retrieval_p_t",  "lrv_p_t_flag"),    Nsw);
        setFieldSize( dsr.getField("retrieval_p_t",  "pressure"),        Nsw);      
        setFieldSize( dsr.getField("retrieval_p_t",  "pressure_variance"),
            	                                                        Nsw);
        setFieldSize( dsr.getField("retrieval_p_t",  "tangent_altitude"),Nsw);      
        setFieldSize( dsr.getField("retrieval_p_t",  "height_cor_variance"),
            													        Nsw);
        setFieldSize( dsr.getField("retrieval_p_t",  "temp"),            Nsw);      
        setFieldSize( dsr.getField("retrieval_p_t",  "temp_variance"),   Nsw);      
           
        // The VMR group uses the same Nsw as the pressure/temperature group, with no separate
        // count.
        setFieldSize( dsr.getField("retrieval_vmr",  "lrv_vmr_flag"),    Nsw);               
        setFieldSize( dsr.getField("retrieval_vmr",  "vmr"),             Nsw);      
        setFieldSize( dsr.getField("retrieval_vmr",  "vmr_variance"),    Nsw);      
        setFieldSize( dsr.getField("retrieval_vmr",  "concentration"),   Nsw);      
        setFieldSize( dsr.getField("retrieval_vmr",  "concentration_variance"),
            													        Nsw);
        setFieldSize( dsr.getField("retrieval_vmr",  "vertical_col_density"),
            													        Nsw);
        setFieldSize( dsr.getField("retrieval_vmr",  "vcd_variance"),    Nsw);
    }
   
    
}
