package com.app.ui.lottery;

import com.app.AppTestBase;
import com.app.result.UserInfo;

import java.util.Map;

/** Helpers of the points tests (lottery, exchange, mall, missions): users with gold, answers' results. */
public abstract class PointsTestBase extends AppTestBase {

	/** A new user who registers while the back office grants this much 注册奖励 gold. */
	@SuppressWarnings("unchecked")
	protected static UserInfo richUser(int gold) {
		String old = "" + call("setting/detail", "settingname", "注册奖励").get("results");
		server.setSetting("注册奖励", "" + gold);
		try {
			return loginAs(phone());
		} finally {
			server.setSetting("注册奖励", old);
		}
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> results(Map<String, Object> reply) {
		return (Map<String, Object>) reply.get("results");
	}
}
