/*
 * Check-box toolbar action that puts a RunningStateFilter on the BuildIdView table or takes it
 * off.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.RunningStateFilter;

import org.eclipse.jface.action.Action;

final class RunningFilterAction extends Action {
    final BuildIdView view;
    
    RunningFilterAction(BuildIdView view, String text, int style) {
        super(text, style);
        this.view = view;
    }

    public void run() {
        if (isChecked()) {
            // The filter is created once and kept on the view, so unchecking removes the instance
            // that checking added.
            if (view.filterRunning == null) {
                view.filterRunning = new RunningStateFilter();
            }
            view.viewer.addFilter(view.filterRunning);
		} else {
            view.viewer.removeFilter(view.filterRunning);
	    }
    }
}
