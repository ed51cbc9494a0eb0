/*
 * Success has no payload; failure reports an error code and message.
 */
package cn.bmob.v3.listener;

/**
 * 修改密码的监听
 */
public abstract class UpdateListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
