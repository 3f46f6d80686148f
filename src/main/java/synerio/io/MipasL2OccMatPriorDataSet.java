/*
 * Sizes the variable-length fields of each record after the first. Both labs_occ_matrices and
 * dsr_offsets_ads8 get one element per occurrence matrix, as counted by num_occ_matrices.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2OccMatPriorDataSet extends SimpleVarLenDataSet
{

  public MipasL2OccMatPriorDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
    
    DataSetRecord templateDsr = newDataSetRecord();
    templateDsr.setRecordIndex(1);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }
  
  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    // Record 0 keeps its format-defined sizes.
    if (recordIndex == 0) 
      return;
 
    // Read once and used for both fields, so the two arrays always have equal length.
    int Nom = ((Number)dsr.getFieldValue("num_occ_matrices")).intValue();

    // set field size for "labs_occ_matrices"
    setFieldSize(dsr.getField("labs_occ_matrices"), Nom);
    
    // set field size for "dsr_offsets_ads8"
    setFieldSize(dsr.getField("dsr_offsets_ads8"), Nom);

  }
  
}
