/*
 * A stand-in for Umeng share's UMSsoHandler (com.umeng.socialize.sso), which no package registry
 * serves: the type SocializeConfig.getSsoHandler names. The stand-in has no SSO login, so none is
 * ever registered and no platform is contacted.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
