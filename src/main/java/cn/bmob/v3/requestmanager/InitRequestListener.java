/*
 * Second stage of the handshake that initThenSend starts before a first request. On the secret-key
 * reply it stores secretKey in BmobUtils. It then sends the init request with an InitCallback,
 * which marks the manager initialized. Only after that does it replay the original call through
 * sendRequest, using the saved method, prefix, URL and map. A failure at the secret-key or init
 * stage is passed to the original listener instead of replaying.
 */
package cn.bmob.v3.requestmanager;

import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.listener.InitListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.BmobUtils;

import com.google.gson.JsonElement;
import com.android.volley.Request.Method;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class InitRequestListener extends XListener {
	private final XListener listener;
	private final int type;
	private final String prefix;
	private final String url;
	private final Map requestMap;
	private RequestManager manager;

	InitRequestListener(RequestManager manager, XListener l,
			int type, String apiType, String url, Map map) {
		super();
		this.manager = manager;
		this.listener = l;
		this.type = type;
		this.prefix = apiType;
		this.url = url;
		this.requestMap = map;
	}

	@Override
	public void onSuccess(JsonElement result) {
		String secretKey = result.getAsJsonObject().get("secretKey").getAsString();
		// Stored before init is sent, so later responses are handled after the key is in place.
		BmobUtils.secretKey = secretKey;
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("params", object);
		// The init body is an empty JSON object under "params", built the same way as the
		// secret-key request body.
		manager.send(new BmobRequest(manager.mContext, Method.POST, "init", "http://open.bmob.cn/8/init", params), new InitCallback(manager, new InitListener(){
			@Override
			public void onSuccess(boolean isUp) {
				// sendRequest builds fresh BmobRequest from the saved type, prefix, url and map.
				manager.sendRequest(type, prefix, url, requestMap, listener);
			}
			
			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		}));
	}

	@Override
	public void onFailure(int code, String msg) {
		listener.onFailure(code, msg);
	}
}
