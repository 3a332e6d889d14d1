/*
 * A stand-in for Umeng share's SocializeConfig (com.umeng.socialize.bean), which no package
 * registry serves: what UMSocialService.getConfig() returns. The app shows its own list of
 * platforms and the stand-in has no SSO login, so it keeps neither the platforms nor handlers.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	/** Sets the platforms offered (not kept). */
	public void setPlatforms(SHARE_MEDIA... media) {
	}

	/** The SSO handler registered under this request code: none ever is, so null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
