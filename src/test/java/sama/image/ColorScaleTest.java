/*
 * Checks how each kind of colour scale turns values into colour indexes and colours: one-byte
 * grey, two- and four-byte grey, a grey range from statistics, complex magnitude, thermal, custom
 * and packed RGB. The last test moves a threshold and uses a registered listener to see which
 * change notice each action sends.
 */
package sama.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

public class ColorScaleTest {

    private static int rgb(Color c) { return c.getRGB(); }

    @Test
    public void oneByteGreyScaleMapsEachValueToItsOwnIndexFromBlackToWhite() {
        ColorScale s = ColorScale.newGreyScale(1, false);
        assertTrue(s.isDirectIndex());
        assertEquals(0, s.getColorIndex(0));
        // Masking with 0xff compares only the low eight bits of the returned index.
        assertEquals(200, s.getColorIndex(200) & 0xff);
        assertEquals(rgb(Color.black), s.getRGB(0));
        assertEquals(rgb(Color.white), s.getRGB(255));
        // linear between the five grey steps
        assertEquals(rgb(new Color(128, 128, 128)), s.getRGB(128));
    }

    @Test
    public void twoByteGreyScaleCompressesTheRangeOntoTheMap() {
        ColorScale s = ColorScale.newGreyScale(2, false);
        assertFalse(s.isDirectIndex());
        assertEquals(255, s.getColorIndex(65535) & 0xff);
        // Half of the 16-bit range, 32768, maps to index 128, the middle of the map.
        assertEquals(128, s.getColorIndex(32768) & 0xff);
    }

    @Test
    public void signedFourByteGreyScaleSpreadsTheFullRangeOverTheMap() {
        ColorScale s = ColorScale.newGreyScale(4, true);
        assertEquals(0, s.getColorIndex(Integer.MIN_VALUE));
        assertEquals(128, s.getColorIndex(0) & 0xff);
        assertEquals(255, s.getColorIndex(Integer.MAX_VALUE) & 0xff);
    }

    @Test
    public void statisticalGreyScaleSpansTwoStandardDeviations() {
        // A mean of 1000 and a standard deviation of 100 give the range 1000 - 2*100 = 800 to 1000
        // + 2*100 = 1200, and values outside it clamp to the end indexes.
        ColorScale s = ColorScale.newGreyScale(2, false, 1000.0, 100.0);
        assertEquals(800.0, s.getRange()[0], 0);
        assertEquals(1200.0, s.getRange()[1], 0);
        assertEquals(0, s.getColorIndex(700));
        assertEquals(255, s.getColorIndex(1300) & 0xff);
    }

    @Test
    public void complexScaleColoursByMagnitude() {
        ColorScale s = ColorScale.newComplexGreyScale(1, true);
        // real 3 in the high byte, imaginary -4 in the low byte: magnitude 5
        assertEquals(5, s.getColorIndex((3 << 8) | 0xfc));
    }

    @Test
    public void thermalScaleRunsFromBlueToRedAndClampsOutsideItsRange() {
        ColorScale s = ColorScale.newThermalScale(new double[] {0, 10});
        assertFalse(s.isIntegerValue());
        assertEquals(rgb(Color.blue), s.getRGB(0.0));
        assertEquals(rgb(Color.red), s.getRGB(10.0));
        assertEquals(rgb(Color.blue), s.getRGB(-5.0));
        assertEquals(rgb(Color.green), s.getRGB(5.0));
        // Threshold 2 sits at index 128, so its value is 128/255 of the range 0 to 10, about 5.02.
        assertEquals(10.0 * 128 / 255, s.getDoubleThresholdValue(2), 1e-9);
    }

    @Test
    public void customScaleUsesItsOwnColours() {
        Color[] table = { Color.white, Color.magenta };
        ColorScale s = ColorScale.newCustomScale(table, new double[] {0.5, 1.5});
        assertEquals(rgb(Color.white), s.getRGB(0.5));
        assertEquals(rgb(Color.magenta), s.getRGB(1.5));
    }

    @Test
    public void rgbScalePassesPackedColoursThrough() {
        ColorScale s = ColorScale.newRGBScale();
        assertTrue(s.isDirectRGB());
        assertFalse(ColorScale.newGreyScale(1, false).isDirectRGB());
        // The RGB scale returns the packed value with full alpha added, so 0x123456 becomes
        // 0xff123456.
        assertEquals(0xff123456, s.getRGB(0x123456));
    }

    @Test
    public void movingAThresholdIsLimitedByItsNeighboursAndReportedAsAMapChange() {
        ColorScale s = ColorScale.newGreyScale(1, false);
        // calls[0] counts scale updates and calls[1] counts colour map updates.
        final int[] calls = new int[2];
        s.addColoredObject(new Colored() {
            public ColorScale getColorScale() { return null; }
            public void updatedColorScale() { calls[0]++; }
            public void updatedColorMap() { calls[1]++; }
        });
        // thresholds of the five greys sit at 0, 64, 128, 191, 255
        assertEquals(64, s.getThresholdIndex(1));
        // Threshold 1 cannot move past its right-hand neighbour, threshold 2 at 128, so 200 is cut
        // down to 128.
        assertEquals(128, s.limitColorThreshold(1, 200));
        s.setColorThreshold(2, 100);
        assertEquals(100, s.getThresholdIndex(2));
        // Moving threshold 2 to 100 takes the middle grey with it, so value 100 now gets grey 128.
        assertEquals(rgb(new Color(128, 128, 128)), s.getRGB(100));
        assertEquals(100, s.getIntegerThresholdValue(2));
        // Moving a threshold notifies only the colour map listener, while setRange notifies the
        // scale listener.
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        s.setRange(new double[] {10, 50});
        assertEquals(1, calls[0]);
    }
}
