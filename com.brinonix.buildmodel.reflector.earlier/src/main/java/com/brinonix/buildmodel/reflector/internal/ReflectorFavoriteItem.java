/*
 * Stores per-resource build settings as Eclipse persistent properties. Each static method adapts
 * the given element to an IResource, then reads or writes one property under one of the keys
 * below. The element must adapt to IResource, because the adapted value is used without a null
 * check. Each method logs a CoreException and does not rethrow it, and the getters return null
 * when the property is unset or the read fails. Instances are separate plain holders for files,
 * console, ids and a path, and never touch these properties.
 */
package com.brinonix.buildmodel.reflector.internal;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;

public class ReflectorFavoriteItem {

	/**
	 * Each key uses the plug-in bundle's symbolic name as its qualifier.
	 * ReflectorPlugin.getDefault() must therefore return the plug-in instance when this class is
	 * first loaded, or class initialization fails.
	 */
	public static final QualifiedName BRINONIX_ENABLEDKEY = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_ENABLED"); //$NON-NLS-1$
	public static final QualifiedName BRINONIX_PROJECT_PROPERTYKEY = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_PROJECT_PROP"); //$NON-NLS-1$
	public static final QualifiedName BRINONIX_CONSOLEKEY = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_CONSOLE"); //$NON-NLS-1$
	public static final QualifiedName BRINONIX_PROJECTIDKEY = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_PROJECTID"); //$NON-NLS-1$
	public static final QualifiedName BRINONIX_STEPIDKEY = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_STEPID"); //$NON-NLS-1$
	public static final QualifiedName BRINONIX_PROJECTPATH = new QualifiedName(ReflectorPlugin.getDefault().getBundle().getSymbolicName(), "BRINONIX_PROJECTPATH"); //$NON-NLS-1$
	
	
	/**
	 * Passed to every Log trace and error call as the source of the message.
	 */
	private static final String className = "com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem"; //$NON-NLS-1$
	
	private String eclipseProjectPath = null;
	
	/**
	 * Raw list, set and read only through its accessors; the static property methods, being
	 * static, use none of the instance fields.
	 */
	private ArrayList reflectFiles = null;
	private IConsole console = null;
	
	private int projectId;
	private int stepId;
	
	public ArrayList getReflectFiles() {
		return reflectFiles;
	}
	public void setReflectFiles(ArrayList reflectFiles) {
		this.reflectFiles = reflectFiles;
	}
	public IConsole getConsole() {
		return console;
	}
	public void setConsole(IConsole console) {
		this.console = console;
	}
	public int getProjectId() {
		return projectId;
	}
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	public int getStepId() {
		return stepId;
	}
	public void setStepId(int stepId) {
		this.stepId = stepId;
	}
	
	/**
	 * Treats any non-empty stored value as enabled. The "checked" written by
	 * setBrinoNixEnabledPropertyValue reads back true, and a removed or empty property reads
	 * false. On a CoreException the error is logged and false is returned.
	 */
	public static boolean getBrinoNixEnabledPropertyValue(IAdaptable element) {
		String res = null;
		IResource iResource = (IResource) element.getAdapter(IResource.class);
		boolean result = false;
		
		try {
			res = iResource.getPersistentProperty(ReflectorFavoriteItem.BRINONIX_ENABLEDKEY);
			
			if(res == null || "".equals(res)) { //$NON-NLS-1$
				Log.trace("BrinoNixEnabled value is null or empty string." ,className);
				result = false;				
			} else {
				Log.trace("BrinoNixEnabled value is : " + res , className);				
				result = true;
			}
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent property for on resource [" + iResource.getName() + "]", className); //$NON-NLS-1$ //$NON-NLS-2$
			Log.errorLogMessage("Problem fetching persistent property for ", IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Writes "checked" when enabling and null when disabling. Passing null to
	 * setPersistentProperty removes the property, which getBrinoNixEnabledPropertyValue then reads
	 * as false. A failed write is only traced.
	 */
	public static void setBrinoNixEnabledPropertyValue(IAdaptable element,
			boolean isBrinoNixPropertyEnable) {
		String brinoNixProjectPropertyVal = null;
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		if (isBrinoNixPropertyEnable) {
			brinoNixProjectPropertyVal = "checked";
		}
		
		try {
				iResource.setPersistentProperty(BRINONIX_ENABLEDKEY, brinoNixProjectPropertyVal);
				
		} catch (CoreException ex) {
			Log.trace("Error setting Persistent property.", className);
		}
		
	}
	
	/**
	 * Returns null when no list is stored or the read failed, and otherwise the stored string
	 * split on commas. For example, "a.c,b.c," splits to ["a.c", "b.c"] because String.split drops
	 * trailing empty strings, while a stored empty string yields a single empty element.
	 */
	public static String[] getCheckedFiles(IAdaptable element) {
		
		String brinoNixCheckedItems = null;
		IResource iResource = (IResource) element.getAdapter(IResource.class);
		
		try { 
			brinoNixCheckedItems = iResource.getPersistentProperty(BRINONIX_PROJECT_PROPERTYKEY); 
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent property for checked Tree items", className);
			Log.errorLogMessage("Problem fetching persistent property for checked Tree items", IStatus.ERROR, "com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem", ReflectorPlugin.getDefault().getBundle().getSymbolicName());
		}
		
		if(brinoNixCheckedItems == null) {
			Log.trace("Get Checked Files : no prior configuration.", className);
			return null;
		}
		Log.trace("Get Checked Files : spliting string [" + brinoNixCheckedItems + "] on ','.", className);
		return brinoNixCheckedItems.split(",");
	}
	
	/**
	 * Appends a comma after each name, so {"a.c", "b.c"} becomes "a.c,b.c,". A null array stores
	 * null, which removes the property, and an empty array stores the empty string. Names must not
	 * contain commas, since getCheckedFiles splits on them.
	 */
	public static void setCheckedFiles(IAdaptable element, String[] arrayOfFilesToBuild ){
		
		String brinoNixCheckedItemsProp = "";
		IResource iResource = (IResource) element.getAdapter(IResource.class);
		
		if( arrayOfFilesToBuild != null ) {			
			for(int i=0; i < arrayOfFilesToBuild.length; i++) {
				String filename = arrayOfFilesToBuild[i];				
				brinoNixCheckedItemsProp = brinoNixCheckedItemsProp + filename + ",";
			}
		} else brinoNixCheckedItemsProp = null;
		
		// store the comma-terminated list (or clear it when null) on the resource
		try {
			iResource.setPersistentProperty(BRINONIX_PROJECT_PROPERTYKEY, brinoNixCheckedItemsProp); 
		} catch (CoreException e1) {
			Log.trace( "Error setting Persistent property.", className);
		}		
		
	}
	
	/**
	 * Stores the console by name, which getConsoleSelection later resolves back to an IConsole; a
	 * null name removes the setting.
	 */
	public static void setConsoleSelection(IAdaptable element, String consoleName) {
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			iResource.setPersistentProperty(BRINONIX_CONSOLEKEY, consoleName);
		} catch (CoreException ex) {
			Log.trace("Error setting Persistent property.", className);
		}
	}
	
	/**
	 * Returns null when the read fails or no name is stored. Otherwise the result is whatever the
	 * core console list returns for that name.
	 */
	public static IConsole getConsoleSelection(IAdaptable element) {
		String consoleName = "";
		IConsole console = null;

		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			consoleName = iResource.getPersistentProperty(BRINONIX_CONSOLEKEY);
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent console property for [" + iResource.getName() + "]", className);
			Log.errorLogMessage("Problem fetching persistent console property", IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			return null;
		}
		if (consoleName == null)
			return null;

		// look up the selected console by name in the global console list
		console = CorePlugin.getConsoleList().getConsoleByName(consoleName);
		return console;
	}

	/**
	 * Stores the project id as a string; a null value removes the setting.
	 */
	public static void setProjectSelection(IAdaptable element, String project) {
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			iResource.setPersistentProperty(BRINONIX_PROJECTIDKEY, project);
		} catch (CoreException ex) {
			Log.trace("Error setting Persistent property.", className);
		}
	}
	
	/**
	 * The initial empty string is always replaced. A successful read yields the stored value, or
	 * null when unset, and a failed read returns null after logging.
	 */
	public static String getProjectSelection(IAdaptable element) {
		String project = "";
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			project = iResource.getPersistentProperty(BRINONIX_PROJECTIDKEY);
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent console property for [" + iResource.getName() + "]", className);
			Log.errorLogMessage("Problem fetching persistent console property", IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			return null;
		}
		return project;
	}
	
	/**
	 * Stores the step id as a string; a null value removes the setting.
	 */
	public static void setStepSelection(IAdaptable element, String step) {
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			iResource.setPersistentProperty(BRINONIX_STEPIDKEY, step);
		} catch (CoreException ex) {
			Log.trace("Error setting Persistent property.", className);
		}
	}
	
	/**
	 * Same contract as getProjectSelection: stored value, or null when unset or unreadable.
	 */
	public static String getStepSelection(IAdaptable element) {
		String step = "";
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			step = iResource.getPersistentProperty(BRINONIX_STEPIDKEY);
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent console property for [" + iResource.getName() + "]", className);
			Log.errorLogMessage("Problem fetching persistent console property", IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			return null;
		}
		return step;
	}
	
	/**
	 * Stores the relative path string; a null value removes the setting.
	 */
	public static void setRelativeBrinoNixPath(IAdaptable element, String path) {
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			iResource.setPersistentProperty(BRINONIX_PROJECTPATH, path);
		} catch (CoreException ex) {
			Log.trace("Error setting Persistent property.", className);
		}
	}
	
	/**
	 * Same contract as getProjectSelection: stored value, or null when unset or unreadable.
	 */
	public static String getRelativeBrinoNixPath(IAdaptable element) {
		String path = "";
		IResource iResource = (IResource) element.getAdapter(IResource.class);

		try {
			path = iResource.getPersistentProperty(BRINONIX_PROJECTPATH);
		} catch (CoreException ex) {
			Log.trace("Core exception while fetching persistent console property for [" + iResource.getName() + "]", className);
			Log.errorLogMessage("Problem fetching persistent console property", IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			return null;
		}
		return path;
	}

	/**
	 * Plain accessors for the instance field, unrelated to the persisted BRINONIX_PROJECTPATH
	 * property read by getRelativeBrinoNixPath.
	 */
	public String getEclipseProjectPath() {
		return eclipseProjectPath;
	}
	public void setEclipseProjectPath(String eclipseProjectPath) {
		this.eclipseProjectPath = eclipseProjectPath;
	}
}
