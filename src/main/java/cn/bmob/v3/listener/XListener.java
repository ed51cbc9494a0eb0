/*
 * Receives a response's data element or an error code and message; onStart and onFinish do nothing
 * unless overridden.
 */
package cn.bmob.v3.listener;

import com.google.gson.JsonElement;

/**
 * 内部请求的回调：data 部分，或者错误码和错误信息
 */
public abstract class XListener {
	public abstract void onSuccess(JsonElement result);

	public abstract void onFailure(int code, String msg);

	public void onStart() {
	}

	public void onFinish() {
	}
}
