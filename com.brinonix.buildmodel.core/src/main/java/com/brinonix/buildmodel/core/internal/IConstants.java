package com.brinonix.buildmodel.core.internal;

/**
 * These messages are resolved once, when the interface is first used; a missing key shows as the
 * key between '!' marks.
 */
public interface IConstants {
	
	/** Connect Error **/
	public static final String CONNECT_ERROR = Messages.getString("IConstants.Connect_Error"); //$NON-NLS-1$
	
	public static final String BAD_HOST_ENTRY = Messages.getString("IConstants.Bad_Host"); //$NON-NLS-1$

	public static final String BAD_URL = Messages.getString("IConstants.Bad_URL"); //$NON-NLS-1$	
	
	public static final String DEFAULT_AUTHENTICATION_ERROR = Messages.getString("IConstants.Auth_Error"); //$NON-NLS-1$
	
	public static final String DEFAULT_CLIENT_STRING = "EclipsePlugin"; //$NON-NLS-1$
		
	// timeouts in milliseconds limiting the blocking time of opening a connection and of reading
	public static final int CONNECT_TIMEOUT = 2000;
	public static final int READ_TIMEOUT = 10000;
	
	public static final String API_LOGOFF_CMD = "APILogOut"; //$NON-NLS-1$
	
	/**
	 * Single control characters, declared as char so text can be split on them directly.
	 */
	public static final char consoleDelim = 0x07;
	
	public static final char consoleLineDelim = 0x06;
	
	public static final String FALLBACK_VERSION = "3.8"; //$NON-NLS-1$
	
	public static final String API_URL_APPEND_STRING = "/api.php"; //$NON-NLS-1$
	
	public static final String SESSION_INVALID = "Unknown session id"; //$NON-NLS-1$
	
	public static final int MAX_RELOGIN_ATTEMPTS = 10;
}
