package eldaro.imgTools;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.NewImage;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * Runs ImageJ as the host (under Xvfb) and answers the dialogs that the program opens.
 */
public class TestSupport {

	/** ImageJ with its toolbar; file dialogs as Swing choosers so that tests can answer them. */
	public static void startImageJ() {
		// One ImageJ instance serves all tests. NO_SHOW leaves its main window hidden.
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		Prefs.useJFileChooser = true;
		// ImageJ's macro options (Macro.setOptions) are read only on threads named so
		Thread.currentThread().setName("Run$_test");
	}

	/** A shown 8-bit stack whose pixel value is x + y. */
	public static ImagePlus openStack(int slices) {
		ImagePlus imp = NewImage.createByteImage("stack", 100, 80, slices, NewImage.FILL_BLACK);
		for (int z = 1; z <= slices; z++)
			for (int i = 0; i < 100 * 80; i++)
				imp.getStack().getProcessor(z).set(i, i % 100 + i / 100);
		imp.show();
		// show() can return before the window becomes current, so later commands would act on
		// another image without this wait.
		waitFor(() -> WindowManager.getCurrentImage() == imp);
		return imp;
	}

	/**
	 * A 3-slice label map: label 1 fills (10, 10, 20, 20) on every slice, label 2 the touching
	 * (30, 10, 20, 20) on slices 1 and 2.
	 */
	public static ImagePlus labelStack() {
		ImagePlus imp = NewImage.createByteImage("labels", 100, 80, 3, NewImage.FILL_BLACK);
		for (int z = 1; z <= 3; z++) {
			ImageProcessor ip = imp.getStack().getProcessor(z);
			ip.setValue(1);
			ip.fillRect(10, 10, 20, 20);
			ip.setValue(2);
			// Label 1 covers x 10..29 and label 2 starts at x 30, so the squares share a face on
			// slices 1 and 2.
			if (z < 3)
				ip.fillRect(30, 10, 20, 20);
		}
		return imp;
	}

	public static void closeImages() {
		// Macro options are cleared so that the next dialog does not read answers left from this
		// test.
		Macro.setOptions(null);
		if (RoiManager.getInstance() != null)
			RoiManager.getInstance().close();
		// getIDList is null when no image is open.
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList()) {
			ImagePlus imp = WindowManager.getImage(id);
			// Marked unchanged so that closing does not ask to save.
			imp.changes = false;
			imp.close();
		}
		// Every other window, including leftover dialogs, is disposed; ImageJ's own window stays
		// for the next test.
		for (Window w : Window.getWindows())
			if (w != IJ.getInstance())
				w.dispose();
	}

	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// Up to 100 checks 50 ms apart, about 5 s, then one last check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			IJ.wait(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("condition not met in time");
	}

	/**
	 * Runs a user's action on the event queue, as a click does, then lets the image listeners that
	 * it set off (ImageJ queues them) run too.
	 */
	public static void onEdt(Runnable action) {
		try {
			EventQueue.invokeAndWait(action);
			// This empty task runs only after the events the action queued, so it returns once
			// they are done.
			EventQueue.invokeAndWait(() -> {});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The mouse release that the buttons of the Surface Manager act on. */
	public static void release(Component c) {
		// One click at (1, 1) with no modifiers.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
	}

	/** In the background: the next modal dialog that opens gets this answer. */
	public static void answerNextDialog(Consumer<Container> answer) {
		new Thread(() -> {
			// Polls up to 200 times at 50 ms, about 10 s, and gives up silently when no dialog
			// opens.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
						IJ.wait(200);
						// The answer runs on the event thread, where Swing components are handled.
						EventQueue.invokeLater(() -> answer.accept(w));
						return;
					}
				IJ.wait(50);
			}
		}).start();
	}

	/** Answers a file chooser with this file, or with the name it proposes in this folder. */
	public static void answerFileChooser(File file) {
		answerNextDialog(d -> {
			JFileChooser chooser = find(d, JFileChooser.class, null);
			// For a folder, the file name that the chooser proposes is kept.
			chooser.setSelectedFile(file.isDirectory() ? new File(file, chooser.getSelectedFile().getName()) : file);
			chooser.approveSelection();
		});
	}

	/** Clicks the button (Swing, or AWT as in ImageJ's dialogs) with this text. */
	public static void click(Container c, String text) {
		// AWT buttons are searched first. AWT Button has no doClick, so an action event is
		// dispatched to it instead.
		Button button = find(c, Button.class, text);
		if (button != null)
			button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, text));
		else
			find(c, AbstractButton.class, text).doClick();
	}

	/** Chooses a menu item of the frame's menu bar, as a user does. */
	public static void chooseMenuItem(JFrame frame, String text) {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++)
			for (int i = 0; i < frame.getJMenuBar().getMenu(m).getItemCount(); i++) {
				JMenuItem item = frame.getJMenuBar().getMenu(m).getItem(i);
				// Separators give null items. Every item with this text is clicked, not only the
				// first.
				if (item != null && text.equals(item.getText()))
					onEdt(() -> item.doClick(0));
			}
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Container c, Class<T> type, String text) {
		// Searches depth-first and returns the first match in component order.
		for (Component child : c.getComponents()) {
			// With a text given, only Button and AbstractButton children can be matched. AWT
			// labels are compared trimmed.
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Button ? ((Button) child).getLabel().trim() : ((AbstractButton) child).getText())))
				return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
