/*
 * Sizes the fields of each record after the first from per-state counts held by the structure
 * dataset, not from the record itself. The record index and this dataset's type code select a
 * state, and that state's counts give the field lengths.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2ParamDataSet extends MipasL2VarLenDataSet
{

  public MipasL2ParamDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }

  /**
   * Type code passed to getDsStateIndex to find this dataset's records in the structure dataset.
   */
  protected final int getMipasL2DsType() { return 11; }


  protected void setFieldSizes(DataSetRecord dsr) throws IOException {

    int recordIndex = dsr.getRecordIndex();

    if (recordIndex == 0)
      return;

    // Sets structAds, which must be set before the lookups below.
    getStructAds();

    int state = structAds.getDsStateIndex(getMipasL2DsType(), recordIndex);

    // States are numbered from 1, so each array is indexed with state - 1.
    int Nsw = structAds.Nsw[state-1];  // int! (not long)
    int Npt = structAds.Npt[state-1];  // int! (not long)
    int Ncgridpt = structAds.Ncgridpt[state-1];
    int[] Nv = structAds.Nv[state-1];
    int[] Ncgridv = structAds.Ncgridv[state-1];
    int sum_Nv = 0, sum_Ncgridv = 0;
    // Adds the six VMR entries: Nv = {2,0,3,0,0,1} gives sum_Nv = 6.
    for (int i=0; i<6; i++) {
      sum_Nv += Nv[i];
      sum_Ncgridv += Ncgridv[i];
    }

    setFieldSize(dsr.getField("elev_scans"), Nsw);
    setFieldSize(dsr.getField("pt"), Npt);
    setFieldSize(dsr.getField("pv"), sum_Nv);
    setFieldSize(dsr.getField("pcont_pt"), Ncgridpt);
    setFieldSize(dsr.getField("pcont_vmr"), sum_Ncgridv);
  }
}
