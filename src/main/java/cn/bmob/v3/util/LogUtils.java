/*
 * v always logs under the fixed tag, while d logs under the tag the caller passes.
 */
package cn.bmob.v3.util;

import android.util.Log;

/**
 * 日志
 */
public final class LogUtils {
	private static final String TAG = "cn.bmob.v3";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
