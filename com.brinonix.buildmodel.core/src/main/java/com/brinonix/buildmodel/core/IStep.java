/*
 * A build step inside a project: its name, numeric id and unique identifier string, plus a link
 * back to the project node that owns it.
 */
package com.brinonix.buildmodel.core;

public interface IStep {
  public String       getName();
  public void         setName(String stepName);
  public IProjectNode getParent();
  public void         setParent(IProjectNode parent);
  public int          getStepId();
  public void         setStepId(int stepId);
  public String       getStepUniqueIdentifier();
  public void         setStepUniqueIdentifier(String stepUniqueIdentifier);
}
