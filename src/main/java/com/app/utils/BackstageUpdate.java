/*
 * Runs an app update in steps. checkUpdateInfo shows a notice dialog, and its confirm button opens
 * a progress dialog and starts downloadApk on a worker thread. The worker reports through mHandler
 * on the main looper, which moves the bar, opens the installer or reports an error. The worker and
 * the main thread share progress, interceptFlag and apkFile, and force decides whether either
 * dialog can be cancelled.
 */
package com.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示新版本说明，确认后在后台线程下载安装包并显示进度，下载完交给系统安装。
 */
public class BackstageUpdate {

	/** 安装包的类型 **/
	public static final String APK_TYPE = "application/vnd.android.package-archive";

	/**
	 * Message codes that the download thread posts to mHandler.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	/**
	 * Connect and read timeouts, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;

	private final Context mContext;
	private final String version;
	private final String apkUrl;
	private String updateMsg = "";

	private AlertDialog downloadDialog;
	private ProgressBar mProgress;
	private TextView tvProgress;
	private int progress;
	private File apkFile;
	/**
	 * Set on the main thread by the cancel button and read by the download loop, so it is volatile
	 * for the change to be seen across threads.
	 */
	private volatile boolean interceptFlag = false;
	private boolean force;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// mProgress stays null until showDownloadDialog builds it; progress is written by
				// the download thread before each message is posted.
				if (mProgress != null) {
					mProgress.setProgress(progress);
					tvProgress.setText(progress + "%");
				}
				break;
			case DOWN_OVER:
				dismissDownloadDialog();
				installApk();
				break;
			case DOWN_ERROR:
				dismissDownloadDialog();
				Toast.makeText(mContext, "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				if (force) {
					// A forced update cannot be skipped, so offer it again.
					showNoticeDialog();
				}
				break;
			}
		}
	};

	/**
	 * @param ver 新版本号
	 * @param url 安装包地址
	 */
	public BackstageUpdate(Context context, String ver, String url) {
		this.mContext = context;
		this.version = ver;
		this.apkUrl = url;
	}

	/**
	 * 更新说明
	 */
	public void setUpdateMsg(String updateMsg) {
		this.updateMsg = updateMsg == null ? "" : updateMsg;
	}

	/**
	 * 显示更新提示。force 为 true 时只能更新，不能取消。
	 */
	public void checkUpdateInfo(boolean force) {
		this.force = force;
		showNoticeDialog();
	}

	private boolean canShowDialog() {
		// Any context that is not an Activity passes; a finishing activity is refused so no dialog
		// is shown on it.
		return !(mContext instanceof Activity) || !((Activity) mContext).isFinishing();
	}

	private void showNoticeDialog() {
		if (!canShowDialog()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("发现新版本 " + version);
		builder.setMessage(updateMsg);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (!force) {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		// With force on there is no second button, and back or an outside tap cannot dismiss the
		// dialog, so the only way on is to update.
		builder.setCancelable(!force);
		builder.show();
	}

	private void showDownloadDialog() {
		if (!canShowDialog()) {
			return;
		}
		// 16 dp converted to pixels with the screen density: at a density of 2.0 this gives 32 px.
		int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		mProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setMax(100);
		layout.addView(mProgress, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tvProgress = new TextView(mContext);
		tvProgress.setText("0%");
		layout.addView(tvProgress);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载新版本");
		builder.setView(layout);
		if (!force) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					interceptFlag = true;
				}
			});
		}
		// Back and outside taps never close this dialog; only the cancel button, when not forced,
		// or the handler does.
		builder.setCancelable(false);
		downloadDialog = builder.show();
		// The download starts only after the dialog and its progress views exist, so DOWN_UPDATE
		// messages have views to update.
		downloadApk();
	}

	private void dismissDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			try {
				downloadDialog.dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 安装包保存的位置：外部存储的应用下载目录，没有时用应用缓存目录
	 */
	private File getApkFile() {
		File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = mContext.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Characters other than letters, digits, dot, underscore and hyphen become underscores:
		// version "2.1 beta" gives "linyi_2.1_beta.apk", and a null version gives "linyi_new.apk".
		String name = "linyi_" + (version == null ? "new" : version.replaceAll("[^0-9A-Za-z._-]", "_")) + ".apk";
		return new File(dir, name);
	}

	private void downloadApk() {
		// Reset for each download, so a cancel from an earlier attempt does not stop this one.
		interceptFlag = false;
		apkFile = getApkFile();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Data goes to a .tmp file first and is renamed only when the download is
				// complete, so apkFile never holds a partial download.
				File temp = new File(apkFile.getPath() + ".tmp");
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setInstanceFollowRedirects(true);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					// getContentLength returns -1 when the server sends no length, and then no
					// progress is reported until the final 100.
					long length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(temp);
					long count = 0;
					int lastProgress = -1;
					try {
						byte[] buf = new byte[8192];
						int n;
						// The flag is checked before each read, so a cancel ends the loop at the
						// next buffer.
						while (!interceptFlag && (n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							count += n;
							if (length > 0) {
								// Example: 3,000,000 of 12,000,000 bytes gives 25. A message is
								// posted only when the whole percent changes, so the handler gets
								// about 101 updates at most.
								progress = (int) (count * 100 / length);
								if (progress != lastProgress) {
									lastProgress = progress;
									mHandler.sendEmptyMessage(DOWN_UPDATE);
								}
							}
						}
					} finally {
						out.close();
						in.close();
					}
					// A cancelled download deletes its partial file and posts no message, because
					// the cancel button has already closed the dialog.
					if (interceptFlag) {
						temp.delete();
						return;
					}
					// An old file with the same name is removed first, so the rename does not run
					// into an existing file.
					if (apkFile.exists()) {
						apkFile.delete();
					}
					if (!temp.renameTo(apkFile)) {
						throw new IOException("cannot write " + apkFile);
					}
					// The installer runs as another app and must be able to read the file.
					apkFile.setReadable(true, false);
					// Sets the bar to 100 even when the length was unknown, before DOWN_OVER
					// closes the dialog and opens the installer.
					progress = 100;
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					mHandler.sendEmptyMessage(DOWN_OVER);
				} catch (IOException e) {
					e.printStackTrace();
					temp.delete();
					mHandler.sendEmptyMessage(DOWN_ERROR);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * 交给系统安装下载好的安装包
	 */
	private void installApk() {
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), APK_TYPE);
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			// When no app can handle the install intent, the saved file's path is shown so the
			// user can find it.
			Toast.makeText(mContext, "无法打开安装程序，安装包在：" + apkFile.getPath(),
					Toast.LENGTH_LONG).show();
		}
	}

}
