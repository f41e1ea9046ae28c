/*
 * Check-box toolbar action that puts a LockedStateFilter on the BuildIdView table or takes it off.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.LockedStateFilter;

import org.eclipse.jface.action.Action;

final class LockedFilterAction extends Action {
    final BuildIdView view;
    
    LockedFilterAction(BuildIdView view, String text, int style) {
        super(text, style);
        this.view = view;
    }

    public void run() {
        if (isChecked()) {
            // The filter is built on first use and stored on the view, so unchecking removes that
            // same instance.
            if (view.filterLocked == null) {
                view.filterLocked = new LockedStateFilter();
            }
            view.viewer.addFilter(view.filterLocked);
        } else {
            view.viewer.removeFilter(view.filterLocked);
        }
    }
}
