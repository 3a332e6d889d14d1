/*
 * Hashes text with MD5 and writes the 16 digest bytes as 32 hex characters.
 */
package com.app.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密工具
 */
public class EncryptUtils {

	/**
	 * 字符串（UTF-8）的 MD5，32 位小写十六进制；null 按 "" 计算
	 */
	public static String encodeMD5String(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest((str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Bytes are signed, so masking turns -1 into 255; values below 16 get a leading
				// zero so every byte gives two digits, e.g. 10 becomes "0a".
				int v = b & 0xFF;
				if (v < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
