package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Providing the function of sorting the Build record based Owner field. 
 * This class is used as a parameter for setSorter(sorter) 
 * provided by StructuredViewer to sort the build records according to Owner.  
 * <p>
 */
public class BuildRecordOwnerSorter extends ViewerSorter {
	boolean descend = false;
	
	/**
	 * Set A/D flage for sorting order: true for Descending order 
	 * and false for Ascending order. 
	 * 
	 * @param order
	 */
	public BuildRecordOwnerSorter(boolean order){
		descend = order;
	}
	
	/**
	 * This method is used for comparing between two build records
	 * based on their Owner.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof IBuildRecord && e2 instanceof IBuildRecord) {
			String str1 = ((IBuildRecord)e1).getOwner();
			String str2 = ((IBuildRecord)e2).getOwner();
			// If either is null then compare its' empty strings
			if(str1 == null)
				str1="";
			// This way the collator never receives null, and missing owners sort together with
			// empty ones.
			if(str2 == null)
				str2="";
			// Uses the ViewerSorter's collator. Without descend, owners follow its natural order.
			// With it the arguments are swapped to reverse it.
			if(descend){
				return collator.compare(str2, str1);
			} else{
				return collator.compare(str1, str2);
			}
		}
		// Pairs that are not both build records count as equal.
		return 0;
	}
}
