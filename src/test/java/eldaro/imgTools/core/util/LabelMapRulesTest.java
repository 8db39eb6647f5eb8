/*
 * Pins down three behaviours that reading label maps needs. It checks where
 * ImgLib2Utils.getLabelsPosition puts a label that is missing from a slice, and that
 * Thresholding.applyThreshold gives null when no pixel meets the range. It also checks the area or
 * volume and touching-neighbour counts of LabelParticleAnalyser in 2D and in 3D.
 */
package eldaro.imgTools.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.gui.NewImage;

import org.junit.Test;

import eldaro.imgTools.TestSupport;
import eldaro.imgTools.analysis.featureExtraction.LabelParticleAnalyser;
import eldaro.imgTools.analysis.featureExtraction.LabelParticleAnalyser.Feature;
import eldaro.imgTools.filtering.roiCreation.Thresholding;

import net.imglib2.img.ImagePlusAdapter;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.type.numeric.real.FloatType;

/**
 * The rules that reading label maps rests on.
 */
public class LabelMapRulesTest {

	@Test
	public void aLabelAbsentFromTheSliceIsPlacedOutsideTheImage() {
		Img<FloatType> img = ImagePlusAdapter.convertFloat(TestSupport.labelStack());
		// Index 2 is the third slice; row 0 holds x and row 1 holds y, one column per label.
		float[][] slice3 = ImgLib2Utils.getLabelsPosition(img, 2);
		assertEquals(2, slice3[0].length);
		// The position found for the first label holds the value 1.
		assertEquals(1, img.randomAccess().setPositionAndGet((long) slice3[0][0], (long) slice3[1][0], 2).get(), 0);
		// The second label has no pixel on that slice, so its position is (-1, -1).
		assertArrayEquals(new float[] { -1, -1 }, new float[] { slice3[0][1], slice3[1][1] }, 0);
	}

	@Test
	public void aThresholdThatNoPixelMeetsGivesNoSelection() {
		ImagePlus labels = TestSupport.labelStack();
		labels.setSlice(3);
		// No pixel on slice 3 lies in the range 2 to 3, so there is no selection.
		assertNull(Thresholding.applyThreshold(labels, 2, 3));
		// Label 1 covers x and y from 10 to 29 on that slice.
		assertEquals(new java.awt.Rectangle(10, 10, 20, 20), Thresholding.applyThreshold(labels, 1, 3).getBounds());
	}

	@Test
	public void volumesAndTouchingNeighboursPerLabel() {
		// 1 1 2 0
		// 3 0 2 0
		// 3 3 0 4
		Img<FloatType> map = ArrayImgs.floats(new float[] { 1, 1, 2, 0, 3, 0, 2, 0, 3, 3, 0, 4 }, 4, 3);
		// A pixel of 0.5 × 2 has area 1, so each area equals the pixel count: 2, 2, 3 and 1.
		LabelParticleAnalyser<FloatType, FloatType> lpa = new LabelParticleAnalyser<FloatType, FloatType>(map, new double[] { 0.5, 2 }, Feature.values());
		assertArrayEquals(new double[] { 2, 2, 3, 1 }, lpa.getFeatures(Feature.AREA_VOLUME), 0);
		// Label 1 touches 2 and 3 along edges; 3 meets 2, and 4 meets 2, only diagonally, and
		// neither pair counts.
		assertArrayEquals(new double[] { 2, 1, 1, 0 }, lpa.getFeatures(Feature.NUMBER_OF_TOUCHING_NEIGHBORS), 0);
		ImagePlus stack = NewImage.createFloatImage("3d", 2, 1, 2, NewImage.FILL_BLACK);
		stack.getStack().setVoxel(0, 0, 0, 1);
		stack.getStack().setVoxel(0, 0, 1, 2);
		lpa = new LabelParticleAnalyser<FloatType, FloatType>(ImagePlusAdapter.convertFloat(stack), new double[] { 1, 1, 3 }, Feature.values());
		// Voxels of labels 1 and 2 sit on top of each other in consecutive slices, so each has one
		// neighbour across the slices.
		assertArrayEquals(new double[] { 1, 1 }, lpa.getFeatures(Feature.NUMBER_OF_TOUCHING_NEIGHBORS), 0);
		// One voxel of 1 × 1 × 3 has volume 3.
		assertArrayEquals(new double[] { 3, 3 }, lpa.getFeatures(Feature.AREA_VOLUME), 0);
	}
}
