/*
 * Describes one build run: ids, owner, status and result strings, its owning project node, and its
 * log and step records.
 */
package com.brinonix.buildmodel.core;

/**
 * Extending both constant interfaces puts the state and result codes in scope for implementers.
 */
public interface IBuildRecord extends IBuildResultStates, IBuildStatus{
	
	public int getBuildId();
	public void setBuildId(int buildId);
	
	public String getBuildTag();
	public void setBuildTag(String buildTag);
	
	public int getProjectId();
	public void setProjectId(int projectId);

	public String getStatus();
	public void setStatus(String status);
	
	public IProjectNode getParent();
	public void setParent(IProjectNode parent);

	public ILogRecordElement[] getBuildLogRecords();
	public Object[] getStepDetailRecords();
	
	public String getOwner();
	public void setOwner(String owner);
	
	public String getResult();
	public void setResult(String result);
}
