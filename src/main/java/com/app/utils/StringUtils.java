/*
 * Null-tolerant helpers that turn loosely typed values, often map entries, into strings and
 * numbers with empty or zero fallbacks, plus URL encoding and phone masking built on the same
 * blank check.
 */
package com.app.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {

	// 判断字符串是否为空
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only space, tab, CR and LF count as blank, so "\t \n" is empty while any other
			// character, including other whitespace, makes the string non-empty.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	// 返回值
	public static String toString(Object object) {
		String string = "";
		try {
			// Both a real null and an object whose text is "null" yield ""; other values are
			// trimmed.
			if (object == null) {
			} else if (object.toString().equals("null")) {
			} else {
				string = object.toString().trim();
			}
		} catch (Exception e) {
			Log.e("toString", e.getMessage());
		}
		return string;
	}

	// 返回值
	public static double toDouble(Object object) {
		double d = 0d;
		try {
			if (object == null) {
			} else if (object.toString().equals("null")) {
			} else {
				d = Double.parseDouble(object.toString().trim());
			}
		} catch (Exception e) {
			Log.e("toString", e.getMessage());
		}

		return d;
	}

	public static int toInt(Object object) {
		int i = 0;
		try {
			if (object == null) {
			} else if (object.toString().equals("null")) {
			} else {
				// Unparseable text falls back to 0 after logging, so "3.5" and "abc" both give 0.
				i = Integer.parseInt(object.toString().trim());
			}
		} catch (Exception e) {
			Log.e("toString", e.getMessage());
		}

		return i;
	}

	public static long toLong(Object object) {
		long l = 0;
		try {
			if (object == null) {
			} else if (object.toString().equals("null")) {
			} else {
				if (object instanceof Integer) {
					l = Integer.parseInt(object.toString().trim());
				} else {
					l = Long.parseLong(object.toString().trim());
				}
			}
		} catch (Exception e) {
			Log.e("toString", e.getMessage());
		}

		return l;
	}

	/*
	 * 将传进来的内容进行utf-8编码
	 */
	public static String toEncodeUtf8(String mString) {
		try {
			// Blank input yields "" rather than an encoded form, so "  " gives "" and not "++".
			if (isEmpty(mString))
				return "";
			return URLEncoder.encode(mString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String toDecodeUtf8New(String mString) {
		try {
			if (isEmpty(mString))
				return "";
			return URLDecoder.decode(mString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getPwdPhone(String phone) {
		try {
			if (isEmpty(phone))
				return "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		String convertPhone = "";
		try {
			// Masks the four characters at indexes 3 to 6, so "13812345678" becomes "138****5678".
			// Inputs of seven characters or fewer return "".
			if (phone.length() > 7) {
				convertPhone = phone.substring(0, 3);
				convertPhone += "****";
				convertPhone += phone.substring(7);
			}
		} catch (Exception e) {
			convertPhone = phone;
		}

		return convertPhone;
	}
}
