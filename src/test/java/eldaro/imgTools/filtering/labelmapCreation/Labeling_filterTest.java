/*
 * Checks that Labeling_filter numbers the connected pixels of a float image that reach the
 * threshold, in 2D and across the slices of a 3D stack.
 */
package eldaro.imgTools.filtering.labelmapCreation;

import static org.junit.Assert.assertArrayEquals;

import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.type.numeric.integer.IntType;
import net.imglib2.type.numeric.real.FloatType;
import net.imglib2.view.Views;

import org.junit.Test;

public class Labeling_filterTest {

	/**
	 * Reads the labels in flat-iteration order, x fastest, to match the expected arrays.
	 */
	static int[] labels(Img<IntType> img) {
		int[] result = new int[(int) img.size()];
		int i = 0;
		for (IntType t : Views.flatIterable(img))
			result[i++] = t.get();
		return result;
	}

	@Test
	public void aDiagonalOutlineSeparatesRegionsNumberedInScanOrder() {
		Img<FloatType> image = ArrayImgs.floats(new float[] {
				200, 200, 200, 0,
				200, 200, 0, 200,
				200, 0, 200, 200,
				0, 200, 200, 127 }, 4, 4);
		// 127 is below the threshold 128 and stays 0, and the two bright halves meet only at
		// diagonals across the zero line, so they get separate labels 1 and 2 in scan order.
		assertArrayEquals(new int[] {
				1, 1, 1, 0,
				1, 1, 0, 2,
				1, 0, 2, 2,
				0, 2, 2, 0 }, labels(new Labeling_filter().Labeling(image, 128)));
	}

	@Test
	public void stacksAreLabelledThroughTheirSlices() {
		Img<FloatType> image = ArrayImgs.floats(new float[] { 255, 0, 0, 0, 255, 0, 0, 255 }, 2, 2, 2);
		// Pixel (0, 0) is bright in both slices and forms one region; pixel (1, 1) of slice 2
		// stands alone and becomes 2.
		assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 0, 0, 2 }, labels(new Labeling_filter().Labeling(image, 128)));
	}
}
