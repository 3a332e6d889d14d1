package com.app.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局常量
 */
public class Constant {

	/** 正式服务器的接口地址（JsonUtils 使用，末尾带 ?） **/
	public static final String DEFAULT_BASEURL = "http://api.app.example/index.php?";

	/** 正式服务器的移动接口地址（Volley 使用，末尾不带 ?） **/
	public static final String DEFAULT_MBASEURL = "http://api.app.example/index.php";

	/**
	 * 接口地址。ExitApplication 启动时用保存的服务器（APIChangeActivity）替换。
	 */
	public static String BASEURL = DEFAULT_BASEURL;

	/**
	 * Volley 请求的接口地址。ExitApplication 启动时用保存的服务器替换。
	 */
	public static String MBASEURL = DEFAULT_MBASEURL;

	/**
	 * 当前用户的资料（如 username），由资料编辑、摇一摇、兑换等界面写入。
	 */
	public static Map<String, Object> userInfo = new HashMap<String, Object>();

}
