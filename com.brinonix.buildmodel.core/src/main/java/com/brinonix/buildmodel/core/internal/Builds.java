/*
 * Fetches build records, step results and step log details from a build console. Each request is a
 * set of hex-encoded form parameters sent with postQuery, and processResponseRecords parses the
 * reply into a List. When getConsoleVersion returns a non-empty string, most requests use a named
 * plugin command. Otherwise they use a generic APIQueryRecords query built from a table, a field
 * list and a WHERE clause. After the first post, every query checks the inherited repost flag; if
 * it is set, the query posts the same buffer once more and clears the flag. getAllBuildRecords
 * sits on top of getBuildByProject and turns its row hashtables into BuildRecord objects.
 */
package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.util.Log;

import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class Builds extends BrinoNixConnection {

	/**
	 * @return an array of IBuildRecord
	 */
	public Object[] getAllBuildRecords(int pid) {
		// The error check below reads the error state that this getBuildByProject request leaves
		// on the connection.
		List builds = getBuildByProject(pid);
		if(isHasError()) {
			Log.errorLogMessage(Messages.getString("Builds.BUILD_ID_RETRIEVAL_ERROR_CONS")+pid+"] : "+getErrorMessage(), IStatus.ERROR, getClass().getName(), CorePlugin.getDefault().getBundle().getSymbolicName()); //$NON-NLS-1$
			// On failure the method logs and returns an empty array instead of null, so callers
			// can always iterate over the result.
			return new IBuildRecord[0];
		}
		
		/* 
		 * Iterate over the resulting List and populate and return an array of IBuildRecord objects.
		 * Skip the 0th element because it's the field names
		 */
		IBuildRecord bldRecs[] = new IBuildRecord[builds.size()-1];
		// The array has one slot fewer than the list because row 0 holds the field names, and pt
		// runs one behind i. For example, a list of 4 entries fills slots 0 to 2 from rows 1 to 3.
		int pt = 0;
		for(int i = 1; i < builds.size(); i++) {
			Hashtable singleRecord = (Hashtable)builds.get(i);
			// Both ids default to 0 and stay 0 if parsing fails. Both parses share one try, so a
			// bad bf_bid also leaves bpid at 0. A missing key lands here too, because
			// parseInt(null) throws NumberFormatException.
			int bid = 0;
			int bpid = 0;
			try {
				bid =  Integer.parseInt((String)singleRecord.get("bf_bid")); //$NON-NLS-1$
				bpid = Integer.parseInt((String)singleRecord.get("bf_pid")); //$NON-NLS-1$
			} catch(NumberFormatException nfe) {
				Log.trace("Error converting bf_bid to an integer : "+nfe.getMessage(), this.getClass().getName()); //$NON-NLS-1$
			}
			// Any key missing from the row is passed to BuildRecord as null.
			BuildRecord aBuildRecord = new BuildRecord((String)singleRecord.get("bf_tag"), //$NON-NLS-1$
					bid,
					bpid,
					(String)singleRecord.get("bf_state"), //$NON-NLS-1$
					(String)singleRecord.get("bf_username"), //$NON-NLS-1$
					(String)singleRecord.get("bf_result") //$NON-NLS-1$
					);
			bldRecs[pt++] = aBuildRecord;
		}
		return bldRecs;
	}
	
	public List getStepListResults(int buildId, int projectId){
		
		StringBuffer postbuffer = new StringBuffer();
		String consoleVersion = getConsoleVersion();
		// A non-empty console version selects the PluginListStepStatus command, which sends only
		// the build id. Otherwise the method queries bf_results directly.
		if(consoleVersion != null && !"".equals(consoleVersion)) { //$NON-NLS-1$
			postbuffer.append("&Command=" + String.valueOf(hexEncode("PluginListStepStatus"))); //$NON-NLS-1$ //$NON-NLS-2$
			postbuffer.append("&BID=" + String.valueOf(hexEncode(String.valueOf(buildId)))); //$NON-NLS-1$
		} else {
			// buildId is an int, so 42 gives the clause "WHERE r.bf_bid=42 ORDER BY r.bf_sid",
			// with steps in step-id order.
			String clause = "WHERE r.bf_bid=" + buildId + " ORDER BY r.bf_sid"; //$NON-NLS-1$ //$NON-NLS-2$
			String tableName = "bf_results r"; //$NON-NLS-1$
			String fieldName = "bf_bid, bf_sid, bf_description, bf_result"; //$NON-NLS-1$
			postbuffer.append("&Command=" + String.valueOf(hexEncode("APIQueryRecords")));//$NON-NLS-1$ //$NON-NLS-2$
			postbuffer.append("&Table=" + String.valueOf(hexEncode(tableName))); //$NON-NLS-1$
			postbuffer.append("&Fields=" + String.valueOf(hexEncode(fieldName)));//$NON-NLS-1$
			postbuffer.append("&Clause=" + String.valueOf(hexEncode(clause)));//$NON-NLS-1$
		}
		String result = postQuery(postbuffer.toString());
		
		// At most one extra post is made, and the flag is cleared so the next query starts with a
		// single post.
		if (repost){
			result = postQuery(postbuffer.toString());
			repost =false;
		}
		
		return processResponseRecords(result);
	}
	
	/**
	 * This overload always uses APIQueryRecords, whatever the console version, and returns one
	 * step's log rows ordered by step id and then log id.
	 */
	public List getStepListInfoResults(int buildId, int sid){
		
		StringBuffer postbuffer = new StringBuffer();
		// Here the ids are quoted: buildId 42 and sid 3 give "WHERE bf_bid='42' AND bf_sid='3'
		// ORDER BY bf_sid, bf_lid".
		String clause = "WHERE bf_bid='" + buildId +  "' AND bf_sid='"+sid+"' ORDER BY bf_sid, bf_lid";//$NON-NLS-3$//$NON-NLS-1$ //$NON-NLS-2$
		String tableName = "bf_logs"; //$NON-NLS-1$
		String fieldName = "bf_lid, bf_stamp, bf_message"; //$NON-NLS-1$
		postbuffer.append("&Command=" + String.valueOf(hexEncode("APIQueryRecords")));//$NON-NLS-1$ //$NON-NLS-2$
		postbuffer.append("&Table=" + String.valueOf(hexEncode(tableName))); //$NON-NLS-1$
		postbuffer.append("&Fields=" + String.valueOf(hexEncode(fieldName)));//$NON-NLS-1$
		postbuffer.append("&Clause=" + String.valueOf(hexEncode(clause)));//$NON-NLS-1$
		String result = postQuery(postbuffer.toString());
		
		if (repost){
			result = postQuery(postbuffer.toString());
			repost =false;
		}
		
		return processResponseRecords(result);
	}
	
	
	/**
	 * This overload always sends the PluginListStepDetails command without checking the console
	 * version, and passes the log id string hex-encoded exactly as given.
	 */
	public List getStepListInfoResults(String lid, int buildId){
		
		StringBuffer postbuffer = new StringBuffer();
		postbuffer.append("&Command=" + String.valueOf(hexEncode("PluginListStepDetails")));//$NON-NLS-1$ //$NON-NLS-2$
		postbuffer.append("&LID=" + String.valueOf(hexEncode(lid))); //$NON-NLS-1$
		postbuffer.append("&BID=" + String.valueOf(hexEncode(Integer.toString(buildId))));//$NON-NLS-1$
		String result = postQuery(postbuffer.toString());
		
		if (repost){
			result = postQuery(postbuffer.toString());
			repost =false;
		}
		
		return processResponseRecords(result);
	}
	/**
	 * Returns a List of Hashtables representing BuildRecords
	 * @param pid
	 * @return List of BuildRecords
	 */
	public List getBuildByProject(int pid) {
		/*
		 * Query the console for the builds of the given project.
		 */
		StringBuffer postbuffer = new StringBuffer();
		// A non-empty console version selects PluginListBuilds with only the project id. Otherwise
		// the builds table is joined with the users table.
		String consoleVersion = getConsoleVersion();
		if(consoleVersion != null && !"".equals(consoleVersion)) { //$NON-NLS-1$
			postbuffer.append("&Command=" + String.valueOf(hexEncode("PluginListBuilds")));//$NON-NLS-1$ //$NON-NLS-2$
			postbuffer.append("&PID=" + String.valueOf(hexEncode(String.valueOf(pid)))); //$NON-NLS-1$
		} else {
			// The clause keeps the project's rows whose bf_process is 'B' and joins each build to
			// its user. The field list aliases the user name as bf_username, the key
			// getAllBuildRecords reads.
			String clause = "WHERE b.bf_process='B' AND b.bf_pid=" + pid + " AND b.bf_userid=u.bf_userid"; //$NON-NLS-1$ //$NON-NLS-2$
			String tableName = "bf_builds b, bf_users u"; //$NON-NLS-1$
			String fieldName = "b.*, u.bf_name as bf_username"; //$NON-NLS-1$
			postbuffer.append("&Command=" + String.valueOf(hexEncode("APIQueryRecords")));//$NON-NLS-1$ //$NON-NLS-2$
			postbuffer.append("&Table=" + String.valueOf(hexEncode(tableName))); //$NON-NLS-1$
			postbuffer.append("&Fields=" + String.valueOf(hexEncode(fieldName)));//$NON-NLS-1$
			postbuffer.append("&Clause=" + String.valueOf(hexEncode(clause)));//$NON-NLS-1$
		}
		String result = postQuery(postbuffer.toString());
		
		if (repost){
			result = postQuery(postbuffer.toString());
			repost =false;
		}
		
		return processResponseRecords(result);
	
	}
}
