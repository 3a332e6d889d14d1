/*
 * getVersion reads the installed version name. The two setListViewHeight overloads measure each
 * row of a ListView and set the list's height to their sum, so the list can show in full inside a
 * scrolling parent. Both overloads use measureHeight for a single view and applyHeight, which adds
 * dividers and padding.
 */
package com.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 应用相关的小工具
 */
public class AppUtils {

	/**
	 * 当前版本名，取不到时返回 ""
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 按所有行（含头部、底部）的高度设置 ListView 的高度，用于嵌在 ScrollView 中的列表
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row view is built fresh with no recycled view, so the cost grows with the
			// number of rows.
			total += measureHeight(adapter.getView(i, null, listView), listView);
		}
		applyHeight(listView, total, adapter.getCount());
	}

	/**
	 * 同上，底部 footer 单独计算（行数不含 footer）
	 */
	public static void setListViewHeight(ListView listView, View footer) {
		ListAdapter adapter = listView.getAdapter();
		// Only the wrapped adapter's rows are measured, so header views are left out and the given
		// footer is measured on its own.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		int total = 0;
		int count = 0;
		if (adapter != null) {
			count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				total += measureHeight(adapter.getView(i, null, listView), listView);
			}
		}
		if (footer != null && footer.getVisibility() != View.GONE) {
			total += measureHeight(footer, listView);
			count++;
		}
		applyHeight(listView, total, count);
	}

	private static int measureHeight(View item, ListView listView) {
		if (item == null) {
			return 0;
		}
		if (item.getLayoutParams() == null) {
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		// Before layout the list's width is 0, so rows are then measured with no width limit, and
		// text that would wrap at the real width may measure shorter.
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return item.getMeasuredHeight();
	}

	private static void applyHeight(ListView listView, int itemsHeight, int count) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 50 px, a 2 px divider and 10 px of top and bottom padding give 150 +
		// 4 + 20 = 174. Math.max keeps an empty list from getting a negative divider total.
		int height = itemsHeight + listView.getDividerHeight() * Math.max(0, count - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		listView.setLayoutParams(params);
	}

}
