package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IProjectNode;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the build records of the input project node for the BuildIdView.
 */
public class BuildIdViewContentProvider implements IStructuredContentProvider {

	/**
	 * The records are fetched from the console each time; any other input gives no rows.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof IProjectNode) {
			return ((IProjectNode)inputElement).getBuildRecs();
		}
		return new Object[0];
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
