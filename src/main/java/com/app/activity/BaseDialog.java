/*
 * Builds and shows alert dialogs used across the app. One is a notice with a single confirm
 * button; the other is a confirmation whose confirm button runs the caller's listener and whose
 * cancel button closes it. Both return the dialog already shown, so the caller can keep it and
 * dismiss it later.
 */
package com.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 公共的提示框和确认框
 */
public class BaseDialog {

	private static final String DEFAULT_TITLE = "温馨提示";

	/**
	 * 提示框：只有"确定"按钮。
	 *
	 * @param title 为 null 时用"温馨提示"
	 */
	public static AlertDialog showDialog(Context context, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// An empty title falls back to the default title, as a null one does.
		builder.setTitle(TextUtils.isEmpty(title) ? DEFAULT_TITLE : title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The only button just closes the notice; it runs nothing else.
				dialog.dismiss();
			}
		});
		return builder.show();
	}

	/**
	 * 确认框："确定"执行 onOk，"取消"关闭。
	 *
	 * @param title 为 null 时用"温馨提示"
	 */
	public static AlertDialog showDialog(Context context, String msg, String title,
			DialogInterface.OnClickListener onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(TextUtils.isEmpty(title) ? DEFAULT_TITLE : title);
		builder.setMessage(msg);
		// The caller's listener receives the dialog and the clicked button id, so it can also
		// dismiss the dialog itself.
		builder.setPositiveButton("确定", onOk);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.show();
	}

}
