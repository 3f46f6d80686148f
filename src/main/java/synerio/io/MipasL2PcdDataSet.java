/*
 * Sizes the fields of each record after the first from per-state counts held by the structure
 * dataset. The pressure-temperature fields are sized directly. The six VMR sub-structures pcd_vmr1
 * to pcd_vmr6 are sized through setVmrFieldSizes, each using its own element of the count arrays.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2PcdDataSet extends MipasL2VarLenDataSet
{


  public MipasL2PcdDataSet(DataFileFormatEntry format,
    DataSetLocation location) throws IOException {
    super(format, location);
  }


  /**
   * Type code used to look up the record's state.
   */
  protected final int getMipasL2DsType() { return 8; }


  protected void setFieldSizes(DataSetRecord dsr) throws IOException {

    int recordIndex = dsr.getRecordIndex();

    if (recordIndex == 0)
      return;

    getStructAds();

    // One-based state number; each array below is read at state - 1.
    int state = structAds.getDsStateIndex(getMipasL2DsType(), recordIndex);

    int Nsw = structAds.Nsw[state-1];  // int! (not long)
    int Npcd = structAds.Npcd[state-1];
    int Npt = structAds.Npt[state-1];
    int Ncontpt = structAds.Ncontpt[state-1];
    int Noffsetpt = structAds.Noffsetpt[state-1];
    int Nmwpt = structAds.Nmwpt[state-1];
    int Nevopt = structAds.Nevopt[state-1];
    int[] Nv = structAds.Nv[state-1];
    int[] Ncontv = structAds.Ncontv[state-1];
    int[] Noffsetv = structAds.Noffsetv[state-1];
    int[] Nmwv = structAds.Nmwv[state-1];
    int[] Nevov = structAds.Nevov[state-1];


    // set sizes for PCD PT fields
    setFieldSize(dsr.getField("part_chi2_pt"), Nsw * Nmwpt);
    setFieldSize(dsr.getField("evol_chi2_pt"), Nevopt);
    setFieldSize(dsr.getField("evol_lambda_pt"), Nevopt);
    // Npt = 2, Ncontpt = 3, Noffsetpt = 1 and Nevopt = 4 give (4 + 3 + 1) * 4 = 32 values.
    setFieldSize(dsr.getField("ret_val_pt"), (2 * Npt + Ncontpt + Noffsetpt) * Nevopt);


    // set field sizes for PCD-VMR info fields
    // (repeated six times)
    setVmrFieldSizes(dsr, 1, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);
    setVmrFieldSizes(dsr, 2, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);
    setVmrFieldSizes(dsr, 3, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);
    setVmrFieldSizes(dsr, 4, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);
    setVmrFieldSizes(dsr, 5, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);
    setVmrFieldSizes(dsr, 6, Nsw, Nv, Noffsetv, Nmwv, Nevov, Ncontv);

    // set sizes for information field
    setFieldSize(dsr.getField("info_strings"), Npcd);
  }

  /**
   * Sizes one pcd_vmrN structure and its four members.
   */
  private void setVmrFieldSizes(DataSetRecord dsr,
    int vmr, int Nsw, int[] Nv, int[] Noffsetv, int[] Nmwv, int[] Nevov, int[] Ncontv) {

    String vs = Integer.toString(vmr);
    // Turns the one-based VMR number into an array index: vmr = 1 reads element 0.
    final int i=vmr-1;

    // The enclosing structure holds a single instance, whose members are sized below.
    setFieldSize(dsr.getField("pcd_vmr" + vs), 1);
    setFieldSize(dsr.getField("pcd_vmr" + vs, "part_chi2_vmr"), Nsw * Nmwv[i]);
    setFieldSize(dsr.getField("pcd_vmr" + vs, "evol_chi2_vmr"), Nevov[i]);
    setFieldSize(dsr.getField("pcd_vmr" + vs, "evol_lambda_vmr"), Nevov[i]);
    // Same layout as ret_val_pt, but with one VMR term in place of 2 * Npt.
    setFieldSize(dsr.getField("pcd_vmr" + vs, "ret_val_vmr"),
      (Nv[i] + Ncontv[i] + Noffsetv[i]) * Nevov[i]);
  }

}
