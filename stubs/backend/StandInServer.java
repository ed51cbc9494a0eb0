// A stand-in of the hosted back end, for tests and the README's example: the real server can't
// be had here. It speaks the SDK's wire protocol on 127.0.0.1 and keeps its tables in memory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	private final SecureRandom random = new SecureRandom();
	private final String appKey;
	private final HttpServer http;
	private final List<String> secretKeys = new ArrayList<String>();
	private final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<String, Map<String, JSONObject>>();
	private final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	private final Map<Integer, JSONObject> messages = new LinkedHashMap<Integer, JSONObject>();
	private final List<JSONObject> pushes = new ArrayList<JSONObject>();

	private StandInServer(String appKey) throws IOException {
		this.appKey = appKey;
		this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tables.put("_User", new LinkedHashMap<String, JSONObject>());
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a stand-in that serves one app key, on a free port. */
	public static StandInServer start(String appKey) {
		try {
			return new StandInServer(appKey);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Adds a row to a table, creating the table; returns the row's objectId. */
	public synchronized String put(String table, JSONObject row) {
		try {
			String objectId = randomHex(10);
			row.put("objectId", objectId);
			tables.computeIfAbsent(table, t -> new LinkedHashMap<String, JSONObject>()).put(objectId, row);
			return objectId;
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The last SMS code sent to a phone: the test plays the phone. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public synchronized List<JSONObject> pushes() {
		return new ArrayList<JSONObject>(pushes);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (path.equals("/8/secret")) {
				String agent = exchange.getRequestHeaders().getFirst("User-Agent");
				JSONObject params = new JSONObject(aes(Cipher.DECRYPT_MODE, agent, body));
				String envelope;
				if (appKey.equals(params.optString("appKey"))) {
					String secretKey = randomHex(16);
					secretKeys.add(0, secretKey);
					envelope = envelope(new JSONObject().put("secretKey", secretKey));
				} else {
					envelope = error(1002, "appKey is not valid.");
				}
				String responseId = randomHex(32);
				exchange.getResponseHeaders().set("Response-Id", responseId);
				reply(exchange, 200, aes(Cipher.ENCRYPT_MODE, responseId, envelope));
				return;
			}
			for (String key : secretKeys) {
				JSONObject params;
				try {
					params = new JSONObject(aes(Cipher.DECRYPT_MODE, key, body));
				} catch (Exception wrongKey) {
					continue;
				}
				String answer = answer(path, params);
				if (answer == null) {
					reply(exchange, 404, "no such path: " + path);
				} else {
					reply(exchange, 200, aes(Cipher.ENCRYPT_MODE, key, answer));
				}
				return;
			}
			reply(exchange, 400, "body not enciphered with an issued secretKey");
		} catch (Exception e) {
			reply(exchange, 500, String.valueOf(e));
		}
	}

	/** The envelope for one request, or null for a path this stand-in does not serve. */
	private String answer(String path, JSONObject params) throws JSONException {
		JSONObject data = params.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
		}
		switch (path) {
		case "/8/init":
			// Every host handed out is this server's own loopback address, so all later requests
			// come back here; the hosted back end hands out its own hosts instead.
			String host = "http://127.0.0.1:" + port();
			return envelope(new JSONObject().put("api", host).put("file", host).put("io", host).put("push", host)
					.put("timestamp", System.currentTimeMillis() / 1000).put("isUp", false));
		case "/8/login": {
			JSONObject user = find("_User", "username", data.optString("username"));
			if (user == null || !user.optString("password").equals(data.optString("password"))) {
				return error(101, "username or password incorrect.");
			}
			return envelope(session(user));
		}
		case "/8/login_or_signup":
			return loginOrSignup(data);
		case "/8/update_user_password": {
			JSONObject user = users().get(params.optString("objectId"));
			if (user == null || !user.optString("sessionToken").equals(params.optString("sessionToken"))) {
				return error(206, "session token is not valid for this user.");
			}
			if (!user.optString("password").equals(data.optString("oldPassword"))) {
				return error(210, "old password incorrect.");
			}
			user.put("password", data.optString("newPassword"));
			return envelope(new JSONObject().put("msg", "ok"));
		}
		case "/8/email_verify":
		case "/8/reset":
			if (find("_User", "email", data.optString("email")) == null) {
				return error(205, "no user found with email: " + data.optString("email"));
			}
			return envelope(new JSONObject().put("msg", "ok"));
		case "/8/phone_reset": {
			String phone = phoneOfCode(data.optString("smsCode"));
			JSONObject user = phone == null ? null : find("_User", "mobilePhoneNumber", phone);
			if (user == null) {
				return error(207, "sms code is not valid.");
			}
			smsCodes.remove(phone);
			user.put("password", data.optString("password"));
			return envelope(new JSONObject().put("msg", "ok"));
		}
		case "/8/request_sms_code": {
			String phone = data.optString("mobilePhoneNumber");
			// No text message is sent here: the code is only kept in smsCodes for smsCode() to
			// read. The hosted back end texts the code to the phone instead.
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(phone, code);
			return envelope(new JSONObject().put("smsId", message(phone, code, "")));
		}
		case "/8/request_sms":
			// Nothing is delivered here either. A message without a sendTime is recorded as
			// SUCCESS at once, and one with a sendTime stays SENDING, since nothing here ever
			// changes that state.
			return envelope(new JSONObject().put("smsId",
					message(data.optString("mobilePhoneNumber"), data.optString("content"), data.optString("sendTime"))));
		case "/8/verify_sms_code": {
			String phone = data.optString("mobilePhoneNumber");
			String code = data.optString("smsCode");
			if (!takeCode(phone, code)) {
				return error(207, "sms code is not valid.");
			}
			for (JSONObject sms : messages.values()) {
				if (sms.optString("phone").equals(phone) && sms.optString("content").equals(code)) {
					sms.put("verify_state", "true");
				}
			}
			return envelope(new JSONObject().put("msg", "ok"));
		}
		case "/8/query_sms": {
			JSONObject sms = messages.get(data.optInt("smsId"));
			if (sms == null) {
				return error(301, "no sms with smsId " + data.optInt("smsId"));
			}
			return envelope(new JSONObject().put("sms_state", sms.getString("sms_state"))
					.put("verify_state", sms.getString("verify_state")));
		}
		case "/8/push":
			pushes.add(new JSONObject().put("data", data.opt("data")).put("where", data.opt("where")));
			return envelope(new JSONObject().put("msg", "ok"));
		case "/8/timestamp":
			return envelope(new JSONObject().put("S", System.currentTimeMillis() / 1000));
		case "/8/schemas": {
			String table = params.optString("c");
			if (table.isEmpty()) {
				JSONArray results = new JSONArray();
				for (String name : tables.keySet()) {
					results.put(schema(name));
				}
				return envelope(new JSONObject().put("results", results));
			}
			return tables.containsKey(table) ? envelope(schema(table)) : error(101, "table not found: " + table);
		}
		case "/8/find":
			return query(params.optString("c"), data);
		default:
			return null;
		}
	}

	/** The fields of a table, each typed from the values its rows hold. */
	private JSONObject schema(String table) throws JSONException {
		JSONObject fields = new JSONObject();
		for (JSONObject row : tables.get(table).values()) {
			for (Iterator<String> names = row.keys(); names.hasNext();) {
				String name = names.next();
				Object value = row.get(name);
				String type = value instanceof Number ? "Number" : value instanceof Boolean ? "Boolean"
						: value instanceof JSONObject ? "Object" : value instanceof JSONArray ? "Array" : "String";
				fields.put(name, new JSONObject().put("type", type));
			}
		}
		return new JSONObject().put("className", table).put("fields", fields);
	}

	/** The row named by data's objectId, or the rows matching the equalities of data's where. */
	private String query(String table, JSONObject data) throws JSONException {
		Map<String, JSONObject> rows = tables.get(table);
		if (rows == null) {
			return error(101, "table not found: " + table);
		}
		if (data.has("objectId")) {
			JSONObject row = rows.get(data.getString("objectId"));
			return row == null ? error(101, "object not found: " + data.getString("objectId")) : envelope(row);
		}
		JSONObject where = data.optJSONObject("where");
		JSONArray results = new JSONArray();
		for (JSONObject row : rows.values()) {
			boolean matches = true;
			// Only equality is checked, by comparing both sides as text. A where value that is an
			// operator object is compared as its JSON text, so a row holding a plain value never
			// matches it. The hosted back end evaluates such query operators.
			for (Iterator<String> keys = where == null ? null : where.keys(); keys != null && keys.hasNext();) {
				String key = keys.next();
				matches &= String.valueOf(where.get(key)).equals(String.valueOf(row.opt(key)));
			}
			if (matches) {
				results.put(row);
			}
		}
		return envelope(new JSONObject().put("results", results).put("count", results.length()));
	}

	private String loginOrSignup(JSONObject data) throws JSONException {
		JSONObject authData = data.optJSONObject("authData");
		JSONObject user = null;
		if (authData != null) {
			for (JSONObject row : users().values()) {
				JSONObject held = row.optJSONObject("authData");
				for (Iterator<String> platforms = authData.keys(); held != null && platforms.hasNext();) {
					String platform = platforms.next();
					JSONObject given = authData.optJSONObject(platform);
					if (held.has(platform) && given != null
							&& given.optString("uid").equals(held.getJSONObject(platform).optString("uid"))) {
						user = row;
					}
				}
			}
			if (user == null) {
				user = new JSONObject().put("username", randomHex(8)).put("authData", authData);
				put("_User", user);
			}
		} else {
			String phone = data.optString("mobilePhoneNumber");
			if (!takeCode(phone, data.optString("smsCode"))) {
				return error(207, "sms code is not valid.");
			}
			user = find("_User", "mobilePhoneNumber", phone);
			if (user == null) {
				user = new JSONObject().put("username", phone).put("mobilePhoneNumber", phone);
				put("_User", user);
			}
		}
		return envelope(session(user));
	}

	/** Gives the user a fresh sessionToken and returns it without its password. */
	private JSONObject session(JSONObject user) throws JSONException {
		user.put("sessionToken", randomHex(32));
		JSONObject copy = new JSONObject(user.toString());
		copy.remove("password");
		return copy;
	}

	private int message(String phone, String content, String sendTime) throws JSONException {
		int smsId = messages.size() + 1;
		messages.put(smsId, new JSONObject().put("phone", phone).put("content", content).put("sendTime", sendTime)
				.put("sms_state", sendTime.isEmpty() ? "SUCCESS" : "SENDING").put("verify_state", "false"));
		return smsId;
	}

	/** Whether code is the phone's last code; a code that matches is used up. */
	private boolean takeCode(String phone, String code) {
		if (!code.equals(smsCodes.get(phone))) {
			return false;
		}
		smsCodes.remove(phone);
		return true;
	}

	private String phoneOfCode(String code) {
		for (Map.Entry<String, String> sent : smsCodes.entrySet()) {
			if (sent.getValue().equals(code)) {
				return sent.getKey();
			}
		}
		return null;
	}

	private Map<String, JSONObject> users() {
		return tables.get("_User");
	}

	private JSONObject find(String table, String field, String value) {
		for (JSONObject row : tables.get(table).values()) {
			if (!value.isEmpty() && value.equals(row.optString(field))) {
				return row;
			}
		}
		return null;
	}

	private static String envelope(Object data) throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("code", 200).put("message", "ok")).put("data", data)
				.toString();
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("result", new JSONObject().put("code", code).put("message", message)).toString();
	}

	private String randomHex(int length) {
		StringBuilder hex = new StringBuilder();
		while (hex.length() < length) {
			hex.append(Integer.toHexString(random.nextInt(16)));
		}
		return hex.toString();
	}

	/** AES/ECB/PKCS5Padding keyed by the first 16 characters of key; ciphertext as Base64 text. */
	private static String aes(int mode, String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
