/*
 * Maps a decrypted JSON reply, via ApiResult, to an XListener. Code 200 calls onSuccess with the
 * data. Any other code calls onFailure with that code and message. A missing result gives 9002
 * with the raw JSON. onFinish follows each outcome.
 */
package cn.bmob.v3.requestmanager;

import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.JsonUtils;

import com.android.volley.Response;

import org.json.JSONObject;

final class ResponseListener implements Response.Listener<JSONObject> {
	private final XListener listener;

	ResponseListener(RequestManager manager, XListener l) {
		this.listener = l;
	}

	@Override
	public void onResponse(JSONObject result) {
		ApiResult apiResult = JsonUtils.fromJson(result.toString(), ApiResult.class);

		if (apiResult.getResult() != null) {
			if (200 == apiResult.getResult().getCode()) {
				this.listener.onSuccess(apiResult.getData());
			} else {
				this.listener.onFailure(apiResult.getResult().getCode(), apiResult.getResult().getMessage());
			}
		} else {
			this.listener.onFailure(9002, result.toString());
		}
		this.listener.onFinish();
	}
}
