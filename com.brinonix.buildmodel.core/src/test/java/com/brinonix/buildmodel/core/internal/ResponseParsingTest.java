/*
 * Tests how the server's key=value response is parsed into one Hashtable per record, and that an
 * error reply marks the connection as failed.
 */
package com.brinonix.buildmodel.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class ResponseParsingTest {

	@Test
	public void recordsFollowTheHeaderAndKeepContinuationsAndEquals() {
		String nl = System.getProperty("line.separator");
		// Lines before the first _record form a header record. A line without '=' continues the
		// previous value, joined by the platform line separator, and only the first '=' splits key
		// from value.
		List records = new BrinoNixConnection().processResponseRecords(
				"_status=OK\n_record=0\nbf_pid=1\nbf_description=Web\n_record=1\nbf_pid=2\nbf_message=first\nsecond\nbf_value=a=b=c\n");
		assertEquals(3, records.size());
		assertEquals("OK", ((Hashtable)records.get(0)).get("_status"));
		assertEquals("Web", ((Hashtable)records.get(1)).get("bf_description"));
		Hashtable last = (Hashtable)records.get(2);
		assertEquals("first" + nl + "second", last.get("bf_message"));
		assertEquals("a=b=c", last.get("bf_value"));
	}

	@Test
	public void anErrorWithAnEmptyMessageIsStillAnError() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is then passed on as the host.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api.php", exchange -> {
			byte[] reply = "_error=\n".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			BrinoNixConnection connection = new BrinoNixConnection();
			connection.setHost("localhost:" + server.getAddress().getPort());
			// The command name is sent hex-encoded in the query.
			connection.postQuery("&Command=" + String.valueOf(BrinoNixConnection.hexEncode("APILogOut")));
			assertTrue(connection.isHasError());
		} finally {
			server.stop(0);
		}
	}
}
