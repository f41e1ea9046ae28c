package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IStepDetailInfo;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.IStepLogInfo;
import com.brinonix.buildmodel.core.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds one build step's detail and log lines. The detail and log parts stay null when the
 * constructor gets no arrays for them, until populateLogInfo fills them.
 */
public class StepDetailRecord implements IStepDetailRecord {
	private int buildId;
	private int stepId;
	private String stepName = null;
	private IStepDetailInfo details = null;
	private IStepLogInfo logInfo = null;
	private char resultsStatus;
	private String logId;
	private boolean is40plus = false;

	public char getResultsStatus() {
		return resultsStatus;
	}

	public void setResultsStatus(char resultsStatus) {
		this.resultsStatus = resultsStatus;
	}

	public StepDetailRecord(int buildId, int stepId, String stepName, String[] details,
			String[] logInfo, char resultsStatus ) {
		super();
		this.buildId = buildId;
		this.stepId = stepId;
		this.stepName = stepName;
		if (details != null)
			this.details = new StepDetailInfo(details,this);
		if (logInfo != null)
			this.logInfo = new StepLogInfo(logInfo,this);
		this.resultsStatus = resultsStatus;
	}

	/**
	 * This constructor supports the 4.0 messaging, where log entries
	 * are looked up by log id.
	 */
	public StepDetailRecord(int buildId, int stepId, String stepName, String[] details,
			String[] logInfo, char resultsStatus, String logId) {
		// Sets the same fields as the older constructor, then marks the record as 4.0, so
		// populateLogInfo looks entries up by log id.
		this( buildId, stepId, stepName, details, logInfo, resultsStatus);
		this.logId = logId;
		is40plus = true;
	}
	
	/**
	 * Fetches the step's entries from the server using the console's credentials. It then replaces
	 * both the details and the log with freshly built objects.
	 */
	public void populateLogInfo(IConsole console) {
		Log.trace("In StepDetailRecord: populateLogInfo()" +
				"  console used is : " + console.getName(),this.getClass().getName());
		Builds builds = new Builds();
		builds.setUserName(console.getUser());
		builds.setHost(console.getHost());
		builds.setPassword(console.getPassword());
		// The domain is skipped only when it is the empty string; a null domain is still passed
		// on.
		if (!"".equals(console.getLdapDomain()))
			builds.setDomain(console.getLdapDomain());
		builds.setToken(console.getAuthenticationTokens());

		ArrayList items;
		// 4.0 records look up by log id and build id; older ones by build id and step id.
		if (is40plus)
			items = (ArrayList) builds.getStepListInfoResults(this.getLogId(), this.getBuildId());
		else
			items = (ArrayList) builds.getStepListInfoResults(this.getBuildId(), this.getStepId());
		
		ArrayList detailArrList = new ArrayList(),
			logArrList = new ArrayList();
		// Entries go to the details until the first EXEC entry, then to the log
		boolean details = true;
		// Index 0 is never read; entries start at 1.
		for (int i = 1; i < (items.size()); i++) {
			Hashtable info = (Hashtable) items.get(i);
			String message = (String) info.get("bf_message");
			if (!is40plus)
				if (details) {
					// Older messages carry the type as a prefix. "EXEC: make" (10 characters)
					// switches to the log, but a bare "EXEC:" (5 characters) stays in the details.
					// A null message throws here.
					if (message.length() <= 5 || !"EXEC:".equals(message.substring(0,5))) {
						detailArrList.add(message);
					} else {
						details = false;
						logArrList.add(message);
					}
				} else {
					logArrList.add(message);
				}
			else {
				String type = (String) info.get("bf_type");
				// 4.0 entries carry the type separately, so details are stored as "type: message"
				// to match the older prefixed form.
				if (details) {
					if ("EXEC".equals(type)) {
						details = false;
						logArrList.add(message);
					} else {
						detailArrList.add(type + ": " + message);
					}
				} else {
					logArrList.add(message);
				}
			}
		}
		
		String[] detailsArr = new String[detailArrList.size()];
		for (int i=0;i<detailArrList.size();i++)
			detailsArr[i] = (String) detailArrList.get(i);
		String[] logArr = new String[logArrList.size()];
		for (int i=0;i<logArrList.size();i++)
			logArr[i] = (String) logArrList.get(i);

		setLogInfo(new StepLogInfo(logArr,this));
		StepDetailInfo sdi = new StepDetailInfo(detailsArr,this);
		// Type lists are built before the details are attached, so readers never see an ungrouped
		// details object.
		sdi.generateTypeLists();
		setDetails(sdi);
	}

	/**
	 * Returns build id (int)
	 * 
	 * @return build id
	 */
	public int getBuildId() {
		return buildId;
	}

	/**
	 * Set build id (int)
	 * 
	 * @param buildId
	 */
	public void setBuildId(int buildId) {
		this.buildId = buildId;
	}

	/**
	 * Returns the details object
	 * 
	 * @return details
	 */
	public IStepDetailInfo getDetails() {
		return this.details;
	}

	/**
	 * This method sets the details object
	 * 
	 * @param details
	 */
	public void setDetails(IStepDetailInfo details) {
		this.details = details;
	}

	/**
	 * Returns stepId (int)
	 * 
	 * @return stepId
	 */
	public int getStepId() {
		return stepId;
	}

	/**
	 * Set step id (int)
	 * 
	 * @param stepId
	 */
	public void setStepId(int stepId) {
		this.stepId = stepId;
	}

	/**
	 * Returns the logInfo object
	 * 
	 * @return logInfo
	 */
	public IStepLogInfo getLogInfo() {
		return logInfo;
	}

	/**
	 * This method sets the logInfo object
	 * 
	 * @param logInfo
	 */
	public void setLogInfo(IStepLogInfo logInfo) {
		this.logInfo = logInfo;
	}

	/**
	 * Returns stepName (String)
	 * 
	 * @return stepName
	 */
	public String getStepName() {
		return stepName;
	}

	/**
	 * Set step name (String)
	 * 
	 * @param stepName
	 */
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
	
	public String toString() {
		return stepName;
	}

	/**
	 * Returns logId (String)
	 * 
	 * @return logId
	 */
	public String getLogId() {
		return logId;
	}

	/**
	 * Set log id (String)
	 * 
	 * @param logId
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}
}
