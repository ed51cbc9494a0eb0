/*
 * Dispatches SDK network calls through one Volley RequestQueue held by a process-wide singleton.
 * initThenSend fails early when no AppKey is stored and sends directly once the shared initialized
 * flag is set. Otherwise it first runs the secret-key request and then the init request, through
 * InitRequestListener and InitCallback, before replaying the call. send wraps a BmobRequest in an
 * ApiRequest, routes replies through ResponseListener and maps Volley errors to codes. query and
 * queryCache read the BmobRequest stored by setRequestParams, so that must be set first.
 */
package cn.bmob.v3.requestmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.bmob.v3.datatype.BmobQueryResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.http.request.BmobRequest;
import cn.bmob.v3.http.codec.DataCodec;
import cn.bmob.v3.listener.AbsBaseListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SQLQueryListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.util.CacheUtils;
import cn.bmob.v3.util.BmobUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 请求分发器
 * 
 */
public final class RequestManager {

	/**
	 * The mContext.
	 */
	Context mContext;

	/**
	 * Created in the constructor; getRequestQueue then returns this same queue, so its context
	 * argument has no effect after the first call.
	 */
	private RequestQueue requestQueue;

	/**
	 * Set by InitCallback after a successful init reply and read by initThenSend to decide whether
	 * the handshake is needed.
	 */
	final AtomicBoolean initialized = new AtomicBoolean(false);
	private static RequestManager instance;

	/**
	 * The request that query and queryCache work on; it stays until replaced, so each query uses
	 * whatever was set last.
	 */
	private BmobRequest requestParams;

	/**
	 * 获取实例对象
	 */
	public static synchronized RequestManager getInstance(Context context) {
		// Only the first caller's context is kept; contexts passed later are ignored.
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	private RequestManager(Context context) {
		mContext = context;
		requestQueue = getRequestQueue(context);
	}

	/**
	 * 获取请求队列
	 */
	public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
        	requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
	
	public void setRequestParams(BmobRequest param){
		this.requestParams = param;
	}

	/**
	 * 发送网络请求
	 * @param request
	 * @param listener
	 */
	void send(BmobRequest request, final XListener listener) {

		// onStart runs on the calling thread before the request is queued.
		listener.onStart();

		//添加请求到队列中
		requestQueue.add(new ApiRequest(mContext, request, new ResponseListener(this, listener), new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// An HTTP error status is reported with that status code. Without a network
				// response, the Volley error class picks the code: timeout gives 9010, no
				// connection gives 9016, and anything else gives 9015 with the error text.
				if(error.networkResponse!=null){
					listener.onFailure(error.networkResponse.statusCode, error.getMessage());
				}else{
					error.printStackTrace();
					 if (TimeoutError.class.isAssignableFrom(error.getClass())) {
						 listener.onFailure(9010, "The network is not normal.(Time out)");
					 } else if (NoConnectionError.class.isAssignableFrom(error.getClass())) {
						 listener.onFailure(9016, "The network is not available,please check your network!");
					 }else{
						 listener.onFailure(9015, error.toString());
					 }
				}
				// ResponseListener calls onFinish on the success path, so both paths end with
				// onFinish.
				listener.onFinish();
			}
		}));
	}

	/**
	 * 发送请求
	 * @param type
	 * @param apiType
	 * @param url
	 * @param params
	 * @param listener
	 */
	final void sendRequest(int type, String apiType, String url, final Map<String, Object> params, final XListener listener) {
		// 开始请求
		BmobRequest request = new BmobRequest(mContext, type, apiType, url, params);
		BmobRequest old = requestParams;
		setRequestParams(old);
		send(request, listener);
	}

	/**
	 * 使用请求，未初始化时先完成初始化
	 * @param request 请求参数
	 * @param listener 监听
	 */
	public final void initThenSend(BmobRequest request, final XListener listener) {
		// With no AppKey nothing is sent. Failure 9001 is posted to the main looper, so the
		// listener runs on the UI thread after this method has returned.
		if (TextUtils.isEmpty(BmobUtils.getAppKey(mContext))) {
			final String message = "AppKey is Null, Please initialize AcmeSDK.";
			FailureRunnable runnable = new FailureRunnable(this, listener, 9001, message);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(runnable);
		} else {
			// These are copied out so sendRequest can rebuild the request, either now or after the
			// handshake completes.
			final int type = request.type;
			final String apiType = request.prefix;
			final String url = request.url;
			final Map requestMaps = request.requestMap;
			if (initialized.get()) {
				sendRequest(type, apiType, url, requestMaps, listener);
			} else {// 发送初始化请求
				XListener callback = new InitRequestListener(this, listener, type, apiType, url, requestMaps);
				JSONObject params = new JSONObject();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("params", params);
				// The handshake starts with the secret-key request; its listener then sends init
				// and replays this request.
				send(new BmobRequest(mContext, Method.POST, "init", "http://open.bmob.cn/8/secret", map), callback);
			}
		}
	}

	/**
	 * 查询数据
	 * @param type
	 * @param listener
	 * @param isCache 是否缓存数据
	 */
	public final <T> void query(final Type type, final AbsBaseListener listener, final boolean isCache) {
		// Captured now so the cache path below uses this request's params even if setRequestParams
		// changes before the reply.
		final BmobRequest request = requestParams;
		initThenSend(request, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				// GetListener expects one object, so the whole data element is cached
				// (DataCodec-encoded) and parsed into type.
				if (listener instanceof GetListener) {
					Gson gson = new GsonBuilder().create();
					if (isCache) {
						String path = CacheUtils.getCachePath(mContext, request.params);
						CacheUtils.writeCache(mContext, path, DataCodec.encode(result.toString()));
					}
					T data = gson.fromJson(result.toString(), type);
					((GetListener)listener).onSuccess(data);
				} else {
					Gson gson = new GsonBuilder().create();
					List<T> datalists = new ArrayList<T>();
					// Other listeners read the results array. Gson parses List.class elements as
					// generic maps, so each one is re-serialized and parsed again into type.
					String results = result.getAsJsonObject().getAsJsonArray("results").toString();
					List origlist = gson.fromJson(results, List.class);
					// An empty results array is not written to the cache.
					if (isCache && origlist.size() > 0) {
						String path = CacheUtils.getCachePath(mContext, request.params);
						CacheUtils.writeCache(mContext, path, DataCodec.encode(results));
					}
					for (int i = 0; i < origlist.size(); i++) {
						T t = gson.fromJson(gson.toJson(origlist.get(i)), type);
						datalists.add(t);
					}
					if (listener instanceof FindListener) {
						((FindListener) listener).onSuccess(datalists);
					} else if (listener instanceof SQLQueryListener) {
						// count stays 0 when the reply has no count field.
						int count = 0;
						if (result.getAsJsonObject().has("count")) {
							count = result.getAsJsonObject().get("count").getAsInt();
						}
						BmobQueryResult<T> queryResult = new BmobQueryResult<T>(datalists, count);
						((SQLQueryListener) listener).done(queryResult, null);
					}
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				// Each listener type has its own failure callback, and SQLQueryListener receives a
				// BmobException in done. Listeners of any other type get no failure callback.
				if (listener instanceof GetListener) {
					((GetListener)listener).onFailure(code, msg);
				} else if (listener instanceof FindListener) {
					((FindListener) listener).onError(code, msg);
				} else if (listener instanceof SQLQueryListener) {
					((SQLQueryListener) listener).done(null, new BmobException(code, msg));
				}
			}

			@Override
			public void onStart() {
				listener.onStart();
			}

			@Override
			public void onFinish() {
				listener.onFinish();
			}
		});
	}

	/**
	 * 查询缓存数据
	 * @param type
	 * @param listener
	 * @param cacheMillis 缓存的最大时间
	 * @return 是否有缓存
	 */
	public final <T> boolean queryCache(final Type type, final AbsBaseListener listener, final long cacheMillis) {
		// Builds the same params-based path as query, so it finds only what a query with isCache
		// true and equal params wrote.
		String path = CacheUtils.getCachePath(mContext, requestParams.params);
		Object data = CacheUtils.readCache(mContext, path, cacheMillis);
		if (data == null) {
			if (listener != null) {
				// With no cache, each listener type gets code 9009 and the method returns false.
				if (listener instanceof GetListener) {
					((GetListener)listener).onFailure(9009, "No cache data.");
				} else if (listener instanceof FindListener) {
					((FindListener) listener).onError(9009, "No cache data.");
				} else if (listener instanceof SQLQueryListener) {
					((SQLQueryListener) listener).done(null, new BmobException(9009, "No cache data."));
				}
			}
			return false;
		} else {
			if (listener != null) {
				if (listener instanceof GetListener) {
					Gson gson = new GsonBuilder().create();
					T t = gson.fromJson(data.toString(), type);
					((GetListener) listener).onSuccess(t);
				} else {
					Gson gson = new GsonBuilder().create();
					List<T> list = new ArrayList<T>();
					// The cached text is the raw results array written by query, so it is parsed
					// element by element the same way.
					List origlist = gson.fromJson(data.toString(), List.class);
					for (int i = 0; i < origlist.size(); i++) {
						T t = gson.fromJson(gson.toJson(origlist.get(i)), type);
						list.add(t);
					}
					if (listener instanceof FindListener) {
						((FindListener) listener).onSuccess(list);
					} else if (listener instanceof SQLQueryListener) {
						// Cached lists carry no count, so SQLQueryListener always gets 0 here.
						BmobQueryResult<T> queryResult = new BmobQueryResult<T>(list, 0);
						((SQLQueryListener) listener).done(queryResult, null);
					}
				}
			}
			return true;
		}
	}
}
