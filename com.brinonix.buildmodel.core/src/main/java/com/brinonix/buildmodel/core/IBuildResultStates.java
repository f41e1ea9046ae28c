/*
 * Single-character build result codes, implicitly final as interface fields.
 */
package com.brinonix.buildmodel.core;

public interface IBuildResultStates{

	public static char PASS_RESULT = 'P';
	public static char FAIL_RESULT = 'F';
	public static char STOP_RESULT = 'B';
	public static char QUEUED_RESULT = 'Q';
	public static char RUNNING_RESULT = 'R';
	public static char FILTER_WARN_RESULT = 'N';
	public static char SKIP_RESULT = 'S';
	public static char WARN_RESULT = 'W';
	/**
	 * Uses a space character to mark an absent result.
	 */
	public static char NO_RESULT = ' ';
}
