/*
 * Checks RoiListModel, whose entries carry a name, one ROI per slice and a volume. Covered are
 * unique naming, lookup by point and slice, swapping, renaming, selecting by typed text, and
 * saving to and loading from a zip chosen through the file dialog.
 */
package eldaro.imgTools.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.gui.Roi;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Test;

import eldaro.imgTools.TestSupport;

public class RoiListModelTest {

	/**
	 * Builds a slice-indexed array with a 10 × 10 box at x = 10·z on each listed slice and null on
	 * the others.
	 */
	static Roi[] rois(int slices, int... filled) {
		Roi[] rois = new Roi[slices];
		for (int z : filled)
			rois[z] = new Roi(10 * z, 10, 10, 10);
		return rois;
	}

	@After
	public void close() {
		TestSupport.closeImages();
	}

	@Test
	public void entriesGetUniqueNamesAndAreFoundByNamePositionAndSlice() {
		RoiListModel list = new RoiListModel();
		list.addElement("cell", rois(8, 3, 6), 1.5);
		list.addElement("cell", rois(8, 4), 2.0);
		list.addElement("cell", rois(8, 4, 5), 3.0);
		// Repeated names get -1, -2 appended in the order they were added.
		assertArrayEquals(new Object[] { "cell", "cell-1", "cell-2" }, list.toArray());
		assertEquals(4, (int) list.getZ(0));
		// Entries 1 and 2 both have a box over (45, 15) on slice 4, and the expected index is 1.
		assertEquals(1, list.getIdxByPosition(45, 15, 4));
		// Only entry 2 has a box on slice 5, at x 50 to 59.
		assertEquals(2, list.getIdxByPosition(55, 15, 5));
		// The point (5, 5) lies outside every box.
		assertEquals(-1, list.getIdxByPosition(5, 5, 4));
		assertEquals(2, list.getRoiArrayOfSlice(4).length);

		// The swap moves the volume and ROIs with the name, so entry 0 then holds the former
		// "cell-2" data with volume 3.0.
		list.permute(0, 2);
		list.rename("first", 0);
		assertArrayEquals(new Object[] { "first", "cell-1", "cell" }, list.toArray());
		assertEquals(3.0, list.getVolume(0), 0);
		assertEquals(4, (int) list.getZ(0));

		list.setSelectedItem("cell-1");
		assertEquals(1, list.getSelectedIndex());
		// A name that is not in the list leaves no selected index, yet the typed text stays the
		// selected item.
		list.setSelectedItem("typed");
		assertEquals(-1, list.getSelectedIndex());
		assertEquals("typed", list.getSelectedItem());
	}

	@Test
	public void aSavedListLoadsBackTheSame() throws Exception {
		// Saving and loading need ImageJ running and an open 8-slice stack.
		TestSupport.startImageJ();
		TestSupport.openStack(8);
		RoiListModel list = new RoiListModel();
		list.addElement("a", rois(8, 1, 2), 1.5);
		// an entry with no ROIs, such as a label absent from a label map, leaves nothing in the file
		list.addElement("none", new Roi[8], 0.0);
		list.addElement("b", rois(8, 7), 2.0);
		// Gives entry 2, "b", a count of 3; after loading, "b" is at index 1 because "none" is not
		// written.
		list.setNumberOfCells(3, 2);
		File file = new File(Files.createTempDirectory("list").toFile(), "list.zip");
		// Answers the next file dialog with this zip.
		TestSupport.answerFileChooser(file);
		list.saveToFile();

		RoiListModel loaded = new RoiListModel();
		TestSupport.answerFileChooser(file);
		loaded.loadFromFile(8);
		assertArrayEquals(new Object[] { "a", "b" }, loaded.toArray());
		assertEquals(2.0, loaded.getVolume(1), 0);
		assertEquals(3, loaded.getNumberOfCells(1));
		// Entry "b" keeps its box at x = 10 · 7 on slice 7, and slices that had no ROI come back
		// null.
		assertEquals(new java.awt.Rectangle(70, 10, 10, 10), loaded.getRoiArray(1)[7].getBounds());
		assertEquals(null, loaded.getRoiArray(1)[6]);

		// a cancelled open dialog adds no entry
		TestSupport.answerNextDialog(d -> TestSupport.find(d, JFileChooser.class, null).cancelSelection());
		loaded.loadFromFile(8);
		assertEquals(2, loaded.size());
	}
}
