/*
 * Success carries no payload; failure gives an error code and message.
 */
package cn.bmob.v3.listener;

/**
 * 推送消息的监听
 */
public abstract class PushListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
