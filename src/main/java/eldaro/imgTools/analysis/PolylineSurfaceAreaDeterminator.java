/*
 * getArea() walks the slices from the first to the last key slice, skips those without a key ROI,
 * and pairs each key ROI with the previous one. Each pair becomes a band of triangles, with every
 * corner scaled to calibrated units by point().
 */
package eldaro.imgTools.analysis;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatPolygon;

import eldaro.imgTools.core.PolylineSurface;
import eldaro.imgTools.core.util.RoiUtilities;

/**
 * Area of the surface that a PolylineSurface's outlines span: the outlines of each pair of
 * neighbouring key slices, resampled to matching points, are joined by triangles whose areas are
 * summed in calibrated 3D space.
 */
public class PolylineSurfaceAreaDeterminator {

	private PolylineSurface surface;
	private Calibration calibration;

	public PolylineSurfaceAreaDeterminator(PolylineSurface surface, Calibration calibration) {
		this.surface = surface;
		this.calibration = calibration;
	}

	public double getArea() {
		double area = 0;
		// -1 means no earlier key ROI yet. With no key ROIs the loop runs from 0 to -1 and the
		// area is 0; a single key ROI also gives 0.
		int lowerSlice = -1;
		for (int z = surface.getStartSlice(); z <= surface.getEndSlice(); z++) {
			if (surface.getRoi(z) == null)
				continue;
			if (lowerSlice >= 0)
				area += getArea(surface.getRoi(lowerSlice), lowerSlice, surface.getRoi(z), z);
			lowerSlice = z;
		}
		return area;
	}

	private double getArea(Roi a, int za, Roi b, int zb) {
		FloatPolygon[] p = RoiUtilities.resampleToMatchingPoints(a, b);
		int n = p[0].npoints;
		double area = 0;
		// Area ROIs also join the last point back to the first (j wraps to 0); polylines leave
		// that segment out.
		int segments = a.isArea() ? n : n - 1;
		for (int i = 0; i < segments; i++) {
			int j = (i + 1) % n;
			double[] a0 = point(p[0], i, za), a1 = point(p[0], j, za), b0 = point(p[1], i, zb), b1 = point(p[1], j, zb);
			// The quad a0-a1-b1-b0 is split along the diagonal a0-b1.
			area += triangleArea(a0, a1, b1) + triangleArea(a0, b1, b0);
		}
		return area;
	}

	private double[] point(FloatPolygon p, int i, int z) {
		// The z coordinate is the slice number times pixelDepth, so neighbouring key slices lie
		// one voxel depth apart.
		return new double[] { p.xpoints[i] * calibration.pixelWidth, p.ypoints[i] * calibration.pixelHeight, z * calibration.pixelDepth };
	}

	private static double triangleArea(double[] p, double[] q, double[] r) {
		double ux = q[0] - p[0], uy = q[1] - p[1], uz = q[2] - p[2];
		double vx = r[0] - p[0], vy = r[1] - p[1], vz = r[2] - p[2];
		// Half the length of the cross product; for (0,0,0), (1,0,0), (0,1,0) the cross product is
		// (0,0,1), which gives 0.5.
		return Math.sqrt(Math.pow(uy * vz - uz * vy, 2) + Math.pow(uz * vx - ux * vz, 2) + Math.pow(ux * vy - uy * vx, 2)) / 2;
	}
}
