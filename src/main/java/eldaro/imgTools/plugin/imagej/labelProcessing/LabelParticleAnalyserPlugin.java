package eldaro.imgTools.plugin.imagej.labelProcessing;

import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.Arrays;

import eldaro.imgTools.analysis.featureExtraction.LabelParticleAnalyser;
import eldaro.imgTools.analysis.featureExtraction.LabelParticleAnalyser.Feature;
import eldaro.imgTools.core.util.DebugHelper;

import net.imglib2.img.ImagePlusAdapter;
import net.imglib2.type.numeric.real.FloatType;

/**
 * Measures the objects of a label map with LabelParticleAnalyser and shows a table with a row per
 * label and a column per feature chosen in a dialog.
 */
public class LabelParticleAnalyserPlugin {

	/**
	 * @param labelMap the label map, its calibration giving the voxel size
	 * @param image the image the label map was made for
	 * @param features the features chosen when the dialog opens
	 * @param decimalPlaces decimal places of the table
	 * @param checkboxColumns the feature checkboxes are laid out in rows of at most this many
	 * @param verbose print the time the analysis took
	 * @param showTable show the table
	 * @return the table, or null when the dialog was cancelled
	 */
	public ResultsTable processWithConfigDialog(ImagePlus labelMap, ImagePlus image, Feature[] features, int decimalPlaces, int checkboxColumns, boolean verbose, boolean showTable) {
		Feature[] all = Feature.values();
		String[] names = new String[all.length];
		boolean[] chosen = new boolean[all.length];
		for (int i = 0; i < all.length; i++) {
			names[i] = all[i].name();
			chosen[i] = Arrays.asList(features).contains(all[i]);
		}
		GenericDialog gd = new GenericDialog("Label particle analyser");
		// For example 2 features with checkboxColumns 3 give one row of 2.
		int columns = Math.min(checkboxColumns, all.length);
		// Rows = features divided by columns, rounded up.
		gd.addCheckboxGroup((all.length + columns - 1) / columns, columns, names, chosen);
		gd.showDialog();
		if (gd.wasCanceled())
			return null;

		// The time covers the analysis and table building, not the dialog.
		long start = System.currentTimeMillis();
		Calibration cal = labelMap.getCalibration();
		// Every feature is computed whatever was chosen. The analyser uses only as many
		// calibration sizes as the image has dimensions.
		LabelParticleAnalyser<FloatType, FloatType> lpa = new LabelParticleAnalyser<FloatType, FloatType>(
				ImagePlusAdapter.convertFloat(labelMap), new double[] { cal.pixelWidth, cal.pixelHeight, cal.pixelDepth }, all);
		ResultsTable rt = new ResultsTable();
		rt.setPrecision(decimalPlaces);
		for (int i = 0; i < all.length; i++) {
			// getNextBoolean reads the checkboxes in the order they were added, so it is called
			// once per feature before any skip.
			if (!gd.getNextBoolean())
				continue;
			double[] values = lpa.getFeatures(all[i]);
			for (int label = 0; label < values.length; label++) {
				// The first chosen feature creates one row per label, with Label counting from 1;
				// later features fill the same rows.
				if (rt.size() <= label) {
					rt.incrementCounter();
					rt.addValue("Label", label + 1);
				}
				rt.setValue(names[i], label, values[label]);
			}
		}
		if (verbose)
			DebugHelper.print(this, "Label particle analysis took " + (System.currentTimeMillis() - start) + " ms");
		if (showTable)
			rt.show("Label particle analysis of " + labelMap.getTitle());
		return rt;
	}
}
