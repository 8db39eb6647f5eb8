/*
 * Drives the Surface Manager through its buttons, check boxes and dialogs as a user would, using
 * the helpers of SurfaceManagerTestBase. It covers drawing and key slices, the working copy kept
 * until "Update roi", renaming and deleting, and the overlay with interpolation and extrapolation.
 * It also covers the brush tool, colours, saving to zip or .roi and loading back as extra
 * surfaces, the help toggle, and following another image.
 */
package eldaro.imgTools.gui;

import static eldaro.imgTools.TestSupport.answerFileChooser;
import static eldaro.imgTools.TestSupport.answerNextDialog;
import static eldaro.imgTools.TestSupport.click;
import static eldaro.imgTools.TestSupport.find;
import static eldaro.imgTools.TestSupport.onEdt;
import static eldaro.imgTools.TestSupport.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.gui.Toolbar;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JTextField;

import org.junit.Test;

import eldaro.imgTools.TestSupport;
import eldaro.imgTools.plugin.imagej.interactivePluginTools.BrushPluginTool;

/**
 * Drawing, key slices, the overlay, the brush, colours, saving and loading, driven through the
 * Surface Manager's buttons as a user drives them.
 */
public class SurfaceEditingTest extends SurfaceManagerTestBase {

	@Test
	public void changingTheSliceKeepsTheSelectionOfTheSliceItWasDrawnOn() {
		// Draws the square on slice 2 as a key slice of the current surface.
		draw(2, square(10, 10, 20));
		slice(4);
		assertNotNull(sm.getCurrentSurface().getRoi(2));
		// Slice 4 is not a key slice and shows no selection.
		assertNull(imp.getRoi());
		// From slice 4 only key slice 2 lies behind, and 4 is not a key slice, so it cannot be
		// deleted.
		assertTrue(sm.btnPreviousKeySlice.isEnabled());
		assertFalse(sm.btnNextKeySlice.isEnabled());
		assertTrue(sm.btnNewKeySlice.isEnabled());
		assertFalse(sm.btnDeleteKeySlice.isEnabled());
		slice(2);
		// Going back restores the ROI drawn on slice 2.
		assertEquals(square(10, 10, 20).getBounds(), imp.getRoi().getBounds());
		assertTrue(sm.btnDeleteKeySlice.isEnabled());
	}

	@Test
	public void surfacesAreAddedUpdatedRenamedAndDeleted() {
		// Each tool button sets the matching ImageJ toolbar tool.
		release(sm.btnPolyline);
		assertEquals(Toolbar.POLYLINE, Toolbar.getToolId());
		release(sm.btnPolygon);
		assertEquals(Toolbar.POLYGON, Toolbar.getToolId());
		release(sm.btnPoint);
		assertEquals(Toolbar.POINT, Toolbar.getToolId());

		addSurface(1, 5);
		assertEquals(1, sm.length());
		assertNotNull(sm.getSurface(0).getRoi(5));
		// edits go into a working copy until "Update roi"
		draw(3, square(50, 50, 10));
		slice(1);
		// Leaving the slice does not store the drawing until the update button is pressed.
		assertNull(sm.getSurface(0).getRoi(3));
		release(sm.btnSaveCurrent);
		assertNotNull(sm.getSurface(0).getRoi(3));

		addSurface(2, 4);
		addSurface(6, 6);
		pause();
		onEdt(() -> sm.surfaceListUI.setSelectedIndex(1));
		// Answers the rename dialog with a new name before the button opens it.
		answerNextDialog(d -> {
			find(d, JTextField.class, null).setText("middle");
			click(d, "OK");
		});
		release(sm.btnRename);
		assertEquals("middle", sm.getSurface(1).getTitle());
		// The renamed entry stays selected.
		assertEquals(1, sm.surfaceListUI.getSelectedIndex());
		assertEquals("middle", sm.surfaceListUI.getSelectedValue());

		// a double click jumps to the surface's middle slice
		onEdt(() -> sm.surfaceListUI.setSelectedIndex(0));
		assertEquals(3, imp.getZ());

		// Deletes the selected surface, so "middle" moves to index 0.
		release(sm.btnDelete);
		assertEquals(2, sm.length());
		assertEquals("middle", sm.getSurface(0).getTitle());
		release(sm.btnUnselect);
		assertEquals(-1, sm.surfaceListUI.getSelectedIndex());
		// With nothing selected, delete asks first and "Yes" removes all the surfaces left.
		answerNextDialog(d -> click(d, "Yes"));
		release(sm.btnDelete);
		assertEquals(0, sm.length());
	}

	@Test
	public void keySlicesAreCreatedDeletedAndVisited() {
		addSurface(1, 5);
		slice(3);
		assertNull(imp.getRoi());
		// The new key slice takes the ROI interpolated on slice 3, halfway at x 20.
		release(sm.btnNewKeySlice);
		assertEquals(new java.awt.Rectangle(20, 10, 20, 20), imp.getRoi().getBounds());
		slice(4);
		assertNotNull(sm.getCurrentSurface().getRoi(3));

		release(sm.btnPreviousKeySlice);
		assertEquals(3, imp.getZ());
		// Deletes the key slice the stack shows, slice 3.
		release(sm.btnDeleteKeySlice);
		assertNull(sm.getCurrentSurface().getRoi(3));
		// From slice 3 the next key slice is 5, and from 5 the previous one is now 1.
		release(sm.btnNextKeySlice);
		assertEquals(5, imp.getZ());
		release(sm.btnPreviousKeySlice);
		assertEquals(1, imp.getZ());
	}

	@Test
	public void theOverlayShowsAllSurfacesInterpolatedAndExtrapolated() {
		addSurface(2, 4);
		// Deselects so that every surface is drawn in the overlay.
		release(sm.btnUnselect);
		onEdt(() -> sm.chckbxShowAll.setSelected(true));
		slice(3);
		// Slice 3 lies between key slices 2 and 4.
		assertEquals(new java.awt.Rectangle(20, 10, 20, 20), imp.getOverlay().get(0).getBounds());
		slice(7);
		// Slice 7 lies past key slice 4 and shows a square at x 30 while extrapolation is on.
		assertEquals(square(30, 10, 20).getBounds(), imp.getOverlay().get(0).getBounds());
		onEdt(() -> sm.chckbxAllowExtrapolation.setSelected(false));
		// Without extrapolation slice 7 shows nothing.
		assertTrue(imp.getOverlay() == null || imp.getOverlay().size() == 0);
		slice(3);
		onEdt(() -> sm.chckbxShowLabels.setSelected(true));
		// Labels are added as the last overlay element.
		assertTrue(imp.getOverlay().get(imp.getOverlay().size() - 1) instanceof TextRoi);
	}

	@Test
	public void theBrushPaintsIntoAndErasesFromTheSelection() {
		release(sm.btnBrush);
		assertEquals(new BrushPluginTool().getToolName(), Toolbar.getToolName());
		TestSupport.waitFor(() -> sm.btnBrush.isSelected());
		imp.getWindow().toFront();
		// Paints a horizontal stroke from (30, 30) to (60, 30).
		stroke(30, 30, 60, 30);
		Roi painted = imp.getRoi();
		// The painted band reaches (45, 38) but not (45, 45).
		assertTrue(painted.contains(30, 30) && painted.contains(45, 38) && painted.contains(60, 30));
		assertFalse(painted.contains(45, 45));
		// A vertical stroke across the band clears (45, 30) while (33, 30) stays.
		stroke(45, 60, 45, 20);
		assertFalse(imp.getRoi().contains(45, 30));
		assertTrue(imp.getRoi().contains(33, 30));
	}

	void stroke(int x1, int y1, int x2, int y2) {
		java.awt.Component canvas = imp.getCanvas();
		// Mouse events are sent on the event dispatch thread.
		onEdt(() -> stroke(canvas, x1, y1, x2, y2));
	}

	/**
	 * A press, ten drag points spaced evenly by integer division, then a release at the end point.
	 */
	void stroke(java.awt.Component canvas, int x1, int y1, int x2, int y2) {
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
		for (int i = 1; i <= 10; i++)
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 1, false));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void chosenColoursDrawTheOutlineAndAHalfTransparentFill() {
		addSurface(2, 4);
		answerNextDialog(d -> {
			find(d, JColorChooser.class, null).setColor(Color.RED);
			click(d, "OK");
		});
		// Picks red for the outline.
		release(sm.btnLineColor);
		answerNextDialog(d -> {
			find(d, JColorChooser.class, null).setColor(Color.BLUE);
			click(d, "OK");
		});
		// Picks blue for the fill.
		release(sm.btnBackgroundColor);
		// Colours reach the stored surface only on update.
		release(sm.btnSaveCurrent);
		release(sm.btnUnselect);
		onEdt(() -> sm.chckbxShowAll.setSelected(true));
		slice(3);
		// The fill is the chosen blue at alpha 128, and element 1 is drawn in the chosen outline
		// colour.
		assertEquals(new Color(0, 0, 255, 128), imp.getOverlay().get(0).getFillColor());
		assertEquals(Color.RED, imp.getOverlay().get(1).getStrokeColor());
	}

	@Test
	public void savedSurfacesLoadBackWithTitlesAndKeySlices() throws Exception {
		addSurface(1, 3);
		addSurface(5, 5);
		File file = new File(Files.createTempDirectory("surfaces").toFile(), "surfaces.zip");
		answerFileChooser(file);
		release(sm.btnSave);
		assertTrue(file.exists());

		// Loading adds copies after the existing two surfaces, keeping titles and key slices.
		onEdt(() -> sm.loadSurfaces(file.getPath()));
		assertEquals(4, sm.length());
		assertEquals(sm.getSurface(0).getTitle(), sm.getSurface(2).getTitle());
		assertEquals(1, sm.getSurface(2).getStartSlice());
		assertEquals(3, sm.getSurface(2).getEndSlice());
		assertEquals(5, sm.getSurface(3).getStartSlice());
		assertEquals(5, sm.getSurface(3).getEndSlice());

		answerFileChooser(file);
		// The load button adds the same two surfaces again, making 6.
		release(sm.btnLoad);
		assertEquals(6, sm.length());
		assertEquals(5, sm.getSurface(5).getStartSlice());
	}

	@Test
	public void aFileWithOneRoiLoadsWithItsTitle() throws Exception {
		addSurface(4, 4);
		// ImageJ saves a single ROI as a .roi file named after it
		File folder = Files.createTempDirectory("surface").toFile();
		// Only a folder is chosen, so the file name comes from the ROI.
		answerFileChooser(folder);
		release(sm.btnSave);
		// Loads the one file written into the folder.
		onEdt(() -> sm.loadSurfaces(folder.listFiles()[0].getPath()));
		assertEquals(2, sm.length());
		assertEquals(sm.getSurface(0).getTitle(), sm.getSurface(1).getTitle());
		assertNotNull(sm.getSurface(1).getRoi(4));
	}

	@Test
	public void helpShowsTextAndIconButtonsAndTheImageCanBeKept() {
		// Unticking "?" leaves 22-pixel icon buttons with no text; ticking it brings the text
		// back.
		JCheckBox help = find(sm.getContentPane(), JCheckBox.class, "?");
		onEdt(() -> help.setSelected(false));
		assertEquals("", sm.btnAdd.getText());
		assertEquals(22, sm.btnAdd.getWidth());
		onEdt(() -> help.setSelected(true));
		assertEquals("Add", sm.btnAdd.getText());

		// With switching off, using another image keeps the manager on the test stack.
		onEdt(() -> sm.chckbxAllowSwitch.setSelected(false));
		ImagePlus other = NewImage.createByteImage("other", 50, 50, 2, NewImage.FILL_BLACK);
		other.show();
		onEdt(() -> other.setSlice(2));
		assertSame(imp, sm.getCurrentImagePlus());
		onEdt(() -> sm.chckbxAllowSwitch.setSelected(true));
		// With switching on, moving the slice of the other image makes it current.
		onEdt(() -> other.setSlice(1));
		assertSame(other, sm.getCurrentImagePlus());
	}
}
