/*
 * Holds one entry of a build log: the build, line and step it belongs to, the step's name, the
 * message, its timestamp, the result and a log id. The constructor sets all eight fields, and each
 * field has a plain getter and setter, so an entry can be built whole from one console row or
 * changed one field at a time. Timestamp and result are kept as the strings given, with no parsing
 * or checking.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.ILogRecordElement;

/**
 * One step's entry in a build log, as the console lists it.
 */
public class LogRecordElement implements ILogRecordElement {
	private int buildId;
	private int lineId;
	private int stepId;
	private String stepName;
	private String message;
	private String timestamp;
	private String result;
	/**
	 * Unlike the build, line and step ids, which are ints, the log id is kept as a string.
	 */
	private String logId;

	public LogRecordElement(int buildId, int lineId, int stepId, String stepName, String message,
			String timestamp, String result, String logId) {
		this.buildId = buildId;
		this.lineId = lineId;
		this.stepId = stepId;
		this.stepName = stepName;
		this.message = message;
		this.timestamp = timestamp;
		this.result = result;
		this.logId = logId;
	}

	public int getBuildId() {
		return buildId;
	}

	public void setBuildId(int buildId) {
		this.buildId = buildId;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getStepId() {
		return stepId;
	}

	public void setStepId(int stepId) {
		this.stepId = stepId;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
}
