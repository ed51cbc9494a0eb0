/*
 * Success carries nothing; failure carries the error code and message.
 */
package cn.bmob.v3.listener;

/**
 * 通过邮箱重置密码的监听
 */
public abstract class ResetPasswordByEmailListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
