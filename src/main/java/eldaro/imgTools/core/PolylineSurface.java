package eldaro.imgTools.core;

import ij.gui.PointRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

import eldaro.imgTools.core.util.RoiUtilities;

/**
 * A titled set of key ROIs, one per slice (slices count from 1). The slices between two key
 * slices get an outline interpolated between them.
 */
public class PolylineSurface {

	private String title;

	/** null: ImageJ's default colour */
	public Color lineColor = null;

	/** null: no fill */
	public Color fillColor = null;

	/**
	 * Sorted by slice, which floor/ceiling lookups and first/last key rely on. One ROI per slice.
	 */
	private TreeMap<Integer, Roi> keyRois = new TreeMap<Integer, Roi>();

	public PolylineSurface(String title) {
		this.title = title;
	}

	/**
	 * An independent working copy: editing it leaves the original alone.
	 */
	public PolylineSurface(PolylineSurface other) {
		this(other.title);
		lineColor = other.lineColor;
		fillColor = other.fillColor;
		for (Map.Entry<Integer, Roi> e : other.keyRois.entrySet())
			keyRois.put(e.getKey(), (Roi) e.getValue().clone());
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Replaces any key ROI already on that slice. The ROI is stored as given.
	 */
	public void addRoi(int slice, Roi roi) {
		keyRois.put(slice, roi);
	}

	public void removeRoi(int slice) {
		keyRois.remove(slice);
	}

	public Roi getRoi(int slice) {
		return keyRois.get(slice);
	}

	/**
	 * The lowest key slice; 0 without key ROIs, so that no slice lies between start and end.
	 */
	public int getStartSlice() {
		return keyRois.isEmpty() ? 0 : keyRois.firstKey();
	}

	/**
	 * The highest key slice; -1 without key ROIs.
	 */
	public int getEndSlice() {
		return keyRois.isEmpty() ? -1 : keyRois.lastKey();
	}

	public Roi getInterpolatedRoi(int slice) {
		return getInterpolatedRoi(slice, false);
	}

	/**
	 * On a key slice its key ROI; between two key slices an outline interpolated linearly between
	 * them; outside the key slices the nearest key ROI when extrapolating, else null.
	 */
	public Roi getInterpolatedRoi(int slice, boolean extrapolate) {
		Map.Entry<Integer, Roi> below = keyRois.floorEntry(slice);
		Map.Entry<Integer, Roi> above = keyRois.ceilingEntry(slice);
		// A key slice returns the stored ROI itself, so changing the result changes the surface.
		if (below != null && below.getKey() == slice)
			return below.getValue();
		if (below == null || above == null) {
			Map.Entry<Integer, Roi> nearest = below == null ? above : below;
			// An extrapolated ROI is a clone. Without any key ROI, nearest is null and the result
			// is null.
			return extrapolate && nearest != null ? (Roi) nearest.getValue().clone() : null;
		}
		Roi a = below.getValue(), b = above.getValue();
		FloatPolygon[] p = RoiUtilities.resampleToMatchingPoints(a, b);
		// f runs from 0 at the lower key slice to 1 at the upper one. For example keys 2 and 6
		// with slice 3 give f = 0.25.
		double f = (slice - below.getKey()) / (double) (above.getKey() - below.getKey());
		FloatPolygon result = new FloatPolygon();
		for (int i = 0; i < p[0].npoints; i++)
			result.addPoint(p[0].xpoints[i] + f * (p[1].xpoints[i] - p[0].xpoints[i]), p[0].ypoints[i] + f * (p[1].ypoints[i] - p[0].ypoints[i]));
		// The lower key ROI decides the type: points stay points, areas become polygons, anything
		// else a polyline.
		if (a.getType() == Roi.POINT)
			return new PointRoi(result);
		return new PolygonRoi(result, a.isArea() ? Roi.POLYGON : Roi.POLYLINE);
	}
}
