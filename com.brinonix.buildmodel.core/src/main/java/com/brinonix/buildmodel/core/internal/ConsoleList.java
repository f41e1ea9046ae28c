/*
 * Keeps the configured consoles as an ArrayList, along with the current selection: active console,
 * project node, build record and build log record. It also holds a build-executed counter and a
 * lazily created listener list. New consoles get unique names made from a localized label. All
 * consoles can be saved to text and rebuilt from it: getConsoleListSaveData joins each console's
 * getConsoleSaveData with the line separator, and initializeConsoleListWithSaveData splits that
 * text back into Console objects.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.util.Log;

import java.util.ArrayList;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.core.runtime.ListenerList;

public class ConsoleList extends ArrayList implements IConstants, IConsoleList {
	
	

	/**
	 * The listener list is transient and created on first use by getPropertyChangeListeners.
	 */
	private transient ListenerList propertyChangeListeners = null;
	private static final String NEW_CONSOLE_NAME = Messages.getString("ConsoleList.NEW_CONSOLE_LABEL"); //$NON-NLS-1$
	
	private IConsole activeConsole = null;
	private IProjectNode activeProjectNode = null;
	private IBuildRecord activeBuildRecord = null;
	private BuildLogRecord activeBuildLogRecord=null;
	
	public BuildLogRecord getActiveBuildLogRecord() {
		return activeBuildLogRecord;
	}

	public void setActiveBuildLogRecord(BuildLogRecord activeBuildLogRecord) {
		this.activeBuildLogRecord = activeBuildLogRecord;
	}

	private int buildExecuted = 0;
	
	public ConsoleList() {
		Log.trace("ConsoleList created.", this.getClass().getName()); //$NON-NLS-1$
		// initList empties the list, so a new ConsoleList starts with no consoles.
		initList();
	}

	public void initList() {
		clear();
	}

	
	public Object[] getConsoles() {
		return toArray();
	}

	/**
	 * Duplicate names are not checked here; getConsoleByName returns the first console with a
	 * matching name.
	 */
	public IConsole addConsole(String name, String host, int port, String user, String password) {
		IConsole console = new Console(name, host, port, user, password);
		this.add(console);
		return console;
	}

	public void removeConsole(IConsole console) {
		remove(console);
	}

	public void addPropertyChangeListener(IPropertyChangeListener propertyChangeListener) {
		getPropertyChangeListeners().add(propertyChangeListener);
	}

	private ListenerList getPropertyChangeListeners() {
		if (propertyChangeListeners == null) {
			propertyChangeListeners = new ListenerList();
		}
		return propertyChangeListeners;
	}
	
	public IConsole getActiveConsole() {
		
		return activeConsole;
	}

	/**
	 * This is a linear search. A null name returns null, and null entries in the list are skipped.
	 */
	public IConsole getConsoleByName(String consoleName) {
		if (consoleName == null) {
			return null;
		}
		for (int console = 0; console < this.size(); console++) {
			IConsole currentConsole = (IConsole) get(console);
			if (currentConsole != null) {
				if (consoleName.equals(currentConsole.getName())) {
					return currentConsole;
				}
			}
		}
		return null;
	}

	public IBuildRecord getActiveBuildRecord() {
		return activeBuildRecord;
	}

	public void setActiveBuildRecord(IBuildRecord activeBuildRecord) {
		this.activeBuildRecord = activeBuildRecord;
	}

	public IProjectNode getActiveProjectNode() {
		return activeProjectNode;
	}

	public void setActiveProjectNode(IProjectNode activeProjectNode) {
		this.activeProjectNode = activeProjectNode;
	}

	public void setActiveConsole(IConsole activeConsole) {
		this.activeConsole = activeConsole;
	}
	
	public void setBuildExecuted(int executed){
		this.buildExecuted = executed;
	}
	
	public int getBuildExecuted(){
		return this.buildExecuted;
	}
	
	/**
	 * The new entry has a unique name, port 80 and no host, user or password. Because of the
	 * missing credentials, initializeProjectsSource keeps its auth disabled.
	 */
	public IConsole createEmptyConsoleEntry() {
		return addConsole(getUniqueConsoleName(), null, 80, null, null);
	}

	/**
	 * Starts from the label and scans the whole list. On a match it replaces everything after the
	 * label with the next tick value and scans again from the start. It stops after a full pass
	 * finds no match. If the label and label+"1" both exist, the passes give label1, then label2,
	 * then stop.
	 */
	private String getUniqueConsoleName() {
		Log.trace("Aquiring unique name for new console", this.getClass().getName()); //$NON-NLS-1$
		boolean nameFound = false;
		boolean firstSearch = false;
		int tick = 0;
		StringBuffer newConsoleName = new StringBuffer(NEW_CONSOLE_NAME);
		while(nameFound == false) {
			
			firstSearch = true;
			for(int i=0;i<this.size();i++) {
				IConsole cons = (IConsole)this.get(i);
				if(newConsoleName.toString().equals(cons.getName())) {
					newConsoleName.replace(NEW_CONSOLE_NAME.length(), newConsoleName.length(), String.valueOf(++tick));
					firstSearch = false;
					break;
				}
			}
			if(firstSearch == true) {
				nameFound = true;
			}
		}
		Log.trace("Unique name is "+newConsoleName.toString(), this.getClass().getName());
		return newConsoleName.toString();
	}
	
	/**
	 * The line separator goes only between consoles, since each console's save data already ends
	 * with consoleLineDelim.
	 */
	public String getConsoleListSaveData() {
		StringBuffer content = new StringBuffer(""); //$NON-NLS-1$
		Object[] consoles = getConsoles();
		for(int cons = 0; cons < consoles.length; cons++) {
			IConsole tmpConsole = (IConsole)consoles[cons];
			if(cons > 0) {
				content.append(System.getProperty("line.separator")).append(tmpConsole.getConsoleSaveData()); //$NON-NLS-1$
			} else {
				content.append(tmpConsole.getConsoleSaveData());
			}

		}
		return content.toString();
	}

	/**
	 * Splits the text on the line separator, then on consoleLineDelim, then each record on
	 * consoleDelim. A record with fewer than five fields stops the whole load, but the consoles
	 * added before it stay in the list.
	 */
	public void initializeConsoleListWithSaveData(String consoleData) {
		Log.trace("initializing ConsoleList from Saved Data.", this.getClass().getName()); //$NON-NLS-1$
		String[] consStr = consoleData.split(System.getProperty("line.separator"));  //$NON-NLS-1$
		for(int consBits = 0; consBits < consStr.length; consBits++) {
			// Handle each console entry individually
			String[] eachConsStr = consStr[consBits].split(String.valueOf(consoleLineDelim));
			for(int dataBits = 0; dataBits < eachConsStr.length; dataBits++) {
				String[] dat = eachConsStr[dataBits].split(String.valueOf(consoleDelim));
				if(dat.length < 5) {
					Log.trace("Existing save data does not have enough elements."+
								"  It could be corrupted!!", this.getClass().getName()); //$NON-NLS-1$
					return;
				} else {
					// The port is parsed without a catch, so a non-numeric port throws
					// NumberFormatException. A field saved from null comes back as the string
					// "null".
					IConsole newCons = addConsole(dat[0], dat[1], Integer.parseInt(dat[2]), dat[3], dat[4]);
					// Certain added fields may not be present in saved data.  Check before grabbing the data.
					if(dat.length == 5) {
						newCons.setLdapDomain(""); //$NON-NLS-1$
						newCons.setVersion(FALLBACK_VERSION);
					} else {
						newCons.setLdapDomain(dat[5]);
						newCons.setVersion(dat[6]);
					}
				}
			}
		}
		Log.trace("ConsoleList Initialized.", this.getClass().getName());
	}
}
