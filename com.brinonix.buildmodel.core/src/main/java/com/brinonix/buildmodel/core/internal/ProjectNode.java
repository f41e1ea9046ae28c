package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Class to model project node within the rules of the Console API
 *
 */
public class ProjectNode implements IProjectNode, Serializable {

	/**
	 * Sequentially generated ID of the project
	 */
	private int projectID;
	
	/**
	 * Name of project
	 */
	private String name = null;
	
	/**
	 * Console object
	 */
	private IConsole parent = null;
	
	private IBuildRecord[] buildRecs;
	
	private ArrayList steps = null;
	
	public ProjectNode() {}
	
	/**
	 * Constructor
	 * @param id
	 * @param name
	 * @param parent
	 */
	public ProjectNode(int id, String name, IConsole parent){
		this.projectID = id;
		this.name = name;
		this.parent = parent;
	}
	
	/**
	 * Retrieve the build records of the project from the console
	 */
	public void getBuildIdRecords(){
		// Without a console there are no credentials, so nothing is fetched and the old records
		// stay.
		if (parent == null)
			return;
		// set the connection information of the retrieved list
		// of builds available for a project
		Builds builds = new Builds();
		builds.setUserName(parent.getUser());
		builds.setHost(parent.getHost());
		builds.setPassword(parent.getPassword());
		// The domain is passed on unless it is the empty string.
		if (!"".equals(parent.getLdapDomain())) //$NON-NLS-1$
			builds.setDomain(parent.getLdapDomain());
		builds.setToken(parent.getAuthenticationTokens());
		// set the returned results of all build records to
		// the buildRecs array
		setBuildRecs((IBuildRecord[]) builds.getAllBuildRecords(projectID));		
		// Each record points back to this node so it can reach the console through it.
		for (int i=0;i<buildRecs.length;i++){
			buildRecs[i].setParent(this);
		}
		// The fetched records are still stored; an authentication failure only marks the console
		// as disconnected.
		if (builds.isAuthError()){
			parent.setConnected(false);
		}
	}
	
	/**
	 * Get build record based on the build id
	 * @param buildId
	 * @return
	 */
	public IBuildRecord getBuildRecordById(int buildId){
		// Searches only the records from the last fetch and does not fetch again; null when no id
		// matches or nothing was fetched yet.
		for (int i=0;buildRecs != null && i<buildRecs.length;i++){
			if (buildRecs[i].getBuildId() == buildId)
				return buildRecs[i];
		}
		return null;
	}
	
	public String getName(){
		return name;
	}

	public void setName(String name){
		this.name = name;
	}
	public IConsole getParent(){
		return parent;
	}
	
	public void setParent(IConsole console){
		this.parent = console;
	}

	/**
	 * Method override to print out the name of the project
	 */
	public String toString(){
		return name;
	}

	public int getProjectID() {
		return projectID;
	}

	public void setProjectID(int projectID) {
		this.projectID = projectID;
	}
	
	public IBuildRecord[] getBuildRecs() {
		// Fetches again from the console on every call.
		getBuildIdRecords();
		return buildRecs;
	}

	public void setBuildRecs(IBuildRecord[] buildRecs) {
		this.buildRecs = buildRecs;
	}

	public IStep[] getSteps() {
		if (parent == null)
			return null;
		
		// create the projects object which will serve as a proxy equivalent
		// to the database local to the Web Console
		Projects p = new Projects();
		p.setUserName(parent.getUser());
		p.setHost(parent.getHost());
		p.setPassword(parent.getPassword());
		p.setDomain(parent.getLdapDomain());
		p.setToken(parent.getAuthenticationTokens());
		String ver = parent.getVersion();
		p.setConsoleVersion(ver);
		ArrayList stepsMap = (ArrayList) p.listSteps(projectID);
		// The same list is reused and cleared, so each call reflects only the latest response.
		if (steps == null)
			steps = new ArrayList();
		steps.clear();
		for (int i = 0; i < stepsMap.size(); i ++){
			// Entries that are not records are skipped.
			if (stepsMap.get(i) instanceof Hashtable){
				Hashtable rec = (Hashtable)stepsMap.get(i);
				// Records without a description produce no step.
				if (rec.get("bf_description") == null)
					continue;
				// With a known console version, the unique identifier comes from bf_uid; otherwise
				// bf_sid fills both the id and the unique identifier.
				if (ver != null && !"".equals(ver))
					steps.add(new Step(Integer.parseInt(((String) rec.get("bf_sid"))), 
								(String) rec.get("bf_uid"), (String) rec.get("bf_description"), this));
				else
					steps.add(new Step(Integer.parseInt(((String) rec.get("bf_sid"))), 
							(String) rec.get("bf_sid"), (String) rec.get("bf_description"), this));
						
			}
		}		
		// Copies into a new array so callers do not get the internal list.
		IStep[] stepArray = new IStep[steps.size()];
		for(int j = 0 ; j < steps.size(); j++)
			stepArray[j] = (IStep)steps.get(j);
		return stepArray;
	}
	
}
