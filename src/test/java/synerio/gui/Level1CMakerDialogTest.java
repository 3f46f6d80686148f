/*
 * Tests the static Level1CMakerDialog.buildFilters, which combines the dialog's filters and an
 * optional calibration filter into the array that SciaL1CMaker takes. It checks three things. A
 * category filter decides which states the maker turns into granules. A cluster group is replaced
 * by its member filters in order, null entries are dropped, and the calibration filter goes last.
 * Two combinations of settings are refused with IllegalArgumentException.
 */
package synerio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.PdsProductFile;
import pds.io.ProductFilter;
import synerio.io.SciaCalibrationFilter;
import synerio.io.SciaCategoryFilter;
import synerio.io.SciaClusterFilter;
import synerio.io.SampleProducts;
import synerio.io.SciaGroupClusterFilter;
import synerio.io.SciaL1CMaker;
import synerio.io.SciaOptionsFilter;
import synerio.io.SynerioDataFormat;

public class Level1CMakerDialogTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void categoryFilterSelectsTheStatesTheMakerExports() throws Exception {
        PdsProductFile p = new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
        // Every sample state is written with category SCI_MEAS_CAT, so any other category matches
        // no state.
        int other = SampleProducts.SCI_MEAS_CAT + 1;

        ProductFilter[] all = Level1CMakerDialog.buildFilters(new ProductFilter[] {
            new SciaCategoryFilter(new int[] {SampleProducts.SCI_MEAS_CAT})}, null);
        ProductFilter[] none = Level1CMakerDialog.buildFilters(new ProductFilter[] {
            new SciaCategoryFilter(new int[] {other})}, null);

        // Both sample states carry the selected category, so all 2 become granules.
        assertEquals(SampleProducts.SCI_STATES, new SciaL1CMaker(p, all).getGranules().length);
        assertEquals(0, new SciaL1CMaker(p, none).getGranules().length);
    }

    @Test
    public void clusterGroupIsHandedOnAsItsTypedMembersAndNullsAreDropped() {
        SciaGroupClusterFilter group = new SciaGroupClusterFilter();
        SciaClusterFilter nadir = new SciaClusterFilter(new int[] {1, 2}, 0);
        SciaClusterFilter limb = new SciaClusterFilter(new int[] {3}, 1);
        group.addClusterFilter(nadir);
        group.addClusterFilter(limb);
        SciaOptionsFilter options = new SciaOptionsFilter(true, false);
        SciaCalibrationFilter cal = new SciaCalibrationFilter(new int[] {5, 6});

        ProductFilter[] f = Level1CMakerDialog.buildFilters(
            new ProductFilter[] {null, group, options}, cal);

        // The null entry is gone and the group counts as its two members: 2 clusters + options +
        // calibration = 4.
        assertEquals(4, f.length);
        assertSame(nadir, f[0]);
        assertSame(limb, f[1]);
        assertSame(options, f[2]);
        assertSame(cal, f[3]);
    }

    @Test
    public void polarisationWithoutSpectralCalibrationIsRefused() {
        try {
            // The refusal is recognised by the word Spectral in its message, not by the
            // calibration numbers passed.
            Level1CMakerDialog.buildFilters(new ProductFilter[0], new SciaCalibrationFilter(new int[] {0, 6}));
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().indexOf("Spectral") >= 0);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void moreThanFiveCategoriesAreRefused() {
        Level1CMakerDialog.buildFilters(
            new ProductFilter[] {new SciaCategoryFilter(new int[] {1, 2, 3, 4, 5, 6})}, null);
    }
}
