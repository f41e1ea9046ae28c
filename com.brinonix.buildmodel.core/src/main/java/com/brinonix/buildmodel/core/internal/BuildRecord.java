/*
 * Holds one build's identity and state and fetches its step log on demand. getBuildLogRecords
 * copies the credentials, token and console version from the parent's parent onto a new Builds
 * connection, asks it for the step results and wraps them in a BuildLogRecord. It stores the
 * console version it receives, and getStepDetailRecords calls it first, then uses that version to
 * decide whether each step record carries a log id. The parent must be set before either method is
 * called.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.ILogRecordElement;
import com.brinonix.buildmodel.core.IProjectNode;

import java.io.Serializable;
import java.util.ArrayList;

public class BuildRecord implements  IBuildRecord, Serializable {

    private String buildTag = null;

    private int buildId;

    private int projectId;

    private String status = null;
    
    private String owner = null;

    private String result = null;

    private IProjectNode parent = null;

    private String consoleVersion;

    public BuildRecord() {

    }

    public BuildRecord(String buildTag, int buildId, int projectId, String status, String buildOwner, String result) {

    	
        this.buildTag = buildTag;
        this.buildId = buildId;
        this.projectId = projectId;
        this.status = status;
        this.owner = buildOwner;
        this.result = result;
    }

    public ILogRecordElement[] getBuildLogRecords() {
        Builds b = new Builds();

        b.setUserName(parent.getParent().getUser());
        b.setHost(parent.getParent().getHost());
        b.setPassword(parent.getParent().getPassword());
        // An empty domain is skipped, so the connection keeps its default empty domain and
        // authenticate sends no domain field.
        if (!"".equals(parent.getParent().getLdapDomain())) {
            b.setDomain(parent.getParent().getLdapDomain());
        }
        b.setToken(parent.getParent().getAuthenticationTokens());

        // The version is refreshed before it is copied, because a non-empty version makes
        // getStepListResults send the plugin command by build id instead of a table query on
        // bf_results.
        parent.getParent().queryConsoleForVersion();
        b.setConsoleVersion(parent.getParent().getVersion());

        ArrayList stepResults = (ArrayList) b.getStepListResults(buildId, projectId);
        BuildLogRecord rs = new BuildLogRecord(stepResults);

        // Stored so getStepDetailRecords adds log ids only when the console reported a version.
        setConsoleVersion(b.getConsoleVersion());
        
        return rs.getLogRecordElements();
    }

    public int getBuildId() {
        return buildId;
    }

    public void setBuildId(int id) {
        buildId = id;
    }

    public String getBuildTag() {
        return buildTag;
    }

    public void setBuildTag(String tag) {
        buildTag = tag;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String toString() {
        return buildTag;
    }

    public IProjectNode getParent() {
        return parent;
    }

    public void setParent(IProjectNode parent) {
        this.parent = parent;
    }

	/**
	 * Maps each log element to one StepDetailRecord with the build id, the element's step id and
	 * name, and the first character of its result; the two null arguments are passed for every
	 * record.
	 */
	public Object[] getStepDetailRecords() {
		ILogRecordElement[] logrecord = getBuildLogRecords();
		ArrayList rs = new ArrayList();

		int stepIdx = 1;
		String stepName = null;
		char result = NO_RESULT;
		for (int i = 0; i < logrecord.length; i++) {

			if (stepName == null) {
				stepName = logrecord[i].getStepName();
			}

			if (result == NO_RESULT) {
				result = logrecord[i].getResult().charAt(0);
			}

			int stepid = logrecord[i].getStepId();

			// A null or empty version gives records without a log id.
			if (consoleVersion == null || "".equals(consoleVersion)) {
				StepDetailRecord sdr = new StepDetailRecord(buildId, stepid,
						stepName, null, null, result);
				rs.add(sdr);
			}
			else {
				StepDetailRecord sdr = new StepDetailRecord(buildId, stepid,
						stepName, null, null, result, logrecord[i].getLogId());
				rs.add(sdr);
			}

			// Reset so the next element supplies its own name and result.
			result = NO_RESULT;
			stepName = null;
		}
		return rs.toArray();
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getConsoleVersion() {
		return consoleVersion;
	}

	public void setConsoleVersion(String consoleVersion) {
		this.consoleVersion = consoleVersion;
	}
}
