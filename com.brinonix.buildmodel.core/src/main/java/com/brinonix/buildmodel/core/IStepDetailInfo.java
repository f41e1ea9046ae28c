/*
 * Detail lines for one step, held as a string array, with a link back to the owning
 * StepDetailRecord.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.internal.StepDetailRecord;

public interface IStepDetailInfo {
  public String[] getDetail();
  public void     setDetail(String[] detail);
  public StepDetailRecord getParent();
  public void     setParent(StepDetailRecord parent);
  public Object[] getDetailTypes();
}
