/*
 * Supplies onStart and onFinish hooks that do nothing, so subclasses override only the ones they
 * need.
 */
package cn.bmob.v3.listener;

/**
 * 查询监听的基类
 */
public abstract class AbsBaseListener {
	public void onStart() {
	}

	public void onFinish() {
	}
}
