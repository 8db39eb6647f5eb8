package eldaro.imgTools.plugin.imagej.roiProcessing;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Plot;
import ij.gui.ProfilePlot;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * Plots the pixel values along the current line or polyline selection of the active image.
 */
public class ProfilePlotPlugin implements PlugInFilter {

	@Override
	public int setup(String arg, ImagePlus imp) {
		// Accepts every image type. Without NO_IMAGE_REQUIRED, ImageJ runs the filter only while
		// an image is open.
		return DOES_ALL;
	}

	/**
	 * Takes the image from ImageJ itself, so it can be called without setup.
	 */
	@Override
	public void run(ImageProcessor ip) {
		// ProfilePlot shows ImageJ's own message when there is no line selection
		Plot plot = new ProfilePlot(IJ.getImage()).getPlot();
		// Nothing is shown when ProfilePlot gives no plot.
		if (plot != null)
			plot.show();
	}
}
