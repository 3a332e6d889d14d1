/*
 * Small view helpers: null-safe short toasts, styling for praise counts and buttons, a check for
 * enabled location providers, and wrapping HTML for a WebView.
 */
package com.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ymlinyi360.android.R;

/**
 * 界面相关的小工具
 */
public class UIHelper {

	/** 已点赞的文字颜色 **/
	private static final int COLOR_PRAISED = 0xFFFF6600;
	/** 未点赞的文字颜色 **/
	private static final int COLOR_NORMAL = 0xFF999999;

	public static void toast(Context context, String msg) {
		// A null context is ignored rather than throwing.
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点赞数的样式：已赞为橙色实心星，未赞为灰色空心星
	 */
	public static void setZan(TextView textView, boolean praised, Context context) {
		Drawable star = context.getResources().getDrawable(
				praised ? android.R.drawable.star_on : android.R.drawable.star_off);
		// The star scales with the text; e.g. 30px text gives a 36px star and 9px padding.
		int size = (int) (textView.getTextSize() * 1.2f);
		// Explicit bounds are needed because setCompoundDrawables draws with whatever bounds the
		// drawable already has.
		star.setBounds(0, 0, size, size);
		textView.setCompoundDrawables(star, null, null, null);
		textView.setCompoundDrawablePadding(size / 4);
		textView.setTextColor(praised ? COLOR_PRAISED : COLOR_NORMAL);
		// The selected state lets state-list drawables follow the praised flag.
		textView.setSelected(praised);
	}

	/**
	 * 按钮可用时为蓝色，不可用时为灰色
	 */
	public static void setBtnState(Context context, Button button, boolean enabled) {
		button.setEnabled(enabled);
		button.setBackgroundResource(enabled ? R.drawable.blue_btn_bg : R.drawable.gray_btn_bg);
		button.setTextColor(enabled ? Color.WHITE : 0xFF666666);
	}

	/**
	 * 定位服务（GPS 或网络定位）是否打开
	 */
	public static boolean isOPen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		try {
			// Either GPS or network location is enough; a provider error, such as a missing
			// permission, counts as off.
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * 把正文包成适合 WebView 显示的页面：图片不超过屏宽
	 */
	public static String getHtmlData(String body) {
		// A null body gives an empty page; the style keeps images within the screen width and
		// wraps long words.
		return "<html><head>"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
				+ "<style>img{max-width:100% !important;height:auto !important;}"
				+ "body{margin:8px;word-wrap:break-word;line-height:1.6;}</style>"
				+ "</head><body>" + (body == null ? "" : body) + "</body></html>";
	}

}
