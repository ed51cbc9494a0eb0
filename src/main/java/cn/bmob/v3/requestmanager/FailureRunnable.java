/*
 * Holds a failure code and message so that a listener's onFailure can run later, for example when
 * posted to a Handler; a null listener makes run do nothing.
 */
package cn.bmob.v3.requestmanager;

import cn.bmob.v3.listener.XListener;

final class FailureRunnable implements Runnable {
	private final int code;
	private final String message;
	private final XListener listener;

	FailureRunnable(RequestManager requestManger, XListener l, int code, String message) {
		this.listener = l;
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.onFailure(code, message);
		}
	}
}
