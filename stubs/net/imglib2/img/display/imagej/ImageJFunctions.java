// Stand-in for imglib2-ij's ImageJFunctions (not served by any reachable registry).
package net.imglib2.img.display.imagej;

import ij.ImagePlus;
import net.imglib2.img.ImagePlusAdapter;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.real.FloatType;

public class ImageJFunctions {

	public static Img<FloatType> convertFloat(ImagePlus imp) {
		return ImagePlusAdapter.convertFloat(imp);
	}
}
