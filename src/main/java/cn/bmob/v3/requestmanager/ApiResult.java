/*
 * Both classes have only private fields and getters, so their values can only arrive through
 * reflective JSON binding; a missing key leaves null, or 0 for code.
 */
package cn.bmob.v3.requestmanager;

import com.google.gson.JsonElement;

/**
 * 响应的外层结构：{"result":{"code":…,"message":…},"data":…}
 */
final class ApiResult {
	private Result result;
	private JsonElement data;

	Result getResult() {
		return result;
	}

	JsonElement getData() {
		return data;
	}

	static final class Result {
		private int code;
		private String message;

		int getCode() {
			return code;
		}

		String getMessage() {
			return message;
		}
	}
}
