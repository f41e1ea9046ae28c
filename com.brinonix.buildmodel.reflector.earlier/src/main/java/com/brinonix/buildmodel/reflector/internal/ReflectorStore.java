/*
 * Serializable holder pairing a console label with a list of checked items; both are set through
 * the constructor or setters and returned as stored.
 */
package com.brinonix.buildmodel.reflector.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReflectorStore implements Serializable {

	private ArrayList checkList = null;
	private String consoleLabel = null;
	

	
	/**
	 * The list is cast to ArrayList, so passing any other List type throws ClassCastException.
	 */
	public ReflectorStore(String consoleLabel,List checkList ){
		this.checkList = (ArrayList) checkList;		
		this.consoleLabel = consoleLabel;
	}

	public List getCheckTree() {
		return checkList;
	}

	public void setCheckTree(List checkList) {
		this.checkList = (ArrayList) checkList;
	}
	
	public String getConsoleLabel() {
		return consoleLabel;
	}
	public void setConsoleLabel(String consoleLabel) {
		this.consoleLabel = consoleLabel;
	}
	
	

		
}
