/*
 * Checks that the Surface Manager window follows the image open in ImageJ: each test opens a stack
 * with openStack(3) and waits until getCurrentImagePlus returns it. The After method closes the
 * window with a WINDOW_CLOSING event and then closes the images.
 */
package eldaro.imgTools.gui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;

import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Test;

import eldaro.imgTools.TestSupport;

public class SurfaceManagerStartTest {

	@After
	public void close() {
		SurfaceManager sm = SurfaceManager.getInstance();
		sm.dispatchEvent(new WindowEvent(sm, WindowEvent.WINDOW_CLOSING));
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

	@Test
	public void followsAnImageOpenedAfterTheWindowWasUsed() {
		TestSupport.startImageJ();
		SurfaceManager sm = SurfaceManager.getInstance();
		TestSupport.onEdt(() -> sm.chckbxShowAll.setSelected(true));
		ImagePlus imp = TestSupport.openStack(3);
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == imp);
		// Moving to slice 2 of the followed stack must enable btnNewKeySlice, even though
		// chckbxShowAll was selected before the image opened.
		TestSupport.onEdt(() -> imp.setSlice(2));
		assertTrue(sm.btnNewKeySlice.isEnabled());
	}
}
