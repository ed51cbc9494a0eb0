/*
 * Holds a query's result list and its count, both fixed at construction; the list reference is
 * kept exactly as passed.
 */
package cn.bmob.v3.datatype;

import java.util.List;

/**
 * 查询结果：结果列表和总数
 */
public class BmobQueryResult<T> {
	private final List<T> results;
	private final int count;

	public BmobQueryResult(List<T> results, int count) {
		this.results = results;
		this.count = count;
	}

	public List<T> getResults() {
		return results;
	}

	public int getCount() {
		return count;
	}
}
