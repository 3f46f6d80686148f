/*
 * Builds contour data from a 7 by 7 grid with a peak of 10 in the middle and toggles the Soften3x3
 * and Soften5x5 boxes on one drawn instance. After each toggle, its surface is compared cell by
 * cell with a fresh instance whose boxes were set before its first draw. A second test checks that
 * the z range spans every array of the slice.
 */
package sama.gui.swing.plot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lt.selmera.chart.SurfaceChartDataModel;

import sama.gui.swing.plot.GraphManager;
import sama.gui.swing.plot.Variable;

/** The Soften3x3 and Soften5x5 boxes of a contour graph, ticked and unticked after it is drawn, and its z range. */
public class ContourGraphDataTest {

	/**
	 * Every instance built here shares this one manager.
	 */
	private static final GraphManager MANAGER = new GraphManager();

	/** 7 arrays of 7 values with a peak in the middle. */
	private static ContourGraphData contour(boolean soften3x3, boolean soften5x5) {
		Object[][] data = new Object[7][7];
		for (int x = 0; x < 7; x++)
			for (int y = 0; y < 7; y++)
				data[x][y] = new Double(x == 3 && y == 3 ? 10 : x * y % 4);
		ContourGraphData contour = new ContourGraphData("contour", MANAGER);
		contour.setSlice(new Variable("z", data));
		contour.setSoften3x3(soften3x3);
		contour.setSoften5x5(soften5x5);
		// Drawing once here means the later setter calls in the test act on a contour that has
		// already been drawn.
		contour.getContour();
		return contour;
	}

	private static void assertShows(ContourGraphData expected, ContourGraphData actual) {
		SurfaceChartDataModel e = (SurfaceChartDataModel) expected.getContour().getDataModel();
		SurfaceChartDataModel a = (SurfaceChartDataModel) actual.getContour().getDataModel();
		for (int x = 0; x < 7; x++)
			for (int y = 0; y < 7; y++)
				assertEquals(((Number) e.getZValueAt(x, y)).doubleValue(), ((Number) a.getZValueAt(x, y)).doubleValue(), 1e-12);
	}

	@Test
	public void theContourShowsTheDataSoftenedOnlyAsTheBoxesSay() {
		ContourGraphData contour = contour(false, false);
		contour.setSoften3x3(true);
		assertShows(contour(true, false), contour);
		// the contour graph re-adds the contour only when the data says its x selection changed
		assertTrue(contour.isXSelectionChange());
		// Ticking 5x5 while 3x3 is ticked must give the plain 5x5 result, so ticking one box
		// clears the other.
		contour.setSoften5x5(true);
		assertShows(contour(false, true), contour);
		contour.setSoften5x5(true);
		assertShows(contour(false, true), contour);
		contour.setSoften3x3(true);
		assertShows(contour(true, false), contour);
		contour.setSoften3x3(false);
		assertShows(contour(false, false), contour);
		contour.setSoften5x5(true);
		contour.setSoften5x5(false);
		assertShows(contour(false, false), contour);
	}

	@Test
	public void theZRangeCoversEveryArray() {
		ContourGraphData contour = new ContourGraphData("contour", MANAGER);
		contour.setSlice(new Variable("z", new Object[][] {{new Double(3), new Double(4)}, {new Double(5), new Double(6)}, {new Double(1), new Double(9)}}));
		// The maximum 9 and minimum 1 both come from the third array, so a range taken from the
		// first array alone would fail.
		assertEquals(9, contour.getZMaxValue(), 0);
		assertEquals(1, contour.getZMinValue(), 0);
	}
}
