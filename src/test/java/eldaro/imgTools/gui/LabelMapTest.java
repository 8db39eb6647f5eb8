/*
 * Drives the Surface Manager from SurfaceManagerTestBase through its label map menu items. It
 * imports a label stack as surfaces and exports them back as a float label map. It also tables
 * volumes and slice-by-slice connectedness, and burns every surface into an RGB overlay image
 * whose pixels are checked against the stack's gray values.
 */
package eldaro.imgTools.gui;

import static eldaro.imgTools.TestSupport.answerNextDialog;
import static eldaro.imgTools.TestSupport.chooseMenuItem;
import static eldaro.imgTools.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.ResultsTable;

import org.junit.Test;

import eldaro.imgTools.TestSupport;

/**
 * Label maps, volumes, connectedness and the overlay image.
 */
public class LabelMapTest extends SurfaceManagerTestBase {

	/**
	 * Waits until the manager tracks the shown label stack, so the import reads that stack.
	 */
	void importLabelStack() {
		ImagePlus labels = TestSupport.labelStack();
		labels.show();
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == labels);
		chooseMenuItem(sm, "Import label map");
	}

	@Test
	public void aLabelMapBecomesSurfacesAndIsExportedBack() {
		// A surface made before the import keeps index 0.
		addSurface(1, square(60, 50, 10), 1, null);
		importLabelStack();
		// The two labels are added after the existing surface.
		assertEquals(3, sm.length());
		assertEquals(new java.awt.Rectangle(60, 50, 10, 10), sm.getSurface(0).getRoi(1).getBounds());
		assertNull(sm.getSurface(0).getRoi(2));
		// Imported titles carry no volume.
		assertEquals("Label 2", sm.getSurface(2).getTitle());
		assertEquals(new java.awt.Rectangle(10, 10, 20, 20), sm.getSurface(1).getRoi(3).getBounds());
		assertNotNull(sm.getSurface(2).getRoi(2));
		assertNull(sm.getSurface(2).getRoi(3));

		// The export paints each surface with its 1-based index: the earlier square gives 1, label
		// 2 gives 3 and label 1 gives 2.
		chooseMenuItem(sm, "Export label map");
		ImagePlus exported = WindowManager.getImage("LabelMap");
		assertEquals(ImagePlus.GRAY32, exported.getType());
		exported.setSlice(1);
		assertEquals(1, exported.getProcessor().getf(65, 55), 0);
		exported.setSlice(2);
		assertEquals(3, exported.getProcessor().getf(35, 15), 0);
		assertEquals(2, exported.getProcessor().getf(29, 29), 0);
		exported.setSlice(3);
		// Label 2 has no ROI on slice 3, so the point is 0 there.
		assertEquals(0, exported.getProcessor().getf(35, 15), 0);
	}

	@Test
	public void volumesOfTheSurfacesAreTabled() {
		importLabelStack();
		// pixelDepth 2 doubles each volume.
		sm.getCurrentImagePlus().getCalibration().pixelDepth = 2;
		// Confirms the dialog that the analysis opens.
		answerNextDialog(d -> click(d, "OK"));
		chooseMenuItem(sm, "Analyse volumes");
		ResultsTable rt = ResultsTable.getResultsTable("Label particle analysis of LabelMap");
		// Label 1 has 400 pixels on 3 slices and label 2 on 2, each times depth 2.
		assertEquals(400 * 3 * 2, rt.getValue("AREA_VOLUME", 0), 0);
		assertEquals(400 * 2 * 2, rt.getValue("AREA_VOLUME", 1), 0);
	}

	@Test
	public void connectednessIsCountedOnEachSlice() {
		addSurface(1, square(10, 10, 20), 2, new PolygonRoi(new float[] { 10, 20, 30, 30, 20, 10 }, new float[] { 10, 5, 10, 30, 35, 30 }, Roi.POLYGON));
		addSurface(1, square(30, 10, 20), 1, null);
		// added with no outline drawn
		addSurface(1, null, 1, null);
		// Runs on the event dispatch thread like a menu action.
		TestSupport.onEdt(() -> sm.doConnectednessSliceBySliceStatistics());
		ResultsTable rt = ResultsTable.getResultsTable("Connectedness slice by slice");
		assertEquals(8, rt.size());
		// In row 0 the first surface touches the second square at x = 30; in row 1 it has no
		// neighbour.
		assertEquals(1, rt.getValue("NumNeighbors_S0", 0), 0);
		assertEquals(0, rt.getValue("NumNeighbors_S0", 1), 0);
		// The square has 4 points and the polygon 6.
		assertEquals(4, rt.getValue("NumPolygonPoints_S0", 0), 0);
		assertEquals(6, rt.getValue("NumPolygonPoints_S0", 1), 0);
		// A 20 × 20 square has area 400 and perimeter 80.
		assertEquals(400, rt.getValue("Area_S0", 0), 0);
		assertEquals(80, rt.getValue("Perimeter_S0", 0), 1e-6);
		// The surface added with no outline has no points.
		assertEquals(0, rt.getValue("NumPolygonPoints_S2", 0), 0);
	}

	@Test
	public void theOverlayImageHasEverySurfaceBurntIn() {
		addSurface(2, 6);
		chooseMenuItem(sm, "Export overlay image");
		ImagePlus overlayImage = WindowManager.getCurrentImage();
		assertEquals(ImagePlus.COLOR_RGB, overlayImage.getType());
		assertEquals(8, overlayImage.getNSlices());
		overlayImage.setSlice(4);
		// the stack's gray value x + y, burnt over by the outline between x = 20 and 40
		assertEquals(0x2d2d2d, overlayImage.getProcessor().get(25, 20) & 0xffffff);
		// (30, 10) lies on the outline, so it does not keep its gray value of 40.
		assertNotEquals(0x282828, overlayImage.getProcessor().get(30, 10) & 0xffffff);

		// without extrapolation slice 1 has no outline and keeps its gray values
		overlayImage.close();
		// Closing the overlay image must return the manager to the test stack before the box is
		// changed.
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == imp);
		TestSupport.onEdt(() -> sm.chckbxAllowExtrapolation.setSelected(false));
		chooseMenuItem(sm, "Export overlay image");
		ImagePlus withoutExtrapolation = WindowManager.getCurrentImage();
		assertNotEquals(imp, withoutExtrapolation);
		withoutExtrapolation.setSlice(1);
		// 20 + 10 = 30 gives gray 0x1e in each channel.
		assertEquals(0x1e1e1e, withoutExtrapolation.getProcessor().get(20, 10) & 0xffffff);
		withoutExtrapolation.setSlice(2);
		assertNotEquals(0x1e1e1e, withoutExtrapolation.getProcessor().get(20, 10) & 0xffffff);
	}
}
