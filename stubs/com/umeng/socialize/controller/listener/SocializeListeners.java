/*
 * A stand-in for Umeng share's SocializeListeners (com.umeng.socialize.controller.listener), which
 * no package registry serves: the listener a post reports to.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	private SocializeListeners() {
	}

	/** onStart when a post begins; onComplete with status 200 on success. */
	public static interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
