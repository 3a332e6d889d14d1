/*
 * Validates email and mobile-number input against fixed regular expressions, trimming the input
 * first; null always answers false.
 */
package com.app.commons;

import java.util.regex.Pattern;

/**
 * 输入格式检查
 */
public class CheckUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** 中国大陆手机号：1 开头，第二位 3-9，共 11 位 **/
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 是否为邮箱地址（前后空格忽略）
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * 是否为手机号（前后空格忽略）
	 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles.trim()).matches();
	}

}
