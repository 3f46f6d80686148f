/*
 * Sizes the variable-length fields of each record after the first from count fields stored earlier
 * in the same record. Counts are read one group at a time: num_altitudes, num_fine_grid_points,
 * num_gases, then num_spectral_masks. After each group of fields is resized, the field map is
 * rebuilt before the next count is read.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2MwSpecIntMeaDataSet extends SimpleVarLenDataSet
{

  public MipasL2MwSpecIntMeaDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }
  
  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    // Record 0 keeps the fixed sizes from the format entry and is returned unchanged.
    if (recordIndex == 0)  
      return;

    // Read before any resizing and used only at the end for the spectral_mask size.
    int Nwn = 
      ((Number)dsr.getFieldValue("num_wavenumber_grid_points")).intValue();
      
    /* 
     * set field size for "tangent_altitude" 
     * and "linear_cont_alt"
     */
    int Nalt = ((Number)dsr.getFieldValue("num_altitudes")).intValue();
    setFieldSize(dsr.getField("tangent_altitude"), Nalt);
    // Two values per altitude, so Nalt = 10 gives 20 elements.
    setFieldSize(dsr.getField("linear_cont_alt"), Nalt * 2);
    
    
    // Rebuilds the layout so the next getFieldValue reads from positions that reflect the sizes
    // just set.
    recalculateFieldMap(dsr);
    
    // set field size for "bitvector_compressed_grid"
    int Np = ((Number)dsr.getFieldValue("num_fine_grid_points")).intValue();
    // Rounds up to whole groups of eight points: Np = 20 gives ceil(2.5) = 3.
    setFieldSize(dsr.getField("bitvector_compressed_grid"), (int)Math.ceil(Np / 8.0));
    
    
    recalculateFieldMap(dsr);

    /* 
     * set field size for "hitran_codes_gases"
     */
    int Ng = ((Number)dsr.getFieldValue("num_gases")).intValue();
    setFieldSize(dsr.getField("hitran_codes_gases"), Ng);
    
    
    recalculateFieldMap(dsr);
    
    /* 
     * set field size for "lower_alt_border", 
     * "upper_alt_border_mask" and "spectral_mask"
     */
    int Nm = ((Number)dsr.getFieldValue("num_spectral_masks")).intValue();
    setFieldSize(dsr.getField("lower_alt_border"), Nm);
    setFieldSize(dsr.getField("upper_alt_border_mask"), Nm);
    // One block of Nwn values per mask; with no getFieldValue after it, no final
    // recalculateFieldMap call follows.
    setFieldSize(dsr.getField("spectral_mask"), Nm * Nwn);
    
  }
  
}
