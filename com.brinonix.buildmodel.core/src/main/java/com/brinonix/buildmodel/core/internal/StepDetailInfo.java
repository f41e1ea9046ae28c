package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.IStepDetailInfo;
import com.brinonix.buildmodel.core.IStepDetailTypeInfo;

import java.util.ArrayList;

/**
 * Class which determines the type of detail retrieved from the
 * parsing of the Console return text
 *
 */
public class StepDetailInfo implements IStepDetailInfo {
	
	/**
	 * Resolved once when the class loads. It names the group for details without a colon and is
	 * also the display label.
	 */
	private static final String DETAILS_FOLDER_NAME = Messages.getString("StepDetailInfo.DETAILS_FOLDER_NAME_LABEL"); //$NON-NLS-1$
		
	/**
	 * Array of details for the build job for a particular
	 * step value
	 */
	private String[] detail;
	
	/**
	 * Parent build record
	 */
	private StepDetailRecord parent;
	
	/**
	 * Types list on which the list of details will
	 * be broken apart under
	 */
	private ArrayList types = null;
	
	/**
	 * Constructor
	 * @param newDetail
	 * @param parent
	 */
	public StepDetailInfo(String[] newDetail, StepDetailRecord parent){
		this.detail = newDetail;
		this.parent = parent;		
	}
	
	/**
	 * Method to return details associated to a step
	 * @return
	 */
	public String[] getDetail() {
		return detail;
	}

	/**
	 * Method to capture details associated to a step
	 * @param detail
	 */
	public void setDetail(String[] detail) {
		this.detail = detail;
	}

	/**
	 * Get the details record which owns the types for
	 * details retrieved from the parsed detail text
	 * @return
	 */
	public StepDetailRecord getParent(){
		return parent;
	}
	
	/**
	 * Set the details record in which contains the types for 
	 * details retrieved from the parsed text
	 * @param parent
	 */
	public void setParent(StepDetailRecord parent){
		this.parent = parent;
	}
	
	/**
	 * Return a list of detail names as a string array that can be consumed by an opposing object
	 * @return
	 */
	public String[] getDetailTypesNames(){
		// types stays null until generateTypeLists has run, so call that first.
		String[] typesNames = new String[types.size()];
		for (int i = 0; i < types.size(); i++){
			typesNames[i] = types.get(i).toString();
		}
		return typesNames;
	}

	/**
	 * Get collection of typed entries to be returned to the ModelLoader
	 * object
	 * @return
	 */
	public Object[] getDetailTypes() {
		return types.toArray();
	}

	
	/**
	 * Group the details into type entries by the prefix before the first colon
	 */
	public void generateTypeLists(){
		// Rebuilt from scratch on each call, so calling again does not duplicate groups.
		types = new ArrayList();
		String type = "";   // default to empty string - otherwise there is an underlying NullPointerException //$NON-NLS-1$
		int typeIdx = -1;  // pointer for the index into types list	
		for (int i=0;i<detail.length;i++)
		{
			// keep the 'type' prefix in mind before the colon
			int delim = detail[i].indexOf(":"); //$NON-NLS-1$
			String typeName;
			String keyValPair;
			// details without a delimiter go to the default details folder
			if (delim == -1){
				typeName = DETAILS_FOLDER_NAME;
				keyValPair = detail[i];
			} else {
				// Splits at the first colon only: "env:X:Y" gives type "env" and entry "X:Y".
				typeName = detail[i].substring(0, delim);
				keyValPair = detail[i].substring(delim+1);
			}
			// we have entries within the same type; the first detail always opens a group, even
			// when its type is empty
			if (typeIdx != -1 && type.equals(typeName)) {
				IStepDetailTypeInfo detailInfoEntry = (IStepDetailTypeInfo) types.get(typeIdx);
				detailInfoEntry.addInfo(keyValPair);
				types.set(typeIdx, detailInfoEntry);
			}
			else {
				// when another type is found
				typeIdx++;
				IStepDetailTypeInfo detailInfoEntry = new StepDetailTypeInfo(typeName, this);
				detailInfoEntry.addInfo(keyValPair);
				types.add(detailInfoEntry);
				type = typeName;
			}
		}
	}
		 
	 /**
	  * Return the label value that is associated to the detail information within the job record
	  */
	 public String toString(){
		 return DETAILS_FOLDER_NAME;
	 }
}
