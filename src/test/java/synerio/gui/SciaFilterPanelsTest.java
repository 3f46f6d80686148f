/*
 * Builds the SCIAMACHY type and cluster filter panels on a sample product that is opened once for
 * the whole class. Each test drives a panel as a user would: it ticks the apply box, clicks list
 * rows, or calls the button listeners directly, then reads back the filter the panel builds.
 */
package synerio.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.gui.FilterPanelsTest;
import pds.io.PdsProductFile;

import sama.gui.ListComponent;

import synerio.io.SampleProducts;
import synerio.io.SciaClusterFilter;
import synerio.io.SciaTypeFilter;
import synerio.io.SynerioDataFormat;

/** The SCIAMACHY type and cluster panels of the Level 1c dialog on the sample product (needs a display). */
public class SciaFilterPanelsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opened by openSample before any test runs, and shared by every panel built here.
     */
    private static PdsProductFile product;

    @BeforeClass
    public static void openSample() throws Exception {
        product = new SynerioDataFormat("//formats/").openProduct(SampleProducts.writeSciaL1b(tmp.getRoot()));
    }

    /**
     * Each test ticks this box before reading getFilter. If the box is missing, the test stops
     * with an AssertionError rather than continuing.
     */
    private static Checkbox applyBox(Panel p) {
        for (Checkbox c : FilterPanelsTest.find(p, Checkbox.class)) if (c.getLabel().equals("Apply this filter")) return c;
        throw new AssertionError("no apply box");
    }

    /**
     * Calls every listener of every button whose trimmed label matches, as a click would. Labels
     * padded with spaces still match, and a label that matches no button does nothing.
     */
    private static void press(Panel p, String label) {
        for (Button b : FilterPanelsTest.find(p, Button.class))
            if (b.getLabel().trim().equals(label))
                for (ActionListener l : b.getActionListeners()) l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
    }

    @Test
    public void typePanelGivesTheTickedTypes() throws Exception {
        SciaTypeFilterPanel panel = new SciaTypeFilterPanel(product);
        ListComponent list = FilterPanelsTest.find(panel, ListComponent.class).get(0);
        FilterPanelsTest.tick(applyBox(panel));
        FilterPanelsTest.click(list, FilterPanelsTest.row(list, "limb"));
        FilterPanelsTest.click(list, FilterPanelsTest.row(list, "nadir"));   // highlighted at the start
        SciaTypeFilter f = (SciaTypeFilter) panel.getFilter();
        assertTrue(f.isLimb());
        assertTrue(f.isNadir());
    }

    @Test
    public void clusterPanelStartsWithAllClustersAndSelectNoneClearsThem() {
        SciaClusterFilterPanel panel = new SciaClusterFilterPanel(product);
        FilterPanelsTest.tick(applyBox(panel));
        SciaClusterFilter f = (SciaClusterFilter) panel.getFilter();
        // A fresh panel gives all 64 clusters once the filter is applied.
        assertEquals(64, f.getClus_array().length);
        assertEquals(5, f.getType());

        press(panel, "Select None");
        assertArrayEquals(new int[0], ((SciaClusterFilter) panel.getFilter()).getClus_array());
    }

    @Test
    public void allClustersFilterReadsTheAllListWhileANadirListIsShown() {
        SciaClusterFilterPanel panel = new SciaClusterFilterPanel(product);
        FilterPanelsTest.tick(applyBox(panel));
        press(panel, "View Nadir Clusters");
        press(panel, "Select None");
        // Select None, pressed while the nadir list is shown, leaves the filter at all 64
        // clusters. The filter is built from the list of all clusters.
        assertEquals(64, ((SciaClusterFilter) panel.getFilter()).getClus_array().length);
    }
}
