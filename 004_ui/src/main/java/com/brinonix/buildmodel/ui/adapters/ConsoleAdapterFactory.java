package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;

import org.eclipse.core.runtime.IAdapterFactory;

/**
 * Implements an adapter factory returning either a @ConsoleWorkbenchAdapter or @ConsolePropertySource
 * for a console
 */
public class ConsoleAdapterFactory implements IAdapterFactory {

    // cached class lookups
    static Class cachedPropertySourceClass;

    static Class cachedWorkbenchAdapterClass;

    /**
     * Built during class initialization, when both caches are still null, so these lookups also
     * fill the caches that getAdapter reads.
     */
    static Class[] ADAPTABLES = new Class[] 
                                          {
      cachedPropertySourceClass == null ? cachedPropertySourceClass = getClassInstance("org.eclipse.ui.views.properties.IPropertySource")  : cachedPropertySourceClass,      
      cachedWorkbenchAdapterClass == null ? cachedWorkbenchAdapterClass = getClassInstance("org.eclipse.ui.model.IWorkbenchAdapter") : cachedWorkbenchAdapterClass                                     
                                          };
                      
         
    
    /**
     * Returns null for any type other than the two adapter interfaces. adaptableObject must be an
     * IConsole, since the cast throws ClassCastException otherwise.
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (cachedWorkbenchAdapterClass == null) {
            cachedWorkbenchAdapterClass = getClassInstance("org.eclipse.ui.model.IWorkbenchAdapter");            
         }

            if (cachedWorkbenchAdapterClass.equals(adapterType)) {
                return new ConsoleWorkbenchAdapter((IConsole) adaptableObject);
            }
            if (cachedPropertySourceClass == null) {
                cachedPropertySourceClass = getClassInstance("org.eclipse.ui.views.properties.IPropertySource");
            }

            if (cachedPropertySourceClass.equals(adapterType)) {
                return new ConsolePropertySource((IConsole) adaptableObject);
            }

            return null;       
        
    }

    public Class[] getAdapterList() {
       return ADAPTABLES;
    }
    
    /**
     * Wraps the checked exception in an Error so it can leave static initialization and
     * getAdapter.
     */
    private static Class getClassInstance(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }                
    }

}
