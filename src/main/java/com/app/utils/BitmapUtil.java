/*
 * Decodes an image file at a local path into a full-size Bitmap; a missing or unreadable file, or
 * running out of memory, gives null.
 */
package com.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图片读取
 */
public class BitmapUtil {

	/**
	 * 读取本地图片，读不到时返回 null
	 */
	public static Bitmap getLoacalBitmap(String url) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			// decodeStream itself returns null when the bytes are not an image.
			return BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
