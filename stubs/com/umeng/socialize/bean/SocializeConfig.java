/*
 * A stand-in for Umeng share's SocializeConfig (com.umeng.socialize.bean), which no package
 * registry serves: what UMSocialService.getConfig() returns. It keeps the platform list set with
 * setPlatforms and the SSO handlers registered with setSsoHandler, looked up by request code.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {

	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();
	private final Map<Integer, UMSsoHandler> ssoHandlers = new HashMap<Integer, UMSsoHandler>();

	/** Sets the platforms offered, in this order. */
	public void setPlatforms(SHARE_MEDIA... media) {
		platforms.clear();
		if (media != null) {
			platforms.addAll(Arrays.asList(media));
		}
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return new ArrayList<SHARE_MEDIA>(platforms);
	}

	/** Registers an SSO handler under its request code. */
	public void setSsoHandler(UMSsoHandler handler) {
		if (handler != null) {
			ssoHandlers.put(handler.getRequestCode(), handler);
		}
	}

	/** The handler registered under this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandlers.get(requestCode);
	}
}
