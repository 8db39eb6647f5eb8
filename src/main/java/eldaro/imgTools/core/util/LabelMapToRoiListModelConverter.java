/*
 * Converts between a label map, whose pixel values are object labels with 0 as background, and a
 * RoiListModel that holds one ROI per slice for each label. The two label-map-to-ROI methods first
 * take the highest pixel value over all slices as the label count and add one entry per label.
 * They then build each label's ROI slice by slice, adding up pixel counts and growing a bounding
 * box. At the end they turn the counts into calibrated volumes and rename the entries.
 * convertRoiListToLabelMap goes the other way and paints ROIs back into the image; both directions
 * read and write the shared labelMap and rlm fields.
 */
package eldaro.imgTools.core.util;

import ij.ImagePlus;
import ij.gui.NewImage;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.gui.Wand;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;
import java.util.Arrays;

import eldaro.imgTools.core.Cuboid;
import eldaro.imgTools.core.RoiListModel;
import eldaro.imgTools.filtering.roiCreation.Thresholding;
import eldaro.imgTools.gui.ProgressDialog;

import net.imglib2.img.ImagePlusAdapter;
import net.imglib2.img.Img;
import net.imglib2.type.numeric.real.FloatType;

public class LabelMapToRoiListModelConverter {

	private ImagePlus labelMap = null;
	private RoiListModel rlm = null;

	public LabelMapToRoiListModelConverter(ImagePlus labelMap, RoiListModel rlm) {
		this.labelMap = labelMap;
		this.rlm = rlm;
	}

	public void convertLabelMapToRoiList() {
		// The ROI is removed so that getStatistics measures whole slices and the per-slice maximum
		// is the highest label present.
		labelMap.killRoi();
		RoiListModel listData = rlm;

		int count = 0;
		// first, find all objects in the label map:
		for (int zSl = 0; zSl < labelMap.getNSlices(); zSl++) {
			labelMap.setZ(zSl + 1);
			ImageStatistics stats = labelMap.getStatistics();
			if (count < stats.max) {
				count = (int) stats.max;
			}
		}
		// initialize list with appropriate size:
		for (int i = 0; i < count; i++) {
			// Labels are taken to run from 1 to count, so entry i belongs to label i+1. Each
			// per-slice array slot stays null where the label is absent.
			listData.addElement("Label " + (i + 1), new Roi[labelMap.getNSlices()], 0.0);
		}


		labelMap.killRoi();

		long imagePixelCount = (long) labelMap.getWidth() * labelMap.getHeight();

		// prepare volume counts!
		int[] volumes = new int[count];

		int pixelCountPerSlice = labelMap.getWidth() * labelMap.getHeight();
		long startTimeAll = System.currentTimeMillis();
		
		ProgressDialog.reset();
		ProgressDialog.setStatusText("Creating ROIs from LabelMap");
		
		// now look for object in each slice individually:
		for (int zSl = 0; zSl < labelMap.getNSlices(); zSl++) {
			// Reports the fraction of slices already done, e.g. slice 3 of 10 gives 0.3.
			ProgressDialog.setProgress((double)zSl / labelMap.getNSlices());
								
			if (ProgressDialog.wasCancelled()) {
				break;
			}
			
			labelMap.setZ(zSl + 1);
			Roi r1 = null;
			Roi r2 = null;
			// need to wrap processor into temp imp. since threshold method just takes imps ...
			// this is all not ideal, cause it moves the stack up and down to get the slice stats!

			ImagePlus tempImp = new ImagePlus("test ", (labelMap.getProcessor()));
			// for each ROI inside the slice:
			for (int t = 1; t <= count && !ProgressDialog.wasCancelled(); t++) {
				// The ROI thresholded from t+1 is reused as label t+1's lower ROI, so each
				// threshold is computed only once per label.
				r1 = r2; // recycle old roi use and don't generate it new (faster)
				if (r1 == null) {
					tempImp.killRoi();
					// Both thresholds use the same upper bound count+1 and differ only in their
					// lower bound, t versus t+1.
					r1 = Thresholding.applyThreshold(tempImp, t, count + 1);
				}
				tempImp.killRoi();
				r2 = Thresholding.applyThreshold(tempImp, t + 1, count + 1);

				labelMap.setRoi(r2);
				// If r2 is null, setRoi clears the ROI and the statistics cover the whole slice;
				// that full count is reset to 0 below and treated as empty.
				int r2count = labelMap.getStatistics().pixelCount;
				if (r2count == pixelCountPerSlice) {
					r2count = 0;
				}
				Roi r = null;
				if (r1 != null && r2 != null && r2count > 0) {
					// The xor keeps the area reached from lower bound t but not from t+1, which is
					// the region of label t.
					r = new ShapeRoi(r1).xor(new ShapeRoi(r2));
				}
				else if (r1 != null) {
					// With nothing above label t in this slice, r1 alone is label t's region.
					r = r1;
				}
				if (r != null && r.getBounds().getWidth() > 0 && r.getBounds().getHeight() > 0) {
					labelMap.setRoi(r);

					ImageStatistics roiStats = labelMap.getStatistics();

					// An ROI covering the whole image is not stored or counted toward the volume.
					if (roiStats.pixelCount != imagePixelCount) {
						volumes[t - 1] += roiStats.pixelCount;

						listData.getRoiArray(t - 1)[zSl] = r;

						Rectangle rect = r.getBounds();
						// update bounding box:

						// init a new bounding box:
						if (listData.getBoundingBox(t - 1) == null) {
							Cuboid box = new Cuboid();
							box.setX(rect.getX());
							box.setY(rect.getY());
							box.setZ(zSl);
							box.setWidth(rect.getWidth());
							box.setHeight(rect.getHeight());
							box.setDepth(1);
							listData.setBoundingBox(box, t - 1);
						}

						// extend existing bounding box:
						Cuboid b = listData.getBoundingBox(t - 1);
						// Grows the box towards lower coordinates while keeping its far edge
						// fixed, e.g. x=10, width 5 and rect x=7 gives x=7, width 8.
						if (b.getX() > (rect.getX())) {
							double dist = b.getX() - rect.getX();
							b.setX(rect.getX());
							b.setWidth(b.getWidth() + dist);
						}
						if (b.getY() > (rect.getY())) {
							double dist = b.getY() - rect.getY();
							b.setY(rect.getY());
							b.setHeight(b.getHeight() + dist);
						}
						if (b.getZ() > zSl) {
							double dist = b.getZ() - (zSl);
							b.setZ(zSl);
							b.setDepth(b.getDepth() + dist);
						}

						// Grows the far edge to reach the rect, e.g. x=7, width 8 and maxX 20:
						// 7+8+1=16<20, so width becomes 20-7+1=14.
						if (b.getX() + b.getWidth() + 1 < rect.getMaxX()) {
							b.setWidth(rect.getMaxX() - b.getX() + 1);
						}
						if (b.getY() + b.getHeight() + 1 < rect.getMaxY()) {
							b.setHeight(rect.getMaxY() - b.getY() + 1);
						}
						// Depth is counted in slices, e.g. z=2, depth 1 and slice 5 gives depth
						// 5-2+1=4.
						if (b.getZ() + b.getDepth() - 1 < zSl) {
							b.setDepth(zSl - b.getZ() + 1);
						}
					}
				}

				// Once no pixels above label t remain in this slice, higher labels are not
				// searched there.
				if (r2 == null || r2count == 0) {
					break;
				}
			}
			labelMap.killRoi();
		}
		DebugHelper.print(this, "Transforming all slices took " + (System.currentTimeMillis() - startTimeAll) + " ms");

		// Pixel counts are multiplied by the calibrated voxel size, so volumes are in cubed
		// calibration units.
		double voxelSize = ImageUtilities.getVoxelSize(labelMap); 
		
		ProgressDialog.finish();
		for (int t = 1; t <= count; t++) {
			double volume = voxelSize * volumes[t - 1];
			listData.setVolume(volume, t -1 );
			// The volume is cut to three decimals for the name, e.g. 12.34567 becomes 12.345.
			listData.rename("Label " + t + " (" + Math.floor(volume * 1000d) / 1000d + " " + labelMap.getCalibration().getUnit() + "^3)", t - 1);
		}
		DebugHelper.print(this, "convertLabelMapToRoiList finished");
	}
	
	
	/**
	 * Produces the same entries, volumes and bounding boxes, but traces each label's outline with
	 * the Wand from a stored start position instead of thresholding twice per label.
	 */
	public void quickConvertLabelMapToRoiList() {
		RoiListModel listData = rlm;

		// first, find all objects in the label map:
		int count = 0;
		for (int zSl = 0; zSl < labelMap.getNSlices(); zSl++) {
			labelMap.setZ(zSl + 1);
			ImageStatistics stats = labelMap.getStatistics();
			if (count < stats.max) {
				count = (int) stats.max;
			}
		}
		
		DebugHelper.print(this, "Initializing...");
		
		// The name uniqueness check is turned off while adding the entries.
		listData.setSkipUniqeNameCheck(true);
		// initialize list with appropriate size:
		for (int i = 0; i < count; i++) {
			// With the name check off, all count entries are added under their fixed names "Label
			// 1" to "Label n"; the check is turned back on right after.
			listData.addElement("Label " + (i + 1), new Roi[labelMap.getNSlices()], 0.0);
		}
		listData.setSkipUniqeNameCheck(false);
		
		labelMap.killRoi();

		long imagePixelCount = (long) labelMap.getWidth() * labelMap.getHeight();

		// prepare volume counts!
		int[] volumes = new int[count];

		long startTimeAll = System.currentTimeMillis();
		long lastTimeStamp = startTimeAll;
		// now look for object in each slice individually:
			
		Img<FloatType> labelMapImg = ImagePlusAdapter.convertFloat(labelMap);
		
		DebugHelper.print(this, "labelMap " + labelMap);
		DebugHelper.print(this, "labelMapImg " + labelMapImg);
		
		ProgressDialog.reset();
		ProgressDialog.setStatusText("Creating ROIs from LabelMap");
		
		for (int zSl = 0; zSl < labelMap.getNSlices(); zSl++) {
			ProgressDialog.setProgress((double)zSl / labelMap.getNSlices());
			
			if (ProgressDialog.wasCancelled()) {
				break;
			}
			
			
			labelMap.setZ(zSl + 1);
			
			float[][] labelPositions;
			
			// A single-slice image is searched in 2D. A stack is searched per slice, so each slice
			// gets its own start points.
			if (labelMap.getNSlices() == 1) {
				labelPositions = ImgLib2Utils.getLabelsPosition(labelMapImg);
			}
			else {
				labelPositions = ImgLib2Utils.getLabelsPosition(labelMapImg, zSl);	
			}
			
			ImageProcessor ip = labelMap.getProcessor();
			
			// for each ROI inside the slice:
			for (int t = 1; t <= count && !ProgressDialog.wasCancelled(); t++) {
				
				long timeDiff = (System.currentTimeMillis() - lastTimeStamp);
				// Logs progress at most once every 5 seconds.
				if (timeDiff > 5000) {
					DebugHelper.print(this, "Processing z = " + zSl + " of " + labelMap.getNSlices() + ", object " + t + " of " + count);
					lastTimeStamp = System.currentTimeMillis();
				}
				
				Wand contourFinder = new Wand(ip);
				// Starts at the position stored for label t, indexed [axis][label-1], and traces
				// the 4-connected region whose value is exactly t.
				contourFinder.autoOutline((int) labelPositions[0][t-1], (int) labelPositions[1][t-1], t, t, Wand.FOUR_CONNECTED);
				
				Roi r = new PolygonRoi(contourFinder.xpoints, contourFinder.ypoints, contourFinder.npoints, Roi.POLYGON);
				
				if (r != null && r.getBounds().getWidth() > 0 && r.getBounds().getHeight() > 0) {
					labelMap.setRoi(r);
					

					ImageStatistics roiStats = labelMap.getStatistics();

					// An outline covering the whole image is skipped, and the label is not stored
					// for this slice.
					if (roiStats.pixelCount == imagePixelCount) {
						continue;
					}
					volumes[t - 1] += roiStats.pixelCount;

					listData.getRoiArray(t - 1)[zSl] = r;

					Rectangle rect = r.getBounds();
					// update bounding box:

					// init a new bounding box:
					if (listData.getBoundingBox(t - 1) == null) {
						Cuboid box = new Cuboid();
						box.setX(rect.getX());
						box.setY(rect.getY());
						box.setZ(zSl);
						box.setWidth(rect.getWidth());
						box.setHeight(rect.getHeight());
						box.setDepth(1);
						listData.setBoundingBox(box, t - 1);
					}

					// extend existing bounding box:
					Cuboid b = listData.getBoundingBox(t - 1);
					if (b.getX() > (rect.getX())) {
						double dist = b.getX() - rect.getX();
						b.setX(rect.getX());
						b.setWidth(b.getWidth() + dist);
					}
					if (b.getY() > (rect.getY())) {
						double dist = b.getY() - rect.getY();
						b.setY(rect.getY());
						b.setHeight(b.getHeight() + dist);
					}
					if (b.getZ() > zSl) {
						double dist = b.getZ() - (zSl);
						b.setZ(zSl);
						b.setDepth(b.getDepth() + dist);
					}

					if (b.getX() + b.getWidth() + 1 < rect.getMaxX()) {
						b.setWidth(rect.getMaxX() - b.getX() + 1);
					}
					if (b.getY() + b.getHeight() + 1 < rect.getMaxY()) {
						b.setHeight(rect.getMaxY() - b.getY() + 1);
					}
					if (b.getZ() + b.getDepth() - 1 < zSl) {
						b.setDepth(zSl - b.getZ() + 1);
					}
				}

				
			}
		}
		
		labelMap.killRoi();
		DebugHelper.print(this, "Quickly transforming all slices took " + (System.currentTimeMillis() - startTimeAll) + " ms");

		DebugHelper.print(this, "volumes: " + Arrays.toString(volumes));
		
		ProgressDialog.finish();
		double voxelSize = ImageUtilities.getVoxelSize(labelMap); 
		for (int t = 1; t <= count; t++) {
			double volume = voxelSize * volumes[t - 1];
			listData.setVolume(volume, t -1 );
			listData.rename("Label " + t + " (" + Math.floor(volume * 1000d) / 1000d + " " + labelMap.getCalibration().getUnit() + "^3)", t - 1);
		}
		DebugHelper.print(this, "quickConvertLabelMapToRoiList finished");
	}	

	public void createEmptyLabelMap(int width, int height, int slices) {
		// The previous labelMap reference is replaced with a new 8-bit stack filled with 0.
		labelMap = NewImage.createByteImage("LabelMap", width, height, slices, 0);
	}
	
	public void createEmptyRoiList() {
		rlm = new RoiListModel();
	}

	/**
	 * Covers every list entry. With an empty list the range is 0 to -1, so every pixel is set to
	 * 0.
	 */
	public void convertRoiListToLabelMap() {
		convertRoiListToLabelMap(0, rlm.size() - 1);
	}

	/**
	 * Overwrites every pixel of every slice. Each ROI array must have at least as many slots as
	 * the image has slices.
	 */
	public void convertRoiListToLabelMap(int startIdx, int endIdx) {
		if (rlm == null || labelMap == null) {
			DebugHelper.print(this, "ListModel or LabelMap missing. Aborting.");
			return;
		}

		for (int z = 0; z < labelMap.getNSlices(); z++) {
			labelMap.setZ(z + 1);
			ImageProcessor ip = labelMap.getProcessor();
			for (int y = 0; y < labelMap.getHeight(); y++) {
				for (int x = 0; x < labelMap.getWidth(); x++) {
					boolean anyVoiFound = false;
					// Entries are checked in index order, so where ROIs overlap the lowest index
					// wins.
					for (int ri = startIdx; ri <= endIdx; ri++) {
						Roi r = rlm.getRoiArray(ri)[z];
						if (r != null && r.contains(x, y)) {
							if (startIdx == endIdx) {
								// A single-entry range is written as a binary mask with 255 in
								// place of the label.
								ip.set(x, y, 255);
							}
							else {
								// Several entries write their 1-based list index as the label,
								// matching the numbering the conversion methods read.
								ip.set(x, y, ri + 1);
							}
							anyVoiFound = true;
							break;
						}
					}

					if (!anyVoiFound) {
						ip.set(x, y, 0);
					}
				}
			}
		}
	}
	
	public ImagePlus getLabelMap() {
		return labelMap;
	}

}
