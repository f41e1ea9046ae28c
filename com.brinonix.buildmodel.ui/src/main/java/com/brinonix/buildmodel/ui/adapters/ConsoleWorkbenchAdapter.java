package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Workbench adapter implementation of the <code>IConsole</code>
 */
public class ConsoleWorkbenchAdapter implements IWorkbenchAdapter {

    /**
     * Serves a single console; the object arguments of the methods below are ignored.
     */
    private IConsole console;
    
    /**
     * Creates an adapter for the given console.
     * 
     * @param console the console to adapt
     */
    public ConsoleWorkbenchAdapter(IConsole console) {
        Log.trace(
              "Created ConsoleWorkbenchAdapter", getClass().getName()); //$NON-NLS-1$
        this.console = console;
    }

    /**
     * A console is a leaf, with no children and no parent.
     */
    public Object[] getChildren(Object object) {
        Log.trace(
                "Getting children from ConsoleWorkbenchAdapter", getClass().getName()); //$NON-NLS-1$
        return new Object[0];
    }

    /**
     * Looks up the icon on every call and needs the plugin to be started, because getDefault is
     * null otherwise.
     */
    public ImageDescriptor getImageDescriptor(Object object) {
        // Create a descriptor for the BrinoNix Image
        return ImageDescriptor.createFromURL(UiPlugin
                .getDefault().find(new Path("icons/bf.ico"))); //$NON-NLS-1$
    }

    public String getLabel(Object object) {
        Log.trace(
              "Getting Properties Page Title", getClass().getName()); //$NON-NLS-1$
        return console.getName();
    }

    public Object getParent(Object object) {
        return null;
    }

}
