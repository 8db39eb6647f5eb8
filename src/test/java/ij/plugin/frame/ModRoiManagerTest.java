/*
 * Checks that ModRoiManager.getInstance returns one manager until it is closed, and that open
 * reads a .roi file written by RoiEncoder. The Roi at (1, 2) sized 3 by 4 is saved to a temp file
 * and comes back as ROI 0 with the same bounds.
 */
package ij.plugin.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import ij.gui.Roi;
import ij.io.RoiEncoder;

import java.io.File;

import org.junit.Test;

import eldaro.imgTools.TestSupport;

public class ModRoiManagerTest {

	@Test
	public void oneSharedManagerUntilItIsClosedThatOpensRoiFiles() throws Exception {
		TestSupport.startImageJ();
		ModRoiManager first = ModRoiManager.getInstance();
		assertSame(first, ModRoiManager.getInstance());
		File file = File.createTempFile("selection", ".roi");
		RoiEncoder.save(new Roi(1, 2, 3, 4), file.getPath());
		first.open(file.getPath());
		assertEquals(new java.awt.Rectangle(1, 2, 3, 4), first.getRoi(0).getBounds());
		first.close();
		// After close, getInstance must return a new manager with no ROIs.
		ModRoiManager second = ModRoiManager.getInstance();
		assertNotSame(first, second);
		assertEquals(0, second.getCount());
		second.close();
	}
}
