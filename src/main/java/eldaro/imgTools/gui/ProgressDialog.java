package eldaro.imgTools.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * One small window shared by all long operations: a status text, a progress bar and a Cancel
 * button. wasCancelled() is true once Cancel was pressed after the last reset().
 */
public class ProgressDialog {

	private static JFrame frame = null;
	private static JLabel status = new JLabel(" ");
	private static JProgressBar progressBar = new JProgressBar(0, 100);
	/**
	 * Set by Cancel on the event thread and read by the thread doing the long operation, hence
	 * volatile.
	 */
	private static volatile boolean cancelled = false;

	public static void reset() {
		cancelled = false;
		// The window is built once and reused; later resets only clear the flag and the bar.
		if (frame == null) {
			frame = new JFrame("Progress");
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelled = true;
				}
			});
			frame.add(status, BorderLayout.NORTH);
			frame.add(progressBar, BorderLayout.CENTER);
			frame.add(cancel, BorderLayout.SOUTH);
			frame.setSize(300, 110);
		}
		setProgress(0);
		frame.setVisible(true);
	}

	public static void setStatusText(String text) {
		status.setText(text);
	}

	public static void setProgress(double fraction) {
		// A fraction from 0 to 1 maps to 0..100; for example 0.456 shows as 45.
		progressBar.setValue((int) (fraction * 100));
	}

	public static boolean wasCancelled() {
		return cancelled;
	}

	public static void finish() {
		// Hidden rather than disposed, so the next reset reuses it. Before any reset this does
		// nothing.
		if (frame != null)
			frame.setVisible(false);
	}
}
