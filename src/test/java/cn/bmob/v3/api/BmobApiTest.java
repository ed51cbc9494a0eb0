package cn.bmob.v3.api;

import static cn.bmob.v3.requestmanager.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.StandInServer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.listener.OtherLoginListener;
import cn.bmob.v3.listener.RequestSMSCodeListener;
import cn.bmob.v3.listener.ResetPasswordByCodeListener;
import cn.bmob.v3.listener.ResetPasswordByEmailListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.requestmanager.StandIn;
import cn.bmob.v3.util.BmobPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobApiTest {
	public static class User {
		String objectId;
		String username;
		String mobilePhoneNumber;
		String sessionToken;
	}

	private final BmobApi api = new BmobApi();
	private StandInServer server;
	private Context context;

	@Before
	public void setUp() {
		server = StandIn.server();
		context = StandIn.context();
	}

	private String addUser(String name, String password, String email, String phone) throws Exception {
		return server.put("_User", new JSONObject().put("username", name).put("password", password).put("email", email)
				.put("mobilePhoneNumber", phone));
	}

	/** The listener's answer: the value it got, "ok", or the BmobException. */
	private Object logIn(String name, String password) throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.logIn(context, name, password, User.class, new LogInListener<User>() {
			public void done(User user, BmobException e) {
				answer.set(e != null ? e : user);
			}
		});
		return await(answer);
	}

	private Object requestSMSCode(String phone) throws Exception {
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.requestSMSCode(context, phone, "code", new RequestSMSCodeListener() {
			public void done(Integer smsId, BmobException e) {
				answer.set(e != null ? e : smsId);
			}
		});
		return await(answer);
	}

	@Test
	public void logInParsesTheUserAndSavesItsSessionToken() throws Exception {
		String objectId = addUser("alice", "pw-1", "alice@example.com", "13800000001");
		User user = (User) logIn("alice", "pw-1");
		assertEquals(objectId, user.objectId);
		assertEquals("alice", user.username);
		assertEquals(user.sessionToken, new BmobPreferences(context).getValue("sessionToken", ""));
		assertTrue(new BmobPreferences(context).getValue("user", "").contains("\"alice\""));
	}

	@Test
	public void aWrongPasswordReachesTheListenerWithTheServersCodeAndMessage() throws Exception {
		addUser("carol", "pw-3", "carol@example.com", "13800000003");
		BmobException e = (BmobException) logIn("carol", "wrong");
		assertEquals(101, e.getErrorCode());
		assertEquals("username or password incorrect.", e.getMessage());
	}

	@Test
	public void requestSMSCodeSendsSixDigitsToThePhone() throws Exception {
		assertTrue(requestSMSCode("13800000009") instanceof Integer);
		assertTrue(server.smsCode("13800000009").matches("\\d{6}"));
	}

	@Test
	public void logInBySMSCodeSignsUpTheOwnerOfThePhone() throws Exception {
		requestSMSCode("13800000002");
		final AtomicReference<Object> answer = new AtomicReference<Object>();
		api.logInBySMSCode(context, "/8/login_or_signup", "13800000002", server.smsCode("13800000002"), User.class,
				new LogInListener<User>() {
					public void done(User user, BmobException e) {
						answer.set(e != null ? e : user);
					}
				});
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
		assertTrue(new BmobPreferences(context).getValue("user", "").contains("wx-7"));
		assertEquals(32, new BmobPreferences(context).getValue("sessionToken", "").length());
	}

	@Test
	public void updatePasswordWithTheSavedSessionToken() throws Exception {
		String objectId = addUser("bob", "old-pw", "bob@example.com", "13800000004");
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
		assertEquals("bob", ((User) logIn("bob", "new-pw")).username);
	}

	@Test
	public void requestEmailVerifyAndResetPasswordByEmail() throws Exception {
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
		api.resetPasswordBySMSCode(context, server.smsCode("13800000006"), "pw-6b", new ResetPasswordByCodeListener() {
			public void done(BmobException e) {
				answer.set(e != null ? e : "ok");
			}
		});
		assertEquals("ok", await(answer));
		assertEquals("erin", ((User) logIn("erin", "pw-6b")).username);
	}
}
