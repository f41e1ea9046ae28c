/*
 * String codes for a build's lifecycle state, matching the String status in IBuildRecord.
 */
package com.brinonix.buildmodel.core;

public interface IBuildStatus {

	public static String COMPLETE_STATE = "C";
	public static String WAIT_STATE = "W";
	public static String EMPTY_STATE = "";
	public static String RUNNING_STATE = "R";
	public static String ARCHIVED_STATE = "A";
	public static String LOCKED_STATE = "L";
}
