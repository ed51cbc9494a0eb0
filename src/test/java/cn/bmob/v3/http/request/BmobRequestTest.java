/*
 * Checks two static helpers of BmobRequest under Robolectric: the format of the md5 digest, and
 * the common parameters added to every request body.
 */
package cn.bmob.v3.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import cn.bmob.v3.util.BmobPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BmobRequestTest {

	@Test
	public void md5IsLowerCaseHexOfUtf8Bytes() {
		// The known MD5 of a five-letter ASCII word, written as 32 lowercase hex digits.
		assertEquals("5d41402abc4b2a76b9719d911017c592", BmobRequest.md5("hello"));
	}

	@Test
	public void appendCommonParamsFillsSessionClientAndVersion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A token stored first must be copied into the params as sessionToken.
		new BmobPreferences(context).putValue("sessionToken", "token-1");
		JSONObject params = BmobRequest.appendCommonParams(context, new JSONObject().put("c", "Game"));
		assertEquals("Game", params.getString("c"));
		assertEquals("token-1", params.getString("sessionToken"));
		// getString throws when the key is missing, so this checks that appSign is present, not
		// what its value is.
		assertNotNull(params.getString("appSign"));
		JSONObject client = params.getJSONObject("client");
		assertEquals("Android", client.getString("caller"));
		assertEquals(context.getPackageName(), client.getJSONObject("ex").getString("package"));
		// 36 characters is the standard length of UUID text, matching the persisted uuid.
		assertEquals(36, client.getJSONObject("ex").getString("uuid").length());
		assertEquals("v3.4.6", params.getString("v"));
	}
}
