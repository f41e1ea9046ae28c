/*
 * Plug-in activator that keeps the running instance in a static field and loads and stores the
 * shared console list. On start, getConsoleList reads the save file from the plug-in state
 * location and passes its text to a new ConsoleList. If the file cannot be read, it uses an empty
 * list instead. On stop, each console is logged off, then save writes the list's save data back to
 * the same file, and the shared instance is cleared. The list is cached statically, so every
 * caller gets the same object until setConsoleList replaces it.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.internal.ConsoleList;
import com.brinonix.buildmodel.core.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CorePlugin extends AbstractUIPlugin {

  //The shared instance.
  private static CorePlugin plugin;
  /**
   * Relative file name joined onto the plug-in state location when loading and when saving, so
   * both use one file.
   */
  private static Path consolesPath = new Path("brinonix_consoles.txt");

  /**
   * Null until the first getConsoleList call and static, so every caller shares one list.
   */
  private static IConsoleList consoleList = null;

  /**
   * The constructor.
   */
  public CorePlugin() {
    super();
    // getDefault returns this, and getConsoleList and save both go through getDefault, so they
    // need a constructed, started plug-in.
    plugin = this;
  }

  /**
   * This method is called upon plug-in activation
   */
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Loads the list from disk at activation, so it is cached before anything else asks for it.
    consoleList = getConsoleList();
  }

  /**
   * This method is called when the plug-in is stopped
   */
  public void stop(BundleContext context) throws Exception {
    //Before saving console data, alert each console to log off

    Object[] consoles = consoleList.getConsoles();
    for ( int i=0; i < consoles.length; i++ ) {
      IConsole console = (IConsole)consoles[i];
      console.logOff();
    }

    if ( consoleList != null ) {
      save();
    }
    super.stop(context);
    // After this, getDefault returns null, and getConsoleList and save must not be called again.
    plugin = null;
  }

  /**
   * Returns the shared instance.
   */
  public static CorePlugin getDefault() {
    return plugin;
  }

  public static IConsoleList getConsoleList() {

    Log.trace("getting console list",getDefault().getClass().getName());

    // Only the first call reads the file, or the first call after setConsoleList(null).
    if ( consoleList == null ) {
      try {
        File consoleDataFile = (getDefault().getStateLocation().append(consolesPath)).toFile();
        BufferedReader reader = new BufferedReader(new FileReader(consoleDataFile));
        StringBuffer sb = new StringBuffer();
        String s = null;
        // readLine drops line breaks, so the lines are joined with no separator; the lines "a" and
        // "b" become "ab". The save format must not rely on newlines.
        while ((s = reader.readLine()) != null) {
        	sb.append(s);
        }
        reader.close();
        consoleList = new ConsoleList();
        consoleList.initializeConsoleListWithSaveData(sb.toString());
      } catch ( IOException e ) {
        // A missing or unreadable file, as on a first run, gives an empty list instead of an
        // error.
        consoleList = new ConsoleList();
      }
    }

    return consoleList;
  }

  /**
   * Replaces the cached list, and later saves and stop use the replacement.
   */
  public static void setConsoleList(IConsoleList cList) {
    consoleList = cList;
  }
  
  public void save() {
    File consoleDataFile = (getDefault().getStateLocation().append(consolesPath)).toFile();
    Log.trace("Saving information to : " + consoleDataFile.getAbsolutePath(),getDefault().getClass().getName());
    try {
      FileOutputStream out = new FileOutputStream(consoleDataFile);
      String saveSet = consoleList.getConsoleListSaveData();
      // Overwrites the whole file using the default charset, the same charset FileReader uses when
      // loading.
      out.write(saveSet.getBytes());
      out.close();
      Log.trace("Data Written : " + saveSet,getDefault().getClass().getName());
    } catch ( FileNotFoundException e ) {
      // Failures are printed and not rethrown, so stop still goes on to super.stop.
      e.printStackTrace();
    } catch ( IOException e ) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns an image descriptor for the image file at the given
   * plug-in relative path.
   *
   * @param path the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    // Looks the image up in the bundle with this fixed symbolic name.
    return AbstractUIPlugin.imageDescriptorFromPlugin("com.brinonix.buildmodel.core", path);
  }
}
