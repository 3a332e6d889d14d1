/*
 * A stand-in for Umeng share's UMSocialService (com.umeng.socialize.controller), which no package
 * registry serves. It keeps the share content and target address it is given (not the image) and
 * its config. postShare sends nothing anywhere: it records the post as a
 * SocializeEntity (see getLastPost) and reports it to the listener as done -- onStart() at once,
 * then onComplete(platform, 200, entity) from the main thread's queue.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private String appWebSite;
	private final List<SocializeEntity> posts = new ArrayList<SocializeEntity>();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	/** The image is not recorded. */
	public void setShareMedia(UMImage media) {
	}

	/** The address a share links to. */
	public void setAppWebSite(String url) {
		appWebSite = url;
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		final SocializeEntity entity = new SocializeEntity(platform, shareContent, appWebSite);
		synchronized (posts) {
			posts.add(entity);
		}
		if (listener == null) {
			return;
		}
		listener.onStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 200, entity);
			}
		});
	}

	/** The posts made so far, oldest first. */
	public List<SocializeEntity> getPosts() {
		synchronized (posts) {
			return new ArrayList<SocializeEntity>(posts);
		}
	}

	/** The last post made, or null. */
	public SocializeEntity getLastPost() {
		synchronized (posts) {
			return posts.isEmpty() ? null : posts.get(posts.size() - 1);
		}
	}
}
