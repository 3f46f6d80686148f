/*
 * Sizes the variable-length fields of each record after the first from num_mpd_ranges. mpd_ranges
 * gets two values per range and offsets gets one.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2PointingGenDataSet extends SimpleVarLenDataSet
{

  public MipasL2PointingGenDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }
  
  public boolean isVariableLengthPerRecord() { return true; }
  
  
  protected void setFieldSizes(DataSetRecord dsr) throws IOException {
    
    int recordIndex = dsr.getRecordIndex();
    
    // Record 0 keeps its format-defined sizes.
    if (recordIndex == 0) 
      return;
 
    // set field size for "mpd_ranges" and "offsets"
    int Nmpd = ((Number)dsr.getFieldValue("num_mpd_ranges")).intValue();
    // Two values per range: Nmpd = 4 gives 8 elements.
    setFieldSize(dsr.getField("mpd_ranges"), Nmpd * 2);
    setFieldSize(dsr.getField("offsets"), Nmpd);
    
  }
  
}
