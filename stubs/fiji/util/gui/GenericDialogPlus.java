// Stand-in for fiji-lib's GenericDialogPlus (not served by any reachable registry): its callers
// here use only what ImageJ's GenericDialog offers.
package fiji.util.gui;

import ij.gui.GenericDialog;

/**
 * Unlike fiji-lib's, adds no file or directory fields.
 */
public class GenericDialogPlus extends GenericDialog {

	private static final long serialVersionUID = 1L;

	public GenericDialogPlus(String title) {
		super(title);
	}
}
