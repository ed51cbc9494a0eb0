/*
 * Wraps a prepared BmobRequest as a Volley JSON request. The constructor takes the method, URL and
 * body from the BmobRequest, and getHeaders takes its headers. When the reply arrives,
 * parseNetworkResponse first decodes the raw bytes with DataCodec. It then decrypts them, using
 * the Response-Id header as the key for the secret-key endpoint and BmobUtils.decrypt for
 * everything else. The result is parsed into a JSONObject, and any exception on the way becomes a
 * ParseError. Only a successful parse reaches the listener, through deliverResponse.
 */
package cn.bmob.v3.requestmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.http.codec.DataCodec;
import cn.bmob.v3.util.LogUtils;
import cn.bmob.v3.util.BmobUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 这个类代表一个请求
 *
 */
public final class ApiRequest extends JsonObjectRequest {
	private Context appContext;
	private BmobRequest request;
	private Response.Listener<JSONObject> mListener;
	
	public ApiRequest(Context context, BmobRequest request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// request.signature is passed in the superclass's request-body position, so it is what
		// Volley sends as the JSON body.
		super(request.type, request.url, request.signature, listener, errorListener);
		this.appContext = context;
		this.request = request;
		this.mListener = listener;
		// Only these two exact URL strings get the longer policy; others keep Volley's default.
		// With a 30000 ms timeout, one retry and multiplier 1.0, the retry waits 30000 + 30000 ×
		// 1.0 = 60000 ms.
		if (request.url.equals("/8/files") || request.url.equals("/8/mkfile")) {// 默认设置文件或者图片上传30秒超时
			setRetryPolicy(new DefaultRetryPolicy(30000, 1,
					1.0F));
		}
		LogUtils.v("请求地址："+request.url);
		LogUtils.v("请求头部："+request.headers.toString());
		LogUtils.v("请求参数："+request.params.toString());
	}
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = DataCodec.decode(response.data);
			String data = "";
			// 获取密钥接口的响应需要用响应头中的 Response-Id 解密
			if (request.url.equals("http://open.bmob.cn/8/secret")) {
				String responseId = response.headers.get("Response-Id");
				if(!TextUtils.isEmpty(responseId)){
					if(responseId.length()>=16){
						data = BmobUtils.decryptResponse(appContext, responseId, jsonString);
					}else{
						Log.e("acme", "the length of responseId must be greater than 16.");
					}
				}else{
					Log.e("acme", "responseHeaders does not containts response-id.");
				}
			} else {
				data = BmobUtils.decrypt(jsonString);
			}
			LogUtils.v("响应data解密后数据：" + data);
			// If the Response-Id check failed, data is still empty, new JSONObject throws on it,
			// and the catch turns the request into a ParseError.
			return Response.success(new JSONObject(data), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
	
    public Map<String, String> getHeaders() throws AuthFailureError {
    	// Headers built by BmobRequest replace Volley's default headers entirely when present.
    	if(request.headers!=null){
    		return request.headers;
    	}else{
    		return super.getHeaders();
    	}
    }

	@Override
	public Priority getPriority() {
		// Volley orders its queue by priority and then by sequence, so these requests run in the
		// order they were added among NORMAL ones.
		return Priority.NORMAL;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		if (mListener != null) {
			mListener.onResponse(response);
		} else {
			LogUtils.d("AcmeRequest", "complete json object request without ui response.");
		}
	}
}
