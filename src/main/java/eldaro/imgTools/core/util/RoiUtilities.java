package eldaro.imgTools.core.util;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Static helpers on ROIs.
 */
public class RoiUtilities {

	/**
	 * Adds a copy of the ROI to the image's overlay, drawn in the given colour (the ROI's own where
	 * null), so that later changes to the ROI leave the overlay alone.
	 */
	public static void fixRoiAsOverlay(Roi roi, ImagePlus imp, Color color) {
		Roi copy = (Roi) roi.clone();
		if (color != null)
			copy.setStrokeColor(color);
		// A new PolygonRoi redraws its image the first time it is drawn, which fails where ImageJ
		// draws an overlay without its image (ImageProcessor.drawOverlay); that first time is now.
		copy.setImage(imp);
		copy.drawOverlay(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
		copy.setImage(null);
		// An overlay is created only when the image has none, so earlier overlay entries are kept.
		if (imp.getOverlay() == null)
			imp.setOverlay(new Overlay());
		imp.getOverlay().add(copy);
	}

	/**
	 * The area both ROIs cover; null when either is null.
	 */
	public static Roi intersect(Roi a, Roi b) {
		if (a == null || b == null)
			return null;
		return new ShapeRoi(a).and(new ShapeRoi(b));
	}

	/**
	 * The area either ROI covers; with a null ROI the other one.
	 */
	public static Roi union(Roi a, Roi b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new ShapeRoi(a).or(new ShapeRoi(b));
	}

	/**
	 * Number of pixels inside the ROI; 0 for null.
	 */
	public static int getPixelCountOfRoi(Roi roi) {
		// Empty bounds give 0 before any mask is asked for.
		if (roi == null || roi.getBounds().width == 0 || roi.getBounds().height == 0)
			return 0;
		ImageProcessor mask = roi.getMask();
		// A rectangle in ImageJ has no mask, so every pixel in its bounds counts.
		if (mask == null)
			return roi.getBounds().width * roi.getBounds().height;
		int count = 0;
		for (int i = 0; i < mask.getPixelCount(); i++)
			if (mask.get(i) != 0)
				count++;
		return count;
	}

	/**
	 * Both outlines resampled to the same number of points, evenly spaced along each one's length
	 * (the closing edge included for area ROIs): about one point per pixel of the longer outline.
	 */
	public static FloatPolygon[] resampleToMatchingPoints(Roi a, Roi b) {
		// n is at least either outline's point count and at least the longer length rounded up.
		// For example, a 4-point square of side 10 (length 40) and a 30-point outline of length
		// 31.4 give n = 40.
		int n = Math.max(Math.max(a.getFloatPolygon().npoints, b.getFloatPolygon().npoints),
				(int) Math.ceil(Math.max(a.getLength(), b.getLength())));
		return new FloatPolygon[] { resample(a, n), resample(b, n) };
	}

	private static FloatPolygon resample(Roi roi, int n) {
		FloatPolygon p = roi.getFloatPolygon();
		boolean closed = roi.isArea();
		// For area ROIs the closing edge from the last point back to the first counts too.
		int segments = closed ? p.npoints : p.npoints - 1;
		// cumulative[k] is the outline length up to point k.
		double[] cumulative = new double[segments + 1];
		for (int i = 0; i < segments; i++) {
			int j = (i + 1) % p.npoints;
			cumulative[i + 1] = cumulative[i] + Math.hypot(p.xpoints[j] - p.xpoints[i], p.ypoints[j] - p.ypoints[i]);
		}
		// A closed loop spreads n points over its full length, so the start is not repeated. An
		// open line uses n - 1 gaps, so both ends are hit; max keeps n = 1 from dividing by 0. For
		// example, an open length of 10 with n = 11 gives a step of 1.
		double step = cumulative[segments] / (closed ? n : Math.max(n - 1, 1));
		FloatPolygon result = new FloatPolygon();
		int i = 0;
		for (int k = 0; k < n; k++) {
			double position = k * step;
			// i only moves forward, because the positions grow with k.
			while (i < segments - 1 && cumulative[i + 1] < position)
				i++;
			// A single-point outline or a zero-length segment has nothing to interpolate, so its
			// point is taken as is.
			if (segments < 1 || cumulative[i + 1] == cumulative[i]) {
				result.addPoint(p.xpoints[i], p.ypoints[i]);
				continue;
			}
			int j = (i + 1) % p.npoints;
			// min keeps rounding at the end of the outline within the segment.
			double f = Math.min(1, (position - cumulative[i]) / (cumulative[i + 1] - cumulative[i]));
			result.addPoint(p.xpoints[i] + f * (p.xpoints[j] - p.xpoints[i]), p.ypoints[i] + f * (p.ypoints[j] - p.ypoints[i]));
		}
		return result;
	}
}
