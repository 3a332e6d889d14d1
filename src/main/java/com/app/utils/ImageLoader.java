/*
 * Loads network images into ImageViews through three tiers: a LruCache of decoded bitmaps, one
 * file per address under the app cache directory, and HTTP download. DisplayImage answers from
 * memory on the caller's thread; otherwise a pool thread runs loadBitmap, which reads the file or
 * fetches it with download, and the result is posted back to the main thread. The cache and the
 * three-thread pool are static, so every instance shares them.
 */
package com.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.ymlinyi360.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存 + 文件缓存（应用缓存目录下的 imagecache），后台线程下载。
 * 调用方先把地址设为 ImageView 的 tag，行被复用后旧图片不会覆盖新地址的图片。
 * 每显示完一张下载的图片，向构造时给的 Handler 发一条空消息（可为 null）。
 */
public class ImageLoader {

	private static final String CACHE_DIR = "imagecache";
	private static final int TIMEOUT = 15000;

	/**
	 * Created once by the first constructor, under the class lock; its capacity is counted in KB.
	 */
	private static LruCache<String, Bitmap> memoryCache;
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Context context;
	private final Handler callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, Handler handler) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.callback = handler;
		synchronized (ImageLoader.class) {
			if (memoryCache == null) {
				// One eighth of the maximum heap, e.g. 256 MB gives 32768 KB.
				int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoryCache = new LruCache<String, Bitmap>(maxKb) {
					@Override
					protected int sizeOf(String key, Bitmap value) {
						// A 100x100 ARGB_8888 bitmap costs 400 × 100 / 1024 = 39 KB; the minimum
						// of 1 keeps tiny bitmaps from counting as free.
						return Math.max(1, value.getRowBytes() * value.getHeight() / 1024);
					}
				};
			}
		}
	}

	/**
	 * 显示图片：先查内存，再查文件，最后下载。
	 *
	 * @param sampleSize 解码时的缩小倍数，1 为原图
	 */
	public void DisplayImage(final String url, Context activity, final ImageView imageView,
			final int sampleSize) {
		if (imageView == null) {
			return;
		}
		if (TextUtils.isEmpty(url) || "null".equals(url)) {
			imageView.setImageResource(R.drawable.default_img);
			return;
		}
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// The placeholder keeps a reused view from showing its previous image while the load runs.
		imageView.setImageResource(R.drawable.default_img);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, Math.max(1, sampleSize));
				if (bitmap != null) {
					// Cached even if the view has moved on, so a later request for this address is
					// a memory hit.
					memoryCache.put(url, bitmap);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// An untagged view takes the result; a view now tagged with another
						// address is left alone.
						Object tag = imageView.getTag();
						if (tag != null && !url.equals(tag)) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							if (callback != null) {
								// Only results shown after a background load send the message;
								// memory hits do not.
								callback.sendEmptyMessage(0);
							}
						} else {
							imageView.setImageResource(R.drawable.default_img);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String url, int sampleSize) {
		// Files are named by the MD5 of the address, and an existing file is taken as a finished
		// download.
		File file = new File(getCacheDir(), md5(url));
		if (!file.exists()) {
			if (!download(url, file)) {
				return null;
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
			if (bitmap == null) {
				// An undecodable file is removed so the next request downloads it again.
				file.delete();
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			// Frees cached bitmaps for later decodes; this request still gives null.
			memoryCache.evictAll();
			return null;
		}
	}

	private boolean download(String url, File file) {
		HttpURLConnection conn = null;
		// Writing to a .tmp sibling and renaming only on success keeps partial downloads from
		// looking cached.
		File temp = new File(file.getPath() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return temp.renameTo(file);
		} catch (IOException e) {
			temp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private File getCacheDir() {
		File dir = new File(context.getCacheDir(), CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 缓存占用的空间（MB，保留两位小数），包括应用的内部和外部缓存目录
	 */
	public String getMemory() {
		// getExternalCacheDir can be null, which counts as 0; e.g. 3,145,728 bytes gives "3.00",
		// and Locale.US keeps the decimal separator a dot.
		long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
		return String.format(Locale.US, "%.2f", size / 1024f / 1024f);
	}

	/**
	 * 清除缓存：内存中的图片、通用图片库（UIL）的缓存和缓存目录中的文件。可在后台线程调用。
	 */
	public void clearCache() {
		memoryCache.evictAll();
		com.nostra13.universalimageloader.core.ImageLoader uil =
				com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// Universal Image Loader is cleared only once it has been initialised.
		if (uil.isInited()) {
			uil.clearMemoryCache();
			uil.clearDiskCache();
		}
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/**
	 * Null, non-directory and unlistable paths are skipped; failed deletes are not reported.
	 */
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		// Folders stay, since the image library and Volley keep writing into theirs.
		for (File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			} else {
				child.delete();
			}
		}
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return new BigInteger(1, digest.digest(text.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			// If hashing fails, hashCode still gives a stable file name.
			return String.valueOf(text.hashCode());
		}
	}

}
