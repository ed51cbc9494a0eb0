package cn.bmob.v3.http.codec;

/**
 * 响应和缓存数据的编解码：UTF-8
 */
public final class DataCodec {
	public static String decode(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] encode(String text) {
		return StringEncoder.getBytes(text, "UTF-8");
	}
}
