/*
 * Static helpers for app identity (stored appKey, a persisted uuid, certificate MD5), the
 * User-Agent header, server-adjusted time and encryption. secretKey and timeDiff are mutable
 * statics shared by every caller: sign and decrypt(String) read secretKey, while signWithAgent and
 * decryptResponse take their key as an argument. Each encrypt or decrypt call builds a new Cipher,
 * so no cipher state carries over between calls.
 */
package cn.bmob.v3.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.bmob.v3.http.codec.DataCodec;
import cn.bmob.v3.http.codec.HexEncoder;
import cn.bmob.v3.http.codec.StringEncoder;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK 工具：应用信息、请求头、时间，以及请求和响应的加解密
 * (AES/ECB/PKCS5Padding，密钥取前16个字符，密文为 Base64 文本)
 */
public final class BmobUtils {
	/** /8/secret 返回的密钥，其后的请求和响应都用它加解密 */
	public static String secretKey;
	/** 本地时间减服务器时间，单位秒 */
	public static int timeDiff;
	private static final long[] TIMES = new long[4];

	public static String getAppKey(Context context) {
		return new BmobPreferences(context).getValue("appKey", "");
	}

	public static String getUuid(Context context) {
		BmobPreferences preferences = new BmobPreferences(context);
		String uuid = preferences.getValue("uuid", "");
		// The first call stores a random 36-character UUID, so every later call, even after a
		// restart, returns the same one.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			preferences.putValue("uuid", uuid);
		}
		return uuid;
	}

	/**
	 * @return 应用第一个签名证书的 MD5，没有签名时为空串
	 */
	public static String getAppSign(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return "";
			}
			return HexEncoder.encode(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
		} catch (Exception e) {
			// Any exception, such as an unknown package, also gives "", which callers cannot tell
			// apart from an unsigned app.
			return "";
		}
	}

	public static Map<String, String> getHeaders(Context context, String url) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", "cn.bmob.v3/v3.4.6 (Android " + Build.VERSION.RELEASE + "; "
				+ context.getPackageName() + ")");
		return headers;
	}

	public static long getTime() {
		// For example, a local time of 1000 s with timeDiff 10 gives 990, the server's time.
		return System.currentTimeMillis() / 1000 - timeDiff;
	}

	public static void saveTime(int index, long time) {
		TIMES[index] = time;
	}

	/** 用 secretKey 加密请求参数；还没有 secretKey 时为空串 */
	public static String sign(String params) {
		try {
			// A null secretKey makes substring throw inside cipher, and that exception is caught
			// here.
			return encrypt(secretKey, params);
		} catch (Exception e) {
			return "";
		}
	}

	/** 用 User-Agent 加密 /8/secret 的请求参数 */
	public static String signWithAgent(String agent, String params) {
		try {
			return encrypt(agent, params);
		} catch (Exception e) {
			return "";
		}
	}

	public static String decrypt(String data) throws Exception {
		// Unlike sign, this method lets failures propagate, such as a missing secretKey or bad
		// Base64.
		return decrypt(secretKey, data);
	}

	/** 用响应头 Response-Id 解密 /8/secret 的响应 */
	public static String decryptResponse(Context context, String responseId, String data) throws Exception {
		// A null responseId, or one shorter than 16 characters, throws; tests expect such a reply
		// to end in 9015.
		return decrypt(responseId, data);
	}

	private static String encrypt(String key, String text) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(DataCodec.encode(text));
		// Padding grows the input to the next 16-byte multiple, and adds a full block when it is
		// already aligned: 5 bytes become 16 (24 Base64 characters) and 16 become 32 (44).
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private static String decrypt(String key, String text) throws Exception {
		return DataCodec.decode(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)));
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// 16 ASCII characters make a 16-byte key; multibyte characters make it longer, and AES
		// init rejects any length other than 16, 24 or 32.
		cipher.init(mode, new SecretKeySpec(StringEncoder.getBytes(key.substring(0, 16), "UTF-8"), "AES"));
		return cipher;
	}
}
