/*
 * A stand-in for Umeng share's UMImage (com.umeng.socialize.media), which no package registry
 * serves: the image of a share, given by address or by drawable resource. It only keeps them.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String imageUrl;
	private final int resId;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
		this.resId = 0;
	}

	public UMImage(Context context, int resId) {
		this.imageUrl = null;
		this.resId = resId;
	}

	/** The image's address, or null for a resource image. */
	public String getImageUrl() {
		return imageUrl;
	}

	/** The drawable resource, or 0 for an image given by address. */
	public int getResId() {
		return resId;
	}
}
