package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;
import cn.bmob.v3.api.BmobApi;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;
import cn.bmob.v3.util.BmobPreferences;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: an app logs in against the stand-in back end. Run it on its own. */
@RunWith(RobolectricTestRunner.class)
public class LogInExample {
	private static volatile boolean answered;

	@Test
	public void logIn() throws Exception {
		StandInServer server = StandInServer.start("my-app-key");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		server.put("_User", new JSONObject().put("username", "alice").put("password", "secret"));

		Context context = RuntimeEnvironment.getApplication();
		new BmobPreferences(context).putValue("appKey", "my-app-key");
		new BmobApi().logIn(context, "alice", "secret", JsonObject.class, new LogInListener<JsonObject>() {
			public void done(JsonObject user, BmobException e) {
				System.out.println(e == null ? "logged in: " + user : "failed: " + e.getErrorCode() + " " + e.getMessage());
				answered = true;
			}
		});
		// This idles the main looper, where the listener is called, for at most 1000 rounds of 10
		// ms. The test asserts nothing, so the printed line is the only sign of its outcome.
		for (int i = 0; i < 1000 && !answered; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
	}
}
