package eldaro.imgTools.filtering.roiCreation;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.filter.ThresholdToSelection;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

/**
 * Selections from threshold ranges.
 */
public class Thresholding {

	/**
	 * The selection of the current slice's pixels with lower <= value <= upper, or null when there
	 * are none.
	 */
	public static Roi applyThreshold(ImagePlus imp, double lower, double upper) {
		ImageProcessor ip = imp.getProcessor();
		ByteProcessor mask = new ByteProcessor(ip.getWidth(), ip.getHeight());
		// Both bounds are inclusive. Every processor type is compared through float values.
		for (int i = 0; i < ip.getPixelCount(); i++)
			if (ip.getf(i) >= lower && ip.getf(i) <= upper)
				mask.set(i, 255);
		// The selection covers exactly the pixels that were set to 255.
		mask.setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
		return new ThresholdToSelection().convert(mask);
	}
}
