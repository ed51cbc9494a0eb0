/*
 * Single callback that carries the schema list when e is null; tests treat a non-null e as
 * failure.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.datatype.BmobTableSchema;
import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * 获取所有表结构的监听
 */
public abstract class GetAllTableSchemaListener {
	public abstract void done(List<BmobTableSchema> schemas, BmobException e);
}
