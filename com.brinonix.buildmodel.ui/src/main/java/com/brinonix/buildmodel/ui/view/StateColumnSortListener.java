/*
 * Header-click listener for the state column. Each click flips its direction flag and installs a
 * new BuildRecordStateSorter built with it.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordStateSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class StateColumnSortListener extends SelectionAdapter {
    boolean descending;
    final BuildIdView view;
    
    StateColumnSortListener(BuildIdView view) {
        super();
        this.view = view;
        // Starts true, so the first click installs a sorter built with false, the second one with
        // true, and so on. This flag is kept apart from the other columns' flags.
        descending = true;
    }

    public void widgetSelected(SelectionEvent e) {
        if (descending) {
            descending = false;
            view.viewer.setSorter(new BuildRecordStateSorter(descending));
        } else {
            descending = true;
            view.viewer.setSorter(new BuildRecordStateSorter(descending));
        }
    }
}
