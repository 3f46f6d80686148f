/*
 * Checks the linear mapping of MathAxisMapper and the marks of LogAxisMapper. It also checks
 * listener calls on a mapping or range change, and where SimpleProjector2D places normalized
 * points in a screen rectangle. Each test builds its own objects, so no state is shared.
 */
package lt.selmera.chart;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;

import lt.selmera.chart.chart2D.PlaneMapper2D;
import lt.selmera.chart.chart2D.Point2D;
import lt.selmera.chart.chart2D.SimpleProjector2D;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;

import org.junit.Test;

/**
 * Axis mapping to normalized values, ranges and their events, and the projection of normalized
 * points to the screen.
 */
public class AxisMappingTest {

    @Test
    public void mathMapperRoundsItsRangeOutwardAndMapsLinearly() {
        // 0.3 to 9.7 widens to 0 to 10, so 5 maps to 0.5 and 10 to 1; mapBack(0.25) gives 0 + 0.25
        // * 10 = 2.5.
        MathAxisMapper mapper = new MathAxisMapper(0.3, 9.7);
        assertEquals(0.0, mapper.map(0.0), 1e-9);
        assertEquals(0.5, mapper.map(5.0), 1e-9);
        assertEquals(1.0, mapper.map(10.0), 1e-9);
        assertEquals(2.5, ((Double) mapper.mapBack(0.25)).doubleValue(), 1e-9);
    }

    @Test
    public void logMapperLabelsItsMarksWithTheirPowersOfTen() {
        AxisScale scale = new LogAxisMapper(1, 1000).getScale();
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < scale.getMarkCount(); i++) {
            labels.append(scale.getLabelAt(i)).append(' ');
        }
        // One mark for each power of ten from 1 to 1000, four in all, labelled in Double's string
        // form.
        assertEquals("1.0 1.0E1 1.0E2 1.0E3 ", labels.toString());
    }

    @Test
    public void mappingChangeIsSentToListeners() {
        MathAxisMapper mapper = new MathAxisMapper(0, 10);
        final int[] calls = new int[1];
        mapper.addListener(new AxisMapperListener() {
            public void mappingChanged(AxisMapper m) {
                calls[0]++;
            }
        });
        // One setRange call gives exactly one notification, and the new range applies at once: 50
        // in 0 to 100 maps to 0.5.
        mapper.setRange(0, 100);
        assertEquals(1, calls[0]);
        assertEquals(0.5, mapper.map(50.0), 1e-9);
    }

    @Test
    public void rangeEventsTellAMoveFromAResizeAndAdjustingChanges() {
        SimpleAxisMapperRange range = new SimpleAxisMapperRange();
        final StringBuffer events = new StringBuffer();
        range.addListener(new AxisMapperRangeListener() {
            public void rangeShifted(AxisMapperRange r) {
                events.append("shifted ");
            }

            public void rangeChanged(AxisMapperRange r) {
                events.append("changed ");
            }

            public void rangeAdjusting(AxisMapperRange r) {
                events.append("adjusting ");
            }
        });
        // Setting 0.25 to 0.5 changes the extent. Moving to 0.5 to 0.75 keeps the 0.25 extent, so
        // it is a shift. The first true fires adjusting, the repeated true fires nothing, and
        // false fires adjusting again. The 0.9 minimum is pulled back to 0.75, a shift ending at
        // 1.0.
        range.setRange(0.25, 0.5);
        range.setRange(0.5, 0.75);
        range.setIsAdjusting(true);
        range.setIsAdjusting(true);
        range.setIsAdjusting(false);
        // A minimum past the end is moved back so the extent still fits.
        range.setMinimum(0.9);
        assertEquals("changed shifted adjusting adjusting shifted ", events.toString());
        assertEquals(0.75, range.getMinimum(), 1e-9);
        assertEquals(1.0, range.getMaximum(), 1e-9);
    }

    @Test
    public void normalizedPointsSpanTheProjectionAreaWithYUpwards() {
        SimpleProjector2D projector = new SimpleProjector2D();
        projector.setProjectionArea(new Rectangle(10, 20, 100, 50));
        // prepare is called after the area is set and before any projection.
        projector.prepare();
        PlaneMapper2D plane = new PlaneMapper2D();

        // The area spans x 10 to 110 and y 20 to 70 with y upward, so (0,0) is (10,70), (1,1) is
        // (110,20), and (0.5,0.5) is (10+50, 70-25) = (60,45).
        assertEquals(new Point(10, 70), projector.project(plane.map(0, 0)));
        assertEquals(new Point(110, 20), projector.project(plane.map(1, 1)));
        assertEquals(new Point(60, 45), projector.project(new Point2D(0.5, 0.5)));
    }
}
