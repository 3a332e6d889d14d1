/*
 * A stand-in for Umeng share's UMSsoHandler (com.umeng.socialize.sso), which no package registry
 * serves. A handler waits for one request code; authorizeCallBack keeps the result it is given
 * (RESULT_OK with that request code counts as authorized). No platform is contacted.
 */
package com.umeng.socialize.sso;

import android.app.Activity;
import android.content.Intent;

public class UMSsoHandler {

	private final int requestCode;
	private boolean authorized;
	private Intent lastData;

	public UMSsoHandler(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {
			return;
		}
		lastData = data;
		authorized = resultCode == Activity.RESULT_OK;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public Intent getLastData() {
		return lastData;
	}
}
