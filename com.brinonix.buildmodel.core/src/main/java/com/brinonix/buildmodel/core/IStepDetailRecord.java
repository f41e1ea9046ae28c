/*
 * Record for one step of one build: ids, name, a one-character result status, log id, detail info
 * and log info. populateLogInfo takes the console as input, so filling the log info depends on one
 * being passed in.
 */
package com.brinonix.buildmodel.core;

public interface IStepDetailRecord{
  public int            getBuildId();
  public void           setBuildId(int buildId);
  public IStepDetailInfo getDetails();
  public void           setDetails(IStepDetailInfo details);
  public int            getStepId();
  public void           setStepId(int stepId);
  public IStepLogInfo   getLogInfo();
  public void           setLogInfo(IStepLogInfo logInfo);
  public String         getStepName();
  public void           setStepName(String stepName);
  public char           getResultsStatus();
  public void           setResultsStatus(char status);
  public void           populateLogInfo(IConsole console);
  public String         getLogId();
  public void           setLogId(String logId);
}
