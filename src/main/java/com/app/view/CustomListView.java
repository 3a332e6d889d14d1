/*
 * Builds a collapsed text header and a text footer in code and attaches both as non-selectable
 * list items. setHeaderVisibleHeight hides the header with a negative top padding equal to its
 * measured content height, and the completion methods reset the texts, stamp the refresh time and
 * collapse the header again.
 */
package com.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 带下拉刷新头部（收起）和"加载更多"底部的 ListView，可用 hiddenFooterView 隐藏底部。
 * 没有页面设置刷新或加载的监听，所以它不处理下拉和加载，只在结束时复原头部、底部的文字。
 */
public class CustomListView extends ListView {

	private LinearLayout headerView;
	private TextView tvHeaderTip;
	private TextView tvHeaderTime;
	/** 头部文字的高度 **/
	private int headerContentHeight;

	private LinearLayout footerView;
	private TextView tvFooter;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 10dp of vertical padding for the footer text, rounded to pixels.
		int pad = dp(context, 10);

		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setGravity(Gravity.CENTER);
		tvHeaderTip = newText(context, "下拉刷新", 14);
		tvHeaderTime = newText(context, "", 12);
		headerView.addView(tvHeaderTip);
		headerView.addView(tvHeaderTime);
		// Measured unconstrained before attaching, so headerContentHeight is the text height that
		// must be hidden.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerContentHeight = headerView.getMeasuredHeight();
		setHeaderVisibleHeight(0);
		// Passing false keeps the header out of item selection and clicks.
		addHeaderView(headerView, null, false);

		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		tvFooter = newText(context, "加载更多", 14);
		tvFooter.setPadding(0, pad, 0, pad);
		footerView.addView(tvFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footerView, null, false);
	}

	private TextView newText(Context context, String text, int sp) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setTextColor(Color.GRAY);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	private static int dp(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 头部露出 height 像素：上边距为 height 减去文字高度，所以头部总高度正好是 height（不会为负）
	 */
	private void setHeaderVisibleHeight(int height) {
		// E.g. content 60px: height 0 gives padding -60 and nothing shows; height 90 gives padding
		// 30 and 90px in total.
		headerView.setPadding(0, Math.max(0, height) - headerContentHeight, 0, 0);
	}

	/**
	 * 隐藏底部的"加载更多"
	 */
	public void hiddenFooterView() {
		// Only the text is hidden; nothing here makes it visible again.
		tvFooter.setVisibility(View.GONE);
	}

	/**
	 * 加载更多结束
	 */
	public void onLoadComplete() {
		tvFooter.setText("加载更多");
	}

	/**
	 * 下拉刷新结束
	 */
	public void onRefreshComplete() {
		tvHeaderTip.setText("下拉刷新");
		// The time uses a month-day hour:minute pattern with a Chinese locale.
		tvHeaderTime.setText("最近更新："
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		setHeaderVisibleHeight(0);
	}

}
