package eldaro.imgTools.core.util;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;

import java.awt.image.BufferedImage;

/**
 * Static helpers on ImageJ images.
 */
public class ImageUtilities {

	/**
	 * Volume of one voxel in the calibrated unit: pixelWidth x pixelHeight x pixelDepth.
	 */
	public static double getVoxelSize(ImagePlus imp) {
		Calibration c = imp.getCalibration();
		return c.pixelWidth * c.pixelHeight * c.pixelDepth;
	}

	/**
	 * Builds a button icon from its picture given row by row, 16 pixels wide: '#' black, 'r', 'g',
	 * 'b' red, green, blue, anything else transparent.
	 */
	public static BufferedImage getImageFromString(String picture) {
		// The height is the length divided by 16, so 256 characters give 16 x 16. Fewer than 16
		// characters give height 0, which BufferedImage rejects.
		BufferedImage image = new BufferedImage(16, picture.length() / 16, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < image.getWidth() * image.getHeight(); i++) {
			// The position in "#rgb" selects the colour below. -1 leaves the pixel 0, which is
			// transparent in ARGB.
			int rgb = "#rgb".indexOf(picture.charAt(i));
			if (rgb >= 0)
				image.setRGB(i % 16, i / 16, new int[] { 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff }[rgb]);
		}
		return image;
	}

	/**
	 * An image with one slice but several frames or channels gets them as its slices, so that
	 * surfaces can be indexed by Z.
	 */
	public static void switchChannelsOrFramesToSlicesIfNeeded(ImagePlus imp) {
		// Only a stack with exactly one slice is changed. setDimensions takes channels, slices,
		// frames.
		if (imp.getNSlices() == 1 && imp.getStackSize() > 1)
			imp.setDimensions(1, imp.getStackSize(), 1);
	}

	/**
	 * Inverts the pixel values of every slice.
	 */
	public static void invertImage(ImagePlus imp) {
		ImageStack stack = imp.getStack();
		for (int i = 1; i <= stack.getSize(); i++)
			stack.getProcessor(i).invert();
		// A shown window is redrawn with the inverted pixels.
		imp.updateAndDraw();
	}
}
