/*
 * Opens the written sample, takes its tie-point ADS as a GeographicTiePointDataSet and checks
 * interpolatedLocation both on a tie point and inside a cell against the sample's own latitude and
 * longitude.
 */
package sama.dataset;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.dataset.geo.GeoLocation;
import synerio.io.SampleProducts;
import synerio.io.SynerioDataFormat;

public class GeographicTiePointDataSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pixelsRightOfTheFirstTieColumnUseTheirOwnCell() throws Exception {
        GeographicTiePointDataSet tie = (GeographicTiePointDataSet) new SynerioDataFormat("//formats/")
            .openProduct(SampleProducts.writeMerisL1b(tmp.getRoot(), SampleProducts.REF_DOC))
            .getAds(SampleProducts.MER_TIE_ADS);
        // pixels from 1: tie columns at 1, 5, 9 and tie rows at lines 1 and 4
        GeoLocation corner = (GeoLocation) tie.interpolatedLocation(9, 4);
        assertEquals(SampleProducts.merLatitude(1, 2), corner.getLatitude().doubleValue(), 1e-6);
        assertEquals(SampleProducts.merLongitude(1, 2), corner.getLongitude().doubleValue(), 1e-6);
        // a third of the way down, half way across the cell of tie columns 0 and 1
        GeoLocation between = (GeoLocation) tie.interpolatedLocation(3, 2);
        assertEquals(SampleProducts.merLatitude(0, 0) + 1.0 / 3, between.getLatitude().doubleValue(), 0.01);
        assertEquals(SampleProducts.merLongitude(0, 0) + 0.5, between.getLongitude().doubleValue(), 0.01);
    }
}
