/*
 * Table name and a map from each field name to that field's attributes; tests read the "type"
 * entry, such as String, Number or Boolean.
 */
package cn.bmob.v3.datatype;

import java.util.Map;

/**
 * 表结构：表名和各字段的属性
 */
public class BmobTableSchema {
	private final String className;
	private final Map<String, Map<String, Object>> fields;

	public BmobTableSchema(String className, Map<String, Map<String, Object>> fields) {
		this.className = className;
		this.fields = fields;
	}

	public String getClassName() {
		return className;
	}

	public Map<String, Map<String, Object>> getFields() {
		return fields;
	}
}
