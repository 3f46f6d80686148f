/*
 * Sizes the u_matrix and k_matrices fields of each record after index 0 from four dimension counts
 * read from the same record. Each count and each product passes through checkedSize, which takes a
 * long and rejects negatives and values above Integer.MAX_VALUE.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

/**
 * MIPAS-SYNERIO level 2 partial dataset handling class.
 * Specific methods needed to handle the variable-length records.
 *   
 */

public class MipasL2RetrievalMwDataSet 
extends SimpleVarLenDataSet 
{
    public MipasL2RetrievalMwDataSet(DataFileFormatEntry entry, DataSetLocation location) 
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

        int Nbv = checkedSize(((Number) dsr.getFieldValue("nbv")).intValue());        
        int Np = checkedSize(((Number) dsr.getFieldValue("np")).intValue());        
        int Nt = checkedSize(((Number) dsr.getFieldValue("nt")).intValue());        
        int Nwn = checkedSize(((Number) dsr.getFieldValue("nwn")).intValue());        
                
        // The product is formed in long before the check. For example, nwn 50000 and nbv 50000
        // give 2.5e9, which raises IOException instead of wrapping to a negative int.
        setFieldSize( dsr.getField("u_matrix"), checkedSize((long) Nwn*Nbv));
        // k_matrices holds nbv times nt times np; the inner product nt*np is checked first, then
        // its product with nbv.
        setFieldSize( dsr.getField("k_matrices"), checkedSize((long) Nbv*checkedSize((long) Nt*Np)));
    }

    private static int checkedSize(long size) throws IOException
    {
        if ( size < 0 || size > Integer.MAX_VALUE )
            throw new IOException("Invalid field size: " + size);
        return (int) size;
    }
   
    
}
