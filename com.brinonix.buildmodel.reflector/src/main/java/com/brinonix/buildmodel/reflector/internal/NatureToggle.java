/*
 * Adds or removes one fixed nature id in an Eclipse project's description. Adding returns early if
 * the id is already present. Otherwise it appends the id and writes the description back only when
 * the workspace accepts the new set. Removing drops the id and writes the shorter list back. Each
 * CoreException is logged rather than thrown, so callers get no failure signal.
 */
package com.brinonix.buildmodel.reflector.internal;

import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.reflector.Messages;
import com.brinonix.buildmodel.reflector.ReflectorPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public class NatureToggle{
	
	private String nature_id = "com.brinonix.buildmodel.reflector.BrinoNixProjectNatureID";
		
	public void addBrinoNixNature(IProject project){
		Log.trace("Adding Build Forge Nature", this.getClass().getName());
		try {
			IProjectDescription description = project.getDescription();
			String[] curNatures = description.getNatureIds();
			for(int i=0;i<curNatures.length;i++){
				if(nature_id.equals(curNatures[i])){
					Log.trace("Nature already exists in this project.", this.getClass().getName());
					return;
				}
			}
			// Copies the current ids into an array one longer and puts this id last, so ["a","b"]
			// becomes ["a","b",nature_id].
			String [] newNatures = new String[curNatures.length + 1];
			System.arraycopy(curNatures, 0, newNatures, 0, curNatures.length);
			newNatures[curNatures.length] = nature_id;
			// The workspace checks the whole proposed set, and only a status whose code is OK
			// leads to a write; otherwise the project keeps its old natures.
			IStatus stat = project.getWorkspace().validateNatureSet(newNatures);
			if(stat.getCode() == IStatus.OK){
				description.setNatureIds(newNatures);
				project.setDescription(description,null);
			} else {
				Log.trace("Error setting Nature!!!", this.getClass().getName());
			}
		} catch (CoreException e) {
			e.printStackTrace();
			
			Log.errorLogMessage(Messages.getString("NatureToggle.ADD_NATURE_ERROR_CONS") + nature_id + "] : " + e.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());
		}
		
	}
	/**
	 *  Removes Nature by ID.
	 * @param project IProject to remove the nature from.
	 * 
	 */
	public void removeBrinoNixNature(IProject project){
		Log.trace("Removing Build Forge Nature", this.getClass().getName());
		try
		{
			IProjectDescription projectDescription = project.getDescription();
			String[] natures = projectDescription.getNatureIds();
			int removeIndex = -1;
			for (int n = 0; n < natures.length; n++) {
				// The loop has no break, so if the id appeared twice, the last position found is
				// the one removed.
				if ((nature_id != null) && (nature_id.equals(natures[n])))
				{
					removeIndex = n;
				}
			}
			if (removeIndex != -1)
			{
				// For natures [a, N, c] with N at index 1, the new array has length 2; the first
				// copy puts a at 0 and the second copies 2 - 1 = 1 element from index 2, giving
				// [a, c].
				String[] newIDs = new String[natures.length - 1];
				System.arraycopy(natures, 0, newIDs, 0, removeIndex);
				
				System.arraycopy(natures, removeIndex + 1, newIDs, removeIndex, newIDs.length - removeIndex);
				
				projectDescription.setNatureIds(newIDs);
				
				project.setDescription(projectDescription, new NullProgressMonitor());
			}
		}
		catch (CoreException ce)
		{	
			Log.errorLogMessage(Messages.getString("NatureToggle.PROJECT_DESCRIPTION_ERROR_CONS") + ce.getMessage(), IStatus.ERROR, this.getClass().getName(), ReflectorPlugin.getDefault().getBundle().getSymbolicName());		
		}		
	}
	
}
