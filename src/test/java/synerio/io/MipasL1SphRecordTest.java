/*
 * Opens the MIPAS level 1 sample through the format database. It checks that the SPH is read as a
 * MipasL1SphRecord whose five band point counts equal those written into NUM_POINTS_PER_BAND.
 */
package synerio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;

/** A MIPAS level 1 product's SPH opens as MipasL1SphRecord and reads the points of each band. */
public class MipasL1SphRecordTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pointsPerBandComeFromTheSph() throws Exception {
        PdsProductFile p = new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeMipasL1(tmp.getRoot()));
        assertTrue(p.getSph() instanceof MipasL1SphRecord);
        MipasL1SphRecord sph = (MipasL1SphRecord) p.getSph();
        // Bands 0 to 4 follow the order a, ab, b, c, d of MIP_POINTS_PER_BAND.
        for (int band = 0; band < 5; band++) {
            assertEquals(SampleProducts.MIP_POINTS_PER_BAND[band], sph.getPointsPerBand(band));
        }
    }
}
