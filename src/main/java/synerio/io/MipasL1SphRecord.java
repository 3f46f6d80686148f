package synerio.io;

import java.io.DataInput;
import java.io.IOException;

import pds.io.SphRecord;

import sama.dataset.DataSet;
import sama.dataset.meta.DataSetRecordFormat;

/**
 * SPH record for MIPAS level 1 products. After loadData it holds the number of spectral points
 * in each of the five bands, indexed 0 to 4 in the order a, ab, b, c, d.
 */
public class MipasL1SphRecord
    extends SphRecord
{
    /**
     * Stays null until loadData has run.
     */
    private int[] pointsPerBand;

    public MipasL1SphRecord(DataSetRecordFormat recordFormat, DataSet dataSet)
    {
        super(recordFormat, dataSet);
    }

    /**
     * Returns the number of spectral points of the band (0 to 4 for a, ab, b, c, d).
     */
    public int getPointsPerBand(int band)
    {
        return pointsPerBand[band];
    }

    protected void loadData(DataInput in)
        throws IOException
    {
        // The superclass must load first, because the field values read below come from it.
        super.loadData(in);

        // num_points_per_band holds one value per band, in the order a, ab, b, c, d.
        int[] points = new int[5];
        for (int band = 0; band < points.length; band++) {
            points[band] = ((Number) getFieldValue("num_points_per_band", band)).intValue();
        }
        pointsPerBand = points;
    }
}
