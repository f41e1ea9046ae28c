/*
 * A named, numbered project under a console parent, holding its build records and steps.
 */
package com.brinonix.buildmodel.core;

public interface IProjectNode {
	
	public String getName();

	public void setName(String name);

	public IConsole getParent();
	
	public void setParent(IConsole parent);
	
	public int getProjectID();
	
	public void setProjectID(int projectID);

	public IBuildRecord[] getBuildRecs();

	public void setBuildRecs(IBuildRecord[] buildRecs);

	public void getBuildIdRecords();
	
	/**
	 * Looks up one build record by its build id.
	 */
	public IBuildRecord getBuildRecordById(int buildId);
	
	public IStep[] getSteps();
}
