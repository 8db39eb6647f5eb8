/*
 * The test fits a rigid model to landmark pairs, moves an image with it and checks where a single
 * bright pixel lands. It also checks that the fit gives null for one pair.
 */
package eldaro.imgTools.SandBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import mpicbg.models.Point;
import mpicbg.models.RigidModel2D;

import org.junit.Test;

public class RigidRegistrationTest {

	/**
	 * xy holds flat x, y pairs and needs an even length, because the last index read is i + 1.
	 */
	static ArrayList<Point> points(double... xy) {
		ArrayList<Point> points = new ArrayList<Point>();
		for (int i = 0; i < xy.length; i += 2)
			points.add(new Point(new double[] { xy[i], xy[i + 1] }));
		return points;
	}

	/** The brightest pixel's x and y. */
	static int[] brightest(ImageProcessor ip) {
		// Only a strictly brighter pixel replaces the current one, so ties keep the lowest flat
		// index.
		int best = 0;
		for (int i = 1; i < ip.getPixelCount(); i++)
			if (ip.getf(i) > ip.getf(best))
				best = i;
		return new int[] { best % ip.getWidth(), best / ip.getWidth() };
	}

	@Test
	public void landmarksTurnedAQuarterAndShiftedCarryASpotAlong() {
		// (x, y) -> (-y + 50, x + 10)
		RigidModel2D model = new RigidPointListRegistrationDeterminer(points(10, 0, 20, 0, 20, 15), points(50, 20, 50, 30, 35, 30), new RigidModel2D()).getTransformation();
		ByteProcessor image = new ByteProcessor(64, 64);
		image.set(20, 15, 255);
		// The spot must land on (35, 30) both with and without interpolation.
		for (boolean interpolate : new boolean[] { false, true }) {
			ImageProcessor moved = new RigidRegistrationApplyer(image, model, interpolate).getTransformedImage();
			assertEquals(Arrays.toString(new int[] { 35, 30 }), Arrays.toString(brightest(moved)));
		}
	}

	@Test
	public void onePairOfLandmarksIsNotEnough() {
		assertNull(new RigidPointListRegistrationDeterminer(points(1, 1), points(2, 2), new RigidModel2D()).getTransformation());
	}
}
