package com.brinonix.buildmodel.ui.filters;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IBuildStatus;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The filter logic to filter out Build Records with state L. Include all others
 * <p>
 */
public class LockedStateFilter extends ViewerFilter {

	/**
	 * This filter only applies to build records.
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// leave all other select states in
		if (element instanceof IBuildRecord) {
			String status = ((IBuildRecord)element).getStatus();
			// Literal-first equals keeps records with a null status instead of throwing. Only an
			// exact "L" is hidden.
			if (IBuildStatus.LOCKED_STATE.equals(status)) {
				// return L items as false
				return false;
			}
		}
		// Anything that is not a build record always passes this filter.
		return true;
	}
}
