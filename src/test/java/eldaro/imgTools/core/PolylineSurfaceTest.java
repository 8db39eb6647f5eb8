/*
 * Checks how PolylineSurface fills the slices between its key slices by interpolating their ROIs.
 * It also checks that the ROI type is kept, and that slices outside the key slices are empty
 * unless extrapolation is asked for.
 */
package eldaro.imgTools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Rectangle;

import org.junit.Test;

public class PolylineSurfaceTest {

	static Roi line(float x1, float x2, float y, int type) {
		// A horizontal two-point ROI at height y, of the given ImageJ type.
		return new PolygonRoi(new float[] { x1, x2 }, new float[] { y, y }, type);
	}

	@Test
	public void slicesBetweenKeySlicesAreInterpolatedInProportion() {
		PolylineSurface s = new PolylineSurface("s");
		Roi first = new PolygonRoi(new float[] { 0, 40, 40, 0 }, new float[] { 0, 0, 40, 40 }, Roi.POLYGON);
		s.addRoi(2, first);
		s.addRoi(6, new PolygonRoi(new float[] { 40, 60, 60, 40 }, new float[] { 20, 20, 40, 40 }, Roi.POLYGON));
		// A key slice gives back the very ROI that was stored.
		assertSame(first, s.getInterpolatedRoi(2));
		Roi quarter = s.getInterpolatedRoi(3);
		assertEquals(Roi.POLYGON, quarter.getType());
		// Slice 3 is a quarter of the way from 2 to 6, so each coordinate moves a quarter: x 0→40
		// gives 10 and 40→60 gives 45, y 0→20 gives 5 and 40 stays 40, giving bounds 10, 5, 35,
		// 35.
		assertEquals(new Rectangle(10, 5, 35, 35), quarter.getBounds());
		// Halfway, x runs from 20 to 50 and y from 10 to 40.
		assertEquals(new Rectangle(20, 10, 30, 30), s.getInterpolatedRoi(4).getBounds());
	}

	@Test
	public void polylinesStayPolylinesAndOutsideTheKeySlicesOnlyExtrapolationShowsTheNearest() {
		PolylineSurface s = new PolylineSurface("s");
		s.addRoi(1, line(0, 10, 0, Roi.POLYLINE));
		s.addRoi(3, line(0, 30, 20, Roi.POLYLINE));
		Roi middle = s.getInterpolatedRoi(2);
		assertEquals(Roi.POLYLINE, middle.getType());
		// Lengths 10 and 30 average to 20, and heights 0 and 20 give 10.
		assertEquals(20, middle.getLength(), 1e-6);
		assertEquals(10, middle.getBounds().y);
		// The one-argument call gives null past the last key slice, as the call with false does
		// before the first.
		assertNull(s.getInterpolatedRoi(4));
		assertNull(s.getInterpolatedRoi(0, false));
		assertEquals(30, s.getInterpolatedRoi(4, true).getLength(), 1e-6);
		assertEquals(10, s.getInterpolatedRoi(0, true).getLength(), 1e-6);
		s.removeRoi(3);
		// Once slice 3 is removed only slice 1 is left, so there is nothing to interpolate on
		// slice 2 and the surface ends at 1.
		assertNull(s.getInterpolatedRoi(2));
		assertEquals(1, s.getEndSlice());
	}
}
