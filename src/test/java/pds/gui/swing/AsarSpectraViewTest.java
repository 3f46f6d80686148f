package pds.gui.swing;

import static org.junit.Assert.assertEquals;
import static pds.gui.swing.ProductViewDriver.waitFor;

import java.lang.reflect.Field;
import java.util.TreeSet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sama.gui.plot.GriddedPolarGraphData;
import sama.gui.plot.PolarGraphCanvas;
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
        Field f = PolarGraphCanvas.class.getDeclaredField("data"), g = GriddedPolarGraphData.class.getDeclaredField("values");
        f.setAccessible(true);
        g.setAccessible(true);
        GriddedPolarGraphData d = waitFor(() -> (GriddedPolarGraphData) f.get(view.getGraph()));
        TreeSet<Float> shown = new TreeSet<>(), stored = new TreeSet<>();
        for (float[] row : (float[][]) g.get(d)) for (float v : row) shown.add(v);
        for (int k = 0; k < SampleProducts.ASA_WL_BINS * SampleProducts.ASA_DIR_BINS / 2; k++) stored.add((float) SampleProducts.asaReal(1, k));
        shown.remove(0f); // the unstored half of the directions, imaginary part <= 0
        assertEquals(stored, shown);
    }
}
