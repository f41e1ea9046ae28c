/*
 * Holds a step's log text as an array with one line per element, plus a back-reference to the step
 * record that owns it.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IStepLogInfo;

import java.util.ArrayList;

public class StepLogInfo implements IStepLogInfo {
	private String[] info;
	private StepDetailRecord parent;
	
	public StepLogInfo(String[] info, StepDetailRecord parent){
		super();
		ArrayList result = new ArrayList();
		// Multi-line entries are split into one entry per line
		for (int i=0;i<info.length;i++) {
			// Null entries are dropped. Splitting uses the platform line separator as a regex, so
			// text with other line endings stays whole; for example, "a\nb" on Windows remains one
			// entry.
			if (info[i] != null && info[i].indexOf(System.getProperty("line.separator")) != -1) {
				String[] lines = info[i].split(System.getProperty("line.separator"));
				for (int j=0;j<lines.length;j++) {
					result.add(lines[j]);
				}
			} else {
				if (info[i] != null)
					result.add(info[i]);
			}
		}
		this.info = new String[result.size()];
		result.toArray(this.info);
		this.parent = parent;
	}
	


	public String[] getInfo() {
		return info;
	}

	/**
	 * Stores the array as given, without the null removal and line splitting that the constructor
	 * applies.
	 */
	public void setInfo(String[] info) {
		this.info = info;
	}

	public StepDetailRecord getParent() {
		return parent;
	}

	public void setParent(StepDetailRecord parent) {
		this.parent = parent;
	}
}
