/*
 * One line of a build log, identified by build, step and line ids and a string log id, with its
 * step name, message, timestamp and result kept as strings.
 */
package com.brinonix.buildmodel.core;

public interface ILogRecordElement {
  public int     getBuildId();
  public void    setBuildId(int buildId);
  public int     getLineId();
  public void    setLineId(int lineId);
  public String  getMessage();
  public void    setMessage(String message);
  public String  getTimestamp();
  public void    setTimestamp(String timestamp);
  public int     getStepId();
  public void    setStepId(int stepId);
  public String  getStepName();
  public void    setStepName(String stepName);
  public String  getResult();
  public void    setResult(String result);
  public String  getLogId();
  public void	 setLogId(String logId); 
}
