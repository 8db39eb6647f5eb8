/*
 * Holds named 3D objects for Swing lists and combo boxes: the inherited list holds the names,
 * while roiListElements holds, at the same index, each object's per-slice ROIs, volume, cell count
 * and bounding box. Selection is an index, or free text when no name matches. loadFromFile and
 * saveToFile exchange objects with ImageJ's RoiManager, encoding each object's fields in its ROIs'
 * names joined by '|'.
 */
package eldaro.imgTools.core;

import ij.IJ;
import ij.gui.Roi;
import ij.plugin.frame.RoiManager;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;

import org.apache.commons.lang3.StringUtils;

public class RoiListModel extends DefaultListModel implements ComboBoxModel {

	/**
	 * Also serves as the default slice-array length in loadFromFile(), so loaded ROIs must sit on
	 * slices below this value.
	 */
	public final static int MAXIMUM_NUMBER_OF_OBJECTS = 10000;
	
	/**
	 * When true, addElement keeps the given name even if it is already in the list.
	 */
	private boolean skipUniqeNameCheck = false;
	
	private static final long serialVersionUID = 3824743742646350895L;
	
	// these fields hold the selected index and the selected item
	private int selectedIndex=-1;
	private String selectedText="";
	
	/**
	 * ROIsPerSlice is indexed by slice, with null where the object is absent.
	 */
	public class RoiListElement {
		String text;
		Roi[] ROIsPerSlice=null;
		double volume;
		int numberOfCells=1;
		Cuboid boundingBox=null;
	}
	
	
	/**
	 * Must stay the same length and order as the inherited name list, since every index-based
	 * accessor reads both.
	 */
	ArrayList<RoiListElement> roiListElements = new ArrayList<RoiListElement>();
	
	
	/**
	 * The stored name may differ from name, see generateUniqueName; v is unboxed, so it must not
	 * be null.
	 */
	public void addElement(String name, Roi[] roiArray,Double v) {
		name = generateUniqueName(name);
		super.addElement(name);
		roiListElements.add(createListElement(name, roiArray,v));
	}

	/**
	 * Uses setSelectedItem as a lookup, so it leaves the selection at index -1 with the returned
	 * name as selected text. Suffixes count from the original name: with "cell" and "cell-1"
	 * present, "cell" becomes "cell-2".
	 */
	private String generateUniqueName(String name) {
		if (skipUniqeNameCheck)
			return name;
		int counter=1;
		String newName=name;
		while (true) {
			setSelectedItem(newName);
			if (this.getSelectedIndex()==-1) {
				break;
			}
			newName=name+"-"+counter;
			counter++;
		}
		
		return newName;
	}
	
	/**
	 * The caller supplies both name and element; no uniqueness check is made.
	 */
	public void insertElementAt(String name, RoiListElement r,int idx) {
		super.insertElementAt(name, idx);
		roiListElements.add(idx,r);
	}
	

	
	private RoiListElement createListElement(String name, Roi[] roiArray,double volume) {
		RoiListElement r = new RoiListElement();
		r.text=name;
		r.volume=volume;
		r.ROIsPerSlice=roiArray;
		return r;
	}

	public Roi[] getRoiArray(int idx) {
		if (idx>=roiListElements.size()) {
			return null;
		}
		return roiListElements.get(idx).ROIsPerSlice;
	}
	
	// Overridden so as to also remove the element from the element list
	@Override
	public Object remove(int idx) {
		// The element list is shortened before super.remove notifies listeners, so listeners that
		// read back see both lists aligned.
		roiListElements.remove(idx);
		return super.remove(idx);
	}
	
	/**
	 * Removes and reinserts the entry so list listeners see the new text; the new name is not
	 * checked for uniqueness.
	 */
	public void rename(String text, int idx) {
		RoiListElement r = roiListElements.get(idx);
		r.text=text;
		remove(idx);
		insertElementAt(text,r,idx);
	}
	
	// returns the mean z position of the element's ROIs
	public Integer getZ(int index) {
		// Averages slice indices of non-null ROIs, e.g. ROIs on slices 3 and 6 give 4 (integer
		// division); no ROIs gives null.
		Roi[] rois = roiListElements.get(index).ROIsPerSlice;
		int zSum=0;
		int count=0;
		for (int i=0;i<rois.length;i++) {
			if (rois[i]!=null) {
				zSum+=i;
				count++;
			}
		}
		
		return count == 0 ? null : zSum/count;
	}

	public Double getVolume(int index) {
		return roiListElements.get(index).volume;
	}

	public void setVolume(double volume, int index) {
		roiListElements.get(index).volume=volume;
		
	}

	public void setNumberOfCells(int value, int index) {
		System.out.println("Setting num of cells of " + index +" to " + value);
		roiListElements.get(index).numberOfCells=value;
		
	}

	public int getNumberOfCells(int index) {
		return roiListElements.get(index).numberOfCells;
	}

	/**
	 * Returns the lowest index whose ROI on slice z contains (x, y), or -1; z must be valid for
	 * every element's ROI array.
	 */
	public int getIdxByPosition(int x, int y, int z) {
		
		for (int i=0;i<roiListElements.size();i++) {
			Roi r = roiListElements.get(i).ROIsPerSlice[z];
			if (r!=null) {
				if (r.contains(x, y)) {
					return i;
				}	
			}
		}
		return -1;
	}

	public void permute(int index1, int index2) {
		// Swap the items at index1 and index2
		Object o1 = get(index1);
		RoiListElement r1 = roiListElements.get(index1);
		set(index1, get(index2));
		roiListElements.set(index1, roiListElements.get(index2));
		set(index2, o1);
		roiListElements.set(index2, r1);

	}

	public Roi[] getRoiArrayOfSlice(int slice) {
		ArrayList<Roi> alr = new ArrayList<Roi>();
		for (int i=0;i<roiListElements.size();i++) {
			Roi r = roiListElements.get(i).ROIsPerSlice[slice];
			if (r!=null) {
				alr.add(r);
			}
		}
		
		return alr.toArray(new Roi[alr.size()]);
	}

	public Cuboid getBoundingBox(int index) {
		
		return roiListElements.get(index).boundingBox;
	}

	public void setBoundingBox(Cuboid box, int index) {
		roiListElements.get(index).boundingBox=box;
	}

	@Override
	public Object getSelectedItem() {		
		// A valid index wins; otherwise unmatched text is returned, and empty text means no
		// selection.
		if (selectedIndex>=0 && selectedIndex<this.size()) {						
			return get(selectedIndex);
		} else if (selectedText.length()>0){
			return selectedText;
		} else
			return null;
	}

	
	@Override
	public void setSelectedItem(Object obj) {
		
		// Matches by toString and takes the first equal entry; unmatched text is kept as
		// selectedText.
		for (int i=0;i<this.size();i++){
			if (get(i).toString().equals(obj.toString())) {
				selectedIndex=i;
				selectedText="";
				return;
			}
		}
		selectedIndex=-1;
		selectedText=obj.toString();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public String getSelectedText() {
		return selectedText;
	}

	public void loadFromFile() {
		loadFromFile(MAXIMUM_NUMBER_OF_OBJECTS);
	}
	
	/**
	 * Expects ROI names with more than five '|' fields: object index, slice, title, volume, z,
	 * cell count. Consecutive ROIs sharing an object index form one element, taking title, volume
	 * and count from the last of them; z is not read. For example, names starting 0|2, 0|3, 1|5
	 * give one element with slices 2 and 3, then one with slice 5.
	 */
	public void loadFromFile(int noOfSlices) {
		RoiManager rm = new RoiManager();
		rm.setVisible(false);
		rm.runCommand("Open", null);
		
		int formerSi = -1;
		Roi[] roiList = new Roi[noOfSlices];
		String title = "";
		double volume=0;
		int numberOfCells=0;
		
		for (int i=0;i<rm.getCount();i++) {
			Roi roi = rm.getRoi(i);
			String[] name = StringUtils.split(roi.getName(),'|');
			
			
			if (name.length>5) {
				int si = Integer.parseInt(name[0]);
				
				// A new object index flushes the element gathered so far; addElement appends, so
				// size()-1 is that element.
				if (si!=formerSi && formerSi!=-1) {
					addElement(title, roiList, volume);
					setNumberOfCells(numberOfCells, size()-1);
					roiList = new Roi[noOfSlices];
				}
				int ri = Integer.parseInt(name[1]);
				roiList[ri]=roi;
				title = name[2];
				volume = Double.parseDouble(name[3]);
				numberOfCells = Integer.parseInt(name[5]);
				formerSi=si;
			}
		}
		// Add the last element, if any ROI was read
		if (formerSi!=-1) {
			addElement(title, roiList, volume);
			setNumberOfCells(numberOfCells, size()-1);
		}
		
		rm.setVisible(false);
		rm.close();
	}

	/**
	 * Names each non-null ROI si|ri|title|volume|z|cells|t, seven fields so loadFromFile accepts
	 * it, renaming the model's own ROI objects, and adds it to a new RoiManager against the
	 * current image.
	 */
	public void saveToFile() {
		
		RoiManager rm = new RoiManager();
		
		System.out.println("Saving...");
		
		for (int si=0;si<this.size();si++) {
			System.out.println("item " + si);
			Roi[] roiList = getRoiArray(si);
			String title = getElementAt(si).toString();
			double v = getVolume(si);
			// getZ is null for elements with no ROIs; they write nothing.
			Integer z = getZ(si);
			int numberOfCells = getNumberOfCells(si);
			for (int ri=0;ri<roiList.length;ri++) {
				Roi roi = roiList[ri];
				
				if (roi!=null) {
					roi.setName(
							si + "|" +
							ri + "|" +
							title +"|" + 
							v + "|" + 
							z + "|" + 
							numberOfCells + "|t"
							);
					rm.add(IJ.getImage(), roi, -1);
				}
			}
		}
		rm.deselect();
		rm.runCommand("Save", "");
		
		rm.setVisible(false);
		rm.close();

		System.out.println("Saved.");
	}
	
	public void setSkipUniqeNameCheck(boolean skipUniqeNameCheck) {
		this.skipUniqeNameCheck = skipUniqeNameCheck;
	}

}
