/*
 * Sizes the variable-length fields of each residual spectra record from per-state totals held in
 * the structure ADS, which the parent class supplies. For every record after index 0,
 * setFieldSizes asks the structure ADS which state the record belongs to and reads that state's
 * point and grid totals. It rejects any negative total, then sizes the top-level arrays and the
 * six per-VMR field groups.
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

public class MipasL2ResSpectraDataSet 
extends MipasL2VarLenDataSet 
{
    public MipasL2ResSpectraDataSet(DataFileFormatEntry entry, DataSetLocation location) 
    throws IOException 
    {
        super(entry, location);
    }
    
    protected final int getMipasL2DsType()
    {
        return 10;    // residual spectra mm
    }   
   
    protected void setFieldSizes(DataSetRecord dsr) 
        throws IOException
    {
        int record = dsr.getRecordIndex();
        // Record 0 is left untouched by this method; only later records get sizes from the
        // structure ADS.
        if ( record == 0 ) return;

        MipasL2StructureDataSet structAds = getStructAds();
        // The state index is used as 1-based: every per-state array below is read at ite-1.
        int ite  = structAds.getDsStateIndex(getMipasL2DsType(), record);
        
        // totals for this state
        int Ntotpt           = structAds.Ntotpt[ite-1];      
        int Ntotgridpt       = structAds.Ntotgridpt[ite-1];      
        int[] Ntotv           = structAds.Ntotv[ite-1];     
        int[] Ntotgridv       = structAds.Ntotgridv[ite-1];     
        // All totals are checked before any field is resized, so a negative value raises
        // IOException with the record still unchanged.
        checkSize(Ntotpt);
        checkSize(Ntotgridpt);
        for (int i = 0; i < Ntotv.length; i++) checkSize(Ntotv[i]);
        for (int i = 0; i < Ntotgridv.length; i++) checkSize(Ntotgridv[i]);
        
        setFieldSize( dsr.getField("num_points"),     Ntotpt);
        // The mask is sized as grid points divided by 8, rounded up, so 20 grid points give 3.
        setFieldSize( dsr.getField("spectral_mask"),  (int) Math.ceil((double)Ntotgridpt/8.0)); // always (Ntotgridpt + 7)/8
        setFieldSize( dsr.getField("mean"),       Ntotgridpt);
        setFieldSize( dsr.getField("std_dev"),    Ntotgridpt);

        // VMRs
        setVmrFieldSizes(dsr, 1, Ntotv, Ntotgridv);
        // Groups 1 to 6 read entries 0 to 5 of Ntotv and Ntotgridv, so both arrays need at least
        // six entries.
        setVmrFieldSizes(dsr, 2, Ntotv, Ntotgridv);
        setVmrFieldSizes(dsr, 3, Ntotv, Ntotgridv);  
        setVmrFieldSizes(dsr, 4, Ntotv, Ntotgridv);
        setVmrFieldSizes(dsr, 5, Ntotv, Ntotgridv);  
        setVmrFieldSizes(dsr, 6, Ntotv, Ntotgridv);
    }
   
    /**
     * Zero passes, giving empty fields; only negative sizes stop the read.
     */
    private static void checkSize(int size) throws IOException
    {
        if ( size < 0 ) throw new IOException("Invalid field size: " + size);
    }

    /**
     * Sizes one VMR group, addressed as the group "vmr"+n, from entry n-1 of the per-VMR totals.
     * The mask member here is named "spectral_masks", while the top-level field is
     * "spectral_mask".
     */
    private void setVmrFieldSizes(DataSetRecord dsr, int vmr, int[] Ntotv, int[] Ntotgridv)
    {
        String vmrv = Integer.toString(vmr);
        int vmrIndex = vmr-1;     // must be reduced by 1, as arrays start at 0!!
        setFieldSize( dsr.getField("vmr"+vmrv, "num_points"),   Ntotv[vmrIndex]);
        setFieldSize( dsr.getField("vmr"+vmrv, "spectral_masks"),(int) Math.ceil((double)Ntotgridv[vmrIndex]/8.0)); // always (Ntotgridpt + 7)/8
        setFieldSize( dsr.getField("vmr"+vmrv, "mean"),     Ntotgridv[vmrIndex]);
        setFieldSize( dsr.getField("vmr"+vmrv, "std_dev"),  Ntotgridv[vmrIndex]);
    }
    
}
