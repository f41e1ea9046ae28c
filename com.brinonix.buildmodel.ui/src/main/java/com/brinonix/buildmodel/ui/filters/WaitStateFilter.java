package com.brinonix.buildmodel.ui.filters;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IBuildStatus;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The filter logic to filter out Build Records with state W
 * Include all others
 * <p>
 */
public class WaitStateFilter extends ViewerFilter {

	/**
	 * This filter only applies to build records.
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// leave all other select states in
		if (element instanceof IBuildRecord) {
			// Find out if this is a wait or no answer
			String status = ((IBuildRecord)element).getStatus();
			// Both "W" and the empty status are hidden. A null status equals neither, so it stays
			// visible.
			if (IBuildStatus.WAIT_STATE.equals(status) || IBuildStatus.EMPTY_STATE.equals(status)) {
				// return W items as false
				return false;
			}
		}
		// Anything that is not a build record always passes this filter.
		return true;
	}
}
