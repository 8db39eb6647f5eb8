// Stand-in for imglib2-ij's ImagePlusAdapter (not served by any reachable registry): copies an
// ImagePlus into a float array image, (x, y) for one slice, (x, y, z) for a stack.
package net.imglib2.img;

import ij.ImagePlus;
import ij.ImageStack;
import net.imglib2.Cursor;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.type.numeric.real.FloatType;

public class ImagePlusAdapter {

	public static Img<FloatType> convertFloat(ImagePlus imp) {
		ImageStack stack = imp.getStack();
		int w = imp.getWidth(), h = imp.getHeight(), n = stack.getSize();
		Img<FloatType> img = n == 1 ? ArrayImgs.floats(w, h) : ArrayImgs.floats(w, h, n);
		// array images iterate x fastest, then y, then z
		Cursor<FloatType> c = img.cursor();
		for (int z = 1; z <= n; z++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					c.next().set((float) stack.getVoxel(x, y, z - 1));
		return img;
	}
}
