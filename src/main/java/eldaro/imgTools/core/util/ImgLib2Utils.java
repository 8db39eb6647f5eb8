package eldaro.imgTools.core.util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.util.Arrays;

import net.imglib2.Cursor;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.RealType;
import net.imglib2.view.Views;

/**
 * Static helpers between imglib2 images and ImageJ.
 */
public class ImgLib2Utils {

	/**
	 * Positions [0][n-1], [1][n-1]: x and y of one pixel holding label n, for n = 1 up to the
	 * largest value in the image. A label that is absent gets a position outside the image.
	 */
	public static <T extends RealType<T>> float[][] getLabelsPosition(Img<T> labelMap) {
		return getLabelsPosition(labelMap, labelMap);
	}

	/**
	 * As above, with the positions taken from slice z of a stack; labels still run up to the
	 * largest value of the whole stack.
	 */
	public static <T extends RealType<T>> float[][] getLabelsPosition(Img<T> labelMap, int z) {
		// Dimension 2 is z, and z here counts from 0.
		return getLabelsPosition(labelMap, Views.hyperSlice(labelMap, 2, z));
	}

	private static <T extends RealType<T>> float[][] getLabelsPosition(Img<T> labelMap, RandomAccessibleInterval<T> plane) {
		// The count comes from the whole image even for one plane, so every slice gives arrays of
		// the same length.
		int count = 0;
		for (T t : labelMap)
			count = Math.max(count, (int) t.getRealDouble());
		float[][] positions = new float[2][count];
		// -1 lies outside the image and marks absent labels.
		Arrays.fill(positions[0], -1);
		Arrays.fill(positions[1], -1);
		Cursor<T> c = Views.iterable(plane).localizingCursor();
		while (c.hasNext()) {
			int label = (int) c.next().getRealDouble();
			if (label > 0) {
				// A later pixel of the same label overwrites an earlier one, so the position kept
				// is the label's last pixel in cursor order.
				positions[0][label - 1] = c.getIntPosition(0);
				positions[1][label - 1] = c.getIntPosition(1);
			}
		}
		return positions;
	}

	/**
	 * A float ImagePlus holding the image's values, one slice per z plane, titled title + suffix.
	 * The dimensions (as ImagePlus.getDimensions gives them) apply only where they fit the number
	 * of planes.
	 */
	public static <T extends RealType<T>> ImagePlus floatImageToImagePlus(Img<T> img, String title, String suffix, int[] dimensions, Calibration calibration) {
		int w = (int) img.dimension(0), h = (int) img.dimension(1);
		// A 2D image gives a single plane.
		int planes = img.numDimensions() > 2 ? (int) img.dimension(2) : 1;
		ImageStack stack = new ImageStack(w, h);
		for (int z = 0; z < planes; z++)
			stack.addSlice(new FloatProcessor(w, h));
		Cursor<T> c = img.localizingCursor();
		while (c.hasNext()) {
			float value = c.next().getRealFloat();
			stack.setVoxel(c.getIntPosition(0), c.getIntPosition(1), img.numDimensions() > 2 ? c.getIntPosition(2) : 0, value);
		}
		ImagePlus imp = new ImagePlus(title + suffix, stack);
		// Entries 2..4 are channels, slices and frames in getDimensions order. For example {w, h,
		// 2, 5, 1} with 10 planes gives 2 channels of 5 slices. When the product does not match,
		// the stack stays plain slices.
		if (dimensions[2] * dimensions[3] * dimensions[4] == planes)
			imp.setDimensions(dimensions[2], dimensions[3], dimensions[4]);
		// The image gets its own copy, so later changes to either calibration stay apart.
		imp.setCalibration(calibration.copy());
		return imp;
	}
}
