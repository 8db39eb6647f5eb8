package eldaro.imgTools.plugin.imagej.interactivePluginTools;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.plugin.tool.PlugInTool;

import java.awt.event.MouseEvent;

/**
 * A brush in ImageJ's toolbar: pressing and dragging adds discs to the image's selection; a
 * stroke that starts outside the selection takes discs away instead.
 */
public class BrushPluginTool extends PlugInTool {

	private static final int BRUSH_RADIUS = 10;

	private boolean erasing = false;

	/**
	 * The Brush button's icon, 16 pixels wide, as ImageUtilities.getImageFromString reads it.
	 */
	public static String getToolIconString() {
		// Read in rows of 16 characters, so its length divided by 16 is the icon's height.
		return "             ##             #rr#           #rr#           #rr#           #rr#           #rr#           #rr#           ####           #bb#           #bbb#          #bbbb#         #bbbb#          #bbb#          #bb##           ###                            ";
	}

	@Override
	public void mousePressed(ImagePlus imp, MouseEvent e) {
		Roi roi = imp.getRoi();
		// The mode is fixed once per stroke at the press, so dragging across the selection's edge
		// does not switch it. With no selection the stroke paints.
		erasing = roi != null && !roi.contains(x(imp, e), y(imp, e));
		paint(imp, e);
	}

	@Override
	public void mouseDragged(ImagePlus imp, MouseEvent e) {
		paint(imp, e);
	}

	private void paint(ImagePlus imp, MouseEvent e) {
		// A disc 20 pixels across, centred on the cursor in image coordinates.
		ShapeRoi disc = new ShapeRoi(new OvalRoi(x(imp, e) - BRUSH_RADIUS, y(imp, e) - BRUSH_RADIUS, 2 * BRUSH_RADIUS, 2 * BRUSH_RADIUS));
		Roi roi = imp.getRoi();
		// Once an erasing stroke has cleared the selection, its further discs add nothing.
		if (roi == null)
			imp.setRoi(erasing ? null : disc.trySimplify());
		else if (erasing)
			imp.setRoi(new ShapeRoi(roi).not(disc).trySimplify());
		else
			imp.setRoi(new ShapeRoi(roi).or(disc).trySimplify());
		e.consume();
	}

	private static int x(ImagePlus imp, MouseEvent e) {
		// The canvas converts screen coordinates to image pixels, taking zoom and scrolling into
		// account.
		return imp.getCanvas().offScreenX(e.getX());
	}

	private static int y(ImagePlus imp, MouseEvent e) {
		return imp.getCanvas().offScreenY(e.getY());
	}
}
