/*
 * Groups detail messages under one type label and keeps a link to the owning detail info. Messages
 * are appended with addInfo in arrival order, and getInfo copies them into a new array, so later
 * additions never change an array already returned.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IStepDetailInfo;
import com.brinonix.buildmodel.core.IStepDetailTypeInfo;

import java.util.ArrayList;

public class StepDetailTypeInfo implements IStepDetailTypeInfo {
	private String type = null;
	/**
	 * Elements are added only through addInfo as Strings, which getInfo relies on when it casts
	 * each one.
	 */
	private ArrayList messages = new ArrayList();
	private IStepDetailInfo parent = null;
	
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public StepDetailTypeInfo(String type, IStepDetailInfo parent){
		super();
		this.type = type;
		this.parent = parent;
	}
	
	public void addInfo(String message) {
		messages.add(message);
	}
	
	public String[] getInfo() {
		String[] msg = new String[messages.size()];
		for (int i=0;i<messages.size();i++)
			msg[i] = (String)messages.get(i);
		return msg;
	}
	
	public String toString() {
		if (type == null)
			return null;
		return type;
	}


	public IStepDetailInfo getParent() {
		return parent;
	}
}
