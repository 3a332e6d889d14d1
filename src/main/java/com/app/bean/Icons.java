/*
 * Describes one share-target entry, with a title, an int resource id, an image URL and the Umeng
 * SHARE_MEDIA platform it stands for.
 */
package com.app.bean;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class Icons {

	private String			title;
	private int				res;
	private String			imgurl;
	private SHARE_MEDIA		share_media;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public SHARE_MEDIA getShare_media() {
		return share_media;
	}

	public void setShare_media(SHARE_MEDIA share_media) {
		this.share_media = share_media;
	}

	public Icons() {
	}

	/**
	 * Sets title, resource and platform only, and leaves imgurl null until setImgurl is called.
	 */
	public Icons(String title, int res, SHARE_MEDIA share_media) {
		this.title = title;
		this.res = res;
		this.share_media = share_media;
	}

}
