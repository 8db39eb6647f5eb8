/*
 * Checks the area that PolylineSurfaceAreaDeterminator gives for a PolylineSurface built from
 * identical vertical polylines on several key slices, in pixels and under a scaled Calibration.
 */
package eldaro.imgTools.analysis;

import static org.junit.Assert.assertEquals;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.measure.Calibration;

import org.junit.Test;

import eldaro.imgTools.core.PolylineSurface;

public class PolylineSurfaceAreaDeterminatorTest {

	static Roi line() {
		// A polyline at x = 10 from y = 5 to y = 25, so 20 pixels long.
		return new PolygonRoi(new float[] { 10, 10 }, new float[] { 5, 25 }, Roi.POLYLINE);
	}

	@Test
	public void aVerticalWallHasItsLengthTimesItsHeight() {
		PolylineSurface wall = new PolylineSurface("wall");
		wall.addRoi(2, line());
		wall.addRoi(4, line());
		wall.addRoi(7, line());
		// Key slices 2 to 7 span a height of 5, so the wall is 20 × 5 = 100.
		assertEquals(20 * 5, new PolylineSurfaceAreaDeterminator(wall, new Calibration()).getArea(), 1e-6);
		Calibration calibration = new Calibration();
		calibration.pixelWidth = 3;
		calibration.pixelHeight = 0.5;
		calibration.pixelDepth = 2;
		// Only y varies along the line, so its length scales by pixelHeight 0.5 to 10 and the
		// height by pixelDepth 2 to 10, and the x scale of 3 does not enter.
		assertEquals(10 * 10, new PolylineSurfaceAreaDeterminator(wall, calibration).getArea(), 1e-6);
	}

	@Test
	public void aSingleKeySliceSpansNoArea() {
		PolylineSurface s = new PolylineSurface("s");
		s.addRoi(3, line());
		// With one key slice the height is zero.
		assertEquals(0, new PolylineSurfaceAreaDeterminator(s, new Calibration()).getArea(), 0);
	}
}
