/*
 * Takes a label stack through LabelMapToRoiListModelConverter in both directions. The full and the
 * quick conversion to a RoiListModel must give the same entries, and drawing the list into a fresh
 * 100 × 80 × 3 label map must reproduce the original byte pixels on every slice.
 */
package eldaro.imgTools.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;

import org.junit.Test;

import eldaro.imgTools.TestSupport;
import eldaro.imgTools.core.Cuboid;
import eldaro.imgTools.core.RoiListModel;

public class LabelMapToRoiListModelConverterTest {

	void assertConverted(RoiListModel list) {
		assertEquals(2, list.size());
		// The title carries the volume and the calibration unit.
		assertEquals("Label 2 (400.0 micron^3)", list.get(1));
		// Label 1 covers 400 pixels on each of three slices, and pixelDepth 0.5 gives 400 · 3 ·
		// 0.5 = 600.
		assertEquals(600, list.getVolume(0), 1e-9);
		// Label 2 has no ROI on the third slice.
		assertNull(list.getRoiArray(1)[2]);
		Cuboid box = list.getBoundingBox(1);
		// Label 2's box starts at x 30, y 10 on slice index 0 and is 2 slices deep.
		assertArrayEquals(new double[] { 30, 10, 0, 2 }, new double[] { box.getX(), box.getY(), box.getZ(), box.getDepth() }, 0);
	}

	@Test
	public void labelMapsBecomeListsAndListsLabelMaps() {
		ImagePlus labels = TestSupport.labelStack();
		labels.getCalibration().setUnit("micron");
		labels.getCalibration().pixelDepth = 0.5;
		RoiListModel list = new RoiListModel();
		new LabelMapToRoiListModelConverter(labels, list).convertLabelMapToRoiList();
		assertConverted(list);
		RoiListModel quick = new RoiListModel();
		new LabelMapToRoiListModelConverter(labels, quick).quickConvertLabelMapToRoiList();
		assertConverted(quick);

		// No image is passed, since the target map is made by createEmptyLabelMap.
		LabelMapToRoiListModelConverter back = new LabelMapToRoiListModelConverter(null, list);
		back.createEmptyLabelMap(100, 80, 3);
		back.convertRoiListToLabelMap();
		for (int z = 1; z <= 3; z++)
			assertArrayEquals((byte[]) labels.getStack().getPixels(z), (byte[]) back.getLabelMap().getStack().getPixels(z));
	}
}
