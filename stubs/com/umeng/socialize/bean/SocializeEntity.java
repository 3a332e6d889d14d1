/*
 * A stand-in for Umeng share's SocializeEntity (com.umeng.socialize.bean), which no package
 * registry serves. Here it is the record of one post: the platform and the content and target
 * address that were posted.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	private final SHARE_MEDIA platform;
	private final String shareContent;
	private final String appWebSite;

	public SocializeEntity(SHARE_MEDIA platform, String shareContent, String appWebSite) {
		this.platform = platform;
		this.shareContent = shareContent;
		this.appWebSite = appWebSite;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getAppWebSite() {
		return appWebSite;
	}
}
