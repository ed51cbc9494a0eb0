/*
 * Converts text to and from UTF-8: decode turns malformed bytes into replacement characters
 * instead of throwing, and encode goes through StringEncoder.
 */
package cn.bmob.v3.http.codec;

import java.nio.charset.StandardCharsets;

/**
 * 响应和缓存数据的编解码：UTF-8
 */
public final class DataCodec {
	public static String decode(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static byte[] encode(String text) {
		return StringEncoder.getBytes(text, "UTF-8");
	}
}
