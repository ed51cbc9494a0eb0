/*
 * All instances open the same private preferences file, so a value put through one instance can be
 * read through any other.
 */
package cn.bmob.v3.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 保存的键值：appKey、sessionToken、user、各服务的地址等
 */
public class BmobPreferences {
	private final SharedPreferences preferences;

	public BmobPreferences(Context context) {
		this.preferences = context.getSharedPreferences("cn.bmob.v3", Context.MODE_PRIVATE);
	}

	public void putValue(String key, String value) {
		// apply updates memory at once and writes to disk later.
		preferences.edit().putString(key, value).apply();
	}

	public String getValue(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}
}
