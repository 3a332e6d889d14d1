/*
 * Base screen that stores itself as its own context in onCreate, shows prompts through one reused
 * Toast, closes a given screen, and prepares Umeng social sharing. Sharing takes two calls on the
 * same UMSocialService. configPlatforms sets the six platforms and rebuilds listShared in the same
 * order. setShareContent then sets the text, link and image before a share.
 */
package com.app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.bean.Icons;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：提示、关闭界面和友盟分享的公共部分。
 */
public class BaseActivity extends Activity {

	/** 当前界面（onCreate 中赋值） **/
	protected Context mContext;

	/** 分享平台列表，configPlatforms 中填充，顺序与分享面板的格子一致 **/
	protected List<Icons> listShared = new ArrayList<Icons>();

	/**
	 * Created on the first showToast and kept, so a later prompt replaces the shown text instead
	 * of queueing a second toast.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only after super.onCreate, so a subclass reading mContext before calling
		// super.onCreate sees null.
		mContext = this;
	}

	/**
	 * 显示提示。连续调用时复用同一个 Toast，新内容替换旧内容。
	 */
	public void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	/**
	 * 关闭指定界面
	 */
	public void finishCurrActivity(Activity activity) {
		// A null screen is ignored, and a screen already finishing is not finished a second time.
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 配置分享平台：微信、朋友圈、QQ、QQ空间、新浪微博、腾讯微博，并生成分享面板的列表。
	 */
	public void configPlatforms(Activity activity, UMSocialService mController) {
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
				SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT);
		// Clearing first means repeated calls leave six entries instead of piling up duplicates.
		listShared.clear();
		listShared.add(new Icons("微信", R.drawable.share_weixin, SHARE_MEDIA.WEIXIN));
		listShared.add(new Icons("朋友圈", R.drawable.share_circle, SHARE_MEDIA.WEIXIN_CIRCLE));
		listShared.add(new Icons("QQ", R.drawable.share_qq, SHARE_MEDIA.QQ));
		listShared.add(new Icons("QQ空间", R.drawable.share_qzone, SHARE_MEDIA.QZONE));
		listShared.add(new Icons("新浪微博", R.drawable.share_sina, SHARE_MEDIA.SINA));
		listShared.add(new Icons("腾讯微博", R.drawable.share_tencent, SHARE_MEDIA.TENCENT));
	}

	/**
	 * 设置分享内容。
	 *
	 * @param text      用户编辑后的分享文字（为空时用 content）
	 * @param content   内容摘要
	 * @param imageUrl  分享图片地址（为空时用应用图标）
	 * @param targetUrl 点击分享后打开的链接
	 */
	public void setShareContent(Activity activity, UMSocialService mController,
			String text, String content, String imageUrl, String targetUrl) {
		String shareText = text;
		// The literal string "null" counts as empty. For example, text "null" with content "abc"
		// shares "abc", and a null content shares an empty text.
		if (TextUtils.isEmpty(shareText) || "null".equals(shareText)) {
			shareText = content == null ? "" : content;
		}
		mController.setShareContent(shareText);
		mController.setAppWebSite(targetUrl);
		UMImage image;
		// The image follows the same rule: an empty or "null" address falls back to the launcher
		// icon resource.
		if (TextUtils.isEmpty(imageUrl) || "null".equals(imageUrl)) {
			image = new UMImage(activity, R.drawable.ic_launcher);
		} else {
			image = new UMImage(activity, imageUrl);
		}
		mController.setShareMedia(image);
	}

}
