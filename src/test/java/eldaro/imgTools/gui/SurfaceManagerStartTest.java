package eldaro.imgTools.gui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import org.junit.After;
import org.junit.Test;

import eldaro.imgTools.TestSupport;

public class SurfaceManagerStartTest {

	@After
	public void close() {
		TestSupport.closeImages();
	}

	@Test
	public void opensBesideImageJAndFollowsTheOpenImage() {
		TestSupport.startImageJ();
		ImagePlus imp = TestSupport.openStack(3);
		SurfaceManager sm = SurfaceManager.getInstance();
		assertTrue(sm.isShowing());
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == imp);
		assertSame(sm, SurfaceManager.getInstance());
	}
}
