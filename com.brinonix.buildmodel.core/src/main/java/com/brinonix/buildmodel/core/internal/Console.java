/*
 * Holds one console's connection settings and hands the network work to a Projects instance, proj.
 * proj is transient and is recreated by initializeProjectsSource when it is null, and most methods
 * that use proj call that first. The authEnabled flag gates authenticate and update. processUpdate
 * rebuilds the projects list as ProjectNode objects, and update re-authenticates and reloads a
 * bounded number of times when an authenticated load returns no projects. setConnected ties the
 * connected flag to logging off and dropping the token. getConsoleSaveData writes the settings in
 * the field order that ConsoleList reads back.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.ConnectionTest;
import com.brinonix.buildmodel.core.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.eclipse.core.runtime.PlatformObject;

public class Console extends PlatformObject implements IConstants, IConsole, IConnectable, Serializable {
	/**
	 * The console starts with port 80 and authEnabled false, so it stays disabled until
	 * setAuthEnabled(true) is called.
	 */
	public Console() {
		
	}
	
	/**
	 * authEnabled is left false here as well; credentials alone do not enable the console.
	 */
	public Console(String name, String host, int port, String user, String password) {
		super();
		this.name = name;
		this.host = host;
		this.portNumber = port;
		this.user = user;
		this.password = password;
	}
	
	/**
	 * Recreates proj when it is null, which happens after deserialization. authEnabled stays true
	 * only if it was already true and host, user and password are all non-null. This method can
	 * turn authEnabled off but never on.
	 */
	private void initializeProjectsSource() {
		if(proj == null) {
			proj = new Projects();
		}
		if(host != null && user != null && password != null && authEnabled == true) {
			this.authEnabled = true;
		} else {
			this.authEnabled = false;
		}
	}
	

	public String toString() {
		return this.name;
	}
	
	private String name = null;
	private String host = null;
	private int portNumber = 80;
	private String ldapDomain = null;
	private String user = null;
	private String password = null;
	private String version = null;
	private boolean authEnabled = false;
	private boolean connected = false;
	/**
	 * Being transient, proj is not serialized and is null after deserialization until
	 * initializeProjectsSource runs.
	 */
	private transient Projects proj = new Projects();
	private ArrayList projects = new ArrayList();
	
	
	/**
	 * Copies the credentials into proj, authenticates through it, records the result with
	 * setConnected and refreshes the version. When auth is disabled it returns false without
	 * contacting proj.
	 */
	public boolean authenticate() throws BrinoNixException {
		initializeProjectsSource();
		if(authEnabled) {
			proj.setHost(host);
			proj.setUserName(user);
			proj.setPassword(password);
			// The domain is passed on whenever it is not the empty string, and that includes null.
			if(!"".equals(ldapDomain)) { //$NON-NLS-1$
				proj.setDomain(ldapDomain);
			}
			boolean authStatus = proj.authenticate();
			setConnected(authStatus);
			// The version is queried even when authentication failed. queryConsoleForVersion
			// relies on proj, which initializeProjectsSource has just ensured.
			queryConsoleForVersion();
			return authStatus;
		} else {
			Log.trace("Auth isn't enabled for console ["+getName()+"]!\n", this.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}
	
	public boolean logOff() {
		if(proj != null) {
			return proj.logOff();
		} else {
			return true;
		}
	}
	
	
	public void update() {
		if(authEnabled == false) {
			Log.trace("Auth is disabled", this.getClass().getName());
			setConnected(false);
		} else {
			int originalProjectsCount = processUpdate();
			
			/*
			 * If no projects came back although authentication succeeded, re-authenticate and reload
			 * the projects a limited number of times.
			 */
			int projectsCount = projects.size();
			int retry = 0;
			// The loop runs only while the first load did not fail (-1), no projects came back,
			// and retries remain. A console that had projects before spends 1 of
			// MAX_RELOGIN_ATTEMPTS per pass and one that had none spends 2, so a limit of 4 gives
			// 4 passes versus 2.
			while(originalProjectsCount != -1 && projectsCount == 0 && retry < MAX_RELOGIN_ATTEMPTS) {
				Log.trace("Project Size for ["+getName()+"] is ["+projects.size()+"]\n", this.getClass().getName());
				// Make certain the authentication values are invalidated if this if statement is entered below.
				setConnected(false);
				// authEnabled is forced back on each pass because a failed processUpdate clears
				// it, and authenticate refuses to run while it is false.
				authEnabled = true;
				/*
				 * If projects were present before the first update, allow more retries;
				 * otherwise retry fewer times.
				 */
				if(originalProjectsCount > 0) {
					Log.trace("HIT SPECIAL CASE RETRY\n", this.getClass().getName());
					retry++;
				} else {
					Log.trace("HIT NORMAL CASE RETRY\n", this.getClass().getName());
					retry+=2;
				}
				try {
					// Exceptions are ignored here. The projects count from the next processUpdate
					// decides whether another pass runs.
					authenticate();
				} catch(BrinoNixException bfe) {
					// Ignore authentication failures; the retry loop handles them.
				}
				processUpdate();
				projectsCount = projects.size();
			}
		
		}
		
	}
	
	/**
	 * This method recieves the list of projects and auth status for authEnabled from the proj object.
	 * 
	 * @return the number of projects before an update happened
	 */
	private int processUpdate() {
		// If proj reports an auth error, this returns -1 and disables auth. Otherwise it returns
		// the project count from before the reload. Rows that are not Hashtables or lack
		// bf_description are skipped, and a non-numeric bf_pid throws NumberFormatException out to
		// the caller.
		initializeProjectsSource();
		ArrayList projList = (ArrayList)proj.listProjects();
		
		if(proj.isAuthError() == true) {
			Log.trace("listProjects failed to auth\n", this.getClass().getName());
			authEnabled = false;
			return -1;
		} else {
			Log.trace("listProjects ["+projList+"]", this.getClass().toString());
			setConnected(true);
			if (projects == null) {
				projects = new ArrayList();
			}
			// The old size is captured before the clear so that update can tell whether this
			// console had projects before.
			int originalSize = projects.size();
			projects.clear();
			for(int i = 0; i < projList.size(); i++) {
				if(projList.get(i) instanceof Hashtable) {
					Hashtable atts = (Hashtable)projList.get(i);
					if(atts.get("bf_description") != null) { //$NON-NLS-1$
						projects.add(new ProjectNode(Integer.parseInt((String)atts.get("bf_pid")), (String)atts.get("bf_description"), this)); //$NON-NLS-1$//$NON-NLS-2$
					}
				}
			}
			return originalSize;
		}
	}
	
	public int execBuild(int i) {
		initializeProjectsSource();
		return proj.executeQuickBuild(i);
	}
	
	/**
	 * Starts a build of the given project through proj with the given environment settings and
	 * returns proj's integer result unchanged.
	 */
	public int execBuild(int i, EnvironmentGroup environmentGroup) {
		initializeProjectsSource();
		return proj.executeBuild(i, environmentGroup);
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getPortNumber() {
		return portNumber;
	}
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public ArrayList getProjects() {
		return projects;
	}
	
	public void setProjects(ArrayList projects) {
		this.projects = projects;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brinonix.buildmodel.core.IConsole#getAuthenticationTokens()
	 */	
	public String getAuthenticationTokens() {
		initializeProjectsSource();
		return proj.getToken();
	}
	/*
	 * (non-Javadoc)
	 * @see com.brinonix.buildmodel.core.IConsole#invalidateAuthenticationTokens()
	 */
	public void invalidateAuthenticationTokens() {
		//----- just log which console and which method called this one
		StackTraceElement[] s = new Throwable().getStackTrace();
		// Frame 0 is this method and frame 1 is its direct caller; the frames are used only for
		// the trace message.
		String callingMethod = s[1].getMethodName();
		String callingClass  = s[1].getClassName();
		if (proj == null)
			return;
		
		Log.trace("Caller is : ["+callingClass+"."+callingMethod+"()] Console is ["+getName()+ "]\n", this.getClass().getName());
		
		proj.setToken(null);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.brinonix.buildmodel.core.IConsole#isDisabled()
	 */
	
	public boolean isDisabled() {
		return !authEnabled;
	}
	
	
	/*
	 * (non-Javadoc)
	 * This method is used to view authEnabled state.
	 * @see com.brinonix.buildmodel.core.IConsole#isAuthEnabled()
	 */
	public boolean isAuthEnabled() {		
		return this.authEnabled;
	}
	
	/*
	 * (non-Javadoc)
	 * This method is used to set authEnabled state.
	 * @see com.brinonix.buildmodel.core.IConsole#setAuthEnabled(boolean)
	 */
	public void setAuthEnabled(boolean authEnabled) {
		this.authEnabled = authEnabled;
	}

	public String getLdapDomain() {
		return ldapDomain;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.buildmodel.core.IConsole#getVersion()
	 */
	public String getVersion() {
		return version;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.buildmodel.core.IConsole#setVersion(java.lang.String)
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void queryConsoleForVersion() {
		setVersion(proj.getConsoleVersion());
	}
	
	public boolean verifiedConnection() throws UnknownHostException, IOException {
		ConnectionTest test = new ConnectionTest(this);
		return test.testHttpTimeout();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Passing false logs off only when currently connected, but always drops the token. Passing
	 * true only sets the flag and does not authenticate.
	 */
	public void setConnected(boolean inConnected) {
		if(!inConnected) {
			// Only log off if we were previously connected.
			if(connected) {
				logOff();
				connected = false;
			}
			invalidateAuthenticationTokens();
		}
		connected = inConnected;
	}

	/**
	 * Writes seven fields in this order: name, host, port, user, password, LDAP domain, version.
	 * Fields are separated by consoleDelim and the record ends with consoleLineDelim. ConsoleList
	 * reads the fields back by these positions. A null field is appended as the text "null".
	 */
	public String getConsoleSaveData() {
		StringBuffer saveData = new StringBuffer(""); //$NON-NLS-1$
		saveData.append(getName());
		saveData.append(consoleDelim);
		saveData.append(getHost());
		saveData.append(consoleDelim);
		saveData.append(getPortNumber());
		saveData.append(consoleDelim);
		saveData.append(getUser());
		saveData.append(consoleDelim);
		saveData.append(getPassword());
		saveData.append(consoleDelim);
		saveData.append(getLdapDomain());
		saveData.append(consoleDelim);
		saveData.append(getVersion());
		saveData.append(consoleLineDelim);
		return saveData.toString();
	}

	/**
	 * Each call builds a new EnvironmentGroup for project id i by querying proj.
	 */
	public EnvironmentGroup getEnvironmentGroup(int i) {
			initializeProjectsSource();
			return new EnvironmentGroup(proj, i);
	
	}
}
