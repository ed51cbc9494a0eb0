/*
 * Only a BmobException arrives; tests treat null as a correct code.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 验证短信验证码的监听
 */
public abstract class VerifySMSCodeListener {
	public abstract void done(BmobException e);
}
