/*
 * Each byte yields two lowercase digits, high nibble first, and masking with 0xF undoes sign
 * extension, so byte -91 (0xA5) gives "a5" and the output is twice the input length.
 */
package cn.bmob.v3.http.codec;

/**
 * 字节转小写十六进制字符串
 */
public final class HexEncoder {
	public static String encode(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
