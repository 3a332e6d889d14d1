/*
 * Shows a modal loading panel built in code: a spinner over the text "正在加载..." on a rounded,
 * mostly opaque black box, in an untitled window with a transparent background that a touch
 * outside does not cancel. startProgressDialog shows it unless it already shows or its Activity is
 * finishing, and stopProgressDialog dismisses it only while it shows. Both catch a
 * RuntimeException from show or dismiss and print it instead of crashing.
 */
package com.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框。多次 start 只显示一个，stop 在未显示时什么也不做。
 */
public class CustomProgressDialog extends Dialog {

	/**
	 * Kept so that startProgressDialog can check whether the owning Activity is finishing.
	 */
	private final Context context;
	private TextView tvMessage;

	public CustomProgressDialog(Context context) {
		super(context);
		this.context = context;
		// Has to come before setContentView, since Android refuses window features requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createContent(context));
		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		setCanceledOnTouchOutside(false);
	}

	private LinearLayout createContent(Context context) {
		int pad = dp(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The sides get twice the vertical padding: at density 2, pad is 32 px, giving 64 px left
		// and right and 32 px top and bottom.
		layout.setPadding(pad * 2, pad, pad * 2, pad);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(dp(context, 8));
		layout.setBackgroundDrawable(bg);

		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		tvMessage = new TextView(context);
		tvMessage.setText("正在加载...");
		tvMessage.setTextColor(Color.WHITE);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvMessage.setPadding(0, pad / 2, 0, 0);
		layout.addView(tvMessage, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private static int dp(Context context, float dp) {
		// Adding 0.5 before the int cast rounds a positive product to the nearest pixel, so 2.6
		// becomes 3 and 2.4 becomes 2.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 显示加载框（已显示时不重复显示；界面已关闭时不显示）
	 */
	public void startProgressDialog() {
		// A finishing Activity's window can no longer take a dialog, so nothing is shown.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		// This guard lets repeated starts leave a single dialog on screen.
		if (!isShowing()) {
			try {
				show();
			} catch (RuntimeException e) {
				// The window of a closing screen may already be gone.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭加载框
	 */
	public void stopProgressDialog() {
		if (isShowing()) {
			try {
				dismiss();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

}
