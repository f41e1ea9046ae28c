/*
 * Holds a serializable set of reflector settings: a list of checked items, a console label, an
 * environment table and a list that orders it. The constructor fills only the list and label, so
 * both environment fields stay null until their setters run. Getters return the held objects
 * themselves, so callers share them and can change them.
 */
package com.brinonix.buildmodel.reflector.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ReflectorStore implements Serializable {
		private ArrayList checkList = null;
		private Hashtable environment = null;
		private String consoleLabel = null;
		private ArrayList environmentOrder = null;
		
		
		
		/**
	 * Gets the environmentOrder
	 * @return Returns a ArrayList
	 */
	public ArrayList getEnvironmentOrder() {
		return environmentOrder;
	}
	

	/**
	 * Sets the environmentOrder
	 * @param environmentOrder The environmentOrder to set
	 */
	public void setEnvironmentOrder(ArrayList environmentOrder) {
		this.environmentOrder = environmentOrder;
	}
	public ReflectorStore(String consoleLabel, List checkList){
		
			// The list passed must be an ArrayList or null, or this cast throws
			// ClassCastException; setCheckTree has the same rule.
			this.checkList = (ArrayList)checkList;			
			this.consoleLabel = consoleLabel;
		}
		
		
		public List getCheckTree(){
			return checkList;
		}
		
		public void setCheckTree(List checkList){
			
			this.checkList = (ArrayList)checkList;
		}
		
		public String getConsoleLabel(){
			
			return consoleLabel;
		}
		
		public void setConsoleLabel(String consoleLabel){
			this.consoleLabel = consoleLabel;
		}
		
		public Hashtable getEnvironment() {
			return environment;
		}
		
		public void setEnvironment(Hashtable environment) {		
			this.environment = environment;
		}		

}
