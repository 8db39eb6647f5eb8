package eldaro.imgTools.analysis.featureExtraction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.imglib2.Cursor;
import net.imglib2.RandomAccess;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.RealType;

/**
 * Measures the objects of a label map (value n marks object n, 0 is background). Each feature
 * gives one value per label 1..max, at index label-1.
 */
public class LabelParticleAnalyser<L extends RealType<L>, I> {

	public enum Feature {
		/** the label's pixel count times the product of the voxel size */
		AREA_VOLUME,
		/** how many other labels share a face with the label */
		NUMBER_OF_TOUCHING_NEIGHBORS
	}

	private double[] volumes;
	private double[] neighbors;

	public LabelParticleAnalyser(Img<L> labelMap, double[] voxelSize, Feature[] features) {
		// The largest label sets the array length, so labels that are absent below it still get an
		// entry of 0. Values are truncated to int.
		int count = 0;
		for (L l : labelMap)
			count = Math.max(count, (int) l.getRealDouble());
		volumes = new double[count];
		List<Set<Integer>> touching = new ArrayList<Set<Integer>>();
		for (int i = 0; i < count; i++)
			touching.add(new HashSet<Integer>());

		// Only the first numDimensions entries are used. For example, a 2D image with {0.5, 0.5,
		// 2} gives 0.25.
		double voxel = 1;
		for (int d = 0; d < labelMap.numDimensions() && d < voxelSize.length; d++)
			voxel *= voxelSize[d];

		Cursor<L> c = labelMap.localizingCursor();
		RandomAccess<L> ra = labelMap.randomAccess();
		while (c.hasNext()) {
			int label = (int) c.next().getRealDouble();
			if (label <= 0)
				continue;
			// label <= count always holds here, since count is the largest label.
			volumes[label - 1] += voxel;
			// looking forward along each axis finds every shared face once
			for (int d = 0; d < labelMap.numDimensions(); d++) {
				// The last position along an axis has no forward neighbour.
				if (c.getLongPosition(d) + 1 >= labelMap.dimension(d))
					continue;
				ra.setPosition(c);
				ra.fwd(d);
				int other = (int) ra.get().getRealDouble();
				if (other > 0 && other != label) {
					// Both directions are recorded because each face is seen from one side only.
					// The sets drop repeated contacts.
					touching.get(label - 1).add(other);
					touching.get(other - 1).add(label);
				}
			}
		}
		neighbors = new double[count];
		for (int i = 0; i < count; i++)
			neighbors[i] = touching.get(i).size();
	}

	public double[] getFeatures(Feature feature) {
		// Any feature other than AREA_VOLUME gets the neighbour counts. Callers get the arrays
		// themselves, not copies.
		return feature == Feature.AREA_VOLUME ? volumes : neighbors;
	}
}
