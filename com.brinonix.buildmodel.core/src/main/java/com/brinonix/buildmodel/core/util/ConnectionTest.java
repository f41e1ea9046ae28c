package com.brinonix.buildmodel.core.util;

import com.brinonix.buildmodel.core.internal.Console;
import com.brinonix.buildmodel.core.internal.IConnectable;
import com.brinonix.buildmodel.core.internal.IConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Checks that an HTTP server answers at the console's host within a read timeout.
 */
public class ConnectionTest implements IConstants {

	IConnectable conn = null;
	String server = "";
	int port = 80;
	
	public ConnectionTest(Console conn) {
		this.conn = conn;
	}

	/**
	 * tests connection to the connection's host via Http
	 * 
	 * @return false if reading the response timed out, true otherwise
	 */
	public boolean testHttpTimeout() throws UnknownHostException, IOException {
		// Sets server and port from the host string before the socket opens.
		transformHost(conn.getHost());
        // Make a connection to the server
        try (Socket socket = new Socket(server, port)) {
	        // Set read timeout to 2000 ms
	        socket.setSoTimeout(CONNECT_TIMEOUT);   
	        // Now send request via connection
	        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
	        BufferedReader in = new BufferedReader(
	                                new InputStreamReader(
	                                socket.getInputStream()));   
	        out.print("GET / HTTP/1.0\n\n");
	        out.flush();
	
	        // Read back the result...(whatever it is)
	        String line;
	        // The response is read to end of stream and thrown away. The 2000 ms limit applies to
	        // each read, not to the whole reply.
	        while ((line = in.readLine())!=null)
	        {
	        }
	        return true;
        } catch (SocketTimeoutException e) {
        	return false;
        }
	}

	private void transformHost(String host) {
		if (host == null || "".equals(host)) {
			server = "";
			return;
		}

		if (host.length() > 7 && "http://".equals(host.substring(0, 7))) {
			host = host.substring(7, host.length());
		}

		String[] hosts = host.split(":");

		server = hosts[0];

		if (hosts.length > 1 && !"".equals(hosts[1])) {
			try {
				port = Integer.parseInt(hosts[1].split("/")[0]);
			} catch (NumberFormatException nfe) {
				// use default
			}
		}
	}

}
