/*
 * Delivers one object as T, or an error code and message on failure.
 */
package cn.bmob.v3.listener;

/**
 * 查询单个对象的监听
 */
public abstract class GetListener<T> extends AbsBaseListener {
	public abstract void onSuccess(T object);

	public abstract void onFailure(int code, String msg);
}
