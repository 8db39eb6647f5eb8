package eldaro.imgTools.gui;

import static eldaro.imgTools.TestSupport.onEdt;
import static eldaro.imgTools.TestSupport.release;

import ij.ImagePlus;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Before;

import eldaro.imgTools.TestSupport;

/**
 * ImageJ with an 8-slice stack (pixel value x + y) and the Surface Manager following it.
 */
public abstract class SurfaceManagerTestBase {

	ImagePlus imp;
	SurfaceManager sm;

	@Before
	public void start() {
		TestSupport.startImageJ();
		imp = TestSupport.openStack(8);
		sm = SurfaceManager.getInstance();
		// Each test starts only once the manager shows this stack, so no test races the pickup.
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == imp);
	}

	@After
	public void close() {
		sm.dispatchEvent(new WindowEvent(sm, WindowEvent.WINDOW_CLOSING));
		TestSupport.closeImages();
	}

	static Roi square(int x, int y, int size) {
		// Corners run clockwise from (x, y); square(10, 10, 20) spans 10 to 30 on both axes.
		return new PolygonRoi(new float[] { x, x + size, x + size, x }, new float[] { y, y, y + size, y + size }, Roi.POLYGON);
	}

	void slice(int z) {
		onEdt(() -> imp.setSlice(z));
	}

	void draw(int z, Roi roi) {
		slice(z);
		onEdt(() -> imp.setRoi(roi));
	}

	/** Adds a surface with a 20-pixel square at (10, 10) on slice first and at (30, 10) on slice last. */
	void addSurface(int first, int last) {
		addSurface(first, square(10, 10, 20), last, square(30, 10, 20));
	}

	/** Draws a new surface's key ROIs (b may be null) as a user does and adds it. */
	void addSurface(int first, Roi a, int last, Roi b) {
		// Unselects first so the ROIs drawn below belong to a new surface, not one already in the
		// list.
		release(sm.btnUnselect);
		// Titles follow the count at the time, so with two surfaces present the new one is S2.
		onEdt(() -> sm.getCurrentSurface().setTitle("S" + sm.length()));
		draw(first, a);
		if (b != null)
			draw(last, b);
		// Without this the list selection made by Add could join the last one as a double click.
		pause();
		release(sm.btnAdd);
	}

	/** The user's pause: two list selections within a second count as a double click. */
	void pause() {
		// A zero time stamp puts the previous selection far more than a second back.
		sm.lastTimeStamp = 0;
	}
}
