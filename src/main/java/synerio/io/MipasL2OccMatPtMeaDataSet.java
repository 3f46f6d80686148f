/*
 * Sizes the variable-length fields of each record after the first from num_sweeps and num_mw.
 * labs_mw gets one entry per micro-window, and occ gets a sweeps-by-micro-window matrix.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2OccMatPtMeaDataSet extends SimpleVarLenDataSet
{

  protected int Nbands;
  
  public MipasL2OccMatPtMeaDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }
  
  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    if (recordIndex == 0)
      return;

    int Nrow = ((Number)dsr.getFieldValue("num_sweeps")).intValue();
    int Ncol = ((Number)dsr.getFieldValue("num_mw")).intValue();
    
    // set field size for "labs_mw" and "occ"
    setFieldSize(dsr.getField("labs_mw"), Ncol);
    // Nrow = 5 sweeps and Ncol = 3 micro-windows give 15 elements.
    setFieldSize(dsr.getField("occ"), Nrow * Ncol);
  }
}
