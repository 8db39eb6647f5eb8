// The library classes as a caller uses them. Build first (mvn -B -q compile dependency:copy-dependencies),
// then, with a display (the converter shows a progress window):
//   xvfb-run -a java -cp "target/classes:target/dependency/*" examples/LibraryExample.java
import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import mpicbg.models.Point;
import mpicbg.models.RigidModel2D;

import eldaro.imgTools.SandBox.RigidPointListRegistrationDeterminer;
import eldaro.imgTools.SandBox.RigidRegistrationApplyer;
import eldaro.imgTools.core.RoiListModel;
import eldaro.imgTools.core.util.LabelMapToRoiListModelConverter;
import eldaro.imgTools.core.util.StringUtilities;

/**
 * Builds small inputs for each library class and prints what each one gives.
 */
public class LibraryExample {

	public static void main(String[] args) {
		// A label map with label 1 on both slices and label 2 on slice 2 becomes a list
		ImagePlus labels = NewImage.createByteImage("labels", 64, 64, 2, NewImage.FILL_BLACK);
		// ImageJ stack slices count from 1.
		for (int z = 1; z <= 2; z++) {
			ImageProcessor ip = labels.getStack().getProcessor(z);
			ip.setValue(1);
			ip.fillRect(5, 5, 20, 20);
			ip.setValue(2);
			// Label 2's square is drawn on slice 2 only; label 1's square is on both slices.
			if (z == 2)
				ip.fillRect(40, 40, 10, 10);
		}
		RoiListModel list = new RoiListModel();
		new LabelMapToRoiListModelConverter(labels, list).quickConvertLabelMapToRoiList();
		for (int i = 0; i < list.size(); i++)
			System.out.println(list.get(i) + ": mean slice index " + list.getZ(i) + ", " + list.getRoiArrayOfSlice(1).length
					+ " entries on slice index 1, box x " + list.getBoundingBox(i).getX() + " width " + list.getBoundingBox(i).getWidth());
		// (45, 45) lies inside label 2's square, which covers 40..49 on each axis.
		System.out.println("entry at (45, 45) on slice index 1: " + list.get(list.getIdxByPosition(45, 45, 1)));
		// No label map is given here; createEmptyLabelMap makes a 64 x 64 x 2 one for the list to
		// be drawn into.
		LabelMapToRoiListModelConverter back = new LabelMapToRoiListModelConverter(null, list);
		back.createEmptyLabelMap(64, 64, 2);
		back.convertRoiListToLabelMap();
		// getProcessor reads the current slice, so slice 2, where (45, 45) is labelled, is made
		// current first.
		back.getLabelMap().setSlice(2);
		System.out.println("label map drawn back, value at (45, 45) on slice 2: " + back.getLabelMap().getProcessor().get(45, 45));

		// Readable times and sizes
		System.out.println("90500 ms = " + StringUtilities.humanReadableTimeNumber(90500) + ", 1536 B = " + StringUtilities.humanReadableByteNumber(1536));

		// Rigid registration: landmarks turned a quarter and shifted, (x, y) -> (50 - y, x + 10)
		ArrayList<Point> source = new ArrayList<Point>(), target = new ArrayList<Point>();
		// Each row is source x, y, then target x, y. For example (20, 15) -> (50 - 15, 20 + 10) =
		// (35, 30).
		double[][] pairs = { { 10, 0, 50, 20 }, { 20, 0, 50, 30 }, { 20, 15, 35, 30 } };
		for (double[] p : pairs) {
			source.add(new Point(new double[] { p[0], p[1] }));
			target.add(new Point(new double[] { p[2], p[3] }));
		}
		RigidModel2D model = new RigidPointListRegistrationDeterminer(source, target, new RigidModel2D()).getTransformation();
		ByteProcessor spot = new ByteProcessor(64, 64);
		// The spot sits on the third source landmark, so the transform should carry it to (35,
		// 30).
		spot.set(20, 15, 255);
		ImageProcessor moved = new RigidRegistrationApplyer(spot, model, false).getTransformedImage();
		System.out.println("spot at (20, 15) moved to (35, 30): " + (moved.get(35, 30) == 255));
		// Solving (48, 11) = (50 - y, x + 10) gives y = 2 and x = 1.
		System.out.println("source (1, 2) of target (48, 11): " + Arrays.toString(model.applyInverse(new double[] { 48, 11 })));
		// The converter's progress window keeps the AWT event thread running, so the JVM would not
		// end without this.
		System.exit(0);
	}
}
