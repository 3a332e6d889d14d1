/*
 * Small UI helpers: one loads an image at a quality chosen from a stored preference, one shows
 * messages through a single reused Toast, and one splits a comma-separated string into a list.
 */
package com.app.utils;

import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

public class MyUtils {
	private static Toast toast;

	public static void displayImage(Context act, String url, ImageView imageView) {
		ImageLoader imageLoader = null;
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		String imagequality = UserInfoUtils.getPreferencesData(act,
				"imagequality");
		// Preference "1" shows only the placeholder and downloads nothing, "2" requests quality 60
		// through the URL suffix, and "3" or any other value requests quality 100. A null
		// preference would throw NullPointerException here.
		switch (imagequality) {

		case "1":

			imageView.setImageResource(R.drawable.default_img);
			break;
		case "2":
			imageLoader.displayImage(url + "?imageView2/1/q/60", imageView);
			break;
		case "3":
			imageLoader.displayImage(url + "?imageView2/1/q/100", imageView);
			break;
		default:
			imageLoader.displayImage(url + "?imageView2/1/q/100", imageView);
			break;
		}

	}

	/**
	 * 封装一个自己的toast
	 */
	public static void showToast(Context context, String text) {
		// The Toast made with the first context is reused, so a new message replaces the one on
		// screen instead of queueing.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}

	public static List<String> splitHouseType(String type) {
		List<String> listtype = new ArrayList<String>();
		// split drops trailing empty pieces, so "a,,b," gives [a, "", b].
		String[] split = type.split(",");
		for (String s : split) {
			listtype.add(s);
		}
		return listtype;
	}
}
