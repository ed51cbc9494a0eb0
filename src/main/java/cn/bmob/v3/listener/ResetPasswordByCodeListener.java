/*
 * Only a BmobException is passed; tests read null as success.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 通过短信验证码重置密码的监听
 */
public abstract class ResetPasswordByCodeListener {
	public abstract void done(BmobException e);
}
