package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extension of BrinoNixConnection to allow for custom methods to be added to
 * the BrinoNixConnection functionality 
 *
 */
public class Projects extends BrinoNixConnection {
	
	HttpURLConnection httpClient = null;
	
	/**
	 * Starts with a space so it can be appended right after a WHERE clause.
	 */
	String orderName = " ORDER BY bf_description"; //$NON-NLS-1$
	
	/**
	 * Method returns a list of all the projects in the Plugin and their associated platforms
	 * @return
	 */
	public List listProjects(){
		// All projects with a non-empty platform, ordered by description.
		return listProjects("", new StringBuffer("WHERE bf_platform != '' ").append(orderName).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	

	/**
	 * Method to return all platforms associated with the specified
	 * Project ID
	 * @param projectId
	 * @return
	 */
	public List listProjects(int projectId){
		return listProjects("ID", new StringBuffer("WHERE bf_pid='").append(projectId).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Method to return all platfors associated with the specified 
	 * project title
	 * @param projectTitle
	 * @return
	 */
	public List listProjects(String projectTitle){
		// quotes in the title are doubled so they stay inside the string literal of the clause
		String escapedTitle = projectTitle == null ? null : projectTitle.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
		return listProjects("TITLE", new StringBuffer("WHERE bf_description='").append(escapedTitle).append("'").toString());		 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Method to query the console for a list of projects and their corresponding
	 * platforms
	 * @param key Kind of lookup
	 * @param criteria Clause used when the console version is unknown
	 * @return
	 */
	public List listProjects(String key, String criteria){
		// With a known console version, only PluginListProjects is sent and the criteria are not
		// used. Otherwise a generic query on bf_projects takes the criteria as its clause.
		String resp;
		StringBuffer sbCmd = new StringBuffer();		
		String version = getConsoleVersion();
		// if the version is set and is not empty only then append the command
		// to emphasize that the project migration is being done
		if (version != null && !"".equals(version)) { //$NON-NLS-1$
			Log.trace(new StringBuffer("Newer method called for listProjects since version is [").append(version).append("]").toString(), getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
			// Each parameter value is hex-encoded; the parameter names stay literal.
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("PluginListProjects")).toString()); //$NON-NLS-1$ //$NON-NLS-2$			
		} else {
			Log.trace("*** Older method called since version is not obtained\n", getClass().getName()); //$NON-NLS-1$
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("APIQueryRecords")).toString());				 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Table=").append(hexEncode("bf_projects")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Fields=").append(hexEncode("*")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Clause=").append(hexEncode(criteria)).toString()); //$NON-NLS-1$
		}
		resp = postQuery(sbCmd.toString());		
		// If repost is set after the first post, the same command is sent exactly once more and
		// the flag is cleared.
		if (repost){
			resp = postQuery(sbCmd.toString());
			repost = false;
		}

		Log.trace(new StringBuffer("Pre-processed response from listProjects :\n[").append(resp) //$NON-NLS-1$ //$NON-NLS-2$
					.append("]\nError Message [").append(getErrorMessage()).append("]\nInfo Message [").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					getInfoMessage()).append("]\n").toString(), getClass().getName()); //$NON-NLS-1$
		return processResponseRecords(resp);
	}
		
	/**
	 * Launch a quick build.  This assumes there are no environment variables to be pushed to the 
	 * Web Console, and Console will fire off a job with the default values
	 * @param projectId
	 * @return
	 */
	public int executeQuickBuild(int projectId){
		StringBuffer sbCmd = new StringBuffer();
		int buildId = 0;

		//update the URL
		sbCmd.append(new StringBuffer("&Command=").append(hexEncode("FireBuild")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$

		sbCmd.append(new StringBuffer("&Project=").append(hexEncode(String.valueOf(projectId))).toString());	 //$NON-NLS-1$ //$NON-NLS-2$

		String resp = postQuery(sbCmd.toString());
		if (repost) {
			resp = postQuery(sbCmd.toString());
			repost = false;
		}

		ArrayList respReq = (ArrayList)processResponseRecords(resp);
		// Group 2 of the bundle pattern must capture the build number. If several "_info" entries
		// match, the last one read wins.
		Matcher m = Pattern.compile(Messages.getString("Projects.BUILD_ID_LOOKUP_STRING")).matcher(""); //$NON-NLS-1$ //$NON-NLS-2$
		// this is how we obtain the job id meaning 'bf_uid' which has the format of 'projectId-buildId'
		for(int i = 0; i < respReq.size(); i++)	{
			Hashtable record = (Hashtable)respReq.get(i);
			Set entrySet = record.keySet();
			Iterator resultIter = entrySet.iterator();
				        
			while (resultIter.hasNext()){
				String key = (String) resultIter.next();
				String val = (String) record.get(key);
				if ("_info".equals(key)){ //$NON-NLS-1$
					m.reset(val);
					if (m.find()){
				        buildId = Integer.parseInt(m.group(2));
					}
				}
			}
		}
		// Checked after parsing, so an error returns -1 even when an id was found.
		if (isHasError()){
			return -1;
		}		
		return buildId;
	}

	/**
	 * Query the console for all steps of the specified project
	 * @param projId
	 * @return
	 */
	public List listSteps(int projId){
	    StringBuffer sbCmd = new StringBuffer();
	    String version = getConsoleVersion();
		// The newer command takes the project id as PID; the older query orders steps by bf_sid.
		if (version != null && !"".equals(version)) { //$NON-NLS-1$
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("PluginListSteps")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&PID=").append(hexEncode(String.valueOf(projId))).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			// The id is an int, so it goes into the clause unquoted.
			String whereClause = new StringBuffer("where bf_pid=").append(projId).append( //$NON-NLS-1$
					" order by bf_sid").toString();		 //$NON-NLS-1$
			//update the URL
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("APIQueryRecords")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Table=").append(hexEncode("bf_steps")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Fields=").append(hexEncode("*")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Clause=").append(hexEncode(whereClause)).toString());			 //$NON-NLS-1$
		}
		String resp = postQuery(sbCmd.toString());
		if (repost) {
			resp = postQuery(sbCmd.toString());
			repost = false;
		}
		return processResponseRecords(resp);
	}
	
	/**
	 * Query the console for all Environment Variables properties of the
	 * specified project
	 * @param projId
	 * @return
	 */
	public List listProjectEnvironment(int projId){
    	StringBuffer sbCmd = new StringBuffer();
    	String version = getConsoleVersion();
		if (version != null && !"".equals(version)) { //$NON-NLS-1$
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("PluginListProjEnv")).toString()); //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&PID=").append(hexEncode(String.valueOf(projId))).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			String whereClause = new StringBuffer("WHERE p.bf_eid=e.bf_bid AND p.bf_pid=").append(projId).append( //$NON-NLS-1$
					" order by bf_eid").toString(); //$NON-NLS-1$
			//update the URL
			sbCmd.append(new StringBuffer("&Command=").append(hexEncode("APIQueryRecords")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			// Joins each project row to its environment rows through bf_eid = bf_bid.
			sbCmd.append(new StringBuffer("&Table=").append(hexEncode("bf_projects p, bf_evn e")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Fields=").append(hexEncode("e.bf_eid, e.bf_level, e.bf_param, e.bf_value, e.bf_action, e.bf_mode")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$
			sbCmd.append(new StringBuffer("&Clause=").append(hexEncode(whereClause)).toString());			 //$NON-NLS-1$
		}
		String resp = postQuery(sbCmd.toString());
		if (repost) {
			resp = postQuery(sbCmd.toString());
			repost = false;
		}
		return processResponseRecords(resp);
}
	/**
	 * Method to be called again to launch specific build with 
	 * environment information
	 * @param projectId
	 * @param params
	 * @return
	 */
	public int executeBuild(int projectId, EnvironmentGroup params){

		 StringBuffer sbCmd = new StringBuffer();
		 int buildId = 0;
		 Log.trace("***** FIRING BUILD OFF ******", getClass().getName()); //$NON-NLS-1$

		 //update the URL
		 sbCmd.append(new StringBuffer("&Command=").append(hexEncode("FireBuild")).toString());	 //$NON-NLS-1$ //$NON-NLS-2$

		 sbCmd.append(new StringBuffer("&Project=").append(hexEncode(String.valueOf(projectId))).toString());	 //$NON-NLS-1$ //$NON-NLS-2$


		 //Check environment parameters for anything to add
		 List envArr = params.getList();
		 // An empty list sends no AddEnv, so the console uses its default values.
		 if (envArr.size() > 0 ) {
			 StringBuffer sbEnv = new StringBuffer();
			 sbCmd.append("&AddEnv=");			 //$NON-NLS-1$
			 Environment env;
			 for (int i=0; i < envArr.size(); i++){
				 env = (Environment)envArr.get(i);
				 // One line per entry, "<action>:<name>:<choice>\n", and the whole block is
				 // hex-encoded once after the loop.
				 sbEnv.append(new StringBuffer(String.valueOf(env.getAction())).append(":").append(env.getName()).append(":") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						 .append(env.getChoice()).append("\n").toString()); //$NON-NLS-1$
			 }
			 Log.trace(new StringBuffer("Environment Block For requested build : ").append(sbEnv.toString()).toString(), getClass().getName()); //$NON-NLS-1$
			 sbCmd.append(hexEncode(sbEnv.toString()));
		 }

		 String resp = postQuery(sbCmd.toString());
		 if (repost) {
			 resp = postQuery(sbCmd.toString());
			 repost = false;
		 }

		 ArrayList respReq = (ArrayList)processResponseRecords(resp);
		 Matcher m = Pattern.compile(Messages.getString("Projects.BUILD_ID_LOOKUP_STRING")).matcher(""); //$NON-NLS-1$ //$NON-NLS-2$
		 // this is how we obtain the job id meaning 'bf_uid' which has the format of 'projectId-buildId'
		 for(int i = 0; i < respReq.size(); i++){
			 Hashtable record = (Hashtable)respReq.get(i);
			 Set entrySet = record.keySet();
			 Iterator resultIter = entrySet.iterator();

			 while (resultIter.hasNext()){
				 String key = (String) resultIter.next();
				 String val = (String) record.get(key);
				 if ("_info".equals(key)){ //$NON-NLS-1$
					 m.reset(val);
					 if (m.find()){
						 buildId = Integer.parseInt(m.group(2));
					 }
				 }
			 }
		 }
		 if (isHasError()){
			 return -1;
		 }
		 return buildId;
	 }
}
