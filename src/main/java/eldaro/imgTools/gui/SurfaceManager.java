/*
 * Keeps a list of named PolylineSurface objects, each holding outline ROIs keyed by slice, and
 * ties them to one ImageJ image that it follows and draws on. A one-second Swing timer and the
 * ImageListener callbacks lead into imageUpdated and refresh, which call handleCurrentPolyline to
 * store the selection the user drew into the surface that was active, rebuild the overlay for the
 * new slice, and put that slice's key ROI back as the editable selection. The list model keeps
 * display strings and surfaces in two parallel lists that must change together. Surfaces go to and
 * from disk through a RoiManager with ROI names of the form surfaceIndex|slice|title, and can also
 * be built from or turned into a float label map. The counter switchingLocked and the flags
 * surfaceManipulationLocked and initializing hold back image switching, overlay rebuilding or
 * checkbox feedback while longer operations run.
 */
package eldaro.imgTools.gui;

import fiji.util.gui.GenericDialogPlus;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.NewImage;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.TextRoi;
import ij.gui.Toolbar;
import ij.gui.Wand;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.frame.ModRoiManager;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackConverter;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import eldaro.imgTools.analysis.PolylineSurfaceAreaDeterminator;
import eldaro.imgTools.analysis.featureExtraction.LabelParticleAnalyser;
import eldaro.imgTools.core.PolylineSurface;
import eldaro.imgTools.core.util.DebugHelper;
import eldaro.imgTools.core.util.ImageUtilities;
import eldaro.imgTools.core.util.ImgLib2Utils;
import eldaro.imgTools.core.util.RoiUtilities;
import eldaro.imgTools.filtering.labelmapCreation.Labeling_filter;
import eldaro.imgTools.plugin.imagej.interactivePluginTools.BrushPluginTool;
import eldaro.imgTools.plugin.imagej.labelProcessing.LabelMapToRoiManagerPlugin;
import eldaro.imgTools.plugin.imagej.labelProcessing.LabelParticleAnalyserPlugin;
import eldaro.imgTools.plugin.imagej.roiProcessing.ProfilePlotPlugin;

import net.imglib2.img.ImagePlusAdapter;
import net.imglib2.img.Img;
import net.imglib2.img.display.imagej.ImageJFunctions;
import net.imglib2.type.numeric.integer.IntType;
import net.imglib2.type.numeric.real.FloatType;

import org.apache.commons.lang3.StringUtils;

/**
 * One frame is shared through the static instance and getInstance, and it registers itself as an
 * ImageListener so that image events reach imageUpdated.
 */
public class SurfaceManager extends JFrame implements ImageListener{
	
	/**
	 * a flag set to true during initialization
	 */
	private boolean initializing = true;
	
	/**
	 * The image the surfaces are drawn on and measured in. It stays null until imageUpdated or
	 * setCurrentImage sets it, and most actions return early while it is null.
	 */
	private ImagePlus imp = null;
	
	/**
	 * The slice whose selection is on screen. handleCurrentPolyline stores the current ROI at this
	 * slice before it draws the next one, so it must be updated only after that store.
	 */
	int formerSlice = 0;
	
	private static final long serialVersionUID = 7528019986667648441L;
	
	/**
	 * Taken from imp on every handleCurrentPolyline call; doSurfaceStatistics uses unit pixel
	 * sizes while it is still null.
	 */
	Calibration recentCalibration = null;
		
	/**
	 * Polls the toolbar and the active image every delay milliseconds. It is stopped and cleared
	 * when the window closes.
	 */
	Timer heartbeat = null;
	
	int delay = 1000; //milliseconds

	/**
	 * Pairs each display string with its surface in surfaceList. Index i of the Swing model and
	 * index i of surfaceList must always be the same entry, so every add, insert and remove here
	 * changes both lists.
	 */
	private class SurfaceListModel extends DefaultListModel{

		private static final long serialVersionUID = -8252232301958877201L;
		/**
		 * Read directly by handleCurrentPolyline to draw every surface when Show all is on.
		 */
		ArrayList<PolylineSurface> surfaceList = new ArrayList<PolylineSurface>();
			
		/**
		 * Appends to both lists, so the new surface gets the index size()-1 in each.
		 */
		public void addElement(String text, PolylineSurface s)
		{
			super.addElement(text);
			surfaceList.add(s);
		}
		
		/**
		 * Inserts at idx in both lists and shifts the later entries of both by one.
		 */
		public void insertElementAt(String text, PolylineSurface s, int idx)
		{
			super.insertElementAt(text, idx);
			surfaceList.add(idx,s);
		}
		
		public PolylineSurface getSurface(int idx)
		{
			return surfaceList.get(idx);
		}
		
		public void setSurface(int idx, PolylineSurface p)
		{
			surfaceList.set(idx, p);
		}
		
		/**
		 * Drops the surface first and then the string; super.remove fires the list's removal
		 * event, which happens only after the two lists agree again.
		 */
		public Object remove(int idx)
		{
			surfaceList.remove(idx);
			return super.remove(idx);
		}
				
		/**
		 * A DefaultListModel string can't be edited in place, so the entry is removed and re-added
		 * with the new text. If it was the last entry, idx now equals the size and it is appended
		 * instead. Example: 3 entries, idx 2; after the remove the size is 2, so 2 >= 2 and
		 * addElement puts it back at index 2.
		 */
		public void rename(String text, int idx)
		{
			PolylineSurface s  = surfaceList.get(idx);
			s.setTitle(text);
			
			remove(idx);
			if (idx >= surfaceList.size())
				addElement(text, s);
			else
				insertElementAt(text, s, idx);
		}
		
	}
			
	JButton btnBrush = new JButton("Brush");
	JButton btnTest = new JButton("Test");
	JButton btnRename = new JButton("Rename");
	JButton btnUnselect = new JButton("Unselect / start new");
	JButton btnPrintStatistics = new JButton("Statistics");
	JButton btnPoint = new JButton("Point");
	JButton btnPolygon = new JButton("Polygon");
	JButton btnPolyline = new JButton("Polyline");
	JButton btnDelete = new JButton("Delete");
	JButton btnLoad = new JButton("Load from disk");
	JButton btnSave = new JButton("Save to disk");
	JButton btnAdd = new JButton("Add");
	JButton btnSaveCurrent = new JButton("Update roi");
	JButton btnNextKeySlice = new JButton("Next key slice");
	JButton btnPreviousKeySlice = new JButton("Previous key slice");
	JButton btnNewKeySlice = new JButton("Create new key slice here");
	JButton btnDeleteKeySlice = new JButton("Delete key slice");
	
	JButton btnPlotSignalAlon = new JButton("Analyse signal along line");
	JButton btnReadOutlineImage = new JButton("Read outline image");
	
	JButton btnLineColor = new JButton("Line color");
	JButton btnBackgroundColor = new JButton("Background color");
	
	JCheckBox chckbxShowAll = new JCheckBox("Show all");
	JCheckBox chckbxShowLabels = new JCheckBox("Show labels");
	JCheckBox chckbxAllowExtrapolation = new JCheckBox("Allow extrapolation");
	JCheckBox chckbxAllowSwitch = new JCheckBox("Allow image switch");
	
	JButton spacer = new JButton();
	private final JCheckBox cbHelp = new JCheckBox("?");
	
	/**
	 * Order of the right-hand button column used by resized(): entry i is placed at row i. The
	 * spacer is never added to the content pane, so each of its rows stays an empty gap between
	 * button groups.
	 */
	JComponent[] buttons = new JComponent[]{
			btnAdd, btnSaveCurrent, btnDelete, btnRename, btnUnselect,
			spacer,
			btnDeleteKeySlice, btnNewKeySlice, btnNextKeySlice, btnPreviousKeySlice,
			btnLoad, btnSave,
			spacer,
			btnLineColor, btnBackgroundColor,
			spacer,
			btnPrintStatistics, btnReadOutlineImage,
			spacer,
			btnBrush, btnPolyline, btnPolygon, btnPoint,
			spacer,
			chckbxAllowExtrapolation, chckbxAllowSwitch
		};

	/**
	 * The list's viewport; resized() stretches it over the space left of the button column.
	 */
	JScrollPane scrollPane = new JScrollPane();
	/**
	 * Created in the constructor once surfaceData exists.
	 */
	JList surfaceListUI = null; //must be done later
	/**
	 * The model holding the stored surfaces; the list view and every statistic read from it.
	 */
	SurfaceListModel surfaceData;
	
	/**
	 * The working surface that edits go into. refreshCurrentSurfaceFromList replaces it with a new
	 * PolylineSurface built from the selected list entry, so edits reach the list only through
	 * saveCurrentSurface or addSurface.
	 */
	PolylineSurface currentSurface = null;
	
	//we need to detect double clicks
	long lastTimeStamp = -1;
	
	private JPanel contentPane;

	/**
	 * Opens the frame on the Swing event thread so that building it outside ImageJ also happens
	 * there.
	 */
	public static void main(String[] args) {
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SurfaceManager frame = new SurfaceManager();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public SurfaceManager() {
		
		// Each tooltip is set to the component's label. resized() later writes the tooltip back as
		// the label when help is on, so the tooltip is where the label text is kept while the text
		// is hidden.
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] instanceof JButton)
				buttons[i].setToolTipText(((JButton) buttons[i]).getText());
			if (buttons[i] instanceof JCheckBox)
				buttons[i].setToolTipText(((JCheckBox) buttons[i]).getText());
		}
		
		spacer.setBounds(0, 0, 1, 10);
		// Every size change lays the components out again, because the content pane uses absolute
		// positions.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent arg0) {				
				resized();
			}
		});
		
		setTitle("Surface manager");
		// Starting size only; the positions given below are replaced by resized() once the frame
		// has its real size.
		setBounds(100, 100, 337, 620);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With no layout manager, components show only where setBounds or setLocation put them.
		contentPane.setLayout(null);
		// Closing clears the singleton, stops the timer and unregisters the image listener.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				surfaceManagerClosing();
			}
		});

		
		// Must exist before the JList is built on it further down.
		surfaceData = new SurfaceListModel();
		
		btnAdd.setHorizontalAlignment(SwingConstants.LEFT);
		btnAdd.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Stores the on-screen selection and then appends the working surface as a new
				// list entry.
				addSurface();
			}
		});
		btnAdd.setBounds(210, 5, 117, 29);
		// The icon is drawn from a character grid by ImageUtilities.getImageFromString.
		btnAdd.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                                                       #               #               #               #           #########           #               #               #               #                                                                        "
		)));
		
		contentPane.add(btnAdd);
		
		btnSaveCurrent.setHorizontalAlignment(SwingConstants.LEFT);
		btnSaveCurrent.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Writes the working surface back into the selected list slot.
				saveCurrentSurface();
			}
		});
		btnSaveCurrent.setBounds(210, 5, 117, 29);
		btnSaveCurrent.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
			"################# #          # ## #          # ## #          # ## #          # ## #          # ##  ##########  ##              ##              ##   #########  ##   #    #  #  ##   #    #  #  # #  #    #  #  #  # #    #  #  #   #############"
		)));
		contentPane.add(btnSaveCurrent);
		
		btnSave.setHorizontalAlignment(SwingConstants.LEFT);
		btnSave.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) 
			{
				// Writes every key ROI of every surface through a RoiManager file save.
				saveSurfacesToDisk();
			}
		});
		btnSave.setBounds(210, 275, 117, 29);
		btnSave.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
				"################# #          # ## #          # ## #          # ## #          # ## #          # ##  ##########  ##              ##              ##   #########  ##   #    #  #  ##   #    #  #  # #  #    #  #  #  # #    #  #  #   #############"
				)));
		
		contentPane.add(btnSave);
		btnSave.setEnabled(true);
		btnSave.setVisible(true);
		
		btnLoad.setHorizontalAlignment(SwingConstants.LEFT);
		btnLoad.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent e) 
			{
				// Reads a RoiManager file chosen by the user and rebuilds surfaces from the ROI
				// names.
				loadSurfaces();
			}
		});
		btnLoad.setBounds(210, 245, 117, 29);
		btnLoad.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
				"                                  #####          #     #        #       #########              ##              ##              ##              ##              ##              ##              ##              #################                                "
				)));
		
		
		contentPane.add(btnLoad);
		btnLoad.setEnabled(true);
		btnLoad.setVisible(true);
		
		btnDelete.setHorizontalAlignment(SwingConstants.LEFT);
		btnDelete.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent e) 
			{
				// Deletes the selected surface, or asks to delete all of them when nothing is
				// selected.
				deleteSelection();
			}
		});
		btnDelete.setBounds(210, 35, 117, 29);
		btnDelete.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                                                   ##########     #          #    ############     #        #      #  #  #  #      #  #  #  #      #  #  #  #      #  #  #  #      #  #  #  #      #  #  #  #       ########                                    "
		)));
		contentPane.add(btnDelete);
		
		btnPolyline.setHorizontalAlignment(SwingConstants.LEFT);
		btnPolyline.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {

				// Only switches the ImageJ tool; the timer then highlights the matching button.
				IJ.setTool(Toolbar.POLYLINE);
			}
		});
		btnPolyline.setBounds(210, 365, 117, 29);
		btnPolyline.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                                                     ##########     #              #              #               #               #        #      #         #     #          #    #           #    ############                                                 "
		)));
		contentPane.add(btnPolyline);
		
		btnPolygon.setHorizontalAlignment(SwingConstants.LEFT);
		btnPolygon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {

				IJ.setTool(Toolbar.POLYGON);
			}
		});
		btnPolygon.setBounds(210, 395, 117, 29);
		btnPolygon.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
				"                                                     ##########     #         #    #         #    #         #     #        #      #        #      #         #     #          #    #           #    ############                                                 "
				)));
		contentPane.add(btnPolygon);
		
		btnPoint.setHorizontalAlignment(SwingConstants.LEFT);
		btnPoint.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) {
				IJ.setTool(Toolbar.POINT);
			}
		});
		btnPoint.setBounds(210, 425, 117, 29);
		btnPoint.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                       #               #               #               #             #####           #   #       #####   #####       #   #           #####             #               #               #               #                                        "
		)));
		contentPane.add(btnPoint);
		
		btnPrintStatistics.setHorizontalAlignment(SwingConstants.LEFT);
		btnPrintStatistics.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) 
			{
				// Shows the whole-surface area table and then the per-slice table, in two separate
				// windows.
				doSurfaceStatistics();
				doSliceBySliceStatistics();
			}
		});
		btnPrintStatistics.setBounds(210, 305, 117, 29);
		btnPrintStatistics.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                 ##  #  #   ###                  ##############                   # ##  #    ##                   #  #  #     #                   #  #  #    ##                   # ##  #     #                   #     #    ##                                 "
		)));
		contentPane.add(btnPrintStatistics);
		btnPrintStatistics.setEnabled(true);
		btnPrintStatistics.setVisible(true);
		
		btnUnselect.setHorizontalAlignment(SwingConstants.LEFT);
		btnUnselect.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) 
			{
				// Clears the selection and starts a new empty working surface.
				unselect();
			}
		});
		btnUnselect.setBounds(210, 95, 117, 29);
		btnUnselect.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                                                                                                                                                                                                                                                                "
			)));
		contentPane.add(btnUnselect);
		
		btnRename.setHorizontalAlignment(SwingConstants.LEFT);
		btnRename.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Asks for a new title for the selected surface.
				rename();
			}
		});
		btnRename.setBounds(210, 65, 117, 29);
		btnRename.setIcon(
			new ImageIcon(ImageUtilities.getImageFromString(
				"                                                                                                                                                                                                                                                                "
			)));
		contentPane.add(btnRename);
		
		btnTest.setEnabled(false);
		btnTest.setVisible(false);
		btnTest.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) {
				try {
					sendTo3DViewer();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		btnTest.setBounds(339, 452, 117, 29);
		contentPane.add(btnTest);
		
		btnBrush.setHorizontalAlignment(SwingConstants.LEFT);
		btnBrush.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseReleased(MouseEvent arg0) 
			{
				// Runs a new BrushPluginTool; the timer recognises it by tool name and highlights
				// this button.
				BrushPluginTool bpt = new BrushPluginTool();
				bpt.run("");
			}
		});
		btnBrush.setBounds(210, 335, 117, 29);
			
		// The brush tool supplies its own icon string.
		btnBrush.setIcon(new ImageIcon(ImageUtilities.getImageFromString(BrushPluginTool.getToolIconString())));
		contentPane.add(btnBrush);

		btnDeleteKeySlice.setHorizontalAlignment(SwingConstants.LEFT);
		btnDeleteKeySlice.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Removes the key ROI of the working surface on the current slice.
				deleteCurrentKeySlice();
			}
		});
		btnDeleteKeySlice.setBounds(230, 125, 100, 29);
		btnDeleteKeySlice.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                                                                                                                                                                                                                                                                "
				)));
		contentPane.add(btnDeleteKeySlice);
		
		btnNewKeySlice.setHorizontalAlignment(SwingConstants.LEFT);
		btnNewKeySlice.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Places the interpolated outline as the selection so it can be edited and stored
				// as a key slice.
				createNewKeySlice();
			}
		});
		btnNewKeySlice.setBounds(233, 155, 100, 29);
		btnNewKeySlice.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                                                                                                                                                                                                                                                                "
				)));		
		contentPane.add(btnNewKeySlice);

		btnNextKeySlice.setHorizontalAlignment(SwingConstants.LEFT);
		btnNextKeySlice.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Jumps to the next slice above the current one that holds a key ROI.
				goToNextKeySlice();
			}
		});
		btnNextKeySlice.setBounds(233, 185, 100, 29);
		btnNextKeySlice.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                                      #                #                #                #                #                #              #              #              #              #              #                                                         "
				)));		
		contentPane.add(btnNextKeySlice);

		btnPreviousKeySlice.setHorizontalAlignment(SwingConstants.LEFT);
		btnPreviousKeySlice.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Jumps to the nearest slice below the current one that holds a key ROI.
				goToPreviousKeySlice();
			}
		});
		btnPreviousKeySlice.setBounds(233, 215, 100, 29);
		btnPreviousKeySlice.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                                          #              #              #              #              #              #                #                #                #                #                #                                                     "
				)));		
		contentPane.add(btnPreviousKeySlice);

		// The four key-slice buttons start disabled; refresh enables them once an image and a
		// working surface exist.
		btnNextKeySlice.setEnabled(false);
		btnPreviousKeySlice.setEnabled(false);
		btnNewKeySlice.setEnabled(false);
		btnDeleteKeySlice.setEnabled(false);
		
		btnLineColor.setHorizontalAlignment(SwingConstants.LEFT);
		btnLineColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Picks the outline colour of the working surface and redraws.
				changeLineColor();
			}
		});
		btnLineColor.setBounds(233, 215, 100, 29);
		btnLineColor.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                #################              ##       ##     ##      #rr#    ##      #rr#    ##     #gg#     ##     #gg#     ##    #gg#      ##    #bb#      ##   #bb#       ##   #b#        ##  ###         ##  ##          #################                "
				)));		
		contentPane.add(btnLineColor);

		btnBackgroundColor.setHorizontalAlignment(SwingConstants.LEFT);
		btnBackgroundColor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Picks the fill colour of the working surface and redraws.
				changeBackgroundColor();
			}
		});
		btnBackgroundColor.setBounds(233, 215, 100, 29);
		btnBackgroundColor.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
					"                                                 r r r r r r r    r r r r r r r  r g r g r g r    r g r g r g r  g g g g g g g    g g g g g g g  g b g b g b b    g b g b g b b  b b b b b b b    b b b b b b b                                                 "
				)));		
		contentPane.add(btnBackgroundColor);
		
		
		
		// Each of these checkboxes changes what the overlay shows, so each change calls refresh to
		// rebuild it.
		chckbxShowAll.setBounds(114, 568, 84, 23);
		contentPane.add(chckbxShowAll);
		chckbxShowAll.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				refresh();
			}
		});
		
		chckbxShowLabels.setBounds(6, 568, 117, 23);
		contentPane.add(chckbxShowLabels);
		chckbxShowLabels.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				refresh();
			}
		});
		
		chckbxAllowExtrapolation.setBounds(6, 568, 157, 23);
		chckbxAllowExtrapolation.setSelected(true);
		contentPane.add(chckbxAllowExtrapolation);
		chckbxAllowExtrapolation.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				refresh();
			}
		});
		
		
		
		// The help box switches between labelled buttons and icon-only buttons, which resized()
		// carries out.
		cbHelp.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				resized();
			}
		});
		// Selecting it fires the change listener above, which calls resized() once here with
		// labels shown.
		cbHelp.setSelected(true);
		cbHelp.setBounds(314, 568, 49, 23);
		contentPane.add(cbHelp);
		
		btnPlotSignalAlon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Draws a profile of the current image processor along the present line selection.
				ProfilePlotPlugin ilpp = new ProfilePlotPlugin();
				ilpp.run(IJ.getProcessor());
			}
		});
		btnPlotSignalAlon.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
						"                                                                                                                                                                                                                                                                "
					)));
		btnPlotSignalAlon.setBounds(210, 466, 117, 29);
		contentPane.add(btnPlotSignalAlon);
		btnPlotSignalAlon.setEnabled(false);
		btnPlotSignalAlon.setVisible(false);
		
		btnReadOutlineImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Takes the active image as an outline image and turns its regions into surfaces.
				readOutlineImage(IJ.getImage());
			}
		});
		btnReadOutlineImage.setIcon(
				new ImageIcon(ImageUtilities.getImageFromString(
						"                                                                                                                                                                                                                                                                "
					)));
		btnReadOutlineImage.setBounds(210, 495, 117, 29);
		contentPane.add(btnReadOutlineImage);
		btnReadOutlineImage.setEnabled(true);
		btnReadOutlineImage.setVisible(true);
		scrollPane.setBounds(6, 8, 100, 72);

		contentPane.add(scrollPane);

		
		// Built only now because it needs surfaceData.
		surfaceListUI 			= new JList(surfaceData);
		scrollPane.setViewportView(surfaceListUI);
		// Handles both normal selection changes and double-clicks. Two selection events less than
		// 1000 ms apart count as a double-click, which moves the image to the middle slice of the
		// selected surface and zooms to its outline.
		surfaceListUI.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {

				// Loads the new entry as the working surface before the double-click check, so
				// currentSurface below is already the clicked surface.
				selectionChanged();
				DebugHelper.print(this, "dblclick");
				if ((System.currentTimeMillis() - lastTimeStamp) < 1000) {
					DebugHelper.print(this, "dblclick2");
					if (currentSurface != null) {
						DebugHelper.print(this, "dblclick3");
						// Integer midpoint of the surface's slice range. Example: slices 4 to 10
						// give (10 + 4) / 2 = 7; slices 4 to 9 give 13 / 2 = 6.
						int newSlice = (currentSurface.getEndSlice() + currentSurface.getStartSlice()) / 2;

						if (getCurrentImagePlus() != null) {
							DebugHelper.print(this, "dblclick4");
							DebugHelper.print(this, "new Z " + newSlice);
							getCurrentImagePlus().setZ(newSlice);
							// Zooming needs a selection on the image and a shown window with a
							// canvas.
							if (getCurrentImagePlus() != null
									&& getCurrentImagePlus().getRoi() != null
									&& getCurrentImagePlus().getWindow() != null
									&& getCurrentImagePlus().getWindow().getCanvas() != null) {
								DebugHelper.print(this, "dblclick5");
								// The zoom before "To Selection" is kept so the loop below can
								// undo any zoom-in and the view only pans.
								double zoomLevel = getCurrentImagePlus().getWindow().getCanvas().getMagnification();
								DebugHelper.print(this, "dblclick6");
								IJ.run("To Selection", "");
								// Zooms out around the canvas centre step by step until the
								// magnification is no larger than the one saved above.
								while (getCurrentImagePlus().getWindow().getCanvas().getMagnification() > zoomLevel) {
									int x = getCurrentImagePlus().getWindow().getCanvas().getWidth() / 2;
									int y = getCurrentImagePlus().getWindow().getCanvas().getHeight() / 2;
									getCurrentImagePlus().getWindow().getCanvas().zoomOut(x, y);
								}
								DebugHelper.print(this, "Magnif F " + getCurrentImagePlus().getWindow().getCanvas().getMagnification());
							}
						}
					}
				}

				// Set after the check, so every selection event becomes the reference for the next
				// one.
				lastTimeStamp = System.currentTimeMillis();

			}

		});
		
		// Only one surface can be selected, so getSelectedIndex names the working surface.
		surfaceListUI.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		chckbxAllowSwitch.setBounds(199, 568, 157, 23);
		// switchingLocked is still 0 here, since field initialisers run before the constructor
		// body, so the box starts checked.
		chckbxAllowSwitch.setSelected(switchingLocked == 0 );
		chckbxAllowSwitch.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// initializing is true during construction and during each refresh call, so the
				// setSelected calls that refresh makes to mirror the lock don't write back into
				// switchingLocked.
				if (initializing)
				{
					return;
				}
				// Sets the counter straight to 0 or 1, whatever nested count
				// lockSwitchingToOtherImages had built up.
				if (chckbxAllowSwitch.isSelected())
					switchingLocked = 0;
				else
					switchingLocked = 1;
				
				refresh();
			}
		});
		contentPane.add(chckbxAllowSwitch);
		surfaceListUI.removeAll();
		
		// Adds the File and Analysis menus, which call the same methods as the buttons.
		buildMenu();
		
		/***
		 * Automatically update the surface manager based on tool selection and the active image
		 */
		final SurfaceManager sm = this;
		
		// Made only so that its tool name can be compared with the active ImageJ tool.
		final BrushPluginTool tempBrushPluginTool = new BrushPluginTool();
		// Runs on the Swing thread every second: it marks the button of the active tool and
		// follows the active ImageJ image.
		final ActionListener taskPerformer = new ActionListener() {
			
			// The first tick runs resized() once, after the frame is visible and the content pane
			// has its real size.
			private boolean neverResized = true;
			// The image seen on the previous tick, so refresh runs only when the followed image
			// changes.
			private ImagePlus formerImagePlus = null;
			
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Nothing is polled while the frame is hidden.
				if (!sm.isVisible())
					return;
				
				// With no toolbar the name is empty and no tool button is highlighted.
				String toolName = Toolbar.getInstance() != null ? Toolbar.getToolName() : "";
				
				// All four buttons are cleared first so that at most one stays selected.
				btnPolygon.setSelected(false);
				btnPolyline.setSelected(false);
				btnBrush.setSelected(false);
				btnPoint.setSelected(false);
				if (toolName.equals("polygon")) {
					btnPolygon.setSelected(true);
				}else if (toolName.equals("polyline"))
					btnPolyline.setSelected(true);
				else if (toolName.equals("point"))
					btnPoint.setSelected(true);
				else if(toolName.equals(tempBrushPluginTool.getToolName()))
					btnBrush.setSelected(true);
				
				if (neverResized)
				{
					resized();
					neverResized = false;
				}
			
			/****
			 * Follow the currently active image
			 ***/
				ImagePlus imp = getCurrentImagePlus();

				// Returns early when no image window is open, so IJ.getImage is only reached when
				// an image exists.
				if (WindowManager.getIDList() == null || WindowManager.getIDList().length == 0)
					return;
				
				try {
					// imageUpdated decides whether to switch; it ignores the new image while
					// switching is locked.
					if (IJ.getImage()!= imp)
					{
						imageUpdated(IJ.getImage());
					}
						
					imp = getCurrentImagePlus();
					
					// Compared with the image imageUpdated left in place, so a refused switch does
					// not trigger refresh.
					if (imp!= formerImagePlus)
					{
						formerImagePlus = imp;
						
						refresh();
					}
					
				} catch (Exception e) {
					DebugHelper.print(this, e.toString());
				}				
			}
		};
		
		
		// Uses delay (1000 ms) as the period.
		this.heartbeat = new Timer(this.delay, taskPerformer);
		this.heartbeat.start();		
		
		DebugHelper.print(this, "Opening Surface Manager");

		// From here on ImageJ sends image events to this frame.
		activateImageInteraction();
		
		// Only after this do imageUpdated and the switch checkbox react to events.
		initializing = false;
	}

	/**
	 * Wires the File and Analysis menu items to the same methods the buttons use.
	 */
	private void buildMenu() {
		/**********************************************************************
		 * Menu design
		 */
		JMenu mnuFile = new JMenu("File");
		
		//ensure that the menubar exists
		if (this.getJMenuBar() == null)
			this.setJMenuBar(new JMenuBar());
		
		this.getJMenuBar().add(mnuFile);
		
		JMenuItem mnuLoadFromDisk = new JMenuItem("Load from disk");
		mnuLoadFromDisk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadSurfaces();
			}
		});
		mnuFile.add(mnuLoadFromDisk);
		
		JMenuItem mnuSaveToDisk = new JMenuItem("Save to disk");
		
		mnuSaveToDisk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveSurfacesToDisk();
			}
		});
		mnuFile.add(mnuSaveToDisk);
		mnuFile.addSeparator();
		
		JMenuItem mnuImportLabelMap = new JMenuItem("Import label map");
		mnuImportLabelMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Adds one new surface per label value found in the active image.
				setLabelMap(IJ.getImage());
			}
		});
		
		mnuFile.add(mnuImportLabelMap);

		JMenuItem mnuExportLabelMap = new JMenuItem("Export label map");
		mnuExportLabelMap.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Builds a new float image with label s+1 for surface s and shows it.
				getLabelMap().show();
			}
		});
		mnuFile.add(mnuExportLabelMap);
		mnuFile.addSeparator();
		
		JMenuItem mnuExportOverlayImage = new JMenuItem("Export overlay image");
		mnuExportOverlayImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Burns the overlay of every slice into an RGB copy of the image.
				exportOverlayImage();
			}				
		});
		mnuFile.add(mnuExportOverlayImage);
		mnuFile.addSeparator();
		
		JMenuItem mnuImportOutlineImage = new JMenuItem("Import outline image");
		mnuImportOutlineImage.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				readOutlineImage(IJ.getImage());
			}
		});
		mnuFile.add(mnuImportOutlineImage);
		
		JMenu mnuAnalysis = new JMenu("Analysis");
		this.getJMenuBar().add(mnuAnalysis);
		
		JMenuItem mnuAnalyseVolumes = new JMenuItem("Analyse volumes");
		mnuAnalyseVolumes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Analyses the volumes in a label map built from the surfaces.
				doVolumeStatistics();
			}
		});
		mnuAnalysis.add(mnuAnalyseVolumes);
		
		JMenuItem mnuAnalyseSurfaces = new JMenuItem("Analyse surfaces");
		mnuAnalyseSurfaces.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSurfaceStatistics();
			}
		});
		mnuAnalysis.add(mnuAnalyseSurfaces);
		
		JMenuItem mnuAnalyseSliceBySlice = new JMenuItem("Analyse slice by slice");
		mnuAnalyseSliceBySlice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSliceBySliceStatistics();
			}
		});
		mnuAnalysis.add(mnuAnalyseSliceBySlice);
		
		JMenuItem mnuAnalyseConnectednessSliceBySlice = new JMenuItem("Analyse connectedness slice by slice");
		mnuAnalyseConnectednessSliceBySlice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Shows touching-neighbour, point, area and perimeter columns per slice.
				doConnectednessSliceBySliceStatistics();
			}
		});
		mnuAnalysis.add(mnuAnalyseConnectednessSliceBySlice);
		
		JMenuItem mnuAnalyseAspectRatioSingleSlice = new JMenuItem("Analyse aspect ratio on a single slice");
		mnuAnalyseAspectRatioSingleSlice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Measures the ellipse fit of each surface on the current slice and draws its
				// axes.
				doAspectRatioAnalysisSingleSlice();
			}
		});
		mnuAnalysis.add(mnuAnalyseAspectRatioSingleSlice);
		
		JMenuItem mnuAnalyseLines = new JMenuItem("Analyse signal along line");
		mnuAnalyseLines.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ProfilePlotPlugin ilpp = new ProfilePlotPlugin();
				ilpp.run(IJ.getProcessor());
			}});
		mnuAnalysis.add(mnuAnalyseLines);
		

	}

	private void surfaceManagerClosing() {
		DebugHelper.print(this, "closing...");
		// A later getInstance call builds a new frame instead of returning this closed one.
		SurfaceManager.instance = null;
		
		//Stop the heartbeat
		this.heartbeat.stop();
		// Stopped first, so no tick can use the frame after the listener has been removed.
		this.heartbeat = null;
		
		deactivateImageInteraction();
	}

	/**
	 * recalculate geometrical information of component
	 */
	private void resized() {
		// The resize listener is attached before the content pane exists, so an early event is
		// ignored.
		if (contentPane == null)
			return;
		
		// Stacks the components of buttons at the right edge. With help on each JButton is 150x29
		// and shows its label, so row 3 sits at y = 3 * 29 = 87 and x = width - 150; with help off
		// buttons are 22x22 icons only.
		for (int i = 0; i < buttons.length; i++)
		{
			
			if (buttons[i] instanceof JButton)
			{
				if (!cbHelp.isSelected())
				{
					((JButton)buttons[i]).setText("");
					buttons[i].setSize(22, 22);
				}
				else
				{
					((JButton)buttons[i]).setText(buttons[i].getToolTipText());
					buttons[i].setSize(150, 29);
				}
			}
			
			
			
			// Row height comes from buttons[0], a JButton, so checkboxes are stacked at the same
			// spacing while keeping their own width.
			buttons[i].setLocation(contentPane.getWidth() - buttons[i].getWidth(), buttons[0].getHeight()*i);
		}
		
		if (scrollPane != null)
		{
			// The list fills the width left of the button column and the height above the checkbox
			// row.
			scrollPane.setBounds(0, 0, contentPane.getWidth() - buttons[0].getWidth(), contentPane.getHeight() - chckbxShowAll.getHeight());
			chckbxShowAll.setLocation(0, scrollPane.getHeight());
			chckbxShowLabels.setLocation(chckbxShowAll.getWidth(), scrollPane.getHeight());			
			cbHelp.setLocation(chckbxShowLabels.getX() + chckbxShowLabels.getWidth(), scrollPane.getHeight());
		}
	}

	/**
	 * Placeholder for sending the surfaces to the 3D Viewer; currently does nothing.
	 * @throws InterruptedException
	 */
	public void sendTo3DViewer() throws InterruptedException
	{
	}

	public void rename() {
		// Only a valid selection can be renamed; with no selection the index is -1 and nothing
		// happens.
		int idx = surfaceListUI.getSelectedIndex();
		DebugHelper.print(this, "Current list entry:" + idx);

		if (idx > -1 && idx < surfaceData.size())
		{
			String result = JOptionPane.showInputDialog("New name:", surfaceData.get(idx));
			// A cancelled dialog returns null and an empty name is ignored, so titles never become
			// empty here.
			if (result != null && result.length() > 0)
			{
				
				surfaceData.rename(result, idx);
			
				// The model removed and re-added the entry, which clears its selection, so it is
				// selected again.
				surfaceListUI.setSelectedIndex(idx);
			}
		}
	}

	/**
	 * Adding a temporary entry and selecting it fires the list listener, which stores the
	 * on-screen selection into the surface that was active. Removing that selected entry clears
	 * the selection, and a new empty working surface is then started.
	 */
	public void unselect() {
		
		DebugHelper.print(this, "Unselect");
		surfaceData.addElement("temp", new PolylineSurface("temp"));
		surfaceListUI.setSelectedIndex(surfaceData.getSize()-1);
		surfaceData.remove(surfaceData.getSize()-1);
		DebugHelper.print(this, "Now selected: " + surfaceListUI.getSelectedIndex());
		currentSurface = createPolylineSurface("");
		
		selectionChanged();
		refresh();
		
	}

	/**
	 * Creates an empty untitled surface when there is none, so callers never get null.
	 */
	public PolylineSurface getCurrentSurface() {
		if (currentSurface == null)
			currentSurface = createPolylineSurface("");
		return currentSurface;
	}
	
	/**
	 * Returns the stored list entry itself, so changes made to it change the list.
	 */
	public PolylineSurface getSurface(int i)
	{
		return surfaceData.getSurface(i);
	}

	public int length() {
		return surfaceData.size();
	}

	/**
	 * Puts currentSurface itself into the selected slot, keeping the stored title so a rename is
	 * not lost. After this the slot and the working surface are the same object until the next
	 * selection change builds a new working surface.
	 */
	private void saveCurrentSurface() {
		if (surfaceListUI.getSelectedIndex() > -1 
			&& 
			surfaceListUI.getSelectedIndex() < surfaceData.size())
		{
			currentSurface.setTitle(surfaceData.getSurface(surfaceListUI.getSelectedIndex()).getTitle());
			surfaceData.setSurface(surfaceListUI.getSelectedIndex(), currentSurface);
		}
	}
	
	/**
	 * The on-screen selection is first stored at formerSlice, so the new entry includes the
	 * outline being drawn. The entry is a new PolylineSurface built from the working surface.
	 */
	private void addSurface() {
		handleCurrentPolyline(formerSlice, formerSlice);
		addSurface(new PolylineSurface(getCurrentSurface()));
	}

	/**
	 * Appends, selects and scrolls to the new entry; the selection fires the list listener, which
	 * makes it the working surface.
	 */
	public void addSurface(PolylineSurface s)
	{
		surfaceData.addElement(s.getTitle(), s);

		int idx = surfaceData.size()-1;

		surfaceListUI.setSelectedIndex(idx);
		surfaceListUI.ensureIndexIsVisible(idx);

	}
	
	public PolylineSurface createPolylineSurface(String title)
	{
		PolylineSurface result = new PolylineSurface(title);
		
		return result;
	}
	
	/**
	 * Cleared by surfaceManagerClosing so that closing the window lets getInstance build a new
	 * one.
	 */
	private static SurfaceManager instance = null;

	/**
	 * Builds and shows the frame on first use and returns the same frame afterwards.
	 */
	public static SurfaceManager getInstance()
	{
		if (instance == null)
		{
			instance = new SurfaceManager();
			instance.setVisible(true);
		}
		
		return instance;
	}
	
	/**
	 * Writes every key ROI through a RoiManager. Each ROI is named surfaceIndex|slice|title, for
	 * example 2|15|Cell for surface 2's key on slice 15, which parseRoiManager splits again when
	 * loading. Slices without a key ROI return null and are skipped.
	 */
	private void saveSurfacesToDisk()
	{
		
		
		RoiManager rm = RoiManager.getInstance();
		if(rm == null)
			rm = new RoiManager();
		
		// The manager is emptied first so the saved file holds only surfaces.
		if (rm.getCount() > 0)
		{
			rm.runCommand("Select All"); 
			rm.runCommand("Delete");		 
		}
		
		for(int si = 0; si < surfaceData.size(); si++)
		{
			PolylineSurface s = surfaceData.getSurface(si);
			
			for(int ri = s.getStartSlice(); ri <= s.getEndSlice(); ri++)
			{
				Roi roi = s.getRoi(ri);
				
				if (roi != null)
				{				
					roi.setName(
							si +
							"|" +
							ri +
							"|" +
							s.getTitle()
						);
					// Adds the ROI to the manager against the active image.
					rm.add(IJ.getImage(), roi, -1);
					
				}
			}
		}
		
		// Nothing is left selected, so the Save command writes the whole list.
		rm.deselect();
		
		rm.runCommand("Save", "");
		rm.setVisible(false);
		rm.close();
		
	}
	

	/**
	 * Load surfaces from a file chosen in the RoiManager's open dialog
	 */
	private void loadSurfaces()
	{
		
		// A hidden manager is used only as a file reader and is closed by parseRoiManager.
		RoiManager rm = new RoiManager();
		rm.setVisible(false);
		
		// Opening with no path lets the RoiManager ask the user for the file.
		rm.runCommand("Open", null);
		
		parseRoiManager(rm);
		
	}
	
	
	/**
	 * Load surfaces from the given file
	 * @param filename
	 */
	public void loadSurfaces(String filename)
	{
		// Reads the named file into a ModRoiManager and parses it like a file chosen in the
		// dialog.
		ModRoiManager rm = new ModRoiManager();
		rm.open(filename);
		
		parseRoiManager(rm);
		
	}
	
	/**
	 * Makes an RGB copy of imp with the overlays burned in. Show all is forced on and the
	 * selection cleared so every stored surface appears as overlay and none as an editable
	 * selection. For each slice z, imp is moved to z+1, refresh rebuilds its overlay, and that
	 * overlay is drawn into slice z+1 of the copy.
	 */
	private void exportOverlayImage(){
		boolean isCurrentlyDepicted = chckbxAllowSwitch.isSelected();
		
		boolean showAllWasSet = chckbxShowAll.isSelected();
		chckbxShowAll.setSelected(true);
		
		unselect();
		
		ImagePlus result = new Duplicator().run(imp);
		result.show();
		
		// RGB is needed so that the coloured outlines and fills keep their colours when drawn into
		// the pixels.
		new StackConverter(result).convertToRGB();
		
		for(int z = 0; z < result.getNSlices();z++)
		{
			imp.setZ(z+1);
			refresh();
			result.setZ(z+1);
				
			ImageProcessor ip = result.getProcessor();

			if (imp.getOverlay() != null)
				ip.drawOverlay(imp.getOverlay());
			
		}
		
		// Restores the Show all choice; the selection cleared by unselect stays cleared.
		chckbxShowAll.setSelected(showAllWasSet);
	}

	/**
	 * Rebuilds surfaces from ROIs named surfaceIndex|slice|title. Consecutive ROIs with the same
	 * index are grouped into one surface. Example: 0|3|A, 0|7|A, 1|2|B give surface A with keys on
	 * slices 3 and 7, saved when the index changes at the third ROI, then surface B, saved after
	 * the loop.
	 */
	private void parseRoiManager(RoiManager rm) {
		/**
		 * Parse rm
		 */
		int formerSi = -1;
		// A fresh surface is started before the loop so the first ROI has somewhere to go.
		PolylineSurface plSurface = null;
		
		String formerName = "";
		DebugHelper.print(this, "creating new pls (init)");
		plSurface = createPolylineSurface("");
		
		for(int i = 0; i < rm.getCount(); i++)
		{
			Roi roi = rm.getRoi(i);
			
			String[] name = StringUtils.split(roi.getName(), '|');
			// The first field must be an integer; a name without it makes parseInt throw.
			int si = Integer.parseInt(name[0]);
						
			// The title saved here is formerName, the title of the previous ROI's surface.
			if (si != formerSi && i > 0)
			{
				//we are starting with a new pls. save the last pls to the surface manager
				DebugHelper.print(this, "saving surface");
				
				// The title comes from the ROI before this one, which belongs to the surface being
				// closed.
				plSurface.setTitle(formerName);

				// Each added surface is selected, which fires the list listener for every surface
				// loaded.
				addSurface(plSurface);
				
				DebugHelper.print(this, "creating new pls");
				plSurface 			= createPolylineSurface("");
				
			}
			
			
			int ri = Integer.parseInt(name[1]);
			// The index and slice fields are blanked so that joining the rest rebuilds the title.
			name[0] = "";
			name[1] = "";
			
			formerName = StringUtils.join(name,"");
			
			formerSi = si;
			
			DebugHelper.print(this, "adding roi");
			// Slices start at 1, so a stored slice 0 is put on slice 1.
			plSurface.addRoi(ri == 0 ? 1 : ri, roi);
			
		}
		// the last surface is saved once all of its ROIs are in
		if (rm.getCount() > 0)
		{
			// Without this, the last group would never be added, because no later index change
			// closes it.
			plSurface.setTitle(formerName);
			addSurface(plSurface);
		}
		
		// Makes the last loaded surface, which is the selected one, the working surface.
		refreshCurrentSurfaceFromList();
		
		rm.setVisible(false);
		rm.close();
	}

	/**
	 * Loads the selected entry as the working surface, then stores the on-screen selection into
	 * the surface that was active before (formerSurface) at the current slice and redraws for the
	 * new one. Passing the same slice twice means the store and the redraw use the same slice.
	 */
	private void selectionChanged() {

		refreshCurrentSurfaceFromList();
		
		// Without an open image IJ.getImage can't be called, so only the working surface is
		// changed.
		if (WindowManager.getIDList() == null || WindowManager.getIDList().length == 0)
			return;
		

		
		try {
			ImagePlus imp = IJ.getImage();

			handleCurrentPolyline(imp.getZ(), imp.getZ());

		} catch (Exception e) {
			DebugHelper.print(this, e.toString());
		}
	}

	/**
	 * With no valid selection the working surface is left as it is.
	 */
	public void refreshCurrentSurfaceFromList() {
		int idx = surfaceListUI.getSelectedIndex();
		
		DebugHelper.print(this, "Current list entry:" + idx + " " + surfaceData.size());

		if (idx > -1 && idx < surfaceData.size())
		{
			// A new PolylineSurface is built from the stored one, so edits to the working surface
			// don't reach the list until saveCurrentSurface or addSurface.
			currentSurface = new PolylineSurface(surfaceData.getSurface(idx));
		}
	}

	/**
	 * Deletes only the selected surface when one is selected. With no selection and a non-empty
	 * list, the user is asked to confirm deleting every surface.
	 */
	public void deleteSelection()
	{
		int idx = surfaceListUI.getSelectedIndex();
		if (idx > -1 && idx < surfaceData.size())
		{
			surfaceData.remove(idx);
			
		} 
		else if (surfaceData.size() > 0)
		{
			int reply = JOptionPane.showConfirmDialog(null, "Shall I delete all surfaces?", "Delete confirmation", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.YES_OPTION)
			{
				int count = surfaceData.size();
				for(int i = 0; i< count; i++)
				{
					// Always index 0, since each removal shifts the rest down; count was taken
					// before the loop because the size shrinks.
					surfaceData.remove(0);
				}
			}
		}
	}


	/**
	 * Generates a table containing surface statistics and shows it
	 * @return the table
	 */
	public ResultsTable doSurfaceStatistics()
	{
		// One row per surface with its area in pixels and in the recent calibration's units.
		// Before any calibration has been recorded both columns use unit pixel sizes and show the
		// same values.
		ResultsTable rt = new ResultsTable();
		rt.reset();
		
		Calibration pixelCalib = new Calibration();
		pixelCalib.pixelWidth = 1;
		pixelCalib.pixelHeight = 1;
		pixelCalib.pixelDepth = 1;
		
		Calibration calib = null;
		if (recentCalibration == null)
			calib = pixelCalib;
		else
			calib = recentCalibration;
		
		for(int i = 0; i < surfaceData.size(); i++) {
			PolylineSurface pls = surfaceData.getSurface(i);			
			rt.incrementCounter();
			rt.addValue("Surface",pls.getTitle());
			rt.addValue("Area / pixels^2",new PolylineSurfaceAreaDeterminator(pls, pixelCalib).getArea());
			
			rt.addValue("Area / " + calib.getUnit() + "^2)", new PolylineSurfaceAreaDeterminator(pls, calib).getArea());
		}
		
		rt.show("Surface statistics");
		return rt;
	}

	/**
	 * Volume statistics are calculated by converting the outlines into a labelMap, which can be used by the LabelParticlePlugin
	 */
	public void doVolumeStatistics()
	{
		// The label map gives surface s the label s+1; it is shown so the analyser plugin can work
		// on it together with imp.
		ImagePlus labelMap = getLabelMap();
		labelMap.show();
		
		LabelParticleAnalyserPlugin lpap = new LabelParticleAnalyserPlugin();
		lpap.processWithConfigDialog(labelMap, imp, new LabelParticleAnalyser.Feature[]{LabelParticleAnalyser.Feature.AREA_VOLUME}, 5, 10, false, true);
	}
	
	/**
	 * Measures every surface on every slice and shows the values in a table
	 */
	public ResultsTable doSliceBySliceStatistics()
	{
		// The same table is reused across calls, so its old rows are cleared before refilling.
		ResultsTable rt = getSliceBySliceResultsTable();		
		rt.reset();
		
		// Measure then fills area, perimeter and shape columns, which are read back below.
		String options = "area perimeter shape redirect=None decimal=2";
		IJ.run("Set Measurements...", options);
		// Empties the system results table so the first Measure lands in row 0.
		ResultsTable.getResultsTable().reset();
		
		// Rows go by surface and then by slice: 2 surfaces on a 5-slice image give 10 rows, the
		// first 5 for surface 0.
		for(int i = 0; i < surfaceData.size(); i++) {
			for(int z = 1; z < imp.getNSlices()+1; z++) {
			PolylineSurface pls = surfaceData.getSurface(i);
			rt.incrementCounter();
			
			rt.addValue("name", pls.getTitle());
			rt.addValue("time", z);
			
			// Slices outside the surface's range get blank mean and stddev and an area of 0, and
			// no measurement.
			if (z >= pls.getStartSlice() && z <= pls.getEndSlice()){
			
				
				// The slice is set before the ROI so both the measurement and the statistics read
				// that slice.
				imp.setZ(z);
				imp.setRoi(new ShapeRoi(pls.getInterpolatedRoi(z)));
				
				
				// Measure writes into the system results table; its row 0 is read and the table is
				// reset below, so every measurement lands in row 0.
				IJ.run(imp, "Measure", "");
				ResultsTable table = ResultsTable.getResultsTable();
				DebugHelper.print(this, "" + table.getColumnIndex("Perim."));				
				double area = table.getValue("Area", 0);
				double perimeter = table.getValue("Perim.", 0);
				double circularity = table.getValue("Circ.", 0);
				double aspectRatio = table.getValue("AR", 0);
				double roundness = table.getValue("Round", 0);
				double solidity = table.getValue("Solidity", 0);
				
				// Gray-value statistics for the same slice and ROI as the Measure call above.
				ImageStatistics stats = imp.getStatistics(
					Measurements.AREA | Measurements.MEAN | Measurements.STD_DEV | Measurements.MIN_MAX
					| Measurements.CENTROID | Measurements.CENTER_OF_MASS | Measurements.MEDIAN
				);
				
				rt.addValue("mean", stats.mean);
				rt.addValue("stddev", stats.stdDev);
				rt.addValue("area", stats.area);
				rt.addValue("median", stats.median);
				rt.addValue("avg_x", stats.xCentroid);
				rt.addValue("avg_y", stats.yCentroid);
				rt.addValue("mass_x", stats.xCenterOfMass);
				rt.addValue("mass_y", stats.yCenterOfMass);
				
				DebugHelper.print(this, "i " + i);
				DebugHelper.print(this, "z " + z);
				DebugHelper.print(this, "roi1 " + pls.getInterpolatedRoi(z));
				DebugHelper.print(this, "roi2 " + imp.getRoi());
				DebugHelper.print(this, "rt " + rt);				
				DebugHelper.print(this, "table" + table);
				
				
				// Cleared so the next Measure writes to row 0 again.
				table.reset();
				

				rt.addValue("PhysArea", area);
				rt.addValue("Perimeter", perimeter);
				rt.addValue("Circularity", circularity);
				rt.addValue("AspectRatio", aspectRatio);
				rt.addValue("Roundness", roundness);
				rt.addValue("Solidity", solidity);
				
			}else
			{
				rt.addValue("mean", "");
				rt.addValue("stddev", "");
				rt.addValue("area", 0);
			}
			}
		}
		
		rt.show("Average gray value Slice by Slice");
		return rt;
	}
	
	
	/**
	 * Builds a label map of all surfaces and, slice by slice, analyses area and touching
	 * neighbours per label. Each surface gets its own NumNeighbors, NumPolygonPoints, Area and
	 * Perimeter columns named by its title, with one row per slice. The progress dialog can stop
	 * the loop; rows already made are still shown.
	 */
	public void doConnectednessSliceBySliceStatistics()
	{		
		ImagePlus labelMap = getLabelMap();
	
		ResultsTable rt = new ResultsTable();
		
		Img<FloatType> labelMapToAnalyse;
		
		ProgressDialog.reset();
		ProgressDialog.setStatusText("Analysing...");
		ProgressDialog.setProgress(0);
		
		for(int z = 0; z < labelMap.getNSlices(); z++){
			rt.incrementCounter();
			// Only slice z+1 is copied so the analysis runs on a single plane.
			ImagePlus labelMapSlice = new Duplicator().run(labelMap, z+1, z+1);
			labelMapToAnalyse = ImageJFunctions.convertFloat(labelMapSlice);
			
			LabelParticleAnalyser<FloatType,FloatType> lpa = new LabelParticleAnalyser<FloatType,FloatType>(labelMapToAnalyse, new double[]{1.0,1.0},
				new LabelParticleAnalyser.Feature[]{LabelParticleAnalyser.Feature.AREA_VOLUME,LabelParticleAnalyser.Feature.NUMBER_OF_TOUCHING_NEIGHBORS});
			double[] areas 						= lpa.getFeatures(LabelParticleAnalyser.Feature.AREA_VOLUME);
			double[] numberOfTouchingNeighbors	= lpa.getFeatures(LabelParticleAnalyser.Feature.NUMBER_OF_TOUCHING_NEIGHBORS);
						
			
			for (int labelIdx = 0; labelIdx < surfaceData.size(); labelIdx++)
			{
				// The value at the surface's index is used, and 0 when the result array is shorter
				// than the surface list.
				rt.addValue(
					"NumNeighbors_" + surfaceData.getSurface(labelIdx).getTitle(),
					labelIdx < numberOfTouchingNeighbors.length ? numberOfTouchingNeighbors[labelIdx] : 0
				);
			}
			
			for (int labelIdx = 0; labelIdx < surfaceData.size(); labelIdx++)
			{
				// Extrapolation is allowed here, so a surface can report points outside its
				// key-slice range.
				Roi roi = surfaceData.getSurface(labelIdx).getInterpolatedRoi(z+1, true);
				rt.addValue(
					"NumPolygonPoints_" + surfaceData.getSurface(labelIdx).getTitle(),
					roi == null ? 0 : roi.getPolygon().npoints
				);
			}
			
			for (int labelIdx = 0; labelIdx < surfaceData.size(); labelIdx++)
			{
				surfaceData.getSurface(labelIdx).getInterpolatedRoi(z+1, true);
				rt.addValue(
					"Area_" + surfaceData.getSurface(labelIdx).getTitle(),
					labelIdx < areas.length ? areas[labelIdx] : 0
				);
			}
						
			for (int labelIdx = 0; labelIdx < surfaceData.size(); labelIdx++)
			{
				Roi roi = surfaceData.getSurface(labelIdx).getInterpolatedRoi(z+1, true);
				// Only polygon ROIs get a perimeter; other ROI types leave that column blank on
				// this row.
				if (roi instanceof PolygonRoi)
					rt.addValue(
						"Perimeter_" + surfaceData.getSurface(labelIdx).getTitle(),
						((PolygonRoi) roi).getUncalibratedLength()
					);
			}
				
			// Progress is z/n, so the last slice reports (n-1)/n before finish is called.
			ProgressDialog.setProgress(z/(double)labelMap.getNSlices());
			
			if (ProgressDialog.wasCancelled())
				break;
		}
		
		ProgressDialog.finish();
		
		
		rt.show("Connectedness slice by slice");		
	}
	
	/**
	 * Tons of Fit parameters:
	 * * Area - the area of the thresholded particle as a number of calibrated pixels.
	 * * % Area - the percentage of particle area to the area of particle bounding box as a percentage.
	 * * Perim. - the length of the longest continuous line that is drawn around the particle using an 8-connected perimeter.
	 * * Major - the length of the major (longer) axis of an ellipse fitted to the particle. Units are pixels.
	 * * Minor - the length of the minor (shorter) axis of an ellipse fitted to the particle. Units are pixels.
	 * * Angle - the angle between the Major axis and the horizontal axis of the image (the x-axis).
	 * * Circ may also be used. 4π(Area/perimeter2). A value of 1.0 indicates a perfect circle. A value approaching 0.0 indicates an increasingly elongated shape. Values may not be valid for particles touching the image edge.
	 * * IntDen - the sum of the density values of all pixels in the image or selection. Use RawIntDen to bypass any spatial calibration.
	 * * Mean - the average grey value within the image, selection or particle.
	 * * Median - the median grey value within the image, selection or particle.
	 * * Min and Max - the minimum and maximum pixel values within a selection.
	 */
	private void doAspectRatioAnalysisSingleSlice() {
		// The image updates that measuring queues must not rebuild the overlay over the axes
		// drawn here; the lock is lifted after them.
		lockSurfaceManipulation();
		// Centroid and fit make Measure produce the X, Y, Major, Minor and Angle columns read
		// below.
		String options = "area centroid fit shape redirect=None decimal=2";
		IJ.run("Set Measurements...", options);
				
		RoiManager rm = RoiManager.getInstance();
		if(rm == null)
			rm = new RoiManager();
		
		// The manager is emptied so its row order matches only the ROIs added below.
		if (rm.getCount() > 0)
		{
			rm.runCommand("Select All"); 
			rm.runCommand("Delete");		 
		}
		
		for (int i = 0; i < surfaceData.size(); i++){
			PolylineSurface pls = surfaceData.getSurface(i);
			
			// The same filter as the second loop, so Measure row k belongs to the k-th surface
			// that has a ROI on this slice.
			Roi roi = pls.getInterpolatedRoi(imp.getZ(), chckbxAllowExtrapolation.isSelected());
			if (roi != null)
				rm.addRoi(new ShapeRoi(roi));
		}
		
		// Sets imp's own calibration to unit pixel sizes so the X, Y and axis lengths measured
		// come out in pixels, the coordinates the overlay lines use.
		imp.getCalibration().pixelHeight = 1.0;
		imp.getCalibration().pixelWidth  = 1.0;
	
		ResultsTable table = ResultsTable.getResultsTable();
		table.reset();
		
		rm.runCommand(imp, "Measure");
		
		if (imp.getOverlay() == null)
			imp.setOverlay(new Overlay());
		
		// Counts only surfaces with a ROI, matching the row order of the Measure results.
		int count = 0;
		
		for (int i = 0; i < surfaceData.size(); i++){
			PolylineSurface pls = surfaceData.getSurface(i);
			
			Roi roi = pls.getInterpolatedRoi(imp.getZ(), chckbxAllowExtrapolation.isSelected());
			if (roi != null)
			{	
				DebugHelper.print(this, "" + table.getColumnIndex("Perim."));		
				// Angle is in degrees and turned into radians for the trigonometry below.
				double X = table.getValue("X", count),
					Y = table.getValue("Y", count),
					minor = table.getValue("Minor", count),
					major = table.getValue("Major", count),
					angle = table.getValue("Angle", count) * Math.PI / 180d
					;
				
				// Image y grows downward, so the sine terms are added at the start and subtracted
				// at the end. Example: X=50, Y=40, major=20, angle 0 gives (40,40) to (60,40);
				// angle 90 degrees gives (50,50) to (50,30).
				Line majorLine = new Line(
						X - Math.cos(angle)*major/2d, 
						Y + Math.sin(angle)*major/2d, 
						X + Math.cos(angle)*major/2d,
						Y - Math.sin(angle)*major/2d
				);
				imp.getOverlay().add(majorLine);
			
				// The minor axis uses the angle plus 90 degrees, so it is perpendicular to the
				// major axis and minor units long.
				Line minorLine = new Line(
						X - Math.cos(angle + Math.PI/2d)*minor/2d, 
						Y + Math.sin(angle + Math.PI/2d)*minor/2d, 
						X + Math.cos(angle + Math.PI/2d)*minor/2d,
						Y - Math.sin(angle + Math.PI/2d)*minor/2d
				);
				imp.getOverlay().add(minorLine);
				
				// The label shows the aspect ratio major/minor; major 20 and minor 10 show AR:
				// 2.0.
				TextRoi troi = new TextRoi(
						X, 
						Y, 
						pls.getTitle() + ", AR: " + major/minor);
				imp.getOverlay().add(troi);
				
				count++;
			}
		}
	
		table.show("Results");
		
		// The manager is closed, but the overlay lines and labels stay on imp.
		rm.close();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				unlockSurfaceManipulation();
			}
		});
	}

	/**
	 * Lays the mean gray values out with one row per slice (Z from 1) and one column per surface,
	 * named title_mean. Slices outside a surface's range get an empty string.
	 */
	public ResultsTable doSliceBySliceStatistics_columns()
	{
		ResultsTable rt = getSliceBySliceResultsTable();
		rt.reset();
		for(int z = 1; z < imp.getNSlices()+1; z++) {
			rt.incrementCounter();
			rt.addValue("Z", z);
			
			for(int i = 0; i < surfaceData.size(); i++) {
				
				PolylineSurface pls = surfaceData.getSurface(i);
				
				if (z >= pls.getStartSlice() && z <= pls.getEndSlice()){
				
					
					imp.setZ(z);
					imp.setRoi(pls.getInterpolatedRoi(z));
					
					// With no argument, getStatistics includes the mean.
					ImageStatistics stats = imp.getStatistics();
					rt.addValue(pls.getTitle() + "_mean", stats.mean);
					
				}else
				{
					rt.addValue(pls.getTitle() + "_mean", "");
				}
			}
		}
		
		rt.show("Average gray value Slice by Slice (old format)");
		return rt;
	}

	/**
	 * Set the image in which the surfaces are depicted
	 * @param imp
	 */
	public void setCurrentImage(ImagePlus imp) {
		// Only stores the image; nothing is redrawn until the next refresh.
		this.imp = imp;
		
	}

	/**
	 * The calibration which should be applied in dimension specific measurements
	 * @param recentCalibration
	 * The calibration from which pixelWidth and pixelHeight are used
	 */
	public void setRecentCalibration(Calibration recentCalibration) {
		// Used by doSurfaceStatistics for its calibrated area column.
		this.recentCalibration = recentCalibration;
	}

	/**
	 * Set local variables and button availability depending on the state of the image
	 */
	public void refresh() {
		// initializing is true for the whole call, so the switch checkbox listener and
		// imageUpdated ignore events that this method causes; every exit sets it back to false.
		initializing = true;
		
		if (imp == null)
		{
			btnNextKeySlice.setEnabled(false);
			btnPreviousKeySlice.setEnabled(false);
			btnNewKeySlice.setEnabled(false);
			btnDeleteKeySlice.setEnabled(false);
			initializing = false;
			return;
		}		
		
		DebugHelper.print(this, "Slice: " + imp.getZ());
		
		// These two checks make the checkbox show the lock state: ticked exactly when
		// switchingLocked is 0.
		if (chckbxAllowSwitch.isSelected() && switchingLocked > 0)
		{
			chckbxAllowSwitch.setSelected(false);
		}
		
		if (!chckbxAllowSwitch.isSelected() && switchingLocked == 0)
		{
			chckbxAllowSwitch.setSelected(true);
		}
		
		// Stores the selection drawn on the previous slice and draws the current one; formerSlice
		// must still hold the old slice here.
		handleCurrentPolyline(formerSlice, imp.getZ());
		
		formerSlice = imp.getZ();

		DebugHelper.print(this, "refresh");
		if (currentSurface != null){
			
			boolean nextAvailable = false;
			boolean previousAvailable = false;
			
			// Previous is enabled when any slice from z-1 down to 1 has a key ROI, and next when
			// any slice from z+1 up to the slice count has one. Example: z=5 of 10 with keys on
			// slices 2 and 9 enables both.
			for (int z = imp.getZ()-1; z > 0; z--)
			{
				if (currentSurface.getRoi(z) != null)
				{
					previousAvailable = true;
					break;
				}
			}
			
			for (int z = imp.getZ()+1; z <= imp.getNSlices(); z++)
			{
				if (currentSurface.getRoi(z) != null)
				{
					nextAvailable = true;
					break;
				}
			}
			
			btnNextKeySlice.setEnabled(nextAvailable);
			btnPreviousKeySlice.setEnabled(previousAvailable);
			// A key ROI on this slice can be deleted; without one, a new key can be created from
			// the interpolation.
			if (currentSurface.getRoi(imp.getZ()) != null)
			{
				btnNewKeySlice.setEnabled(false);
				btnDeleteKeySlice.setEnabled(true);
			}
			else
			{
				btnNewKeySlice.setEnabled(true);
				btnDeleteKeySlice.setEnabled(false);
			}
		}
		else
		{
			btnNextKeySlice.setEnabled(false);
			btnPreviousKeySlice.setEnabled(false);
			btnNewKeySlice.setEnabled(false);
			btnDeleteKeySlice.setEnabled(false);
		}
		
		if (currentSurface != null)
		{
			// The colour buttons are painted with the surface's colours and turn transparent when
			// a colour is unset.
			btnLineColor.setOpaque(currentSurface.lineColor != null);
			btnLineColor.setBorderPainted(false);
			btnLineColor.setBackground(currentSurface.lineColor);
			
			btnBackgroundColor.setOpaque(currentSurface.fillColor != null);
			btnBackgroundColor.setBorderPainted(false);
			btnBackgroundColor.setBackground(currentSurface.fillColor);
		}
		initializing = false;
	}

	/**
	 * The surface that owns the selection on screen. handleCurrentPolyline stores that selection
	 * here and then sets this to the working surface, so a new list selection doesn't receive the
	 * previous surface's outline.
	 */
	private PolylineSurface formerSurface = null;
	/**
	 * Nesting counter: while above 0, imageUpdated keeps the current image; lock and unlock change
	 * it by one.
	 */
	private int switchingLocked = 0;
	/**
	 * While true, handleCurrentPolyline does nothing, so overlays drawn by an analysis are not
	 * rebuilt.
	 */
	private boolean surfaceManipulationLocked = false;
	
	/**
	 * Read current roi and add it to the PolylineSurface depending on the current surface and the imageplus implementing it
	 * @param currentSlice 
	 */
	private void handleCurrentPolyline(int formerSlice, int currentSlice)
	{
		
		// Stores the current selection of imp into formerSurface at formerSlice, or removes that
		// key when there is no selection, then rebuilds the overlay for currentSlice. Example:
		// drawing on slice 3 and moving to slice 4 makes refresh call this with 3 and 4, saving
		// the outline as slice 3's key.
		if (surfaceManipulationLocked)
			return;
		
		if (imp == null)
			return;
		
		// Read before anything below kills the selection.
		Roi roi = imp.getRoi();
				
		setRecentCalibration(imp.getCalibration());
		
		PolylineSurface currentSurface = getCurrentSurface();
		
		// On the first call there is no previous surface, so the working surface takes that role.
		if (formerSurface == null)
			formerSurface = getCurrentSurface();
		
		if (roi != null)
		{
			formerSurface.addRoi(formerSlice, roi);
		}else
		{			
			// With no selection on screen the slice's key ROI is removed, so clearing the
			// selection deletes that key.
			formerSurface.removeRoi(formerSlice);
		}
		imp.killRoi();			

		currentSurface = getCurrentSurface();
		
		// The whole overlay is removed and then rebuilt from scratch.
		IJ.run(imp, "Remove Overlay", "");
		imp.killRoi();
		
		if (chckbxShowAll.isSelected())
		{					
			Roi roi2;

			// Draws the stored list entries, not the working surface, at currentSlice.
			for (PolylineSurface pls : surfaceData.surfaceList)
			{		
				roi2 = pls.getInterpolatedRoi(currentSlice, chckbxAllowExtrapolation.isSelected());
				
				if (roi2 != null) 
				{
					// The fill is added first at alpha 128 (half transparent), then the fill
					// colour is reset so the outline added next is not filled.
					if (pls.fillColor != null) {
						Color backgroundColor = new Color(
								pls.fillColor.getRed(),
								pls.fillColor.getGreen(),
								pls.fillColor.getBlue(),
								128);
						roi2.setFillColor(backgroundColor);
						RoiUtilities.fixRoiAsOverlay(roi2, imp, backgroundColor);
						roi2.setFillColor(Roi.getDefaultFillColor());
					}
							
					RoiUtilities.fixRoiAsOverlay(roi2, imp, pls.lineColor);
					
					if (chckbxShowLabels.isSelected())
					{
						// place the label at the leftmost point of the outline
						FloatPolygon f = roi2.getFloatPolygon();
						// The label goes at the leftmost vertex; on a tie the earlier vertex is
						// kept.
						float x = f.xpoints[0], y = f.ypoints[0];
						
						for (int i = 1; i < f.xpoints.length; i++)
						{
							if (x > f.xpoints[i]){
								x = f.xpoints[i];
								y = f.ypoints[i];
							}
						}
						TextRoi troi = new TextRoi(x, y, pls.getTitle());
						RoiUtilities.fixRoiAsOverlay(troi, imp, pls.lineColor);
					}
				}

			}
		}		
		
		// A key ROI on this slice becomes the editable selection below; otherwise the interpolated
		// outline is added to the overlay.
		Roi currentPolyline = currentSurface.getRoi(currentSlice);
		if(currentPolyline == null) {
			
			Roi interpolatedPolyline = currentSurface.getInterpolatedRoi(currentSlice, chckbxAllowExtrapolation.isSelected());
			
			if (interpolatedPolyline != null) {
				
				// The same half-transparent fill as the list surfaces above.
				if (currentSurface.fillColor != null) {
					Color backgroundColor = new Color(
							currentSurface.fillColor.getRed(),
							currentSurface.fillColor.getGreen(),
							currentSurface.fillColor.getBlue(),
							128);
					interpolatedPolyline.setFillColor(backgroundColor);
					RoiUtilities.fixRoiAsOverlay(interpolatedPolyline, imp, backgroundColor);
					interpolatedPolyline.setFillColor(Roi.getDefaultFillColor());
				}
				
				// The ROI colour is restored after adding the selection to the overlay.
				Color origColor = Roi.getColor();			
				
				imp.killRoi();
				//pixel count of the whole image
				int pixelsInImage = imp.getStatistics().pixelCount;
				
				// The interpolated outline is added only when it covers fewer pixels than the
				// whole image or has more than one point.
				imp.setRoi(interpolatedPolyline);
				if (pixelsInImage > imp.getStatistics().pixelCount
					||
					interpolatedPolyline.getFloatPolygon().npoints > 1)
				{
					IJ.run(imp, "Add Selection...", "");
				}
				
				Roi.setColor(origColor);
				imp.killRoi();	
			}
		}
		if (currentPolyline != null) {
			// Being the selection lets the user edit the key ROI; the next call stores the edited
			// version.
			imp.setRoi(currentPolyline);
		}
		
		// The next call stores the selection into this surface.
		formerSurface = currentSurface;
	}

	
	/**
	 * Removes the key ROI on the current slice. The selection is killed before refresh, otherwise
	 * refresh's handleCurrentPolyline would store the on-screen outline as that key again.
	 */
	private void deleteCurrentKeySlice()
	{
		DebugHelper.print(this, "deleteCurrentKeySlice");
		if (imp == null)
			return;
		
		if (currentSurface == null)
			return;
		
		int slice = imp.getZ();
		currentSurface.removeRoi(slice);
		imp.killRoi();
		refresh();
	}
	
	/**
	 * Puts the interpolated outline as the selection; it becomes a key ROI when the next
	 * handleCurrentPolyline stores it, for example on a slice change.
	 */
	private void createNewKeySlice()
	{
		DebugHelper.print(this, "createNewKeySlice");
		if (imp == null)
			return;
		
		if (currentSurface == null)
			return;
		
		int slice = imp.getZ();
		imp.setRoi(currentSurface.getInterpolatedRoi(slice));

	}
	
	/**
	 * Looks down from z-1 to 1 and stops at the first key ROI; with none, the slice stays.
	 */
	private void goToPreviousKeySlice()
	{
		DebugHelper.print(this, "goToPreviousKeySlice");
		if (imp == null)
			return;
		
		if (currentSurface == null)
			return;
		
		for (int z = imp.getZ()-1; z > 0; z--)
		{
			if (currentSurface.getRoi(z) != null)
			{
				imp.setZ(z);
				break;
			}
		}
	}
	
	/**
	 * Looks up from z+1 to the slice count and stops at the first key ROI; with none, the slice
	 * stays.
	 */
	private void goToNextKeySlice()
	{
		DebugHelper.print(this, "goToNextKeySlice");
		
		if (imp == null)
			return;
		
		if (currentSurface == null)
			return;
		
		for (int z = imp.getZ()+1; z <= imp.getNSlices(); z++)
		{
			if (currentSurface.getRoi(z) != null)
			{
				imp.setZ(z);
				break;
			}
		}
	}
	
	private void changeLineColor() {
		if (currentSurface == null)
			return;
		
		// JColorChooser.showDialog returns null when cancelled, and that null is stored as well.
		currentSurface.lineColor = JColorChooser.showDialog(null, "Choose color", currentSurface.lineColor);
		
		refresh();
	}
	
	private void changeBackgroundColor() {
		if (currentSurface == null)
			return;
		
		// A cancelled dialog also stores null here.
		currentSurface.fillColor = JColorChooser.showDialog(null, "Choose color", currentSurface.fillColor);
		
		refresh();
	}

	@Override
	public void imageOpened(ImagePlus imp) {
		
		DebugHelper.print(this, "opened");
	}

	@Override
	public void imageClosed(ImagePlus imp) {
		DebugHelper.print(this, "closed");
		
	}

	/**
	 * Ignores events during construction or refresh and images with any zero dimension. It
	 * switches to the image when nothing is followed yet, or when it differs and switching isn't
	 * locked. refresh runs in every other case, even without a switch.
	 */
	@Override
	public void imageUpdated(ImagePlus imp) {
		if (initializing)
		{
			DebugHelper.print(this, "initializing -> return");
			return;
		}
		
		if (
			imp.getWidth() == 0
			||
			imp.getHeight() == 0
			||
			imp.getNSlices() == 0
			||
			imp.getNChannels() == 0
			||
			imp.getNFrames() == 0
		)
		{			
			return;
		}
		
		if ((this.imp != imp && switchingLocked <= 0) || this.imp == null)
		{			
			DebugHelper.print(this, "Switching surface manager to " + imp.getTitle());			
			DebugHelper.print(this, "Re-order Hyperstack " + imp.getTitle());			
			// Done before the image is stored, so the surfaces work on a stack whose slices run
			// along Z.
			ImageUtilities.switchChannelsOrFramesToSlicesIfNeeded(imp);	
			DebugHelper.print(this, "Re-ordered Hyperstack " + imp.getTitle());			
			DebugHelper.print(this, " imp " + imp.toString());			
					
			this.imp = imp;
			// Taken from the new image, so the first store doesn't use a slice number from the old
			// image.
			formerSlice = imp.getZ();
		}
		
		refresh();
		
	}
	
	/**
	 * Adds one surface per label value after the existing ones and fills them with outlines traced
	 * in the label map. count is the largest value over all slices; label t goes to surface
	 * firstLabelEntry+t-1. Example: with 3 surfaces and a maximum of 4, Label 1 to Label 4 take
	 * indices 3 to 6, and label 2 goes to index 4.
	 */
	public void setLabelMap(ImagePlus labelMap)
	{
		labelMap.killRoi();
		int count = 0;
		
		for(int slice = 0; slice < labelMap.getNSlices(); slice++)
		{
			labelMap.setZ(slice+1);
			// Statistics cover the current slice only, so each slice is visited to find the
			// overall maximum.
			ImageStatistics stats = labelMap.getStatistics();
			
			if (count < stats.max)
				count = (int)stats.max;
		}
		
		int firstLabelEntry = surfaceData.size();
		for(int i = 0; i < count; i++){
			surfaceData.addElement("Label " + (i+1),new PolylineSurface("Label " + (i+1)));
		}
		
		labelMap.killRoi();
		
		// Pixel count of a whole slice; an outline covering all of it is not added.
		long imagePixelCount = labelMap.getWidth()*labelMap.getHeight();
		
		long startTimeAll = System.currentTimeMillis();
		long endTimeAll = System.currentTimeMillis();
		long timeDiff = endTimeAll - startTimeAll;
		
		long lastTimeStamp = startTimeAll;
		
		// The float view is read by ImgLib2Utils to find a start point for every label.
		Img<FloatType> labelMapImg = ImagePlusAdapter.convertFloat(labelMap);
		float[][] labelPositions;
		
		DebugHelper.print(this, "labelMap " + labelMap);
		DebugHelper.print(this, "labelMapImg " + labelMapImg);
		
		
		ProgressDialog.reset();
		ProgressDialog.setStatusText("Creating ROIs from LabelMap");
		for(int slice = 0; slice < labelMap.getNSlices(); slice++)
		{
			//Progressbar
			ProgressDialog.setProgress(slice/(double)labelMap.getNSlices());
			if (ProgressDialog.wasCancelled())
				break;
			
			// The slice is set so the processor and statistics below read this plane.
			labelMap.setZ(slice+1); //To get updated statistics
			
			// Single-slice images use the two-dimensional form of the lookup.
			if (labelMap.getNSlices() == 1) {
				labelPositions = ImgLib2Utils.getLabelsPosition(labelMapImg);
			} else {
				labelPositions = ImgLib2Utils.getLabelsPosition(labelMapImg, slice);
			}
			
			ImageProcessor ip = labelMap.getProcessor();
			
			for(int t = 1; t <= count; t++)			{
				
				if (ProgressDialog.wasCancelled())
					break;
				
				endTimeAll = System.currentTimeMillis();
				
				timeDiff = endTimeAll - lastTimeStamp;
				
				// Logs progress at most once every 5 seconds.
				if (timeDiff > 5000)
				{
					DebugHelper.print(this, "Processing z = " + slice + " of " + labelMap.getNSlices() + ", object " + t + " of " + count);					
					lastTimeStamp = endTimeAll;
				}
				
				Wand contourFinder = new Wand(ip);
				
				// Traces the border of the 4-connected region of value t that contains label t's
				// stored position; labelPositions[0] holds x and [1] holds y.
				contourFinder.autoOutline((int)labelPositions[0][t-1], (int)labelPositions[1][t-1], t, t, Wand.FOUR_CONNECTED);
				Roi r = new PolygonRoi(contourFinder.xpoints, contourFinder.ypoints, contourFinder.npoints, Roi.POLYGON);

				
				// Outlines with zero width or height are skipped.
				if (r != null  
					&& r.getBounds().getWidth() > 0
					&& r.getBounds().getHeight() > 0)
				{					
					labelMap.setRoi(r);
					ImageStatistics roiStats = labelMap.getStatistics();

					if (roiStats.pixelCount != imagePixelCount)
					{
						DebugHelper.print(this, "adding roi slice " + (slice+1) + " to surface " + (firstLabelEntry+t-1));						
						// Slices are 1-based in the surface, so loop index slice is stored at
						// slice+1.
						this.surfaceData.getSurface(firstLabelEntry+t-1).addRoi(slice+1, r);
					}
				}
			}
		}

		labelMap.killRoi();
		DebugHelper.print(this, "Quickly transforming all slices took " + (System.currentTimeMillis()-startTimeAll) + " ms");

		ProgressDialog.finish();
		DebugHelper.print(this, "quickConvertLabelMapToRoiList finished");
	}
	

	/**
	 * Builds a float stack of imp's size with 0 as background and value s+1 inside surface s's
	 * interpolated ROI, with no extrapolation. Later surfaces overwrite earlier ones where they
	 * overlap: with surfaces A and B, the overlap holds 2. Switching is locked during the build so
	 * the followed image stays the same.
	 */
	ImagePlus getLabelMap()
	{
		lockSwitchingToOtherImages();
		
		ImagePlus map = NewImage.createFloatImage("LabelMap", imp.getWidth(), imp.getHeight(), imp.getNSlices(), 1);
		
		for(int z = 0; z < imp.getNSlices(); z++)
		{
			map.setZ(z+1);
			ImageProcessor ip = map.getProcessor();
			
			
			for (int s = 0; s < surfaceData.size(); s++)
			{
				PolylineSurface pls = surfaceData.getSurface(s);
				Roi roi = pls.getInterpolatedRoi(z+1, false);
				
				if (roi != null)
				{
					ip.setColor(s+1);
					ip.fill(roi);
				}
			}
			
		}
		
		unlockSwitchingToOtherImages();
		// The map gets imp's calibration so measurements on it use the same units.
		map.setCalibration(imp.getCalibration().copy());
		return map;
	}

	/**
	 * The percentage entered is divided by 100: the default 60 becomes 0.6.
	 */
	public void readOutlineImage(ImagePlus imp)
	{
		GenericDialogPlus gdp = new GenericDialogPlus("Import outline image");
		gdp.addNumericField("Match areas in subsequent planes which overlap by more than [Jaccard Index in %, between 0 and 100]", 60, 0);
		gdp.showDialog();
		
		if (gdp.wasCanceled())
			return;
		
		float minimumJaccard = (float)(gdp.getNextNumber()/100);

		readOutlineImage(imp, minimumJaccard);
	}

	/**
	 * Labels each slice of an outline image and turns its regions into surfaces. Regions on the
	 * first slice each start a new surface; on later slices each region is added to the surface
	 * whose interpolated ROI on the previous slice overlaps it with the highest Jaccard index,
	 * when that index is above minimumJaccard. Regions with no such match are not added.
	 */
	public void readOutlineImage(ImagePlus imp, float minimumJaccard) {		
		lockSwitchingToOtherImages();
				
		for(int i = 0; i < imp.getNSlices(); i++) {
			DebugHelper.print(this, "processing slice " + i + " of " + imp.getNSlices());
			imp.killRoi();
			ImagePlus sliceImp = new Duplicator().run(imp, i+1, i+1);
			sliceImp.show();
			// The copy is inverted before thresholding at 128 for labelling.
			ImageUtilities.invertImage(sliceImp);
			
			Img<FloatType> invertedSliceImg = ImagePlusAdapter.convertFloat(sliceImp);
			
			Labeling_filter filter = new Labeling_filter();
			DebugHelper.print(this, "Labeling thresh = 128");
			Img<IntType> regionLabels = filter.Labeling(invertedSliceImg, 128);
			ImagePlus labelMapImp = ImgLib2Utils.floatImageToImagePlus(regionLabels, "Label map from threshold ", "", imp.getDimensions(), imp.getCalibration());
			
			ModRoiManager mrm = ModRoiManager.getInstance();
			// Loads the regions of the label map into the ModRoiManager read above; its entries
			// are read from index 1 on.
			LabelMapToRoiManagerPlugin.apply(labelMapImp);
			
			sliceImp.hide();
			
			if (i== 0)
			{
				for(int s = 1; s < mrm.getCount(); s++)
				{
					Roi roiToSave = mrm.getRoi(s);
					
					// New surfaces are named S2, S3 and so on, from the manager index plus one.
					PolylineSurface pls = new PolylineSurface("S"+(s+1));
					pls.addRoi(i+1, roiToSave);
					addSurface(pls);

				}
				
				
			} else {
				for(int s = 1; s < mrm.getCount(); s++){
					Roi roi = mrm.getRoi(s);

					PolylineSurface maximumJaccardPls = null;
					float maximumJaccard = 0;
					
					for (int xs = 0; xs < surfaceData.size();xs++)
					{
						PolylineSurface xPls = surfaceData.getSurface(xs);
						// With 1-based slices, i is the slice just before the one being read
						// (i+1).
						Roi xRoi = xPls.getInterpolatedRoi(i);
						Roi interSectionRoi = RoiUtilities.intersect(roi, xRoi);
						Roi unionRoi 		= RoiUtilities.union(roi, xRoi);
						
						// Jaccard index = intersection / union in pixels. Example: 300 shared
						// pixels and 400 in the union give 0.75, above 0.6, so the region becomes
						// a key ROI of that surface.
						float jaccardIndex = ((float)RoiUtilities.getPixelCountOfRoi(interSectionRoi)) / RoiUtilities.getPixelCountOfRoi(unionRoi);
						
						if (maximumJaccard < jaccardIndex)
						{
							maximumJaccard = jaccardIndex;
							maximumJaccardPls = xPls;
						}
					}

					// A match must exceed the threshold strictly.
					if (maximumJaccardPls != null && maximumJaccard > minimumJaccard)
					{
						maximumJaccardPls.addRoi(i+1, roi);
						DebugHelper.print(this, "edit surface " + s + " with pixelcount " + RoiUtilities.getPixelCountOfRoi(roi));
					}
				}
			}
			// The manager is emptied and closed so the next slice starts without this slice's
			// regions.
			mrm.deselect();
			mrm.run("Delete");
			mrm.close();
		}
		DebugHelper.print(this, "Reading outline image done.");
		imp.show();
		unlockSwitchingToOtherImages();
	}
	/**
	 * Nests: two locks need two unlocks before imageUpdated switches images again.
	 */
	public void lockSwitchingToOtherImages()
	{
		switchingLocked++;
	}
	
	public void unlockSwitchingToOtherImages()
	{
		switchingLocked--;
	}

	/**
	 * Stops handleCurrentPolyline from storing or redrawing until unlocked.
	 */
	public void lockSurfaceManipulation() {		
		surfaceManipulationLocked = true;
	}
	
	public void unlockSurfaceManipulation() {		
		surfaceManipulationLocked = false;
	}
	
	public void deactivateImageInteraction()
	{
		DebugHelper.print(this, "Image Interaction DEactivated");
		// After this, image events no longer reach imageUpdated; the timer can still call it.
		ImagePlus.removeImageListener(this);
	}
	
	public void activateImageInteraction()
	{
		DebugHelper.print(this, "Image Interaction activated");
		ImagePlus.addImageListener(this);
	}

	/**
	 * @return the imp
	 */
	public ImagePlus getCurrentImagePlus() {
		return imp;
	}

	private ResultsTable currentSliceBySliceResultsTable;

	/**
	 * Created once and reused, so each slice-by-slice run clears and refills the same table.
	 */
	public ResultsTable getSliceBySliceResultsTable() {
		if (currentSliceBySliceResultsTable == null)
			currentSliceBySliceResultsTable = new ResultsTable();
		return currentSliceBySliceResultsTable;
	}
}
