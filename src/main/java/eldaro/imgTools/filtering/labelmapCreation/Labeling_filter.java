package eldaro.imgTools.filtering.labelmapCreation;

import java.util.ArrayDeque;

import net.imglib2.Cursor;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.IntType;
import net.imglib2.view.Views;

/**
 * Connected component labelling.
 */
public class Labeling_filter {

	/**
	 * Labels the face-adjacent components of the pixels at or above the threshold 1, 2, ... in the
	 * order their first pixel is met scanning x, then y (then z); 0 elsewhere.
	 */
	public <T extends RealType<T>> Img<IntType> Labeling(Img<T> image, double threshold) {
		long[] dims = new long[image.numDimensions()];
		image.dimensions(dims);
		int size = (int) image.size();
		boolean[] foreground = new boolean[size];
		int i = 0;
		// x varies fastest, then y, then z; the strides and the write-back below depend on this
		// order.
		for (T t : Views.flatIterable(image))
			foreground[i++] = t.getRealDouble() >= threshold;

		// strides of the flat index along each dimension
		int[] strides = new int[dims.length];
		// For example 100 x 80 x 3 gives strides 1, 100 and 8000.
		for (int d = 0, stride = 1; d < dims.length; stride *= dims[d], d++)
			strides[d] = stride;

		int[] labels = new int[size];
		int label = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for (int seed = 0; seed < size; seed++) {
			if (!foreground[seed] || labels[seed] != 0)
				continue;
			// Pixels are labelled when queued, not when taken off the queue, so each one enters
			// the queue once.
			labels[seed] = ++label;
			queue.add(seed);
			while (!queue.isEmpty()) {
				int p = queue.poll();
				for (int d = 0; d < dims.length; d++) {
					// For example p = 8105 in 100 x 80 x 3 gives x = 5, y = 1, z = 1.
					long position = (p / strides[d]) % dims[d];
					// These bounds checks keep a step from wrapping into the next row or plane.
					if (position > 0)
						visit(p - strides[d], label, foreground, labels, queue);
					if (position < dims[d] - 1)
						visit(p + strides[d], label, foreground, labels, queue);
				}
			}
		}

		Img<IntType> result = ArrayImgs.ints(dims);
		// Written in the same flat order the foreground was read in.
		Cursor<IntType> c = Views.flatIterable(result).cursor();
		for (i = 0; i < size; i++)
			c.next().set(labels[i]);
		return result;
	}

	private static void visit(int p, int label, boolean[] foreground, int[] labels, ArrayDeque<Integer> queue) {
		if (foreground[p] && labels[p] == 0) {
			labels[p] = label;
			queue.add(p);
		}
	}
}
