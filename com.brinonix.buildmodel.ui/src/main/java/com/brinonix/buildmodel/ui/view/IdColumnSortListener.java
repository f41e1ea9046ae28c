/*
 * Header-click listener for the tag column. Each click flips its direction flag and installs a new
 * BuildRecordIdSorter built with the new value.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class IdColumnSortListener extends SelectionAdapter {
    boolean descending;
    final BuildIdView view;
    
    IdColumnSortListener(BuildIdView view) {
        super();
        this.view = view;
        // Starts true to match the BuildRecordIdSorter(true) the view installs, so the first click
        // installs one built with false.
        descending = true;
    }

    public void widgetSelected(SelectionEvent e) {
        if (descending) {
            descending = false;
            view.viewer.setSorter(new BuildRecordIdSorter(descending));
        } else {
            descending = true;
            view.viewer.setSorter(new BuildRecordIdSorter(descending));
        }
    }
}
