/*
 * Runs BmobApi calls end to end under Robolectric against the StandInServer from StandIn.server(),
 * with a context from StandIn.context(); both are obtained again before each test. Each call gets
 * a listener that stores its outcome (a success value, a BmobException or an error code) in an
 * AtomicReference, and await returns that stored value for assertions. Tests seed rows with
 * server.put, read issued SMS codes and sent pushes back from the server, and check what
 * BmobPreferences saved, such as sessionToken and user. Several tests chain calls, so a session or
 * code produced by one step feeds the next.
 */
package cn.bmob.v3.api;

import static cn.bmob.v3.requestmanager.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.StandInServer;
import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.datatype.BmobTableSchema;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.GetAllTableSchemaListener;
import cn.bmob.v3.listener.GetTableSchemaListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.QuerySMSStateListener;
import cn.bmob.v3.listener.RequestSMSCodeListener;
import cn.bmob.v3.listener.ResetPasswordByCodeListener;
import cn.bmob.v3.listener.ResetPasswordByEmailListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.VerifySMSCodeListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.StandIn;
import cn.bmob.v3.util.BmobPreferences;

import com.google.gson.JsonElement;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobApiTest {
	/**
	 * Result type passed to the login calls; tests read these fields after login and compare them
	 * with what was stored.
	 */
	public static class User {
		String objectId;
		String username;
		String mobilePhoneNumber;
		String sessionToken;
	}

	/**
	 * One BmobApi serves every call in a test; JUnit creates a new test instance for each test
	 * method.
	 */
	private final BmobApi api = new BmobApi();
	private StandInServer server;
	private Context context;

	@Before
	public void setUp() {
		server = StandIn.server();
		context = StandIn.context();
	}

	/**
	 * Seeds a _User row and returns the id that put reports, which the login test compares with
	 * objectId.
	 */
	private String addUser(String name, String password, String email, String phone) throws Exception {
		return server.put("_User", new JSONObject().put("username", name).put("password", password).put("email", email)
				.put("mobilePhoneNumber", phone));
	}

	/** A listener that sets answer to the user it got or to the BmobException. */
	private static LogInListener<User> userInto(final AtomicReference<Object> answer) {
		return new LogInListener<User>() {
			public void done(User user, BmobException e) {
				answer.set(e != null ? e : user);
			}
		};
	}

	/** Logs in: the user, or the BmobException. */
	private Object logIn(String name, String password) throws Exception {
		AtomicReference<Object> answer = new AtomicReference<Object>();
		api.logIn(context, name, password, User.class, userInto(answer));
		// Casting the result to User or BmobException shows which branch ran; the wrong cast fails
		// the test with ClassCastException.
		return await(answer);
	}

	private Object requestSMSCode(String phone) throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.requestSMSCode(context, phone, "code", new RequestSMSCodeListener() {
			public void done(Integer smsId, BmobException e) {
				// smsId is boxed, so success stores an Integer and failure a BmobException, which
				// is why tests use instanceof Integer.
				answer.set(e != null ? e : smsId);
			}
		});
		return await(answer);
	}

	/**
	 * Login must fill User from the server row and persist both the session token and the
	 * serialized user in preferences.
	 */
	@Test
	public void logInParsesTheUserAndSavesItsSessionToken() throws Exception {
		String objectId = addUser("alice", "pw-1", "alice@example.com", "13800000001");
		User user = (User) logIn("alice", "pw-1");
		assertEquals(objectId, user.objectId);
		assertEquals("alice", user.username);
		assertEquals(user.sessionToken, new BmobPreferences(context).getValue("sessionToken", ""));
		// Checks only that the saved user text contains the quoted username, not its full JSON
		// layout.
		assertTrue(new BmobPreferences(context).getValue("user", "").contains("\"alice\""));
	}

	@Test
	public void aWrongPasswordReachesTheListenerWithTheServersCodeAndMessage() throws Exception {
		addUser("carol", "pw-3", "carol@example.com", "13800000003");
		BmobException e = (BmobException) logIn("carol", "wrong");
		// The server's code and message must reach the listener unchanged, as the error code and
		// getMessage.
		assertEquals(101, e.getErrorCode());
		assertEquals("username or password incorrect.", e.getMessage());
	}

	@Test
	public void requestSMSCodeSendsSixDigitsToThePhone() throws Exception {
		assertTrue(requestSMSCode("13800000009") instanceof Integer);
		// server.smsCode returns the code issued for that phone; other tests feed it back into
		// login, verification and reset.
		assertTrue(server.smsCode("13800000009").matches("\\d{6}"));
	}

	@Test
	public void logInBySMSCodeSignsUpTheOwnerOfThePhone() throws Exception {
		// Requesting a code first makes the server hold one for this phone.
		requestSMSCode("13800000002");
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// The path is passed explicitly; the phone has no user yet, so the returned user must
		// carry that phone number after signup.
		api.logInBySMSCode(context, "/8/login_or_signup", "13800000002", server.smsCode("13800000002"), User.class,
				userInto(answer));
		User user = (User) await(answer);
		assertEquals("13800000002", user.mobilePhoneNumber);
		assertEquals(user.sessionToken, new BmobPreferences(context).getValue("sessionToken", ""));
	}

	@Test
	public void loginWithAuthDataSavesTheUser() throws Exception {
		final JSONObject authData = new JSONObject().put("weixin", new JSONObject().put("uid", "wx-7").put("access_token", "t"));
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.loginWithAuthData(context, authData, new OtherLoginListener() {
			public void onSuccess(JSONObject data) {
				answer.set(data);
			}

			public void onFailure(int code, String msg) {
				answer.set(code);
			}
		});
		assertEquals(authData, await(answer));
		// The saved user text must contain the uid from authData.
		assertTrue(new BmobPreferences(context).getValue("user", "").contains("wx-7"));
		// A 32-character sessionToken must be saved even though no password login took place.
		assertEquals(32, new BmobPreferences(context).getValue("sessionToken", "").length());
	}

	@Test
	public void updatePasswordWithTheSavedSessionToken() throws Exception {
		String objectId = addUser("bob", "old-pw", "bob@example.com", "13800000004");
		// Logging in first stores the session token that updatePassword runs with.
		logIn("bob", "old-pw");
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.updatePassword(context, objectId, "old-pw", "new-pw", new UpdateListener() {
			public void onSuccess() {
				answer.set("ok");
			}

			public void onFailure(int code, String msg) {
				answer.set(code);
			}
		});
		assertEquals("ok", await(answer));
		// Logging in with the new password proves the change took effect.
		assertEquals("bob", ((User) logIn("bob", "new-pw")).username);
	}

	@Test
	public void requestEmailVerifyAndResetPasswordByEmail() throws Exception {
		// Both calls need only the email of an existing user; success carries no payload, so "ok"
		// marks it.
		addUser("dave", "pw-5", "dave@example.com", "13800000005");
		final AtomicReference<Object> verified = new AtomicReference<Object>();
		api.requestEmailVerify(context, "dave@example.com", new EmailVerifyListener() {
			public void onSuccess() {
				verified.set("ok");
			}

			public void onFailure(int code, String msg) {
				verified.set(code);
			}
		});
		assertEquals("ok", await(verified));
		final AtomicReference<Object> reset = new AtomicReference<Object>();
		api.resetPasswordByEmail(context, "dave@example.com", new ResetPasswordByEmailListener() {
			public void onSuccess() {
				reset.set("ok");
			}

			public void onFailure(int code, String msg) {
				reset.set(code);
			}
		});
		assertEquals("ok", await(reset));
	}

	@Test
	public void resetPasswordBySMSCodeSetsTheNewPassword() throws Exception {
		addUser("erin", "pw-6", "erin@example.com", "13800000006");
		requestSMSCode("13800000006");
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		// No phone number is passed, only the code and the new password, so the code alone must
		// select the user.
		api.resetPasswordBySMSCode(context, server.smsCode("13800000006"), "pw-6b", new ResetPasswordByCodeListener() {
			public void done(BmobException e) {
				answer.set(e != null ? e : "ok");
			}
		});
		assertEquals("ok", await(answer));
		assertEquals("erin", ((User) logIn("erin", "pw-6b")).username);
	}

	private Object verifySMSCode(String phone, String code) throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.verifySMSCode(context, phone, code, new VerifySMSCodeListener() {
			public void done(BmobException e) {
				answer.set(e != null ? e : "ok");
			}
		});
		return await(answer);
	}

	private BmobSmsState querySMSState(int smsId) throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.querySMSState(context, smsId, new QuerySMSStateListener() {
			public void done(BmobSmsState state, BmobException e) {
				answer.set(e != null ? e : state);
			}
		});
		// The cast assumes success: a failure stores a BmobException, the cast throws
		// ClassCastException, and the test fails.
		return (BmobSmsState) await(answer);
	}

	/**
	 * Stores "ok" or the numeric failure code, so a failing assertEquals("ok", …) shows the code.
	 */
	private PushListener pushInto(final AtomicReference<Object> answer) {
		return new PushListener() {
			public void onSuccess() {
				answer.set("ok");
			}

			public void onFailure(int code, String msg) {
				answer.set(code);
			}
		};
	}

	@Test
	public void requestSMSSendsTheTextAtTheGivenTime() throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.requestSMS(context, "13800000010", "see you at eight", "2027-01-01 08:00:00", new RequestSMSCodeListener() {
			public void done(Integer smsId, BmobException e) {
				answer.set(e != null ? e : smsId);
			}
		});
		// An SMS scheduled for a later time must still report SENDING, not SUCCESS as an
		// immediately sent code does.
		assertEquals("SENDING", querySMSState((Integer) await(answer)).getSmsState());
	}

	@Test
	public void verifySMSCodeAcceptsOnlyThePhonesCode() throws Exception {
		requestSMSCode("13800000011");
		String code = server.smsCode("13800000011");
		// Chooses a wrong code that always differs from the real one ("000000", or "111111" if
		// that is the real code); it must yield 207 before the real code succeeds.
		assertEquals(207, ((BmobException) verifySMSCode("13800000011", code.equals("000000") ? "111111" : "000000"))
				.getErrorCode());
		assertEquals("ok", verifySMSCode("13800000011", code));
	}

	@Test
	public void querySMSStateShowsTheCodeVerified() throws Exception {
		int smsId = (Integer) requestSMSCode("13800000012");
		BmobSmsState sent = querySMSState(smsId);
		assertEquals("SUCCESS", sent.getSmsState());
		// verifyState is text: "false" until the code is verified, "true" afterwards.
		assertEquals("false", sent.getVerifyState());
		verifySMSCode("13800000012", server.smsCode("13800000012"));
		assertEquals("true", querySMSState(smsId).getVerifyState());
	}

	@Test
	public void pushATextToAllAndAJsonPayloadToAWhere() throws Exception {
		AtomicReference<Object> text = new AtomicReference<Object>();
		api.push(context, "hello all", null, pushInto(text));
		assertEquals("ok", await(text));
		AtomicReference<Object> json = new AtomicReference<Object>();
		JSONObject where = new JSONObject().put("deviceType", "android");
		api.push(context, new JSONObject().put("badge", 3), where, pushInto(json));
		assertEquals("ok", await(json));
		List<JSONObject> pushes = server.pushes();
		// The test takes the last two recorded pushes as its own, the text push first.
		JSONObject toAll = pushes.get(pushes.size() - 2);
		// A plain string becomes the alert field inside data.
		assertEquals("hello all", toAll.getJSONObject("data").getString("alert"));
		// A null where argument must reach the server either absent or as JSON null.
		assertTrue(toAll.isNull("where"));
		JSONObject toWhere = pushes.get(pushes.size() - 1);
		assertEquals(3, toWhere.getJSONObject("data").getInt("badge"));
		assertEquals("android", toWhere.getJSONObject("where").getString("deviceType"));
	}

	@Test
	public void requestTimestampGivesTheServersSeconds() throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.requestTimestamp(context, new XListener() {
			public void onSuccess(JsonElement seconds) {
				answer.set(seconds);
			}

			public void onFailure(int code, String msg) {
				answer.set(code);
			}
		});
		long seconds = ((JsonElement) await(answer)).getAsLong();
		// Allows a gap of up to 60 seconds between the server's seconds and the local clock.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
	}

	@Test
	public void getAllTableSchemasListsEveryTableWithItsFields() throws Exception {
		// Adding a row is enough to create the Score table, so its schema is listed.
		server.put("Score", new JSONObject().put("player", "ann").put("points", 12));
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.getAllTableSchemas(context, new GetAllTableSchemaListener() {
			public void done(List<BmobTableSchema> schemas, BmobException e) {
				answer.set(e != null ? e : schemas);
			}
		});
		Map<String, BmobTableSchema> byName = new HashMap<String, BmobTableSchema>();
		for (Object schema : (List<?>) await(answer)) {
			byName.put(((BmobTableSchema) schema).getClassName(), (BmobTableSchema) schema);
		}
		// _User already has a username field, and Score's integer field must be reported as
		// Number.
		assertEquals("String", byName.get("_User").getFields().get("username").get("type"));
		assertEquals("Number", byName.get("Score").getFields().get("points").get("type"));
	}

	@Test
	public void getTableSchemaGivesOneTablesFields() throws Exception {
		server.put("Level", new JSONObject().put("name", "one").put("locked", true));
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.getTableSchema(context, "Level", new GetTableSchemaListener() {
			public void done(BmobTableSchema schema, BmobException e) {
				answer.set(e != null ? e : schema);
			}
		});
		BmobTableSchema schema = (BmobTableSchema) await(answer);
		assertEquals("Level", schema.getClassName());
		assertEquals("Boolean", schema.getFields().get("locked").get("type"));
		// objectId appears among the fields even though the row stored only name and locked.
		assertEquals("String", schema.getFields().get("objectId").get("type"));
	}

	@Test
	public void anHttpErrorStatusOrNoConnectionReachesTheListener() throws Exception {
		AtomicReference<Object> notServed = new AtomicReference<Object>();
		api.logInBySMSCode(context, "/8/no_such_path", "13800000013", "123456", User.class, userInto(notServed));
		// An unknown path gets HTTP 404, and that status becomes the error code.
		assertEquals(404, ((BmobException) await(notServed)).getErrorCode());
		int closedPort;
		// Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
		// so any connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		AtomicReference<Object> noServer = new AtomicReference<Object>();
		// A full URL passed in place of the path targets the closed port; the refused connection
		// must arrive as error 9016.
		api.logInBySMSCode(context, "http://127.0.0.1:" + closedPort + "/8/login_or_signup", "13800000013", "123456",
				User.class, userInto(noServer));
		assertEquals(9016, ((BmobException) await(noServer)).getErrorCode());
	}
}
