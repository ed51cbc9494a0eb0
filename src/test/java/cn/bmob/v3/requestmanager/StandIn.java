package cn.bmob.v3.requestmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;
import cn.bmob.v3.util.BmobPreferences;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

/**
 * One stand-in back end for the whole run. The library's fixed handshake host is reached
 * through the JVM's HTTP proxy setting, which points at the stand-in.
 */
public final class StandIn {
	public static final String APP_KEY = "app-key-of-the-tests";
	private static StandInServer server;

	/** The stand-in, with the app key stored where the process-wide RequestManager reads it. */
	public static synchronized StandInServer server() {
		if (server == null) {
			server = StandInServer.start(APP_KEY);
		}
		// This runs on every call, not only the first, so the proxy properties point at the shared
		// server again even if a test changed them.
		proxyTo(server.port());
		new BmobPreferences(context()).putValue("appKey", APP_KEY);
		return server;
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The app's one Context, as the process-wide RequestManager holds it. */
	public static Context context() {
		return manager().mContext;
	}

	static RequestManager manager() {
		return RequestManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the listener has answered, for ten seconds at most. */
	public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
		// 1000 rounds with a 10 ms sleep give the ten-second limit; a null result after that means
		// the listener never answered.
		for (int i = 0; i < 1000 && answer.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return answer.get();
	}
}
