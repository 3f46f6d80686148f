/*
 * Sizes the fields of each record after the first in three stages, rebuilding the field map
 * between them. Sweeps and micro-windows size labs_mw and occ. The fitted-parameter count then
 * sizes ref_vmr_profile and eo. Finally matrix_s_flag switches the pressure and temperature
 * profiles and s on or off.
 */
package synerio.io;

import java.io.IOException;

import sama.dataset.DataSetLocation;
import sama.dataset.DataSetRecord;
import sama.dataset.meta.DataFileFormatEntry;

public class MipasL2OccMatVmrMeaDataSet extends SimpleVarLenDataSet
{

  protected int Nbands;

  public MipasL2OccMatVmrMeaDataSet(DataFileFormatEntry format,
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
    setFieldSize(dsr.getField("occ"), Nrow * Ncol);

    // Rebuilds the layout so num_fitted_params is read from its updated position.
    recalculateFieldMap(dsr);

    /*
     * set field size for "ref_vmr_profile" and "eo"
     */
    int Npar = ((Number)dsr.getFieldValue("num_fitted_params")).intValue();
    setFieldSize(dsr.getField("ref_vmr_profile"), Npar);
    // Npar = 3 and Nrow = 2 give 12 elements.
    setFieldSize(dsr.getField("eo"), Npar * Nrow * 2);

    recalculateFieldMap(dsr);

    /*
     * set field size for "ref_press_profile", "ref_temp_profile" and "s"
     */
    boolean mat_s_flag = (((Number)
      dsr.getFieldValue("matrix_s_flag")).intValue() != 0);

    // A zero flag makes the three sizes below 0, so the fields take no space.
    int Ns = mat_s_flag ? 1 : 0;

    setFieldSize(dsr.getField("ref_press_profile"), Ns * Nrow);
    setFieldSize(dsr.getField("ref_temp_profile"), Ns * Nrow);
    // With the flag set, Npar = 3 and Nrow = 2 give (3 + 4) * 12 = 84 elements.
    setFieldSize(dsr.getField("s"), Ns * (Npar + 2 * Nrow) * (Npar * Nrow * 2));
  }

}
