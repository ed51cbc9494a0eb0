/*
 * Single done callback for one table's schema; tests treat a non-null e as failure.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobTableSchema;
import cn.bmob.v3.exception.BmobException;

/**
 * 获取表结构的监听
 */
public abstract class GetTableSchemaListener {
	public abstract void done(BmobTableSchema schema, BmobException e);
}
