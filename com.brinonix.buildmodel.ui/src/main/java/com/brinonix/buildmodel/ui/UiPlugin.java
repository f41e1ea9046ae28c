package com.brinonix.buildmodel.ui;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.adapters.ConsoleAdapterFactory;

import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Build Forge UI plugin class
 */
public class UiPlugin extends AbstractUIPlugin {

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null outside the plugin's
     * active life.
     */
    private static UiPlugin plugin;

    private ConsoleAdapterFactory adapterFactory = new ConsoleAdapterFactory();

    public UiPlugin() {
        super();
        plugin = this;    
    }
        
    /**
     * The base start runs before the adapters are registered. One factory instance serves both
     * adapter types.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        Log.trace("starting Build Forge UI Plugin.", getClass().getName());
        // Register the adapter factory     
        IAdapterManager manager = Platform.getAdapterManager();
        // Registered for the console type the factory casts to, so a console gets both adapters.
        manager.registerAdapters(adapterFactory, IConsole.class);

    }
    
    public void stop(BundleContext context) throws Exception {
        Platform.getAdapterManager().unregisterAdapters(adapterFactory);
        super.stop(context);
        Log.trace(
                "Stoping Build Forge UI Plugin.", getClass().getName());
        plugin = null;
    }

    public static UiPlugin getDefault() {
        return plugin;
    }
    
    /**
     * The path is resolved inside the bundle with this id, so the literal must match this plugin's
     * bundle name.
     */
    public static ImageDescriptor getImageDescriptor(String imageFilePath) {
        return AbstractUIPlugin.imageDescriptorFromPlugin("com.brinonix.buildmodel.ui", imageFilePath); //$NON-NLS-1$
     }

    /**
     * The image of a file of this plugin, made on the first call and then kept in the plugin's
     * image registry, which disposes it with the display.
     */
    public Image getImage(String imageFilePath) {
        if (getImageRegistry().get(imageFilePath) == null) {
            getImageRegistry().put(imageFilePath, getImageDescriptor(imageFilePath));
        }
        return getImageRegistry().get(imageFilePath);
    }
}
