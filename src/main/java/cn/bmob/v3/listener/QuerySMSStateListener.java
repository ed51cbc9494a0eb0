/*
 * Single done callback that carries a BmobSmsState, or a BmobException when the query failed.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobSmsState;
import cn.bmob.v3.exception.BmobException;

/**
 * 查询短信状态的监听
 */
public abstract class QuerySMSStateListener {
	public abstract void done(BmobSmsState state, BmobException e);
}
