/*
 * A named detail type that collects info strings and links back to its IStepDetailInfo.
 */
package com.brinonix.buildmodel.core;

public interface IStepDetailTypeInfo {
  public String  getType();
  public void    setType(String type);
  public void    addInfo(String info);
  public String[] getInfo();
  public String  toString();
  public IStepDetailInfo      getParent();
}
