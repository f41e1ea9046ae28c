package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStep;

import java.io.Serializable;

/**
 * Class to handle the construction and maintenance of '<steps>' entries of Web Console
 *
 */
public class Step implements IStep, Serializable {
	
	/**
	 * Ties back to database bf_sid
	 */
	private int stepId;
	/**
	 * Ties to the 'bf_uid' column entry; uses the 'bf_sid'
	 * entry in the project's step table when the console version is unknown
	 */
	private String stepUniqueIdentifier;
	
	/**
	 * Text block associated with the step entry
	 */
	private String name = null;
	
	/**
	 * Project node owning this step
	 */
	private IProjectNode parent = null;
	
	/**
	 * Constructor
	 * @param id
	 * @param uniqueId
	 * @param name
	 * @param parent
	 */
	public Step(int id, String uniqueId, String name, IProjectNode parent){
		// id is the numeric bf_sid. uniqueId is bf_uid when the console version is known,
		// otherwise the bf_sid text, so both fields can hold the same number.
		this.stepId = id;
		this.stepUniqueIdentifier = uniqueId;
		this.name = name;
		this.parent = parent;
	}
	
	/**
	 * Retrieve the name of the step entry, taken from the step description
	 * @return
	 */
	public String getName(){
		// ProjectNode never builds a step from a record with no description, so steps made there
		// always have a name.
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public IProjectNode getParent(){
		return parent;
	}
	
	public void setParent(IProjectNode node){
		this.parent = node;
	}

	/**
	 * Method to retrieve the unique sequential identifier for the step
	 * @return
	 */
	public int getStepId() {
		return stepId;
	}

	/**
	 * Method to set the unique sequential identifier for the step
	 * @param stepId
	 */
	public void setStepId(int stepId) {
		this.stepId = stepId;
	}

	/**
	 * Method to retrieve the unique identifier for the step
	 * @return
	 */
	public String getStepUniqueIdentifier() {
		return stepUniqueIdentifier;
	}

	/**
	 * Method to set the unique identifier for the step
	 * @param stepUniqueIdentifier
	 */
	public void setStepUniqueIdentifier(String stepUniqueIdentifier) {
		this.stepUniqueIdentifier = stepUniqueIdentifier;
	}
	
	
	
	
}
