/*
 * Delivers the matched objects as a List<T>, or an error code and message through onError.
 */
package cn.bmob.v3.listener;

import java.util.List;

/**
 * 查询多个对象的监听
 */
public abstract class FindListener<T> extends AbsBaseListener {
	public abstract void onSuccess(List<T> objects);

	public abstract void onError(int code, String msg);
}
