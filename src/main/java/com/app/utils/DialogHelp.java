/*
 * Builds preset AlertDialog builders for notices, confirmations and item pickers; each call starts
 * from a fresh builder and returns it unshown, so callers can still adjust it before show().
 */
package com.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * 常用对话框，返回 Builder，由调用方 show()
 */
public class DialogHelp {

	/**
	 * Shared title of the notice and confirm dialogs; the picker takes its own title instead.
	 */
	private static final String TITLE = "温馨提示";

	private static AlertDialog.Builder getDialog(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * 提示框："确定"执行 onClick
	 */
	public static AlertDialog.Builder getMessageDialog(Context context, String message,
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = getDialog(context);
		builder.setTitle(TITLE);
		builder.setMessage(message);
		builder.setPositiveButton("确定", onClickListener);
		return builder;
	}

	/**
	 * 不能取消的提示框：只能点"确定"关闭
	 */
	public static AlertDialog.Builder getMessageDialogCan(Context context, String message,
			DialogInterface.OnClickListener onClickListener) {
		// Reuses the plain notice setup, so the title, message and OK button stay the same; only
		// dismissal by the back key or an outside touch is switched off.
		AlertDialog.Builder builder = getMessageDialog(context, message, onClickListener);
		builder.setCancelable(false);
		return builder;
	}

	/**
	 * 确认框："确定"执行 onClick，"取消"关闭
	 */
	public static AlertDialog.Builder getConfirmDialog(Context context, String message,
			DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = getDialog(context);
		builder.setTitle(TITLE);
		builder.setMessage(message);
		builder.setPositiveButton("确定", onClickListener);
		// A null listener makes the Cancel button simply dismiss the dialog.
		builder.setNegativeButton("取消", null);
		return builder;
	}

	/**
	 * 选择框：点选一项后执行 onClick（which 为所选位置）
	 */
	public static AlertDialog.Builder getSelectDialog(Context context, String title,
			String[] arrays, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = getDialog(context);
		// A null or empty title leaves the dialog untitled, which is how the two-argument overload
		// gets its untitled picker.
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setItems(arrays, onClickListener);
		builder.setNegativeButton("取消", null);
		return builder;
	}

	/**
	 * 无标题的选择框
	 */
	public static AlertDialog.Builder getSelectDialog(Context context, String[] arrays,
			DialogInterface.OnClickListener onClickListener) {
		return getSelectDialog(context, "", arrays, onClickListener);
	}

}
