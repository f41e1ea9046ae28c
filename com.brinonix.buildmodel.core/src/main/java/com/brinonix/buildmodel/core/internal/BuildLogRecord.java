/*
 * Turns a list of Hashtable rows with string values into ILogRecordElement objects held in the
 * public records list, then returns them as an array or as text with one element per line. The
 * console version is kept apart from the records and stays null until its setter is called.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.ILogRecordElement;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BuildLogRecord  {

    public ArrayList records = new ArrayList();
    private String consoleVersion;

    public BuildLogRecord() {
    }

	public BuildLogRecord(List stepRecords) {
		
		records.clear();
		Hashtable table;						
		// Starts at index 1, so the first entry of stepRecords is never read: a list of size 3
		// yields two elements, and size 0 or 1 yields none.
		for (int i = 1; i < stepRecords.size(); i++) {
			table = (Hashtable) stepRecords.get(i);
			// Integer.parseInt throws NumberFormatException when the value is null or not a
			// decimal string, which ends the constructor partway.
			int buildId = Integer.parseInt((String) table.get("bf_bid"));
			int stepId = Integer.parseInt((String) table.get("bf_sid"));
			String stepName = (String) table.get("bf_description");
			String result = (String) table.get("bf_result");
			String logId = (String) table.get("bf_lid");
			ILogRecordElement lret = new LogRecordElement(buildId, 0, stepId,
					stepName, null, null, result, logId);
			records.add(lret);
			
		}
	}

    public ILogRecordElement[] getLogRecordElements() {
    	ILogRecordElement[] iret;
    	// Copies the records in list order into a new array sized to the list, so an empty list
    	// gives a zero-length array.
    	iret = new ILogRecordElement[records.size()];
    	for (int i = 0; i < records.size(); i++) {
    		iret[i] = (ILogRecordElement) records.get(i);
    	}
    	return iret;
    }

    public String toString() {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            ret.append(records.get(i).toString() + System.getProperty("line.separator"));
        }
        return ret.toString();

    }

	public void setConsoleVersion(String consoleVersion) {
		this.consoleVersion = consoleVersion;
	}
    
	public String getConsoleVersion() {
		return consoleVersion;
	}


}
