package eldaro.imgTools.plugin.imagej.labelProcessing;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.plugin.frame.ModRoiManager;

import eldaro.imgTools.core.RoiListModel;
import eldaro.imgTools.core.util.LabelMapToRoiListModelConverter;

/**
 * Puts the objects of a label map into the shared ROI Manager.
 */
public class LabelMapToRoiManagerPlugin {

	/**
	 * Adds one ROI per label value 1..max, in label order, holding all of the label's pixels on
	 * the current slice.
	 */
	public static void apply(ImagePlus labelMap) {
		// The conversion can leave another slice current, so this slice is remembered and
		// restored.
		int slice = labelMap.getZ();
		RoiListModel rlm = new RoiListModel();
		new LabelMapToRoiListModelConverter(labelMap, rlm).convertLabelMapToRoiList();
		labelMap.setZ(slice);
		for (int i = 0; i < rlm.size(); i++) {
			// The array is indexed from 0, while getZ counts from 1.
			Roi roi = rlm.getRoiArray(i)[slice - 1];
			// A label absent from this slice has no ROI there and is skipped.
			if (roi != null)
				ModRoiManager.getInstance().addRoi(roi);
		}
	}
}
