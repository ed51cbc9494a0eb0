/*
 * Callback with no payload on success and an error code plus message on failure.
 */
package cn.bmob.v3.listener;

/**
 * 请求邮箱验证的监听
 */
public abstract class EmailVerifyListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
