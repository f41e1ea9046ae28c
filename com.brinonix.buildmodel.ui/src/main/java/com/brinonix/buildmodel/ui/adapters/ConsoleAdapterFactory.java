/*
 * Hands out a new workbench adapter or property source wrapping a console, whichever of the two
 * adapter types is asked for.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Implements an adapter factory returning either a @ConsoleWorkbenchAdapter or @ConsolePropertySource
 * for a console
 */
public class ConsoleAdapterFactory implements IAdapterFactory {

    /**
     * The adapter types the factory reports it can supply, matching the two cases getAdapter
     * handles.
     */
    static Class[] ADAPTABLES = new Class[] 
                                          {
      IPropertySource.class,
      IWorkbenchAdapter.class
                                          };
                      
         
    
    /**
     * The adaptable object must be an IConsole or the cast throws ClassCastException. Each call
     * makes a fresh adapter, and any type outside the list gives null.
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
            if (IWorkbenchAdapter.class.equals(adapterType)) {
                return new ConsoleWorkbenchAdapter((IConsole) adaptableObject);
            }

            if (IPropertySource.class.equals(adapterType)) {
                return new ConsolePropertySource((IConsole) adaptableObject);
            }

            return null;       
        
    }

    public Class[] getAdapterList() {
       return ADAPTABLES;
    }

}
