/*
 * Check-box toolbar action that puts a WaitStateFilter on the BuildIdView table or takes it off.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.WaitStateFilter;

import org.eclipse.jface.action.Action;

final class WaitFilterAction extends Action {    
    final BuildIdView view;
    
    WaitFilterAction(BuildIdView view, String text, int style) {
        super(text, style);
        this.view = view;
    }

    public void run() {
        if (isChecked()) {
            // The filter is created once and kept on the view, so unchecking removes the instance
            // that checking added.
            if (view.filterWait == null) {
                view.filterWait = new WaitStateFilter();
            }
            view.viewer.addFilter(view.filterWait);
        } else {
            view.viewer.removeFilter(view.filterWait);
        }
    }
}
