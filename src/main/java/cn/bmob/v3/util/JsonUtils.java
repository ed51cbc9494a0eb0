/*
 * Builds a new Gson on each call; malformed JSON makes Gson throw.
 */
package cn.bmob.v3.util;

import com.google.gson.Gson;

/**
 * JSON 解析
 */
public final class JsonUtils {
	public static <T> T fromJson(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}
}
