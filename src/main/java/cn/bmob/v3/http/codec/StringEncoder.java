/*
 * Wraps String.getBytes so that an unknown charset name surfaces as an unchecked
 * IllegalArgumentException with the UnsupportedEncodingException as its cause.
 */
package cn.bmob.v3.http.codec;

import java.io.UnsupportedEncodingException;

/**
 * 字符串转字节
 */
public final class StringEncoder {
	public static byte[] getBytes(String text, String charset) {
		try {
			return text.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
