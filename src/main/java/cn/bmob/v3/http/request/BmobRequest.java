/*
 * Assembles one outgoing request. It resolves the full URL and fetches headers, then adds appSign,
 * client device info, a version tag and, for most paths, a sessionToken and timestamp to the
 * caller's params JSON in place. Only after that does it compute a signature over the finished
 * params text. Because the signature is taken last from params.toString(), every field must be
 * added before it, and later changes to params are not covered.
 */
package cn.bmob.v3.http.request;

import android.content.Context;
import android.os.Build;

import cn.bmob.v3.http.codec.HexEncoder;
import cn.bmob.v3.http.codec.StringEncoder;
import cn.bmob.v3.util.BmobPreferences;
import cn.bmob.v3.util.BmobUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求的封装对象，请求所需的各种数据
 * 
 */
public class BmobRequest {
	public final Map<String, String> headers;//请求头
	/**
	 * The same object the caller placed under "params" in requestMap, not a copy, so every field
	 * added here also appears in requestMap.
	 */
	public final JSONObject params;//请求的附加参数
	public final String signature;//请求签名
	public final Map<String,Object> requestMap;//请求体
	public final String prefix;//请求的url的前缀，主要为了区分api请求和file请求
	public final String url;//请求的url
	public final int type;//请求类型

	/**
	 * 构造方法
	 * @param context 上下文对象
	 * @param type 请求类型
	 * @param prefix 请求的url的前缀，主要为了区分api请求和file请求
	 * @param url 请求的url
	 * @param requestMap 请求体
	 */
	public BmobRequest(Context context, int type,final String prefix, String url, Map<String, Object> requestMap) {
		this.type = type;
		this.prefix = prefix;
		this.requestMap = requestMap;
		BmobPreferences util = new BmobPreferences(
				context.getApplicationContext());
		if (prefix.equals("api") || prefix.equals("file")) {
			String baseURL = util
					.getValue("api",
							"http://open.bmob.cn");
			if (!url.contains("http://")) {
				this.url = baseURL + url;
			} else {
				this.url = url;
			}
		} else {
			this.url = url;
		}

		// Headers and every path check below use the raw url argument, not this.url, so relative
		// paths such as /8/push are compared as the caller passed them.
		this.headers = BmobUtils
				.getHeaders(context,url);

		this.params = (JSONObject) requestMap.get("params");
		try {
			// This and the timestamp check compare against the full absolute address, so a
			// relative path never matches them.
			if (url.equals("http://open.bmob.cn/8/secret")) {
				this.params.put("appKey", BmobUtils.getAppKey(context));
			}
			// sessionToken is added only for these paths, as an empty string when none is stored;
			// update_user_password matches by suffix, so an absolute URL also qualifies.
			if (url.equals("/8/update")
					|| url.equals("/8/delete") || url.equals("/8/find")
					|| url.equals("/8/push") || url.endsWith("/8/update_user_password")) {
				this.params.put("sessionToken",
						new BmobPreferences(context).getValue("sessionToken", ""));
			}
			this.params.put("appSign", BmobUtils.getAppSign(context));
			JSONObject client = new JSONObject();
			client.put("caller", "Android");
			JSONObject ex = new JSONObject();
			ex.put("version", Build.VERSION.RELEASE);
			ex.put("package", context.getPackageName());
			ex.put("uuid", BmobUtils.getUuid(context));
			client.put("ex", ex);
			this.params.put("client", client);
			this.params.put("v", "v3.4.6");
			if (!url.equals("http://open.bmob.cn/8/secret") && !url.equals("http://open.bmob.cn/8/init")) {
				// The same time value is sent in params and also passed to BmobUtils.saveTime.
				long realTime = BmobUtils.getTime();
				this.params.put("timestamp", realTime);
				BmobUtils.saveTime(2, realTime);
			}
		} catch (Exception e1) {
			// Any failure is printed and construction goes on, so params may lack the later fields
			// yet still be signed.
			e1.printStackTrace();
		}

		// Secret requests sign the User-Agent header together with params. Uploads to files, bput
		// or mkfile get "&&" and the requestMap "file" path appended to the params signature.
		if (url.contains("http://open.bmob.cn/8/secret")) {
			this.signature = signForAgent(headers.get("User-Agent"));
		}else if(url.contains("/8/files")||url.contains("/8/bput")||url.contains("/8/mkfile")){//上传文件的请求
			String path = (String) requestMap.get("file");
			this.signature = signParams(context) + "&&" + path;
		} else {
			this.signature = signParams(context);
		}
	}

	/**
	 * MD5加密
	 */
	public static String md5(String target) {
		// Encodes the text as UTF-8, digests it with MD5 and returns the bytes as hex from
		// HexEncoder.
		byte[] bytes = StringEncoder.getBytes(target, "UTF-8");
		return HexEncoder.encode(digest("MD5").digest(bytes));

	}

	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm becomes an unchecked exception that keeps only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * AgentSignature
	 * */
	public String signForAgent(String userAgent) {
		return BmobUtils.signWithAgent(userAgent, params.toString());
	}

	/**
	 * 
	 * Params信息获取Signature签名
	 * 
	 * @return 签名字符串
	 */
	public String signParams(Context context) {
		// The result depends only on the current params text, so it has to run after all params
		// are set.
		return BmobUtils.sign(params.toString());
	}

	/**
	 * 封装请求附加参数
	 */
	public static JSONObject appendCommonParams(Context context,
			JSONObject params) {
		// Adds the same common fields as the constructor, but always includes sessionToken and
		// never a timestamp; the passed object is changed and returned.
		try {
			params.put("sessionToken",
					new BmobPreferences(context).getValue("sessionToken", ""));
			params.put("appSign", BmobUtils.getAppSign(context));
			JSONObject client = new JSONObject();
			client.put("caller", "Android");
			JSONObject ex = new JSONObject();
			ex.put("version", Build.VERSION.RELEASE);
			ex.put("package", context.getPackageName());
			ex.put("uuid", BmobUtils.getUuid(context));
			client.put("ex", ex);
			params.put("client", client);
			params.put("v", "v3.4.6");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
}
