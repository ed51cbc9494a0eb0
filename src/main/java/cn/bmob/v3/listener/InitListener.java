/*
 * An interface, so implementers must define both callbacks; onSuccess passes an isUp flag.
 */
package cn.bmob.v3.listener;

/**
 * 初始化的回调
 */
public interface InitListener {
	void onSuccess(boolean isUp);

	void onFailure(int code, String msg);
}
