package com.brinonix.buildmodel.core.internal;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.eclipse.core.runtime.IStatus;

/**
 * Provides access to the BrinoNix BFAPI service.
 * 
 */

public class BrinoNixConnection implements IConstants {

	/**
	 * baseURL - specifies the target location of the BFAPI service.
	 */
	String baseURL = API_URL_APPEND_STRING;

	/**
	 * userName - the name of the current BrinoNix user.
	 */
	protected String userName = "";

	/**
	 * password - the password of the current BrinoNix user.
	 */
	protected String password = "";

	/**
	 * domain - used when the authentication type for BrinoNix is set to
	 * LDAP.
	 */
	protected String domain = "";

	/**
	 * host - the name of the BrinoNix applet server.
	 */
	protected String host = "";

	/**
	 * token - used for session management, the token must be optained first by
	 * authenticating with a user name and password. The token is passed for
	 * each subsequent call to the BFAPI service.
	 */
	protected String token = "";

	/**
	 * errorMessage - displays error messages encountered when authentication or
	 * retreiving the token.
	 */
	protected String errorMessage = "";

	/**
	 * infoMessage - provides information to the application.
	 */
	protected String infoMessage = "";

	String consoleVersion = "";

	boolean hasInfo = false;

	boolean hasError = false;

	boolean authError = false;

	boolean repost = false;

	/**
	 * Default Constructor.
	 */
	public BrinoNixConnection() {

	}

	/**
	 * A Full Constructor setting internal properties for the connection.
	 */
	public BrinoNixConnection(String userName, String password, String host) {
		super();
		this.userName = userName;
		this.password = password;
		this.host = host;
		domain = "";

	}

	/**
	 * A Full Constructor setting internal properties for the connection.
	 */
	public BrinoNixConnection(String userName, String password, String host,
			String domain) {

		this(userName, password, host);
		this.domain = domain;
	}

	/**
	 * Method postQuery - post the queryString to the given URL
	 * 
	 * @param queryString
	 * @return html response
	 */
	public String postQuery(String queryString) {

		return postQuery(getURL(), queryString);
	}

	/**
	 * Method postQuery - post the queryString to the given URL
	 * 
	 * @param queryString
	 * @param URL
	 * @return html response
	 */
	public String postQuery(String URL, String queryString) {

		StringBuffer result = new StringBuffer();
		hasInfo = false;
		hasError = false;
		authError = false;
		errorMessage = "";

		Log.trace("Content to POST:\n"
				+ "\turl : "
				+ URL
				+ "\n\tcontent ["
				+ queryString
				+ "]\n\ttoken ["
				+ (token == null ? "" : token)
				+ "]\n",
				this.getClass().getName());

		String content;
		URL url;
		HttpURLConnection con = null;
		/*
		 * Check for a Token. Do not include token prefix when no token has been
		 * populated
		 */
		if ("".equals(token) || token == null) {
			content = queryString + "&Client=" + String.valueOf(hexEncode(DEFAULT_CLIENT_STRING));
		} else {
			content = queryString + "&token=" + token + "&Client="
					+ String.valueOf(hexEncode(DEFAULT_CLIENT_STRING));
		}

		try {

			url = new URL(URL);
			HttpURLConnection.setFollowRedirects(true);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			/*
			 * POST the request
			 */
			OutputStream os = con.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			osw.write(content);
			osw.flush();
			os.close();

			/*
			 * Get the results from the POST
			 */
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String buff = null;
			int offset = 0;
			String[] temp = null;
			Log.trace("Results from Post: ", this.getClass().getName());

			while ((buff = reader.readLine()) != null) {

				boolean isContinuation = buff.indexOf("=") == -1;

				Log.trace("*** " + buff, this.getClass().getName());

				// -1 keeps an empty value, so "_error=" still has a value to read
				temp = buff.split("=", -1);

				if ("_error".equals(temp[offset])) {
					Log
							.trace("\n\n!!!! ERROR : " + buff + "\n\n", this
									.getClass().getName());
				}

				result.append(temp[offset]);

				if (temp.length > 1) {

					if (!"_token".equals(temp[offset])) {
						try {
							result.append("=");
							for (int j = 1; j < temp.length; j++) {
								char[] c = temp[j].toCharArray();
								result.append(hexDecode(c));

								if (j < temp.length - 1) {
									result.append("=");
								}
							}
							result.append("\n");

						} catch (DecoderException de) {
							Log
									.errorLogMessage(
											Messages
													.getString("BrinoNixConnection.MESSAGE_DECODE_ERROR")
													+ de.getMessage(),
											IStatus.ERROR,
											this.getClass().getName(),
											CorePlugin
													.getDefault()
													.getBundle()
													.getSymbolicName());
							setErrorMessage(Messages
									.getString("BrinoNixConnection.MESSAGE_DECODE_ERROR_CONS")
									+ temp[1] + "]");
						}
					} else {
						result.append("=" + temp[offset + 1] + "\n");
						if ("".equals(temp[offset + 1]))
							authError = true;
						token = temp[offset + 1];
					}
				} else {
					if (temp[offset].length() > 0) {
						if (isContinuation)
							result.append("\n");
						else
							result.append("=" + "\n");
					}
				}

				if ("_error".equals(temp[offset])) {

					/*
					 * flag the error and log the message
					 */
					authError = true;
					hasError = true;
                    String msg = "";
					try {
						msg = hexDecode(temp[offset + 1].toCharArray());
						Log.trace("\tServer Error : " + msg + "\n", this
								.getClass().getName());
						setErrorMessage(msg);
					} catch (Exception e) {
						setErrorMessage((temp[offset + 1]));
					}

					/*
					 * check for an invalid session id error being returned
					 */
					if (SESSION_INVALID.equals(msg)) {
						Log.trace("\tINVALID SESSION : marked for repost\n",
								this.getClass().getName());
						String errMsg = Messages
								.getString("BrinoNixConnection.SERVER_AUTH_ERROR");
						if (hasError) {
							errMsg = getErrorMessage();
						}
						errMsg = Messages
								.getString("BrinoNixConnection.COMMUNICATIONS_ERROR")
								+ errMsg;
						setErrorMessage(errMsg);
						try {
							token = null;
							this.authenticate();
							// the new login clears the flags, but this request failed: it stays an
							// error until the caller sends it again
							setErrorMessage(errMsg);
						} catch (BrinoNixException be) {
							hasError = true;
							authError = true;
						}
						repost = true;
					}

					Log.trace("\tCommunications Error : " + getErrorMessage(),
							this.getClass().getName());
					Log
							.trace("\tResults : " + result, this.getClass()
									.getName());

				}
				
				/*
				 * check for SQL errors while processing commands
				 */
				if ("SQL_ERROR".equals(temp[offset])) {
					hasError = true;
					try {
						setErrorMessage(hexDecode(temp[offset + 1]
								.toCharArray()));
					} catch (Exception e) {
						setErrorMessage((temp[offset + 1]));
					}

					Log.trace("\tSQL Error : " + getErrorMessage(), this
							.getClass().getName());
					Log.trace("\tResults: " + result, this.getClass()
							.getName());

				}

				/*
				 * check for informational messages while processing commands
				 */
				if ("_info".equals(temp[offset])) {
					hasInfo = true;
					setInfoMessage(temp[offset + 1]);
					Log.trace("\tINFO : " + temp[offset + 1], this.getClass()
							.getName());
				}

				/*
				 * check for the installed version of the BrinoNix Console
				 * application
				 */
				if ("_version".equals(temp[offset])) {
					try {
						String msg = hexDecode(temp[offset + 1].toCharArray());
						setConsoleVersion(msg);
						Log.trace("\tVersion : " + msg, this.getClass()
								.getName());
					} catch (DecoderException e) {
						setErrorMessage((temp[offset + 1]));
					}
				}

			} // end of while

			/*
			 * check for authents problems
			 */

			if (authError || token == null || "".equals(token)) {
				String errMsg = Messages
						.getString("BrinoNixConnection.SERVER_AUTH_ERROR");
				if (hasError) {
					errMsg = getErrorMessage();
				}
				setErrorMessage(Messages
						.getString("BrinoNixConnection.COMMUNICATIONS_ERROR")
						+ errMsg);
			}

			is.close();
			os.close();
			con.disconnect();

		} catch (java.net.MalformedURLException me) {
			Log
					.errorLogMessage(
							Messages
									.getString("BrinoNixConnection.BAD_URL_ERROR")
									+ URL + "\nError: " + me.getMessage(),
							IStatus.ERROR,
							this.getClass().getName(),
							CorePlugin.getDefault().getBundle().getSymbolicName());
			authError = true;
			setErrorMessage(IConstants.BAD_URL + "  " + me.getMessage());
		} catch (java.io.IOException ie) {
			Log
					.errorLogMessage(
							Messages
									.getString("BrinoNixConnection.IO_ERROR_MESSAGE")
									+ ie.getMessage(),
							IStatus.ERROR,
							this.getClass().getName(),
							CorePlugin.getDefault().getBundle().getSymbolicName());
			authError = true;
			setErrorMessage(IConstants.CONNECT_ERROR + "  " + ie.getMessage());
		} catch (java.lang.IllegalArgumentException ia) {
			Log
					.errorLogMessage(
							Messages
									.getString("BrinoNixConnection.UNAVAILABLE_HOST_ERROR")
									+ ia.getMessage(),
							IStatus.ERROR,
							this.getClass().getName(),
							CorePlugin.getDefault().getBundle().getSymbolicName());
			setErrorMessage(IConstants.BAD_HOST_ENTRY + "  " + ia.getMessage());
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result.toString();

	}

	/**
	 * Authenticates with password and userName returning a Boolean indicating
	 * success.
	 * 
	 * @return <b>true </b> - authentication success<br><b>false </b> -
	 *         authentication failure
	 * @throws BrinoNixAuthenticationException -
	 *             exception contains the error message returned by the
	 *             BrinoNix applet server during authentication.
	 */
	public boolean authenticate() throws BrinoNixException {

		boolean isAuthenticated = false;

		authError = false;

		StringBuffer queryString = new StringBuffer();

		if (!"".equals(domain)) {
			queryString.append("&domain=" + String.valueOf(hexEncode(domain)));
		}
		queryString.append("&login=" + String.valueOf(hexEncode(userName)));
		queryString.append("&password=" + String.valueOf(hexEncode(password)));

		if (host != null) {
			;
		} else {
			throw new BrinoNixAuthenticationException(
					Messages
							.getString("BrinoNixConnection.UNDEFINED_HOST_ERROR"));

		}

		String result = postQuery(getURL(), queryString.toString());

		Log.trace("results from Auth is : " + result, this.getClass()
				.getName());
		String[] eachLine = result.split("\n");
		int offset = 0;
		for (int i = 0; i < eachLine.length; i++) {
			if (eachLine[i].indexOf("=") != -1) {
				String[] temp = eachLine[i].split("=");
				if (temp.length > 0) {
					if (("_token").equals(temp[offset])) {
						if (temp.length > offset + 1) {
							Log.trace("Token found in auth results ["
									+ temp[offset + 1] + "]\n", this
									.getClass().getName());
							token = temp[offset + 1];
							isAuthenticated = true;
						} else {
							token = null;
							isAuthenticated = false;
						}

					}
				}
			}
		}

		if (authError) {
			String e = getErrorMessage();
			if (e == null || "".equals(e))
				e = new String(IConstants.DEFAULT_AUTHENTICATION_ERROR);
			throw new BrinoNixAuthenticationException(e);
		} else if (hasError) {
			throw new BrinoNixException(getErrorMessage());
		} else {
			return isAuthenticated;
		}

	}

	/**
	 * Authenticates with the given password, user name server and return a
	 * boolean indicating success
	 * 
	 * @return <b>true </b> - authentication success<br><b>false </b> -
	 *         authentication failure
	 * @throws BrinoNixAuthenticationException -
	 *             exception contains the error message returned by the
	 *             BrinoNix applet server during authentication.
	 */
	public boolean authenticate(String username, String passwd, String server)
			throws BrinoNixException {

		setUserName(username);
		setPassword(passwd);
		setHost(server);

		return authenticate();
	}

	/**
	 * Authenticates with the given password, user name server and return a
	 * boolean indicating success
	 * 
	 * @return <b>true </b> - authentication success<br><b>false </b> -
	 *         authentication failure
	 * @throws BrinoNixAuthenticationException -
	 *             exception contains the error message returned by the
	 *             BrinoNix applet server during authentication.
	 */
	public boolean authenticate(String username, String passwd, String server,
			String ldapDom) throws BrinoNixException {

		setUserName(username);
		setPassword(passwd);
		setHost(server);
		setDomain(ldapDom);

		return authenticate();
	}

	/**
	 * Logs Off the user session and returns a boolean indicating success.
	 * 
	 * @return <b>true </b> - logout was successful. <b>false </b> -
	 *         authentication failure
	 */
	public boolean logOff() {
		if ((token != null) && ("".equals(token) == false)) {
			StringBuffer queryString = new StringBuffer();
			queryString.append("&Command=" + String.valueOf(hexEncode(API_LOGOFF_CMD)));
			postQuery(queryString.toString());
			token = "";
			if (hasError)
				return false;
			else
				return true;
		} else {
			return true;
		}

	}

	/*
	 * processResponseRecords - takes a string of data in the form of
	 * "key=value\n" and converts the data into a list of Hashtables, one per
	 * "_record" entry. Lines without a "=" are appended to the value of the
	 * previous key.
	 * 
	 * Data sample: [_status=SUCCESS]\n[_record=0]\n
	 * [bf_stepusageid=3] \n [bf_stepname=eMessage 4c Build and File Move]\n
	 * [bf_stepdesc=]\n [bf_starttime=4/11/05 4:11:06 AM]\n
	 * [bf_duration=2:1:43]\n [bf_result1=A]\n [bf_file=]\n [bf_line=]\n
	 * [_record=1]\n [bf_stepusageid=4]\n [bf_stepname=eMessage Staging
	 * Checkin]\n [bf_step desc=]\n [bf_starttime=4/11/05 4:13:30 AM]\n
	 * [bf_duration=0:0:1]\n [bf_result1=]\n [bf_file=]\n [bf_line=]\n
	 * 
	 * @param records _record
	 *            String containing the BFAPI records
	 * @return List of HashTables holding the _record data
	 */
	public List processResponseRecords(String records) {

		ArrayList rv = null;
		Hashtable lastEntry = null;
		String lastKey = "";

		if (records == null) {
			return null;
		}

		rv = new ArrayList();
		lastEntry = new Hashtable();
		Log.trace("received response record of [" + records.length()
				+ "] size", this.getClass().getName());

		String[] entries = records.split("\n");
		int offset = 0;
		for (int i = 0; i < entries.length; i++) {
			StringBuffer key;
			StringBuffer value;

			boolean isContinuation = false;

			value = new StringBuffer();
			key = new StringBuffer();

			/*
			 * check for data continuation from line to line
			 */
			if (entries[i].indexOf("=") != -1) {
				String[] temp = entries[i].split("=");
				for (int j = 0; j < temp.length; j++) {
					if (j < offset + 1) {
						key.append(temp[j]);
						lastKey = temp[j];
					} else {
						value.append(temp[j]);
						if ((!isContinuation) && j < temp.length - 1)
							value.append("=");
					}
				}
			} else {
				isContinuation = true;
				Log.trace("Data Continuation for [" + lastKey + "]\n", this
						.getClass().getName());
				key.append(lastKey);
				value.append(entries[i]);
			}

			if (("_record").equals(key.toString())) {
				rv.add(lastEntry);
				lastEntry = new Hashtable();
			} else {
				if (isContinuation) {
					String existingValue = (String) lastEntry.get(key
							.toString());
					String appendedValue = existingValue
							+ System.getProperty("line.separator")
							+ value.toString();
					lastEntry.put(key.toString(), appendedValue);
				} else {
					lastEntry.put(key.toString(), value.toString());
				}
			}

		}

		rv.add(lastEntry);

		return rv;
	}

	/**
	 * getUrl - Returns a String representation of the URL for the BrinoNix
	 * API service.
	 * 
	 * @return URL
	 */
	public String getURL() {

		String httpStr = "http://";

		if (host == null) {
			Log.errorLogMessage(
					Messages.getString("BrinoNixConnection.NULL_HOST_ERROR"),
					IStatus.WARNING, this.getClass().getName(), CorePlugin
							.getDefault().getBundle().getSymbolicName());
			return null;
		}
		if (host.length() > httpStr.length()) {
			String index = host.substring(0, httpStr.length());
			if (httpStr.equals(index)) {
				return new StringBuffer().append(host).append(baseURL)
						.toString();
			}
		}

		return new StringBuffer().append(httpStr).append(host).append(baseURL)
				.toString();
	}

	/**
	 * getUrl - Returns a String representation of the URL for the BrinoNix
	 * API service including the host and URL provided by the passed values.
	 * 
	 * @param hostName
	 *            String representing a hostname for a BrinoNix applet server
	 * @param baseUrl
	 *            String representing the BFAPI context server
	 * 
	 * @return URL
	 */
	public String getURL(String hostName, String baseUrl) {

		setHost(hostName);
		setBaseURL(baseUrl);
		return getURL();
	}

	/**
	 * getUrl - Returns a String representation of the URL for the BrinoNix
	 * API service including the host and URL provided by the passed String.
	 * 
	 * @param hostName
	 *            String representing a hostname for a BrinoNix applet server
	 * 
	 * @return URL
	 */
	public String getURL(String hostName) {

		setHost(hostName);
		return getURL();
	}

	/**
	 * decodeString - decodes the passed hexadecimal string. When decoding
	 * fails the error message is set and an empty String is returned.
	 * 
	 * @param str
	 *            hexadecimal String received from the BFAPI service
	 * @return String decoded String
	 */
	public String decodeString(String str) {
		String rv = "";
		try {
			char[] c = str.toCharArray();
			rv = hexDecode(c);
		} catch (DecoderException de) {
			Log
					.errorLogMessage(
							Messages
									.getString("BrinoNixConnection.TOKEN_DECODE_ERROR")
									+ de.getMessage(),
							IStatus.ERROR, this.getClass().getName(),
							CorePlugin.getDefault().getBundle()
									.getSymbolicName());
			setErrorMessage(Messages
					.getString("BrinoNixConnection.TOKEN_DECODE_ERROR_CONS")
					+ token + "]");
		}

		return rv;
	}

	/*
	 * hexDecode - uses the Apache Commons Hex.decode to convert the encoded
	 * hexadecimal string into a UTF-8 String.
	 * 
	 * @param c The charArray to decode @return the decoded String
	 */
	public static String hexDecode(char[] c) throws DecoderException {

		String rv = "";
		try {
			rv = new String(Hex.decodeHex(c), "UTF-8");
		} catch (java.io.UnsupportedEncodingException ue) {
			throw new DecoderException("Unsupported Encoding: UTF-8");
		}

		return rv;

	}

	/*
	 * hexEncode - uses the Apache Commons Hex.encode to convert the string into
	 * an encoded hexadecimal string.
	 * 
	 * @param str The string to encode @return the encoded char[]
	 */
	public static char[] hexEncode(String str) {

		char[] rv = null;
		try {
			rv = Hex.encodeHex(str.getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException ue) {
		}

		return rv;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String fileName) {
		baseURL = fileName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		Log.trace("Setting token to [" + (token == null ? "" : token) + "]",
				this.getClass().getName());
		this.token = token;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String user) {
		this.userName = user;
	}

	/**
	 * @return Returns the hasError.
	 */
	public boolean isHasError() {
		return hasError;
	}

	/**
	 * @param hasError
	 *            The hasError to set.
	 */
	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	/**
	 * @return Returns the errorMessage.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            The errorMessage to set.
	 */
	public void setErrorMessage(String errorMessage) {
		if ("".equals(errorMessage)) {
			hasError = false;
			this.errorMessage = "";
			return;
		}
		hasError = true;
		this.errorMessage = errorMessage;
	}

	/**
	 * @return Returns the infoMessage.
	 */
	public String getInfoMessage() {
		return infoMessage;
	}

	/**
	 * @param infoMessage
	 *            The infoMessage to set.
	 */
	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	/**
	 * @return Returns the authError.
	 */
	public boolean isAuthError() {
		return authError;
	}

	/**
	 * @param authError
	 *            The authError to set.
	 */
	public void setAuthError(boolean authError) {
		this.authError = authError;
	}

	/**
	 * @return Returns the domain.
	 */
	public String getDomain() {
		return this.domain;
	}

	/**
	 * @param domain
	 *            The domain to set.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getConsoleVersion() {
		return consoleVersion;
	}

	public void setConsoleVersion(String consoleVersion) {
		this.consoleVersion = consoleVersion;
	}

}
