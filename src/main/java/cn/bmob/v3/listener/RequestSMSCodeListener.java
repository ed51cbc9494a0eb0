/*
 * done receives the SMS id as a boxed Integer, or a BmobException.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 发送短信的监听
 */
public abstract class RequestSMSCodeListener {
	public abstract void done(Integer smsId, BmobException e);
}
