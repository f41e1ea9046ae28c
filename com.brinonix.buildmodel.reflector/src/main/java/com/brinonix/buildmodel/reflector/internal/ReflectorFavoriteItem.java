package com.brinonix.buildmodel.reflector.internal;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.Messages;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Holds one item's reflector state in instance fields. Its static methods keep per-resource
 * selections as persistent properties on the IResource that an IAdaptable adapts to. Those
 * properties outlive the session; the instance fields do not.
 */
public class ReflectorFavoriteItem {

	/**
	 * Every key is built from the plugin's unique identifier during class initialization, so the
	 * plugin instance must be available when this class is first loaded. Renaming a local name
	 * leaves values stored under the old key unread.
	 */
	public static final QualifiedName BRINONIX_ENABLEDKEY = new QualifiedName(ReflectorPlugin.
														 getDefault().
														  getBundle().
														   getSymbolicName(),
														    "BRINONIX_ENABLED"); //$NON-NLS-1$
	
	//QualifiedName is a pair of qualifier and local name.
	//This is used to get/Set Persistent properties for the resource.
	
	public static final QualifiedName BRINONIX_PROJECT_PROPERTYKEY = new QualifiedName(ReflectorPlugin.
														 getDefault().
														  getBundle().
														   getSymbolicName(),
														    "BRINONIX_PROJECT_PROP"); //$NON-NLS-1$
	
	
	/**
	 * Holds a console name, not the console itself; getConsoleSelection resolves the name to an
	 * IConsole.
	 */
	public static final QualifiedName BRINONIX_CONSOLEKEY= new QualifiedName(ReflectorPlugin.
																getDefault().
																 getBundle().
																  getSymbolicName(),
																   "BRINONIX_CONSOLE"); //$NON-NLS-1$;
	//THis is to get the console associated with a project, should one exists.
	
	public static final QualifiedName BRINONIX_PROJECTIDKEY= new QualifiedName(ReflectorPlugin.
															getDefault().
															 getBundle().
															  getSymbolicName(),
															   "BRINONIX_PROJECTID"); //$NON-NLS-1$;
	
	public static final QualifiedName BRINONIX_STEPIDKEY= new QualifiedName(ReflectorPlugin.
															getDefault().
															 getBundle().
															  getSymbolicName(),
															   "BRINONIX_STEPID"); //$NON-NLS-1$;
	
	public static final QualifiedName BRINONIX_STEPUNIQUEIDKEY= new QualifiedName(ReflectorPlugin.
				getDefault().
				 getBundle().
				  getSymbolicName(),
				   "BRINONIX_STEPUNIQUEID"); //$NON-NLS-1$;
	
	public static final QualifiedName BRINONIX_PROJECTPATH = new QualifiedName(ReflectorPlugin.
			 getDefault().
			  getBundle().
			   getSymbolicName(),
			    "BRINONIX_PROJECTPATH"); //$NON-NLS-1$;
	
	/**
	 * Passed to every Log call below as the source of the message.
	 */
	private static final String className =  "com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem"; //$NON-NLS-1$
	
	/**
	 * Null until set; no method in this class fills it from a persistent property.
	 */
	private String eclipseProjectPath = null;
	
	private ArrayList reflectFiles = null;
	private IConsole console = null;
	

	/**
	 * Defaults to 0 until set. The static selection methods store ids as strings and never read or
	 * write this field.
	 */
	private int projectId;
	
	private int stepId;

	/**
	 * Returns the held list itself, not a copy, so changes made by the caller show up here.
	 */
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
	* Fetching the brinonix property enabled for the selected item.
	* @param adaptable IAdaptable
	* @return boolean
	*/
	public static boolean getBrinoNixEnabledPropertyValue(IAdaptable adaptable){
		
        // Precondition: adaptable must adapt to IResource. A null adapter makes the property call
        // throw NullPointerException, which escapes this method.
        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
        
		try {
						
			// Any non-empty value counts as enabled. The setter only ever writes "checked" or
			// null.
			String value = resource.getPersistentProperty(BRINONIX_ENABLEDKEY);
			
			/* If Persistent property value is null or empty then build forge is disabled
			 * else it is enabled.
			*/			
			
			if((value==null) || ("".equals(value))){			
			
				Log.trace("Build Forge Enabled value is null or empty string.",className);
				return false;
				
			}else{
				
				Log.trace("Build Forge Enabled value is : "+value,className);
				return true; 
				
			}
			
		} catch (CoreException e) {
			
			Log.trace("Core exception while fetching persistent property for on resource ["+resource.getName()+"]",className);
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR, className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			
			// A failed read is reported as disabled, the same result as an unset property.
			return false;					
		}
	}
	
	/**
	 * Set the Build Forge Enabled Property
	 * @param adaptable 
	 * @param flag
	 */
	public static void setBrinoNixEnabledPropertyValue(IAdaptable adaptable, boolean flag){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);   
		
	   // Left null when flag is false. A null value removes the property, so the getter then
	   // returns false.
	   String enabledValue = null;   		   		
		   
	   if(flag){		   
		   enabledValue = "checked"; //$NON-NLS-1$		   
	   }
		   

	   try {		   

		   resource.setPersistentProperty(BRINONIX_ENABLEDKEY,	enabledValue);
		   
	
	   } catch (CoreException e) {
		   // A failed write is traced and logged; the caller is not told.
		   Log.trace("Error setting Persistent property.",className); //$NON-NLS-1$
		   Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
	   }
		
	}
	
	
	
	
	/**
	 *Fetch the check tree objects Checked names.
	 * Fetch the stored checked file list from the Eclipse.projects 
	 * provided persistent property store for 
	 * the resource (for our case it will be eclipse project)
	 * @param adaptable .
	 * @return
	 */
	public static String[] getCheckedFiles(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);  
		   
		   // Stays null if the read throws, so a failure also returns null, the same as having no
		   // prior configuration.
		   String value = null;
		   
		   try {
			   		   		
			   value = resource.getPersistentProperty(BRINONIX_PROJECT_PROPERTYKEY);
			   
			   
		   } catch (CoreException e) {			   			   
			   Log.trace("Core exception while fetching persistent property for checked Tree items" ,className);			   
			   Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_TREE_PROPERTY_ERROR_CONS"), IStatus.ERROR, className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());  //$NON-NLS-1$
		   }
		   
		   if(value==null){
			   
			   Log.trace("Get Checked Files : no prior configuration.",className); //$NON-NLS-1$
			   
			   return null; 

		   }else{ 
			   Log.trace("Get Checked Files : spliting string ["+value+"] on ','.",className);  //$NON-NLS-1$//$NON-NLS-2$
			   // Trailing empty strings are dropped, so "a,b," gives {"a","b"}. A stored "" gives
			   // {""}, a single empty name. A name containing a comma comes back split into
			   // several names.
			   return value.split(","); //$NON-NLS-1$
		   }
	}
	
	
	
	/**
	 * Store the checked files into the Eclipse.project provided 
	 * persistent property store  
	 * @param adaptable .
	 * @param checkList
	 */
	public static void setCheckedFiles(IAdaptable adaptable,String[] checkList){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
				   
		   // Each name is followed by a comma, so {"a","b"} is stored as "a,b,". An empty array
		   // stores "", which reads back as {""}.
		   String fileTree = ""; //$NON-NLS-1$
		   
		   if(null !=checkList){		   
			   for(int i=0;i<checkList.length;i++){		   
				   fileTree += checkList[i]+",";      //$NON-NLS-1$
			   }
		   }else{
			   // A null list removes the property, so getCheckedFiles returns null afterwards.
			   fileTree = null;
		   }
		   
		   try {
			   
			   resource.setPersistentProperty(BRINONIX_PROJECT_PROPERTYKEY, fileTree);
			   			   
		    } catch (CoreException e) {
			   Log.trace("Error setting Persistent property.",className);   //$NON-NLS-1$
			   Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		    }
		
	}	
	
	/**
	 * set the user console selection for the project.
	 * @param adaptable 
	 * @param consoleName
	 */
	public static void setConsoleSelection(IAdaptable adaptable,String consoleName)
	{
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);

		try {

			// A null name removes the stored selection.
			resource.setPersistentProperty(BRINONIX_CONSOLEKEY, consoleName);


		} catch (CoreException e) {
			Log.trace("Error setting Persistent property.",className); //$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}

	}
	
	/**
	 * returns the user console selection for the project.
	 * @param adaptable .
	 * @return
	 */
	public static IConsole getConsoleSelection(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
		
		String value = ""; //$NON-NLS-1$
		
		try {
			value = resource.getPersistentProperty(BRINONIX_CONSOLEKEY);


		} catch (CoreException e) {
			Log.trace("Core exception while fetching persistent console property for ["+resource.getName()+"]",className);  //$NON-NLS-1$//$NON-NLS-2$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR, className,ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
			// A failed read and an unset property both give null.
			return null;
		}
		
		
		if(value ==null){
			return null;
		}else{
			// Only the name is persisted; the console is looked up in CorePlugin's console list on
			// every call.
			return CorePlugin.getConsoleList().getConsoleByName(value);		
		}		
		
	}
	
	/**
	 * Set the user selected BrinoNix project selection 
	 * @param adaptable .
	 * @param projectId
	 */
	public static void setProjectSelection(IAdaptable adaptable,String projectId){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);


		try {
			
			// The id is kept as text, and getProjectSelection returns it unchanged. A null id
			// removes the stored selection.
			resource.setPersistentProperty(BRINONIX_PROJECTIDKEY, projectId);


		} catch (CoreException e) {
			Log.trace("Error setting Persistent property.",className);	//$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * fetch the user selected BrinoNix project selection 
	 * @param adaptable .
	 * @return
	 */
	public static String getProjectSelection(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);		
		
		try {
			// Returns null both when nothing is stored and when the read fails, so callers cannot
			// tell the two apart.
			return resource.getPersistentProperty(BRINONIX_PROJECTIDKEY);


		} catch (CoreException e) {
			Log.trace("Core exception while fetching persistent console property for ["+resource.getName()+"]",className); //$NON-NLS-1$//$NON-NLS-2$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR,className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());  //$NON-NLS-1$
		}
		
		return null;
		
	}
	
	/**
	 * Set the user selected BrinoNix step selection.
	 * @param adaptable .
	 * @param step
	 */
	public static void setStepSelection(IAdaptable adaptable,String step){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);

		 	   
		try {

			resource.setPersistentProperty(BRINONIX_STEPIDKEY, step);


		} catch (CoreException e) {
			Log.trace("Error setting Persistent property.",className); //$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * fetch the user selected BrinoNix step
	 * @param adaptable .
	 * @return
	 */
	public static String getStepSelection(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
		
		try {
			// Same null rule as getProjectSelection: an unset property and a failed read both
			// return null.
			return resource.getPersistentProperty(BRINONIX_STEPIDKEY);


		} catch (CoreException e) {
			Log.trace("Core exception while fetching persistent console property for ["+resource.getName()+"]",className);   //$NON-NLS-1$//$NON-NLS-2$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR,className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());  //$NON-NLS-1$
		}
		
		return null;
		
	}
	
	/**
	 * Set the user selected BrinoNix step identifier selection.
	 * @param adaptable .
	 * @param uniqueId
	 */
	public static void setStepUniqueId(IAdaptable adaptable,String uniqueId){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);


		try {

			resource.setPersistentProperty(BRINONIX_STEPUNIQUEIDKEY, uniqueId);


		} catch (CoreException e) {
			Log.trace("Error setting persistent property.",className);  //$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * fetch the user selected BrinoNix step identifier selection.
	 * @param adaptable .
	 * @return
	 */
	public static String getStepUniqueId(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
		
		try {
			// Same null rule as getProjectSelection: an unset property and a failed read both
			// return null.
			return resource.getPersistentProperty(BRINONIX_STEPUNIQUEIDKEY);


		} catch (CoreException e) {
			Log.trace("Core exception while fetching persistent console property for ["+resource.getName()+"]",className);  //$NON-NLS-1$//$NON-NLS-2$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR,className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());   //$NON-NLS-1$
		}		
		
		return null;
		
	}

	/**
	 * Set the user selected path of the project with respect to the 
	 * selected Brinonix step Build Directory.
	 * @param adaptable .
	 * @param filePath 
	 */
	public static void setRelativeBrinoNixPath(IAdaptable adaptable,String filePath){		
				
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);

		try {

			// Stores the path exactly as given; a null path removes it.
			resource.setPersistentProperty(BRINONIX_PROJECTPATH, filePath);


		} catch (CoreException e) {
			Log.trace("Error setting Persistent property.",className);	//$NON-NLS-1$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.STORE_PERSISTANT_PROPERTY_ERROR_CONS") + e.getMessage(), IStatus.ERROR, className, ReflectorPlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Reads the path stored by setRelativeBrinoNixPath. Returns null both when unset and when
	 * the read fails.
	 */
	public static String getRelativeBrinoNixPath(IAdaptable adaptable){
		
	        IResource resource = (IResource)adaptable.getAdapter(IResource.class);
		
		try {
			return resource.getPersistentProperty(BRINONIX_PROJECTPATH);


		} catch (CoreException e) {
			Log.trace("Core exception while fetching persistent console property for ["+resource.getName()+"]",className);  //$NON-NLS-1$//$NON-NLS-2$
			Log.errorLogMessage(Messages.getString("ReflectorFavoriteItem.FETCH_PERSISTANT_PROPERTY_ERROR_CONS"), IStatus.ERROR,className,ReflectorPlugin.getDefault().getBundle().getSymbolicName());  //$NON-NLS-1$
		}
		
		return null;
		
	}

	public String getEclipseProjectPath() {
		return eclipseProjectPath;
	}

	public void setEclipseProjectPath(String eclipseProjectPath) {
		this.eclipseProjectPath = eclipseProjectPath;
	}
}
