/*
 * Check-box toolbar action that puts an ArchivedStateFilter on the BuildIdView table or takes it
 * off.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.ArchivedStateFilter;

import org.eclipse.jface.action.Action;

final class ArchivedFilterAction extends Action {
    final BuildIdView view;
    
    ArchivedFilterAction(BuildIdView view, String text, int style) {
        super(text, style);
        this.view = view;
    }

    public void run() {
        if (isChecked()) {
            // The filter is created once and kept on the view. Unchecking removes the same
            // instance that checking added.
            if (view.filterArchived == null) {
                view.filterArchived = new ArchivedStateFilter();
            }
            view.viewer.addFilter(view.filterArchived);
        } else {
            view.viewer.removeFilter(view.filterArchived);
	    }
    }
}
