package cn.bmob.v3.requestmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.BmobPreferences;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	@Test
	public void withoutAppKeyNothingIsSentAnd9001ArrivesOnTheMainLooper() {
		Context context = RuntimeEnvironment.getApplication();
		RequestManager manager = RequestManager.getInstance(context);
		BmobPreferences preferences = new BmobPreferences(manager.mContext);
		String appKey = preferences.getValue("appKey", "");
		preferences.remove("appKey");
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("params", new JSONObject());
			final AtomicInteger code = new AtomicInteger();
			final AtomicBoolean started = new AtomicBoolean();
			manager.initThenSend(new BmobRequest(context, 1, "api", "/8/timestamp", map), new XListener() {
				public void onSuccess(JsonElement result) {
				}

				public void onFailure(int c, String msg) {
					code.set(c);
				}

				public void onStart() {
					started.set(true);
				}
			});
			assertEquals(0, code.get());
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(9001, code.get());
			assertFalse(started.get());
		} finally {
			preferences.putValue("appKey", appKey);
		}
	}
}
