package com.brinonix.buildmodel.reflector;

import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The reflector's activator. It keeps one ReflectorStore per project label, saved in the plug-in's
 * state location and read back when the plug-in starts.
 */
public class ReflectorPlugin extends AbstractUIPlugin {

	private static ReflectorPlugin plugin;

	private static Hashtable projectInfo = new Hashtable();

	private static final String STORE_FILE = "brinonix_reflector.dat"; //$NON-NLS-1$

	public ReflectorPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		File storeFile = storeFile();
		if (storeFile.exists()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile));
				projectInfo = (Hashtable)in.readObject();
				in.close();
			} catch (IOException e) {
				Log.trace("Could not read " + storeFile + " : " + e.getMessage(), getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		plugin = null;
	}

	private File storeFile() {
		return getStateLocation().append(STORE_FILE).toFile();
	}

	public static ReflectorPlugin getDefault() {
		return plugin;
	}

	/**
	 * The store saved for the project with this label, or null.
	 */
	public static ReflectorStore getProjectInfoByLabel(String label) {
		return (ReflectorStore)projectInfo.get(label);
	}

	/**
	 * Keeps the store under its label, replacing an earlier one.
	 */
	public static void addProjectInfo(ReflectorStore store) {
		projectInfo.put(store.getConsoleLabel(), store);
	}

	public void save() {
		File storeFile = storeFile();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile));
			out.writeObject(projectInfo);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
