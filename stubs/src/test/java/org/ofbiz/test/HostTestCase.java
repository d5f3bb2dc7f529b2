/*
 * Test helper: starts the host once per test run on the tests' own database (system property
 * ofbiz.db, emptied first), and talks to it over HTTP as a browser would, one session a client.
 */
package org.ofbiz.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.ofbiz.base.start.Start;
import org.ofbiz.base.util.UtilMisc;
import org.ofbiz.entity.GenericDelegator;
import org.ofbiz.entity.GenericValue;
import org.ofbiz.entity.jdbc.ConnectionPool;

public abstract class HostTestCase {

	public static final String BASE = "http://" + System.getProperty("ofbiz.http.host", "127.0.0.1") + ":" + System.getProperty("ofbiz.http.port", "8090") + "/";
	private static boolean started;

	@BeforeClass
	public static synchronized void startHost() throws Exception {
		if (started) {
			return;
		}
		if ("ofbiz1".equals(System.getProperty("ofbiz.db", "ofbiz1"))) {
			throw new IllegalStateException("Tests never run on the user's database ofbiz1: set -Dofbiz.db");
		}
		try (Connection con = DriverManager.getConnection(ConnectionPool.getUrl(), System.getProperty("ofbiz.db.user", "dbuser"), "");
				Statement st = con.createStatement()) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = 'public'")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
			for (String table : tables) {
				st.executeUpdate("DROP TABLE IF EXISTS \"" + table + "\" CASCADE");
			}
		}
		Start.start();
		started = true;
	}

	public static GenericDelegator delegator() {
		return GenericDelegator.getGenericDelegator("default");
	}

	/** Creates the row, or updates the fields given. */
	public static GenericValue store(String entity, Object... fields) throws Exception {
		GenericValue value = delegator().makeValue(entity, UtilMisc.toMap(fields));
		delegator().storeAll(UtilMisc.toList(value));
		return value;
	}

	public static GenericValue find(String entity, Object... keys) throws Exception {
		return delegator().findByPrimaryKey(entity, UtilMisc.toMap(keys));
	}

	public static List<GenericValue> list(String entity, Object... fields) throws Exception {
		return delegator().findByAnd(entity, UtilMisc.toMap(fields));
	}

	/** A person who logs in as id with password "ofbiz", in a group of their own holding the permissions given. */
	public static GenericValue createUser(String id, String... permissions) throws Exception {
		GenericDelegator delegator = delegator();
		delegator.storeAll(java.util.Arrays.asList(delegator.makeValue("Party", UtilMisc.toMap("partyId", id)),
				delegator.makeValue("Person", UtilMisc.toMap("partyId", id, "firstName", id)),
				delegator.makeValue("UserLogin", UtilMisc.toMap("userLoginId", id, "partyId", id, "currentPassword", "ofbiz", "enabled", "Y")),
				delegator.makeValue("SecurityGroup", UtilMisc.toMap("groupId", id + "_GROUP")),
				delegator.makeValue("UserLoginSecurityGroup", UtilMisc.toMap("userLoginId", id, "groupId", id + "_GROUP", "fromDate", java.sql.Timestamp.valueOf("2000-01-01 00:00:00")))));
		for (String permission : permissions) {
			delegator.storeAll(UtilMisc.toList(delegator.makeValue("SecurityGroupPermission", UtilMisc.toMap("groupId", id + "_GROUP", "permissionId", permission))));
		}
		return delegator.findByPrimaryKey("UserLogin", UtilMisc.toMap("userLoginId", id));
	}

	/** One browser: a session in each webapp, logged in there on first use when a user is given. */
	public static class Client {
		private final Map<String, String> cookies = new java.util.HashMap<String, String>();
		private final String username;
		private final String password;

		public Client() {
			this(null, null);
		}

		public Client(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public JSONObject post(String path, Object... params) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
			}
			return JSONObject.fromObject(new String(send(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
		}

		/** A multipart form: String values are fields, byte[] values files named after their field. */
		public byte[] multipart(String path, Map<String, Object> fields) throws Exception {
			String boundary = "----HostTestCaseBoundary";
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
				if (field.getValue() instanceof byte[]) {
					head += "; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream";
				}
				body.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				body.write(field.getValue() instanceof byte[] ? (byte[]) field.getValue() : String.valueOf(field.getValue()).getBytes(StandardCharsets.UTF_8));
				body.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		}

		public byte[] send(String path, String contentType, byte[] body) throws Exception {
			String mount = path.substring(0, path.indexOf('/'));
			if (username != null && !cookies.containsKey(mount) && !path.endsWith("/control/login")) {
				JSONObject answer = post(mount + "/control/login", "USERNAME", username, "PASSWORD", password);
				if (!"success".equals(answer.optString("result"))) {
					throw new IllegalStateException("Login failed: " + answer);
				}
			}
			String cookie = cookies.get(mount);
			HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
			String setCookie = con.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				cookies.put(mount, setCookie.split(";")[0]);
			}
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			return bytes.toByteArray();
		}
	}
}
