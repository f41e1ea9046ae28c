/*
 * Adds a project context-menu action that packages chosen project files and posts them to a build
 * console to start a remote job. setActivePart runs on activation: it records the selected project
 * in the shared field and enables the action when the project has the BrinoNix property and is
 * accessible. run reads everything from that field, so it relies on setActivePart having seen a
 * project. It then loads the saved store, authenticates with the console and resolves the console
 * project and step. It merges the saved environment, lets the user confirm it in a dialog, zips
 * and posts the files, and reads a build tag and build ID from the response.
 */
package com.brinonix.buildmodel.reflector.popupmenus;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;
import com.brinonix.buildmodel.core.dialogs.JobRunDialog;
import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.internal.Environment;
import com.brinonix.buildmodel.core.internal.EnvironmentGroup;
import com.brinonix.buildmodel.core.internal.EnvironmentValue;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.IConstants;
import com.brinonix.buildmodel.reflector.Messages;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;
import com.brinonix.buildmodel.reflector.internal.HttpFilePoster;
import com.brinonix.buildmodel.reflector.internal.Packager;
import com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Remotely run brinonix job
 */
public class RemoteBuildActionDelegate implements IObjectActionDelegate, IConstants {

	/**
	 * Set by setActivePart when the first selected element is an IProject or IJavaProject; other
	 * selections leave the previous value in place, and run reads all its settings from it.
	 */
	private IProject project = null;

	/**
	 * Default Constructor
	 */
	public RemoteBuildActionDelegate()
	{
	}// CONSTRUCTOR

	/**
	 * Labels the action and enables it only when the selected project has the BrinoNix-enabled
	 * property set and is accessible. Otherwise the action stays visible but disabled.
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
		// The selection comes from the part's selection provider at activation time, not from
		// selectionChanged, so it alone decides enablement.
		ISelectionProvider provider = targetPart.getSite().getSelectionProvider();
		ISelection selection = provider.getSelection();

		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structSelection = (IStructuredSelection)selection;
			// Only the first element counts, so a multi-selection acts on its first item.
			Object selectedObject = structSelection.getFirstElement();

			if (selectedObject instanceof IProject)
			{
				this.project = (IProject)selectedObject;

				action.setText(Messages.getString("RemoteBuildActionDelegate.EXECUTE_PROJECT_ACTION_LABEL"));
				// Disabled first so that a project without the property, or a closed one, shows
				// the label but cannot run.
				action.setEnabled(false);

				// only set if it has a valid BrinoNixEnabled property
				if (ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(this.project))
				{
					if (this.project.isAccessible())
						action.setEnabled(true);
				}// if brinonix.enabled property
			}// if selection type
			else if (selectedObject instanceof IJavaProject)
			{
				// A Java project is reduced to its underlying IProject, so the same property and
				// accessibility checks apply.
				this.project = ((IJavaProject)selectedObject).getProject();

				action.setText(Messages.getString("RemoteBuildActionDelegate.EXECUTE_PROJECT_ACTION_LABEL"));
				action.setEnabled(false);

					if (ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(this.project)){
						
							if (this.project.isAccessible()){
								action.setEnabled(true);
								   }
               }
             }
		}// if selection type
	}// setActivePart

	/**
	 * Enablement is never updated here, only in setActivePart.
	 */
	public void selectionChanged(IAction action, ISelection selection)
	{
		// not used.  Required to be defined.
	}

	public void run(IAction action)
	{
		
		Log.trace("Mr.Pibb + Red Vines = crazy delicious", this.getClass().getName());
		
		// The console, project name, step ID and relative path all come from settings stored on
		// the project. The helpers below return -1 or "" when the name or step ID is null.
		IConsole console = ReflectorFavoriteItem.getConsoleSelection(this.project);
		
		String projectName = ReflectorFavoriteItem.getProjectSelection(this.project);
		String stepID = ReflectorFavoriteItem.getStepUniqueId(this.project);
		String relpath = ReflectorFavoriteItem.getRelativeBrinoNixPath(this.project);
		
		Log.trace("project [" + projectName + "] stepId [" + stepID + "]", this.getClass().getName());
		
		ArrayList checkList= null;
		ReflectorStore savedStore = null;
		Hashtable initialEnvironment;
		ArrayList envOrder;
		// The saved store is keyed by the project's full workspace path string, for example
		// "/MyProj".
		savedStore = ReflectorPlugin.getProjectInfoByLabel(project.getProject().getFullPath().toString());
		if(savedStore!=null){
			Log.trace("Found existing ReflectorStore", this.getClass().getName());
			checkList = (ArrayList) savedStore.getCheckTree(); 
			// A missing check tree counts as empty, which gives zero paths to package.
			if(checkList == null )checkList = new ArrayList();
			initialEnvironment = savedStore.getEnvironment();
			envOrder = savedStore.getEnvironmentOrder();
			// If either the environment or its order is missing, both are reset, so mergeEnvs sees
			// no saved values.
			if(initialEnvironment == null || envOrder == null){
				initialEnvironment = new Hashtable();
				envOrder = new ArrayList();
			}
		}
		else{
			Log.trace("No prior ReflectorStore found", this.getClass().getName());
			checkList = new ArrayList();
			initialEnvironment = new Hashtable();
			envOrder = new ArrayList();
		}
	
		// Each check-tree element is cast to String; a non-String element would throw
		// ClassCastException.
		String paths[] = new String[checkList.size()];
		
		for(int i =0; i<checkList.size();i++)paths[i] = (String)checkList.get(i);
		
		// The console check comes after the store has loaded, but before any network call or
		// dialog.
		if (console == null)
		{
			// must have one to select and execute

			ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_DLG"), Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_SUB_DLG"), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), new BrinoNixException(Messages.getString("RemoteBuildActionDelegate.EXCEPTION_CONFIGURATION_ERROR_TEXT")),
					IStatus.ERROR));

			return;

		}// if no console associated with this project

		try
		{
			// Let's authenticate if we have to
			String tokens = console.getAuthenticationTokens();
			// Re-authentication happens when the console is not connected or the token string is
			// null or empty. Existing tokens are invalidated before authenticate, and update runs
			// only if authenticate returns true.
			if(!console.isConnected() || tokens == null || tokens.length() == 0)
			{
				console.setAuthEnabled(true);
				console.invalidateAuthenticationTokens();

				if (console.authenticate())
					console.update();
			}// if need to authenticate
		}// try authenticating
		catch (BrinoNixAuthenticationException e)
		{
			// Both failure cases log the error, show a dialog and abort before anything is
			// packaged or sent.
			Log.trace("Error Authenticating with the brinonix console", this.getClass().getName());
			Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.AUTH_ERROR_CONS") + e.getMessage(), Status.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"), Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG") + e.getMessage(), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), e, IStatus.ERROR));
			return;
		}// if authentication error
		catch(BrinoNixException e)
		{
			// Communication failures reuse the authentication dialog texts, with the exception
			// message appended.
			Log.trace("Error communicating with the brinonix console", this.getClass().getName());
			Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.COMMUNICATION_ERROR_CONS") + e.getMessage(), Status.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_DLG"), Messages.getString("ReflectorPropertiesPage.AUTHENTICATION_ERROR_SUB_DLG") + e.getMessage(), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), e, IStatus.ERROR));
			return;
		}
		
		// -1 means no console project has this name. The run still continues through the dialog
		// and zip creation, and only reports that case at the pId check below.
		int pId = getConsoleProjectId(console, projectName);

		Log.trace("Project Id is [" + pId + "] : checked with project name of [" + projectName + "] and console of [" + console.getName() + "]\n", this.getClass().getName());
		// Getting the Environment from the console:
		EnvironmentGroup env = console.getEnvironmentGroup(pId);
	    // Saved values take precedence over the console's values for keys both define (see
	    // mergeEnvs).
	    env = mergeEnvs(env, initialEnvironment);
		JobRunDialog diag = new JobRunDialog(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), env);

		// Cancelling aborts before any file is packaged or posted.
		if (diag.open() != Window.OK)
		{
			return;
		}
				
		// The group the user confirmed in the dialog replaces the merged one, and it is what gets
		// posted.
		env = diag.environment;
		
		
		Log.trace("Console User [" + console.getUser() + "]   Host [" + console.getHost() + "]", this.getClass().getName());

		HttpFilePoster sender = new HttpFilePoster(console.getUser(), console.getPassword(), console.getHost());

		
		String path = this.project.getLocation().toOSString();			
		// The zip is always written to the same name in this project's plugin working location, so
		// each run reuses that path.
		String zipFile=this.project.getWorkingLocation(ReflectorPlugin.getDefault().getBundle().getSymbolicName()).append("zip1.zip").toOSString();
		// The packager is given the saved check-tree paths, the target zip and the project's file
		// system directory.
		Packager packager=new Packager(paths, zipFile, path);

		Log.trace("directory for project is "+path, this.getClass().getName());
		
        packager.createZip();
        
        Log.trace("zip should be created at "+zipFile, this.getClass().getName());
		
		// Returns the step's unique identifier only when a same-named console project has a step
		// matching it; otherwise "".
		String stepId = getConsoleProjectsStepId(console, projectName, stepID);

		// Both the project ID and the step ID must resolve. In the else branch a missing project
		// ID is reported ahead of a missing step.
		if (pId >= 0 && !"".equals(stepId)) {
			Log.trace("Posting to project [" + pId + "] with step [" + stepId + "] and buildPath of [" + relpath + "].", this.getClass().getName());
			
			sender.setParameter("Command", "Reflectar");
			sender.setParameter("token", console.getAuthenticationTokens());
			sender.setParameter("plaintext", "1");
			sender.setParameter("RunProject",Integer.toString(pId));
		
			sender.setParameter("Client", "EclipseReflector");
			
			// Each of these array-style parameters carries a single entry.
			sender.setParameter("Project[]", Integer.toString(pId));
			sender.setParameter("SID[]", stepId);
			sender.setParameter("relpath[]", relpath);
	
			// Each environment entry becomes one "action:name:choice" line. For example, action
			// "a", name "PATH" and choice "v1" give "a:PATH:v1\n".
			StringBuffer envValue = new StringBuffer();
			
			ArrayList envlist = (ArrayList)env.getList();
			
			for(int i=0; i<envlist.size(); i++)
			{
				Environment e =(Environment)envlist.get(i);
				envValue.append(e.getAction() + ":" + e.getName() + ":" + e.getChoice() + "\n");
			}			
			
			sender.setParameter("AddEnv",envValue.toString());

			Log.trace("Authenticated.  Posting to "+console.getHost()+"full URL ["+sender.getURL(console.getHost()), this.getClass().getName());
			
			// The zip is posted as the only file, and the response is parsed into a list of
			// Hashtables, one per record.
			ArrayList recordArrayList = (ArrayList)sender.processResponseRecords(sender.postFormData(sender.getURL(console.getHost()), new File[]{new File(zipFile)}));
			
			String buildId="";
			String buildTag="";
			// The first record holding "_error" aborts the run. Otherwise a later record's tag or
			// BuildID overwrites an earlier one, so the last value wins.
			for (int i = 0; i < recordArrayList.size(); i++)
			{
				Hashtable results = (Hashtable)recordArrayList.get(i);

				if (results.containsKey("_error"))
				{
					
					Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.POSTING_PROJECT_ERROR_CONS") + sender.getErrorMessage(), Status.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
					ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_DLG"), Messages.getString("RemoteBuildActionDelegate.POSTING_FILE_ERROR_SUB_DLG") + results.get("_error"), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), new BrinoNixException(Messages.getString("RemoteBuildActionDelegate.EXCEPTION_POSTING_ERROR_TEXT")), IStatus.ERROR));

					return;

				}
				
				if (results.containsKey("tag"))
				{
					buildTag = (String)results.get("tag");
				}
				
				if (results.containsKey("BuildID"))
				{
					buildId = (String)results.get("BuildID");
				}			
			}
			// A missing or non-numeric BuildID leaves -1. For example, "42" gives 42 and "abc"
			// gives -1.
			int intBuildId = -1;
			if(!"".equals(buildId)){
			try{
			intBuildId = Integer.parseInt(buildId);
			}
			catch(NumberFormatException e)
			{
				//nothing
			}
			}
			// Success needs both a non-empty tag and a non-negative ID; the information dialog
			// shows only the tag.
			if ( "".equals(buildTag) || intBuildId < 0 )
			{
				ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_ERROR_DLG"), Messages.getString("RemoteBuildActionDelegate.UNKNOWN_ERROR_SUB_DLG"), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), new BrinoNixException(Messages.getString("RemoteBuildActionDelegate.EXCEPTION_ERROR_POSTING_TEXT1")+ Messages.getString("RemoteBuildActionDelegate.EXCEPTION_ERROR_POSTING_TEXT2")), IStatus.ERROR));
				
				Log.errorLogMessage(Messages.getString("RemoteBuildActionDelegate.EXCEPTION_POSTING_ERROR_TEXT") + sender.getErrorMessage(), Status.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			}
			else
			{
				MessageDialog.openInformation(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.getString("RemoteBuildActionDelegate.BUILD_ID_INFO_DLG"), Messages.getString("RemoteBuildActionDelegate.BUILD_ID_IS_DLG") + buildTag);
			}//if buildId
		}
		else
		{
			// Reached when the project ID or the step ID did not resolve; the zip has already been
			// written by this point.
			String errText = "";
	        if (pId < 0)
	            errText = Messages.getString("RemoteBuildActionDelegate.PROJECT_ID_NOT_FOUND_ERROR_DLG");
	        else
	            errText = Messages.getString("RemoteBuildActionDelegate.STEP_ID_NOT_FOUND_ERROR_DLG");
	        
	        ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), 
					Messages.getString("RemoteBuildActionDelegate.PROJECT_EXECUTION_NO_CONSOLE_ERROR_DLG"),  
					errText,
					Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), new BrinoNixException(Messages.getString("RemoteBuildActionDelegate.EXCEPTION_CONFIGURATION_ERROR_TEXT")), IStatus.ERROR));
	        

		
		}

	}// run
	/**
	 * merges the list from the include/exclude with the environment variables defined in the console
	 * */
	private EnvironmentGroup mergeEnvs(EnvironmentGroup env, Hashtable  initEnv)
	{
		
		// Reused for each console entry that is overwritten with a saved value.
		Environment consoleEnv ;
	    
		
		// Keys the console does not define are added with the values "S" and "N". Keys it already
		// defines keep their name, action and mode and take the saved value.
		Iterator i = initEnv.keySet().iterator();    // Get iterator
	    // Walks only the saved keys; console keys with no saved counterpart are left unchanged.
	    while(i.hasNext())
	    {

	       String keyName = (String)i.next(); 
	       if(env.getEnv(keyName)==null){
	    	   env.newEnvironmentEntry(keyName, ((EnvironmentValue)initEnv.get(keyName)).getValue(), "S", "N");
	       }
	       else 
	       {
	    	    consoleEnv=env.getEnv(keyName);
	    		String savedValue = "";
	    		// Any NullPointerException while reading the saved value falls back to an empty
	    		// string rather than aborting the merge.
	    		try
	    		{
	    			savedValue = ((EnvironmentValue)initEnv.get(keyName)).getValue();
	    		}
	    		catch (NullPointerException e)
	    		{
	    			savedValue = "";
	    		}
	    		consoleEnv.setValue(savedValue);
	    		// The same entry object, now holding the saved value, is put back under its key.
	    		env.replaceEnv(keyName,consoleEnv);
	       }    
	     }
	    // The group is ordered by position after all additions and replacements, so the dialog
	    // receives it in that order.
	    env.orderByPosition();
	    
	    return env;
   }
	
	/**
	 * Linear search by exact name; the first matching project wins. Returns -1 for a null name or
	 * when no project matches.
	 */
	private int getConsoleProjectId(IConsole console, String projectName)
	{
		int pId = -1;

		if (projectName == null)
			return pId;

		// Every element the console returns is cast to IProjectNode.
		Object[] allProjects = console.getProjects().toArray();

		for (int i = 0; i < allProjects.length; i++)
		{
			if (projectName.equals(((IProjectNode)allProjects[i]).getName()))
			{
				Log.trace("Found Project", this.getClass().getName());
				pId = ((IProjectNode)allProjects[i]).getProjectID();

				return pId;
			}
		}

		Log.trace("No ID for Project Found", this.getClass().getName());

		return pId;
	}// getConsoleProjectId
	
	
	/**
	 * A null name or step ID gives "". When a match is found, the returned value equals sId, so
	 * the method acts as an existence check against the console.
	 */
	private String getConsoleProjectsStepId(IConsole console, String projectName, String sId)
	{
		String stepId = "";

		if (projectName == null || sId == null)
			return stepId;

		Object[] allProjects = console.getProjects().toArray();

		for (int i = 0; i < allProjects.length; i++)
		{
			if (projectName.equals(((IProjectNode)allProjects[i]).getName()))
			{
				IStep[] allSteps = ((IProjectNode)allProjects[i]).getSteps();

				// If the step is not found in one same-named project, the outer loop keeps
				// searching any further projects with that name.
				for (int x = 0; x < allSteps.length; x++)
				{
					Log.trace("[step] " + allSteps[x].getName() + " [id] " + allSteps[x].getStepId() + " [uid] " + allSteps[x].getStepUniqueIdentifier(), this.getClass().getName());

					if (sId.equals(allSteps[x].getStepUniqueIdentifier()))
					{
						Log.trace("Found Step Id", this.getClass().getName());

						stepId = allSteps[x].getStepUniqueIdentifier();

						return stepId;
					}// if match
				}// for stepsd
			}// if match
		}// for projects

		Log.trace("No ID for Step Found", this.getClass().getName());

		return stepId;

	}// getConsoleProjectsStepId
	
	

}// class -- RemoteBuildActionDelegate
