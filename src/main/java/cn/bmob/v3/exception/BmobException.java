/*
 * Checked exception whose message is the constructor's msg and whose code is kept for
 * getErrorCode.
 */
package cn.bmob.v3.exception;

/**
 * 请求失败时交给监听的异常：错误码和错误信息
 */
public class BmobException extends Exception {
	private final int errorCode;

	public BmobException(int code, String msg) {
		super(msg);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
