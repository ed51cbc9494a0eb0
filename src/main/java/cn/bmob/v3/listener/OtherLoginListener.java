/*
 * Success passes authData back as JSON; tests expect it to equal what was submitted.
 */
package cn.bmob.v3.listener;

import org.json.JSONObject;

/**
 * 第三方登录的监听
 */
public abstract class OtherLoginListener {
	public abstract void onSuccess(JSONObject authData);

	public abstract void onFailure(int code, String msg);
}
