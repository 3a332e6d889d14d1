/*
 * Reads images from files or content URIs and makes size-bounded thumbnails. loadImgThumbnail
 * decodes in two passes, using sampleSize for a cheap power-of-two reduction and scaleToFit for
 * the exact fit, and createImageThumbnail saves its result as JPEG; the path helpers turn a
 * gallery Uri into a file path.
 */
package com.app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片处理：缩略图、相册地址解析
 */
public class ImageUtils {

	/**
	 * 读取图片并缩小到不超过 width x height（保持比例），读不到时返回 null
	 */
	public static Bitmap loadImgThumbnail(String filePath, int width, int height) {
		if (filePath == null || !new File(filePath).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions; an unreadable image leaves them non-positive
		// and gives null.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// E.g. 4000x3000 into 800x600: sample 4 decodes 1000x750, then scaleToFit by 0.8 gives
		// 800x600.
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, width, height);
		opts.inJustDecodeBounds = false;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			return scaleToFit(bitmap, width, height);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 非标准的图片地址（file:// 或直接是路径）对应的文件路径，不是这类地址时返回 null
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		// A bare absolute path such as /sdcard/a.jpg parses with no scheme and is handled by the
		// next check.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (uri.getScheme() == null && uri.getPath() != null && uri.getPath().startsWith("/")) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * 相册图片（content://）对应的文件路径，查不到时返回 null
	 */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = getAbsolutePathFromNoStandardUri(uri);
		if (path != null) {
			return path;
		}
		Cursor cursor = null;
		try {
			// Content URIs are resolved through the MediaStore DATA column; a missing column gives
			// index -1 and a null result.
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			// Runtime errors from the provider, such as a refused permission, are logged and end
			// as null.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 选中图片的文件路径，查不到时返回 null
	 */
	public static String getImagePath(Uri uri, Activity context) {
		return getAbsoluteImagePath(context, uri);
	}

	/**
	 * 无法得到文件路径的图片（如网络相册），直接从 uri 读取
	 */
	public static Bitmap loadPicasaImageFromGalley(Uri uri, Activity context) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			// Decodes at full size without sampling, so large images depend on the
			// OutOfMemoryError catch.
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 生成缩略图：长边不超过 square，按 quality（0-100）压缩成 JPEG 写到 thumbfilePath
	 */
	public static void createImageThumbnail(Context context, String largeImagePath,
			String thumbfilePath, int square, int quality) throws IOException {
		// Passing square for both bounds limits the longer edge to square.
		Bitmap thumb = loadImgThumbnail(largeImagePath, square, square);
		if (thumb == null) {
			throw new IOException("cannot read " + largeImagePath);
		}
		File file = new File(thumbfilePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Doubles the sample while both halved dimensions stay at least the requested size, so the
	 * decode never falls below the target and scaleToFit only shrinks; a non-positive request
	 * means full size.
	 */
	private static int sampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
		int sample = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		while (outWidth / (sample * 2) >= reqWidth && outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Never enlarges: an image already within bounds is returned unchanged.
		if (scale >= 1f) {
			return bitmap;
		}
		// Each rounded side is kept at least 1 pixel, since a zero dimension is not a valid
		// bitmap.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap may return the same object, so only a distinct source is recycled;
		// the caller owns the returned bitmap.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

}
