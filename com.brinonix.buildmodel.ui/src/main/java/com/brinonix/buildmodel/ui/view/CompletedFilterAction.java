/*
 * Check-box toolbar action that puts a CompletedStateFilter on the BuildIdView table or takes it
 * off.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.CompletedStateFilter;

import org.eclipse.jface.action.Action;

final class CompletedFilterAction extends Action {
    final BuildIdView view;
    
    CompletedFilterAction(BuildIdView view, String text, int style) {
        super(text, style);
        this.view = view;
    }

    public void run() {
        if (isChecked()) {
            // The filter is created on first use and kept on the view, so the later removeFilter
            // targets that same instance.
            if (view.filterCompleted == null) {
                view.filterCompleted = new CompletedStateFilter();
            }
            view.viewer.addFilter(view.filterCompleted);
		} else {
            view.viewer.removeFilter(view.filterCompleted);
		}
    }
}
