/*
 * A stand-in for Umeng share's SocializeEntity (com.umeng.socialize.bean), which no package
 * registry serves. Here it is the record of one post: the service's descriptor, the platform and
 * the content, image and target address that were posted.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {

	private final String descriptor;
	private final SHARE_MEDIA platform;
	private final String shareContent;
	private final UMImage shareMedia;
	private final String appWebSite;

	public SocializeEntity(String descriptor, SHARE_MEDIA platform, String shareContent,
			UMImage shareMedia, String appWebSite) {
		this.descriptor = descriptor;
		this.platform = platform;
		this.shareContent = shareContent;
		this.shareMedia = shareMedia;
		this.appWebSite = appWebSite;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public String getShareContent() {
		return shareContent;
	}

	public UMImage getShareMedia() {
		return shareMedia;
	}

	public String getAppWebSite() {
		return appWebSite;
	}
}
