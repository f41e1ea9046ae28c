/*
 * Serves one HTTP request per connection, each on its own daemon thread: serve reads the request
 * line and headers, then a Content-Length or chunked body, and hands a POST body to handleForm
 * (hex-encoded form fields) or handleMultipart (a file upload); every request that is handled
 * without an exception gets a 200 reply whose text/plain body is made of key=value lines. A login
 * stores a random token in sessions, and every later command must present that token. After the
 * seed script runs, all queries and inserts go through the synchronized rows and update methods on
 * one in-memory H2 connection. addBuild turns a fired build or an upload into rows of bf_builds,
 * bf_results and bf_logs.
 */
package com.brinonix.stub;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A stand-in for the BrinoNix console, the build server that commands other machines. It is not
 * that server: it answers the requests the client plug-ins send to http://HOST/api.php, from an
 * embedded H2 database seeded by console-seed.sql, and runs no build. New builds are recorded as
 * waiting, with step results and log lines that show what was sent.
 *
 * Usage: java -jar brinonix-console-stub.jar [port] [upload-dir]   (listens on loopback only)
 */
public class ConsoleStub {

	static final String VERSION = "7.0";
	static final String UNKNOWN_SESSION = "Unknown session id";

	private final Connection db;
	private final File uploadDir;
	/** session token text to user name */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket server;

	public ConsoleStub(File uploadDir) throws SQLException {
		this.uploadDir = uploadDir;
		db = DriverManager.getConnection("jdbc:h2:mem:brinonix" + random.nextInt(Integer.MAX_VALUE) + ";DB_CLOSE_DELAY=-1");
		try (Statement st = db.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/console-seed.sql'");
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File uploads = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/brinonix-stub-uploads");
		ConsoleStub stub = new ConsoleStub(uploads);
		stub.start(port);
		System.out.println("BrinoNix console stand-in on http://localhost:" + stub.getPort() + "/api.php (user admin, password admin)");
	}

	/** Listens on loopback; port 0 takes a free port. */
	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> serve(socket));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "console-stub");
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	// ---- HTTP ----

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				return;
			}
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			String reply;
			if (requestLine.startsWith("POST")) {
				byte[] body = readBody(in, headers);
				String type = headers.getOrDefault("content-type", "");
				reply = type.startsWith("multipart/form-data") ? handleMultipart(body, type) : handleForm(new String(body, StandardCharsets.UTF_8));
			} else {
				// the client's connection check: a bare GET that only needs an answer and a close
				reply = "BrinoNix console stand-in\n";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + bytes.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size = chunkSize(readLine(in)); size > 0; size = chunkSize(readLine(in))) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			while (!readLine(in).isEmpty()) {
				// trailer
			}
		} else if (headers.containsKey("content-length")) {
			body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return body.toByteArray();
	}

	private static int chunkSize(String line) {
		return Integer.parseInt(line.split(";")[0].trim(), 16);
	}

	// ---- requests ----

	/** "&Name=HEX&..." : every value hex, the token as the hex this stand-in gave at login. */
	String handleForm(String body) throws SQLException {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		Reply reply = new Reply(true);
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				e.setValue(unhex(e.getValue()));
			}
		} catch (IllegalArgumentException e) {
			return reply.put("_error", "Bad parameter encoding: " + e.getMessage()).toString();
		}
		String command = params.get("Command");
		if (command == null) {
			return login(params, reply);
		}
		String token = params.get("token");
		String user = token == null ? null : sessions.get(token);
		if (user == null) {
			return reply.put("_error", UNKNOWN_SESSION).toString();
		}
		switch (command) {
		case "APILogOut":
			sessions.remove(token);
			return reply.toString();
		case "PluginListProjects":
			return query(reply, "SELECT bf_pid, bf_description FROM bf_projects WHERE bf_platform <> '' ORDER BY bf_description");
		case "PluginListSteps":
			return query(reply, "SELECT bf_sid, bf_uid, bf_description FROM bf_steps WHERE bf_pid = ? ORDER BY bf_sid", params.get("PID"));
		case "PluginListProjEnv":
			return query(reply, "SELECT e.bf_eid, e.bf_param, e.bf_value, e.bf_action, e.bf_mode FROM bf_projects p JOIN bf_evn e ON e.bf_bid = p.bf_eid WHERE p.bf_pid = ? ORDER BY e.bf_eid", params.get("PID"));
		case "PluginListBuilds":
			return query(reply, "SELECT b.bf_bid, b.bf_pid, b.bf_tag, b.bf_state, u.bf_name AS bf_username, b.bf_result FROM bf_builds b JOIN bf_users u ON u.bf_userid = b.bf_userid WHERE b.bf_pid = ? ORDER BY b.bf_bid", params.get("PID"));
		case "PluginListStepStatus":
			return query(reply, "SELECT bf_bid, bf_sid, bf_description, bf_result, bf_lid FROM bf_results WHERE bf_bid = ? ORDER BY bf_sid", params.get("BID"));
		case "PluginListStepDetails":
			return query(reply, "SELECT bf_message, bf_type, bf_lid FROM bf_logs WHERE bf_lid = ? AND bf_bid = ? ORDER BY bf_line", params.get("LID"), params.get("BID"));
		case "APIQueryRecords":
			// the client's generic query for consoles without a version: the SQL pieces it sends
			return query(reply, "SELECT " + params.get("Fields") + " FROM " + params.get("Table") + " " + params.getOrDefault("Clause", ""));
		case "FireBuild":
			return fireBuild(reply, user, params.get("Project"), params.get("AddEnv"));
		default:
			return reply.put("_error", "Unknown command " + command).toString();
		}
	}

	private String login(Map<String, String> params, Reply reply) throws SQLException {
		List<Map<String, String>> users = rows("SELECT bf_name FROM bf_users WHERE bf_name = ? AND bf_password = ?", params.get("login"), params.get("password"));
		if (users.isEmpty()) {
			return reply.put("_error", "Login failed for user " + params.get("login")).putRaw("_token", "").toString();
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(token, params.get("login"));
		return reply.putRaw("_token", hex(token)).put("_version", VERSION).toString();
	}

	private String query(Reply reply, String sql, String... values) {
		try {
			List<Map<String, String>> rows = rows(sql, values);
			for (int i = 0; i < rows.size(); i++) {
				reply.put("_record", String.valueOf(i));
				for (Map.Entry<String, String> field : rows.get(i).entrySet()) {
					reply.put(field.getKey(), field.getValue());
				}
			}
			return reply.toString();
		} catch (SQLException e) {
			return new Reply(true).put("SQL_ERROR", e.getMessage()).toString();
		}
	}

	private String fireBuild(Reply reply, String user, String project, String addEnv) throws SQLException {
		List<String> details = new ArrayList<>();
		addEnvDetails(addEnv, details);
		List<String> log = new ArrayList<>();
		log.add("queued by " + user + " with " + details.size() + " environment values");
		int bid = addBuild(project, user, null, details, log);
		if (bid < 0) {
			return reply.put("_error", "No project " + project).toString();
		}
		return reply.put("_info", "Build " + project + "-" + bid + " queued").toString();
	}

	/** The reflector's chunked multipart post: plain values, the zip as file part zipfile[]. */
	String handleMultipart(byte[] body, String contentType) throws IOException, SQLException {
		Reply reply = new Reply(false);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		Map<String, String> values = new HashMap<>();
		byte[] zip = null;
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String head = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			String name = attribute(head, "name");
			if (head.contains("filename=")) {
				zip = content.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name != null) {
				values.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		String user = values.get("token") == null ? null : sessions.get(values.get("token"));
		if (user == null) {
			return reply.put("_error", UNKNOWN_SESSION).toString();
		}
		String project = values.get("Project[]");
		List<Map<String, String>> steps = rows("SELECT bf_sid, bf_description FROM bf_steps WHERE bf_pid = ? AND bf_uid = ?", project, values.get("SID[]"));
		if (steps.isEmpty()) {
			return reply.put("_error", "No step " + values.get("SID[]") + " in project " + project).toString();
		}
		List<String> details = new ArrayList<>();
		details.add("Step:" + steps.get(0).get("bf_description"));
		details.add("BuildPath:" + values.getOrDefault("relpath[]", ""));
		addEnvDetails(values.get("AddEnv"), details);
		List<String> log = new ArrayList<>();
		if (zip != null) {
			try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
				for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
					log.add("received " + e.getName());
				}
			}
		}
		int bid = addBuild(project, user, steps.get(0).get("bf_sid"), details, log);
		if (zip != null) {
			uploadDir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(uploadDir, "build-" + bid + ".zip"))) {
				out.write(zip);
			}
		}
		String tag = rows("SELECT bf_tag FROM bf_builds WHERE bf_bid = ?", String.valueOf(bid)).get(0).get("bf_tag");
		return reply.put("tag", tag).put("BuildID", String.valueOf(bid)).toString();
	}

	/** One detail line "Env:name=value" for each line "action:name:value" of an AddEnv block. */
	private static void addEnvDetails(String addEnv, List<String> details) {
		if (addEnv != null) {
			for (String line : addEnv.split("\n")) {
				String[] parts = line.split(":", 3);
				if (parts.length == 3) {
					details.add("Env:" + parts[1] + "=" + parts[2]);
				}
			}
		}
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + name.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	/**
	 * Records a waiting build of the project, for one step or all its steps, with the detail lines
	 * ("Type:text") before an EXEC line and the log lines after it. Returns -1 for no such project.
	 */
	synchronized int addBuild(String project, String user, String onlyStep, List<String> details, List<String> log) throws SQLException {
		List<Map<String, String>> projects = rows("SELECT bf_description FROM bf_projects WHERE CAST(bf_pid AS VARCHAR) = ?", project);
		if (projects.isEmpty()) {
			return -1;
		}
		int bid = Integer.parseInt(rows("SELECT COALESCE(MAX(bf_bid), 0) + 1 AS next FROM bf_builds").get(0).get("next"));
		String tag = projects.get(0).get("bf_description").replace(" ", "") + "_" + bid;
		String userId = rows("SELECT bf_userid FROM bf_users WHERE bf_name = ?", user).get(0).get("bf_userid");
		update("INSERT INTO bf_builds VALUES (?, ?, ?, 'W', 'Q', ?, 'B')", String.valueOf(bid), project, tag, userId);
		for (Map<String, String> step : rows("SELECT bf_sid, bf_description FROM bf_steps WHERE bf_pid = ? ORDER BY bf_sid", project)) {
			String sid = step.get("bf_sid");
			if (onlyStep != null && !onlyStep.equals(sid)) {
				continue;
			}
			String lid = bid + "-" + sid;
			update("INSERT INTO bf_results VALUES (?, ?, ?, 'Q', ?)", String.valueOf(bid), sid, step.get("bf_description"), lid);
			List<String[]> lines = new ArrayList<>();
			for (String d : details) {
				lines.add(d.split(":", 2));
			}
			lines.add(new String[] {"EXEC", "run " + step.get("bf_description")});
			for (String l : log) {
				lines.add(new String[] {"LOG", l});
			}
			for (int i = 0; i < lines.size(); i++) {
				update("INSERT INTO bf_logs VALUES (?, ?, ?, ?, CAST(CURRENT_TIMESTAMP AS VARCHAR), ?, ?)",
						String.valueOf(bid), sid, lid, String.valueOf(i + 1), lines.get(i)[0], lines.get(i)[1]);
			}
		}
		return bid;
	}

	// ---- database ----

	private synchronized List<Map<String, String>> rows(String sql, String... values) throws SQLException {
		List<Map<String, String>> rows = new ArrayList<>();
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, String> row = new java.util.LinkedHashMap<>();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						String v = rs.getString(c);
						row.put(meta.getColumnLabel(c).toLowerCase(), v == null ? "" : v);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private synchronized void update(String sql, String... values) throws SQLException {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				st.setString(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	// ---- encoding ----

	static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static String unhex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Reply lines "key=value", values hex-encoded unless the reply is plain text. */
	static class Reply {
		private final StringBuilder text = new StringBuilder();
		private final boolean hexValues;

		Reply(boolean hexValues) {
			this.hexValues = hexValues;
		}

		Reply put(String key, String value) {
			return putRaw(key, hexValues ? hex(value) : value);
		}

		Reply putRaw(String key, String value) {
			text.append(key).append('=').append(value).append('\n');
			return this;
		}

		public String toString() {
			return text.toString();
		}
	}
}
