/*
 * Validates mainland mobile numbers against one precompiled pattern; e.g. " 13812345678 " passes
 * after trimming, while 12812345678 fails on its second digit.
 */
package com.app.utils;

import java.util.regex.Pattern;

/**
 * 获取验证码前的手机号检查
 */
public class CheckCount {

	/** 中国大陆手机号：1 开头，第二位 3-9，共 11 位 **/
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 是否为手机号（前后空格忽略）
	 */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles.trim()).matches();
	}

}
