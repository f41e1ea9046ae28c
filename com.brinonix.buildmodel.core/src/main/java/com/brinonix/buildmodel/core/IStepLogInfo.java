/*
 * Log text lines for one step detail record, which it references as parent.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.internal.StepDetailRecord;

public interface IStepLogInfo{

	public String[] getInfo();
	public void setInfo(String[] info);
	public StepDetailRecord getParent();
	public void setParent(StepDetailRecord parent);
}
