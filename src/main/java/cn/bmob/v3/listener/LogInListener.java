/*
 * Single done callback that carries either the logged-in user as T or a BmobException.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 登录的监听
 */
public abstract class LogInListener<T> {
	public abstract void done(T user, BmobException e);
}
