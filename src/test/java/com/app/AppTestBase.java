package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.EncryptUtils;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;

import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Starts the stub server once, on a free port, and points the app at it through the
 * app.server and app.upload settings before the application starts.
 */
public abstract class AppTestBase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("app.server", server.getUrl());
			System.setProperty("app.upload", server.getUrl() + "/upload");
		}
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a route with JsonUtils (2 = POST) as the screens do; pairs are name, value. */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> call(String route, String... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("r", route);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(map);
		return JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
	}

	/** Registers the telephone (password 123456) if new and saves its login as LoginActivity does. */
	@SuppressWarnings("unchecked")
	protected static UserInfo loginAs(String telephone) {
		String password = EncryptUtils.encodeMD5String("123456");
		Map<String, Object> result = call("user/login", "telephone", telephone, "password", password);
		if (!"0".equals("" + result.get("errorCode"))) {
			call("system/sendverifycode", "telephone", telephone);
			call("user/register", "telephone", telephone, "password", password,
					"verifycode", server.lastCode(telephone), "referrerTelephone", "");
			result = call("user/login", "telephone", telephone, "password", password);
		}
		Map<String, Object> map = (Map<String, Object>) result.get("results");
		UserInfo userInfo = new UserInfo();
		userInfo.setUserID("" + map.get("userID"));
		userInfo.setTelephone("" + map.get("telephone"));
		userInfo.setTime("" + map.get("time"));
		userInfo.setCheckCode("" + map.get("checkCode"));
		userInfo.setGold("" + map.get("gold"));
		UserInfoUtils.saveLoginInfo(RuntimeEnvironment.getApplication(), userInfo);
		return userInfo;
	}
}
