/*
 * Drives the Surface Manager's Statistics button and Analysis menu on the base class's stack. The
 * stack's gray value at (x, y) is x + y, so the means can be checked. It checks wall areas,
 * slice-by-slice gray values, areas and perimeters, a column layout of them, fitted aspect ratios
 * with their labels, and the plot along a polyline.
 */
package eldaro.imgTools.gui;

import static eldaro.imgTools.TestSupport.chooseMenuItem;
import static eldaro.imgTools.TestSupport.onEdt;
import static eldaro.imgTools.TestSupport.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.measure.ResultsTable;

import org.junit.Test;

/**
 * The Statistics button and the Analysis menu.
 */
public class MeasurementTest extends SurfaceManagerTestBase {

	@Test
	public void statisticsGiveAreasAndGrayValuesPerSlice() {
		// The calibration scales lengths by 0.5 and heights by 3.
		imp.getCalibration().pixelWidth = 0.5;
		imp.getCalibration().pixelHeight = 0.5;
		imp.getCalibration().pixelDepth = 3;
		addSurface(1, square(10, 10, 20), 5, square(10, 10, 20));
		// a row left in the Results table by an earlier measurement
		ResultsTable.getResultsTable().incrementCounter();
		ResultsTable.getResultsTable().addValue("Perim.", 1);
		release(sm.btnPrintStatistics);

		ResultsTable areas = ResultsTable.getResultsTable("Surface statistics");
		// The square's perimeter 80 times the 4-slice span gives 320 pixels²; calibrated, 40 · 12
		// gives 480.
		assertEquals(80 * 4, areas.getValue("Area / pixels^2", 0), 1e-6);
		// The column name is matched exactly as the code writes it.
		assertEquals(40 * 12, areas.getValue("Area / " + imp.getCalibration().getUnit() + "^2)", 0), 1e-6);
		ResultsTable slices = ResultsTable.getResultsTable("Average gray value Slice by Slice");
		assertEquals(8, slices.size());
		// the square covers x and y from 10 to 29, so its mean of x + y is 39
		assertEquals(39, slices.getValue("mean", 2), 1e-6);
		// 20 · 20 pixels at 0.5 · 0.5 give 100.
		assertEquals(100, slices.getValue("area", 2), 1e-6);
		// The row at index 6 has zero area.
		assertEquals(0, slices.getValue("area", 6), 1e-6);
		// ImageJ's perimeter of a traced square cuts each of its corners
		assertEquals((80 - 4 * (2 - Math.sqrt(2))) / 2, slices.getValue("Perimeter", 0), 1e-6);

		onEdt(() -> sm.doSliceBySliceStatistics_columns());
		ResultsTable columns = sm.getSliceBySliceResultsTable();
		assertEquals(39, columns.getValue("S0_mean", 4), 1e-6);
		// A row past the end of the column holds an empty string.
		assertEquals("", columns.getStringValue("S0_mean", 5));
	}

	@Test
	public void aspectRatiosOfTheSurfacesOnTheShownSliceAreFittedAndDrawn() {
		addSurface(2, new PolygonRoi(new float[] { 10, 50, 50, 10 }, new float[] { 10, 10, 20, 20 }, Roi.POLYGON), 2, null);
		addSurface(6, square(10, 40, 20), 6, null);
		// Without extrapolation the surface keyed on slice 6 has nothing on slice 2, so only one
		// surface is fitted.
		onEdt(() -> sm.chckbxAllowExtrapolation.setSelected(false));
		slice(2);
		chooseMenuItem(sm, "Analyse aspect ratio on a single slice");
		ResultsTable results = ResultsTable.getResultsTable();
		assertEquals(1, results.size());
		// The 40 × 10 rectangle fits with an aspect ratio of 4.
		assertEquals(4, results.getValue("AR", 0), 0.01);
		// The label is the last overlay element.
		TextRoi label = (TextRoi) imp.getOverlay().get(imp.getOverlay().size() - 1);
		assertTrue(label.getText().startsWith("S0, AR: 4."));
	}

	@Test
	public void theSignalAlongTheSurfaceOutlineIsPlotted() {
		addSurface(3, new PolygonRoi(new float[] { 10, 60 }, new float[] { 20, 20 }, Roi.POLYLINE), 3, null);
		chooseMenuItem(sm, "Analyse signal along line");
		assertNotNull(WindowManager.getImage("Plot of stack"));
	}
}
