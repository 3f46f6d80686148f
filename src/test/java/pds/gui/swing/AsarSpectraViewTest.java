/*
 * Opens an ASAR Wave Spectra View on the generated ASA_WVS_1P sample and compares the values in
 * its polar plot with the real parts the generator wrote. The plotted data and its grid are
 * private, so they are reached through reflection. They are compared as sets of distinct values,
 * not by position. The second test adds a second cross-spectra Dsd to the record selector's combo
 * model, selects it, and waits for the plotted data object to be replaced.
 */
package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static pds.gui.swing.ProductViewDriver.waitFor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pds.io.Dsd;
import sama.dataset.gui.swing.DataSetRecordPanel;
import sama.gui.plot.GriddedPolarGraphData;
import sama.gui.plot.PolarGraphCanvas;
import synerio.gui.swing.AsarWaveSpectraPanel;
import synerio.gui.swing.AsarWaveSpectraViewPanel;
import synerio.io.SampleProducts;

/** View > New ASAR Wave Spectra View on the ASA_WVS_1P sample. */
public class AsarSpectraViewTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void polarPlotHoldsTheRealPartOfTheFirstCrossSpectrum() throws Exception {
        ProductViewDriver w = new ProductViewDriver(SampleProducts.writeAsarWave(tmp.getRoot()));
        AsarWaveSpectraViewPanel view = w.openView("New ASAR Wave Spectra View", AsarWaveSpectraViewPanel.class);
        // The wait returns the canvas data once it is set, that is, once the first plot is drawn.
        assertEquals(realParts(1), shown(waitFor(() -> (GriddedPolarGraphData) DATA.get(view.getGraph()))));
    }

    /**
     * Another cross-spectra data set chosen in the record selector. The format has one per product, so the
     * second is the product's own read from its second record on, under another name.
     */
    @Test
    public void polarPlotFollowsTheDataSetChosenInTheRecordSelector() throws Exception {
        ProductViewDriver w = new ProductViewDriver(SampleProducts.writeAsarWave(tmp.newFolder()));
        AsarWaveSpectraViewPanel view = w.openView("New ASAR Wave Spectra View", AsarWaveSpectraViewPanel.class);
        AsarWaveSpectraPanel wsp = ProductViewDriver.find(view, AsarWaveSpectraPanel.class);
        Method plotting = DataSetRecordPanel.class.getDeclaredMethod("isPlotting");
        plotting.setAccessible(true);
        // Waits until the panel has stopped plotting, then keeps the current data object so a
        // later replacement shows by identity.
        Object before = waitFor(() -> !(Boolean) plotting.invoke(wsp) ? DATA.get(view.getGraph()) : null);
        JComboBox cb = ProductViewDriver.find(view, JComboBox.class, c -> c.getModel() instanceof PdsDocument.DsdComboBoxModel);
        PdsDocument.DsdComboBoxModel m = (PdsDocument.DsdComboBoxModel) cb.getModel();
        // second copies the first MDS shifted by one record: its offset is one record further and
        // it has one record fewer. Its record 1 is therefore the product's record 2.
        Dsd mds = m.getDsdAt(0), second = new Dsd(mds.getProduct());
        second.name = mds.name;
        second.offset = mds.offset + mds.dsrSize;
        second.dsrSize = mds.dsrSize;
        second.dsrCount = mds.dsrCount - 1;
        // getDataSet is called while the name is still the original's, and the name is changed
        // only afterwards.
        second.getDataSet();
        second.name = mds.name + " 2";
        ((DefaultListModel) m.getListModel()).addElement(second);
        SwingUtilities.invokeAndWait(() -> cb.setSelectedItem(m.getElementAt(1)));
        // The != test requires a new data object to be plotted, not the old one reused.
        GriddedPolarGraphData d = waitFor(() -> DATA.get(view.getGraph()) != before ? (GriddedPolarGraphData) DATA.get(view.getGraph()) : null);
        assertEquals(realParts(2), shown(d));
    }

    /**
     * Reflection handles for the canvas's plotted data and the grid values, resolved once. If
     * either field is missing, class setup fails with an AssertionError.
     */
    private static final Field DATA = field(PolarGraphCanvas.class, "data"), VALUES = field(GriddedPolarGraphData.class, "values");

    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** The values drawn, without 0: the unstored half of the directions, imaginary part <= 0. */
    private static TreeSet<Float> shown(GriddedPolarGraphData d) throws Exception {
        TreeSet<Float> shown = new TreeSet<>();
        // Every grid value goes into the set, so positions and repeats are lost; only which values
        // appear is compared.
        for (float[] row : (float[][]) VALUES.get(d)) for (float v : row) shown.add(v);
        shown.remove(0f);
        return shown;
    }

    private static TreeSet<Float> realParts(int record) {
        TreeSet<Float> stored = new TreeSet<>();
        // k runs over half of ASA_WL_BINS times ASA_DIR_BINS, the stored half. Each value is cast
        // to float because the plot holds floats.
        for (int k = 0; k < SampleProducts.ASA_WL_BINS * SampleProducts.ASA_DIR_BINS / 2; k++) stored.add((float) SampleProducts.asaReal(record, k));
        return stored;
    }
}
