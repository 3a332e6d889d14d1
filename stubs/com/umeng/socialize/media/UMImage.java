/*
 * A stand-in for Umeng share's UMImage (com.umeng.socialize.media), which no package registry
 * serves: the image of a share, given by address or by drawable resource. Nothing is posted
 * anywhere, so it keeps neither.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String imageUrl) {
	}

	public UMImage(Context context, int resId) {
	}
}
