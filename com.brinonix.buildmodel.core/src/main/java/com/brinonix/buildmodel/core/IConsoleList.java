/*
 * Registry of consoles, plus the current selection (console, project node, build record and build
 * log record) and the id of the last executed build. Property change listeners can be registered,
 * and ADD_EVENT and REMOVE_EVENT are string keys for console additions and removals. CorePlugin
 * uses getConsoleListSaveData and initializeConsoleListWithSaveData as the pair that writes and
 * reads its state file.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.internal.BuildLogRecord;

import org.eclipse.jface.util.IPropertyChangeListener;

public interface IConsoleList {
	
  public static final String ADD_EVENT = "ADDCONSOLE";
  public static final String REMOVE_EVENT = "REMOVECONSOLE";
  
  public BuildLogRecord        getActiveBuildLogRecord();
  public void                  setActiveBuildLogRecord(BuildLogRecord buildLogRecord);
  /**
   * Returns Object[], and CorePlugin casts each element to IConsole.
   */
  public Object[]              getConsoles();
  public IConsole              addConsole(String name, String host, int portNumber, String user, String pass);
  public void                  removeConsole(IConsole console);
  public void                  addPropertyChangeListener(IPropertyChangeListener listener);
  public IConsole              getActiveConsole();
  public IBuildRecord          getActiveBuildRecord();
  public void                  setActiveBuildRecord(IBuildRecord buildRecord);
  public IProjectNode          getActiveProjectNode();
  public void                  setActiveProjectNode(IProjectNode node);
  public void                  setActiveConsole(IConsole console);
  public void                  setBuildExecuted(int buildId);
  public int                   getBuildExecuted();
  public IConsole		       createEmptyConsoleEntry();
  public IConsole			   getConsoleByName(String name);
  public String                getConsoleListSaveData();
  /**
   * Receives the file's lines joined with no newlines.
   */
  public void                  initializeConsoleListWithSaveData(String saveData);
}
