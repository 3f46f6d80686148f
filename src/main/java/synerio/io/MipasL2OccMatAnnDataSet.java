/*
 * Sizes the variable-length fields of each record after the first. Each size is the row count
 * num_rows_current_occ_matrix times a per-row factor. The band factor Nband is copied in
 * initSubclass from the "OCC MATRIX GENERAL DATA" dataset of the same product file.
 */
package synerio.io;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2OccMatAnnDataSet extends SimpleVarLenDataSet
{

  /**
   * Copied from the general dataset in initSubclass and multiplied by the row count for band_occ.
   */
  protected int Nband;
  
  public MipasL2OccMatAnnDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }

  
  /**
   * Takes the Nband value that MipasL2OccMatGenDataSet stores in its setFieldSizes, so it is 0 if
   * that method has not run for a nonzero record.
   */
  protected void initSubclass() {
    
    MipasL2OccMatGenDataSet genGads = 
      (MipasL2OccMatGenDataSet)
      ((PdsProductFile)getDataFile()).getAds("OCC MATRIX GENERAL DATA");
    
    Nband = genGads.Nband;
  }

  
  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    if (recordIndex == 0) 
      return;

    int Nrow = 
      ((Number)dsr.getFieldValue("num_rows_current_occ_matrix")).intValue();

    // set field size for "band_occ"
    setFieldSize(dsr.getField("band_occ"), Nrow * Nband);
    
    // set field size for "vect_bands" 
    setFieldSize(dsr.getField("vect_bands"), Nrow * 2);
    
    // set field size for "log_retr_vector"
    setFieldSize(dsr.getField("log_retr_vector"), Nrow);
  }
  
}
