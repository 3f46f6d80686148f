/*
 * Sizes the variable-length fields of each record after the first from three counts: latitude
 * bands, spectral bands and numbers of sweeps. Nlat is read first and reused as a factor for the
 * offset arrays. The spectral band count is kept in the Nband field, which MipasL2OccMatAnnDataSet
 * reads.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2OccMatGenDataSet extends SimpleVarLenDataSet 
{

  /**
   * Assigned on each setFieldSizes call for a nonzero record.
   */
  protected int Nband;
  
  public MipasL2OccMatGenDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
    
    DataSetRecord templateDsr = newDataSetRecord();
    templateDsr.setRecordIndex(1);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }

  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    // Record 0 keeps its format-defined sizes, and Nband is not touched for it.
    if (recordIndex == 0) 
      return;

    
    /* 
     * set field size for "lat_bands"  
     */
    int Nlat = ((Number)dsr.getFieldValue("num_lat_bands")).intValue();
    // Two values per latitude band.
    setFieldSize(dsr.getField("lat_bands"), Nlat * 2);
    
    
    // Rebuilds the layout so num_spectral_bands is read from its updated position.
    recalculateFieldMap(dsr);
    
    
    /* 
     * set field size for "spect_bands_used_mw"  
     */
    Nband = ((Number)dsr.getFieldValue("num_spectral_bands")).intValue();
    // Two values per spectral band.
    setFieldSize(dsr.getField("spect_bands_used_mw"), Nband * 2);
    
    
    recalculateFieldMap(dsr);
    
    
    /* 
     * set field size for "num_sweeps_occ_matrices", 
     * "dsr_offsets_p_t_retr", "dsr_offsets_vmr[1-6]_retr"   
     */
    int Nnsw = ((Number)dsr.getFieldValue("num_diff_nums_sweeps")).intValue();
    setFieldSize(dsr.getField("num_sweeps_occ_matrices"), Nnsw);
    // One offset per sweep count and latitude band: Nnsw = 3 and Nlat = 4 give 12 entries. The
    // same size is used for all seven offset arrays.
    setFieldSize(dsr.getField("dsr_offsets_p_t_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr1_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr2_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr3_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr4_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr5_retr"), Nnsw * Nlat);
    setFieldSize(dsr.getField("dsr_offsets_vmr6_retr"), Nnsw * Nlat);
  }

  
}
