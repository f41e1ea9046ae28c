/*
 * Workbench popup action that uploads the selected project's checked files to its configured
 * console as a zip and reports the build tag the console returns. setActivePart records the
 * selected project and enables the action only for enabled, accessible projects. run then reads
 * the per-project console, project, step and path settings, and authenticates. It resolves the
 * project and step names to numeric IDs, packages the files, posts them with form parameters, and
 * parses the response records. The project field is the only state the methods share, so run
 * relies on setActivePart having set it first; the failures run checks for end in an error dialog
 * and a return.
 */
package com.brinonix.buildmodel.reflector.popupmenus;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;
import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.IConstants;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;
import com.brinonix.buildmodel.reflector.internal.HttpFilePoster;
import com.brinonix.buildmodel.reflector.internal.Packager;
import com.brinonix.buildmodel.reflector.internal.ReflectorFavoriteItem;
import com.brinonix.buildmodel.reflector.internal.ReflectorStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Popup action that zips the selected project's checked files, posts them to its configured
 * BrinoNix console, and reports the build tag that comes back.
 */
public class RemoteBuildActionDelegate implements IObjectActionDelegate, IConstants {

	/**
	 * Set by setActivePart from the current selection and read throughout run, so run depends on a
	 * project or Java project having been selected before it is invoked.
	 */
	private IProject project = null;

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 * @param action
	 * @param targetPart
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The selection is read from the part's site here rather than in selectionChanged, whose
		// body is empty; only structured selections are considered, and only their first element.
		ISelection selection = targetPart.getSite().getSelectionProvider().getSelection();
		if (selection instanceof IStructuredSelection) {
			//Get currently selected object
			Object first = ((IStructuredSelection) selection).getFirstElement();
			//If selection is a resource object, get the project for that resource
			if (first instanceof IProject) {
				this.project = (IProject) first;
				action.setText("Execute BrinoNix Project");
				// Disabled first so that it is enabled only when the BrinoNix property is set
				// and the project is accessible.
				action.setEnabled(false);
				//Ensure that project is properly enabled and the file exists
				if (ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(project) && project.isAccessible()) {
					action.setEnabled(true);
				}
			}
			else if (first instanceof IJavaProject) {
				//Get the IProject associated to the IJavaProject
				this.project = ((IJavaProject) first).getProject();
				// Same text and enabling rule as the IProject branch, applied to the project that
				// underlies the Java element.
				action.setText("Execute BrinoNix Project");
				action.setEnabled(false);
				//Ensure that project is properly enabled and the file exists
				if (ReflectorFavoriteItem.getBrinoNixEnabledPropertyValue(project) && project.isAccessible()) {
					action.setEnabled(true);
				}
			}
		}
	}

    /**
     * @see IActionDelegate#run(IAction)
     * @param action
     */
    public void run(IAction action){
    	Log.trace("Mr.Pibb + Red Vines = crazy delicious",this.getClass().getName());
		// Per-project settings read through ReflectorFavoriteItem: the console, the console
		// project name, the step name, and the relative build path that is later sent as
		// relpath[].
		IConsole console = ReflectorFavoriteItem.getConsoleSelection(project);
    	String bfProject = ReflectorFavoriteItem.getProjectSelection(project);
    	String stepId = ReflectorFavoriteItem.getStepSelection(project);
    	String buildPath = ReflectorFavoriteItem.getRelativeBrinoNixPath(project);
    	// The prior ReflectorStore is looked up by the project's full workspace path string; its
    	// check tree supplies the files to package, and with no store or no tree an empty file
    	// array goes to Packager.
    	ReflectorStore priorStore = ReflectorPlugin.getProjectInfoByLabel(project.getProject().getFullPath().toString());
    	ArrayList projectFiles;
    	if(priorStore != null && priorStore.getCheckTree() != null) {
    		Log.trace("Found existing ReflectorStore",this.getClass().getName());
    		projectFiles = (ArrayList)priorStore.getCheckTree();
    	}
    	else {
    		Log.trace("No prior ReflectorStore found",this.getClass().getName());
    		projectFiles = new ArrayList();
    	}
    	// Copies the raw list into a String array for Packager; each element is cast to String, so
    	// a non-String entry would throw ClassCastException here.
    	String projFiles[] = new String[projectFiles.size()];
    	for(int i=0;i<projectFiles.size();i++) {
    		projFiles[i]=(String)projectFiles.get(i);
    	}
    	// A missing console stops the action before any login, packaging or upload work.
    	if (console == null) {
    		ErrorDialog.openError(
                      ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
                      "BrinoNix Project Execution Error",
                      "There is not a valid console associated to this project.  The console may be deleted, or you may have forgotten to update the projects configuration.",
                      Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),
                              new BrinoNixException("Console Configuration Error"), Status.ERROR)
              );
    		return;
    	}
    	try {
    		// Old tokens are dropped before authenticating so the token sent later comes from this
    		// login. After a failed login both catches below show the error and nothing is
    		// uploaded.
    		console.invalidateAuthenticationTokens();
    			console.authenticate();
    	}
    	catch (BrinoNixAuthenticationException bae) {
    		Log.trace("Error Authenticating with the brinonix console",this.getClass().getName());
			Log.errorLogMessage("Error Authenticating with the brinonix console: " +
					bae.getMessage(), Status.ERROR, this.getClass().getName(), 
					ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), "BrinoNix Authentication Error", "Unable to Authenticate with the BrinoNix Console.  " + bae.getMessage(), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), bae, Status.ERROR));
			return;
    	}
    	catch (BrinoNixException be) {
    		Log.trace("Error communicating with the brinonix console",this.getClass().getName());
			Log.errorLogMessage("Error communicating with the brinonix console: " +
					be.getMessage(), Status.ERROR, this.getClass().getName(), 
					ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			ErrorDialog.openError(ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), "BrinoNix Authentication Error", "Unable to Authenticate with the BrinoNix Console.  " + be.getMessage(), Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(), be, Status.ERROR));
			return;
    	}
    	// Only user and host are traced; the password goes to the poster but is never logged.
    	Log.trace("Console User ["+console.getUser()+"]   Host ["+
    			console.getHost()+"]", this.getClass().getName());
    	// The poster is built from the same console credentials and host that were just used to
    	// authenticate.
    	HttpFilePoster poster = new HttpFilePoster(console.getUser(),
    			console.getPassword(), console.getHost());
    	String projectBaseDir = this.project.getLocation().toOSString();
    	// The zip always has the same name inside the project's plugin-specific working location,
    	// so every run for a project writes to the same path.
    	String tmpZipFile = this.project.getWorkingLocation(ReflectorPlugin.getDefault().getBundle().getSymbolicName()).append("zip1.zip").toOSString();
    	// Packager receives the checked file list, the target zip path and the project's OS file
    	// system location as its base directory.
    	Packager archive = new Packager(projFiles,tmpZipFile,projectBaseDir);
    	Log.trace("directory for project is "+projectBaseDir,this.getClass().getName());
    	archive.createZip();
		Log.trace("zip should be created at "+tmpZipFile,this.getClass().getName());
		//Get the project and stepid from the information stored in the project
		int pId = getConsoleProjectId(console,bfProject);
		int sId = getConsoleProjectsStepId(console,bfProject,stepId);
		if (pId<0 || sId<0) {
			String errStr = "";
			// When both IDs are missing only the project message is shown, because pId is tested
			// first.
			if(pId<0)
				errStr = "The configured project Id was not found in the specified console.  Please check properties on this project to correct the problem.";
			else
				errStr = "The configured step Id was not found in the specified project in the configured console.  Please check properties on this project to correct the problem.";
				ErrorDialog.openError(
					ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
					"BrinoNix Project Execution Error",
					errStr,
					Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),	
							new BrinoNixException("Console Configuration Error"),Status.ERROR));
			return;
		}
		else {
		    Log.trace("Posting to project ["+pId+"] with step ["+sId+"] and " +
		    		"buildPath of ["+ buildPath+"].",this.getClass().getName());
		}
		//if we get here then we have good to go and can continue with the upload and execution

		poster.setParameter("Command","Reflectar");
		poster.setParameter("token",console.getAuthenticationTokens());
		poster.setParameter("plaintext","1");
		poster.setParameter("RunProject",Integer.toString(pId));
		poster.setParameter("Client","EclipseReflector");
		// pId is sent both as RunProject and as Project[]; the bracketed field names carry a
		// single project, step and path each.
		poster.setParameter("Project[]",Integer.toString(pId));
		poster.setParameter("SID[]",Integer.toString(sId));
		//Pass through path into alternative build directory
		poster.setParameter("relpath[]",buildPath);

	Log.trace("Authenticated.  Posting to "+console.getHost()+"full URL ["+poster.getURL(console.getHost()),this.getClass().getName());
	// The zip is the only attached file; processResponseRecords turns the response text into a
	// list whose elements are read below as Hashtables, one per record.
	String response = poster.postFormData(poster.getURL(console.getHost()),new File[] {new File(tmpZipFile)});
	    ArrayList result = (ArrayList)poster.processResponseRecords(response);
	    Hashtable res;
	    String buildID = "";
	    String buildTag = "";
	    // Records are scanned in order: the first holding _error aborts, while tag and BuildID
	    // keep the value from the last record that sets them; for example {tag=A} then
	    // {BuildID=12} give tag A and ID 12.
	    for(int i=0;i<result.size();i++) {
	    	res = (Hashtable)result.get(i);
	    	if(res.containsKey("_error")) {
				// The log takes the poster's own error message, while the dialog shows the _error
				// value from the record.
				Log.errorLogMessage("Error posting workspace brinonix project: " + poster.getErrorMessage(), Status.ERROR, this.getClass().getName(),
			      		ReflectorPlugin.getDefault().getBundle().getSymbolicName());
			    ErrorDialog.openError(
			            ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
			                      "BrinoNix Project Execution Error",
			                      "Error posting file: "+res.get("_error"),
			                      Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),
			                              new BrinoNixException("Error posting workspace brinonix project"), Status.ERROR)
			            );
			    // Returning here skips the success check, so any tag or BuildID read from earlier
			    // records is discarded.
			    return;
	    	}
		    if(res.containsKey("tag"))
		    	buildTag = (String)res.get("tag");
		    if(res.containsKey("BuildID"))
		    	buildID = (String) res.get("BuildID");
	    }
	    // id stays -1 when BuildID is absent or not a plain integer; "12" parses to 12, while
	    // "x12" leaves -1.
	    int id = -1;
    	if(!"".equals(buildID)) {
    		try {
    			id = Integer.parseInt(buildID);
    		}
    		catch (NumberFormatException nfe) {
    			//do nothing, bad arguments should be using the id we were initialized with
    		}
    	}
	    // Success needs both a non-empty tag and a non-negative ID; the dialog reports the tag,
	    // not the numeric ID.
	    if(!"".equals(buildTag) &&id>=0) {
	    	    MessageDialog.openInformation(
	    	            ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
	    	                "BrinoNix Project BuildId Information",
	    	                "The Project has been registered with the BrinoNix Console and will be executed with Build Id: "+buildTag
	    	                );
	    }
	    else {
	    	// Reached when no tag came back or the ID was missing, unparsable or negative.
	    	ErrorDialog.openError(
	            ReflectorPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),
	                      "BrinoNix Project Execution Error",
	                      "Unkown Error posting file.",
	                      Log.getMultiStatus(ReflectorPlugin.getDefault().getBundle(),
	                              new BrinoNixException("Error posting workspace brinonix project.Received a negative build ID indicating an internal error, " +
	                              		"This could be due to a communications error or an error in processing data sent from your workspace."), Status.ERROR)
	            );
	    	Log.errorLogMessage("Error posting workspace brinonix project: " + poster.getErrorMessage(), Status.ERROR, this.getClass().getName(),
	      		ReflectorPlugin.getDefault().getBundle().getSymbolicName());
	    }
	return;
    }

    /**
     * Map the "friendly" console project name to the actual project ID for the brinonix console
     */
    private int getConsoleProjectId(IConsole console, String projectName) {
    	// Linear search over the console's projects by exact, case-sensitive name; the first match
    	// wins, so duplicate names resolve to the earliest in the collection's order.
    	int result = -1;
    	if(projectName==null)
    		return result;
    	Object projs[] = console.getProjects().toArray();
    	for(int i=0;i<projs.length;i++) {
    		if(projectName.equals(((IProjectNode)projs[i]).getName()))
    			return ((IProjectNode)projs[i]).getProjectID();
    	}
    	return result;
    }
    /**
     * Map the "friendly" project step name to the actual unique step ID for the configured step in the brinonix console
     */
    private int getConsoleProjectsStepId(IConsole console, String projectName, String stepName) {
    	// Matches the project by name, then its step by exact name; unlike getConsoleProjectId it
    	// keeps searching later projects with the same name when an earlier one has no matching
    	// step.
    	int result = -1;
    	if(projectName==null || stepName == null)
    		return result;
    	Object projs[] = console.getProjects().toArray();
    	for(int i=0;i<projs.length;i++) {
    		if(projectName.equals(((IProjectNode)projs[i]).getName())) {
    			IStep steps[] = ((IProjectNode)projs[i]).getSteps();
    			for(int j=0;j<steps.length;j++) {
    				if(stepName.equals(steps[j].getName()))
    					return steps[j].getStepId();
    			}
    		}
    	}
    	// -1 means no project and step pair matched, which run reports as a configuration error.
    	return result;
    }


    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     * @param action
     * @param selection
     */
	public void selectionChanged(IAction action, ISelection selection) {

    }
}
