package eldaro.imgTools.gui;

import static eldaro.imgTools.TestSupport.answerNextDialog;
import static eldaro.imgTools.TestSupport.click;
import static eldaro.imgTools.TestSupport.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.process.ImageProcessor;

import org.junit.Test;

import eldaro.imgTools.TestSupport;

/**
 * Regions enclosed by outlines become surfaces, followed from slice to slice.
 */
public class OutlineImageTest extends SurfaceManagerTestBase {

	@Test
	public void eachOutlinedCellBecomesASurfaceFollowedWhileItOverlapsEnough() {
		// cell A moves a pixel a slice; cell B jumps by a third of its width on slice 3 (Jaccard
		// index 0.5); cell C appears on slice 2 only
		ImagePlus outlines = NewImage.createByteImage("outlines", 100, 80, 3, NewImage.FILL_BLACK);
		for (int z = 1; z <= 3; z++) {
			ImageProcessor ip = outlines.getStack().getProcessor(z);
			ip.setColor(255);
			ip.drawRect(10 + z, 10, 30, 30);
			ip.drawRect(z < 3 ? 50 : 60, 10, 30, 30);
			if (z == 2)
				ip.drawRect(10, 50, 20, 20);
		}
		outlines.show();
		TestSupport.waitFor(() -> sm.getCurrentImagePlus() == outlines);

		answerNextDialog(d -> click(d, "Cancel"));
		release(sm.btnReadOutlineImage);
		// Cancelling the dialog adds no surface.
		assertEquals(0, sm.length());

		answerNextDialog(d -> click(d, "OK"));
		release(sm.btnReadOutlineImage);
		assertEquals(2, sm.length());
		// Cell A is followed through all three slices as one surface.
		assertEquals("S2", sm.getSurface(0).getTitle());
		for (int z = 1; z <= 3; z++)
			assertEquals(new java.awt.Rectangle(11 + z, 11, 28, 28), sm.getSurface(0).getRoi(z).getBounds());
		assertNotNull(sm.getSurface(1).getRoi(2));
		assertNull(sm.getSurface(1).getRoi(3));
	}
}
