/*
 * Adds a single done callback carrying results plus count, and inherits the start and finish hooks
 * that do nothing.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobQueryResult;
import cn.bmob.v3.exception.BmobException;

/**
 * 查询结果和总数的监听
 */
public abstract class SQLQueryListener<T> extends AbsBaseListener {
	public abstract void done(BmobQueryResult<T> result, BmobException e);
}
