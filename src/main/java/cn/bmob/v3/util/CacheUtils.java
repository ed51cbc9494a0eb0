/*
 * getCachePath gives writeCache and readCache the same file name; write failures are only printed,
 * and read failures or stale files come back as null.
 */
package cn.bmob.v3.util;

import android.content.Context;

import cn.bmob.v3.http.codec.DataCodec;
import cn.bmob.v3.http.request.BmobRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * 查询缓存：应用缓存目录下的文件，一个查询一个
 */
public final class CacheUtils {
	/**
	 * 缓存路径只由表名 c 和查询条件 data 决定，与时间戳等附加参数无关
	 */
	public static String getCachePath(Context context, JSONObject params) {
		// optString gives "" for a missing key, and hashing keeps the file name the same length
		// whatever the query data is.
		String key = params.optString("c") + "/" + params.optString("data");
		return new File(context.getCacheDir(), "query_" + BmobRequest.md5(key)).getPath();
	}

	public static void writeCache(Context context, String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return 缓存的内容；没有缓存或缓存早于 cacheMillis 时为 null
	 */
	public static Object readCache(Context context, String path, long cacheMillis) {
		File file = new File(path);
		// The age check is strict: with cacheMillis 60000, a file touched 120000 ms ago is stale,
		// while one exactly 60000 ms old is still read.
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > cacheMillis) {
			return null;
		}
		try {
			return DataCodec.decode(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return null;
		}
	}
}
