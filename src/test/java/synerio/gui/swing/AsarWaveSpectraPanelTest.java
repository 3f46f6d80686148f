package synerio.gui.swing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsarWaveSpectraPanelTest {

    private static final float[][] RE = {{3f, 1f}, {3f, 1f}};
    private static final float[][] IM = {{4f, -1f}, {-4f, 1f}};

    @Test
    public void directionalTypeKeepsTheRealPartWhereTheImaginaryPartIsPositive() {
        float[][] s = AsarWaveSpectraPanel.combine(RE, IM, 4);
        assertEquals(3f, s[0][0], 0f);
        assertEquals(0f, s[0][1], 0f);
        assertEquals(0f, s[1][0], 0f);
        assertEquals(1f, s[1][1], 0f);
    }

    @Test
    public void modulusAndPhaseCombineBothParts() {
        assertEquals(5f, AsarWaveSpectraPanel.combine(RE, IM, 2)[0][0], 1e-6f);
        assertEquals(-45f, AsarWaveSpectraPanel.combine(RE, IM, 3)[0][1], 1e-4f);
    }
}
