package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Providing the function of sorting the Build record based on the Build Id. 
 * This class is used as a parameter for setSorter(sorter) 
 * provided by StructuredViewer to sort the build records according to BUild Id.  
 * <p>
 */
public class BuildRecordIdSorter extends ViewerSorter {
	/**
	 * Read on every compare call, and set only by the constructor.
	 */
	boolean descend = false;

	/**
	 * Set A/D flage for sorting order: true for Descending order 
	 * and false for Ascending order. 
	 * 
	 * @param order
	 */
	public BuildRecordIdSorter(boolean order){
		descend = order;
	}
	
	/*
	 * The build id of a build record is used as its category.
	 * @see org.eclipse.jface.viewers.ViewerSorter#category(java.lang.Object)
	 */
	public int category(Object element) {
		// Casts without a type check, so only build records may be passed here. Anything else
		// throws ClassCastException.
		return ((IBuildRecord)element).getBuildId();
	}
	/**
	 * This method is used for comparing between two build records
	 * provided as objects.
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Explicit comparisons instead of subtracting ids avoid int overflow. For example,
		// Integer.MAX_VALUE minus -1 would wrap to a negative result.
		if (e1 instanceof IBuildRecord && e2 instanceof IBuildRecord) {
			int buildId1 = ((IBuildRecord)e1).getBuildId();
			int buildId2 = ((IBuildRecord)e2).getBuildId();
			// With descend set, a larger id compares less and is placed earlier. Otherwise the
			// sign is reversed.
			if(descend){	// Descending order
			if(buildId2>buildId1){
				return 1; // 1 means "Greater than"
			} else if(buildId2<buildId1){
				return -1; // -1 means "Less than"
			} else{
				return 0;  // 0 means "Equal"
			}
			}
			else{	// Ascending order
				if(buildId1>buildId2){
					return 1; // 1 means "Greater than"
				} else if(buildId1<buildId2){
					return -1; // -1 means "Less than"
				} else{
					return 0;  // 0 means "Equal"
				}

			}
		}
		// Pairs that are not both build records count as equal.
		return 0;
	}
	


}
