package com.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 可下拉刷新、上拉加载更多的 ListView。
 * 下拉刷新需先 setOnRefreshListener；加载更多需先 setOnLoadListener，可用 hiddenFooterView 隐藏底部。
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/** 下拉距离与头部位移的比例 **/
	private static final int RATIO = 2;

	private LinearLayout headerView;
	private TextView tvHeaderTip;
	private TextView tvHeaderTime;
	/** 头部文字的高度 **/
	private int headerContentHeight;
	/** 头部完全显示（刷新中）的高度 **/
	private int headerHeight;
	private int headerState = STATE_DONE;
	private float startY;
	private boolean recording;

	private LinearLayout footerView;
	private TextView tvFooter;
	private boolean footerHidden;
	private boolean loading;

	private int firstVisibleItem;
	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int pad = dp(context, 10);

		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setGravity(Gravity.CENTER);
		tvHeaderTip = newText(context, "下拉刷新", 14);
		tvHeaderTime = newText(context, "", 12);
		headerView.addView(tvHeaderTip);
		headerView.addView(tvHeaderTime);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerContentHeight = headerView.getMeasuredHeight();
		headerHeight = headerContentHeight + pad * 2;
		setHeaderVisibleHeight(0);
		addHeaderView(headerView, null, false);

		footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		tvFooter = newText(context, "加载更多", 14);
		tvFooter.setPadding(0, pad, 0, pad);
		footerView.addView(tvFooter, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tvFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoad();
			}
		});
		addFooterView(footerView, null, false);

		super.setOnScrollListener(this);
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
		headerView.setPadding(0, Math.max(0, height) - headerContentHeight, 0, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.loadListener = listener;
	}

	/**
	 * 隐藏底部的"加载更多"
	 */
	public void hiddenFooterView() {
		footerHidden = true;
		tvFooter.setVisibility(View.GONE);
	}

	/**
	 * 加载更多结束
	 */
	public void onLoadComplete() {
		loading = false;
		tvFooter.setText("加载更多");
	}

	/**
	 * 下拉刷新结束
	 */
	public void onRefreshComplete() {
		headerState = STATE_DONE;
		tvHeaderTip.setText("下拉刷新");
		tvHeaderTime.setText("最近更新："
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date()));
		setHeaderVisibleHeight(0);
	}

	private void startLoad() {
		if (footerHidden || loading || loadListener == null || headerState == STATE_REFRESHING) {
			return;
		}
		loading = true;
		tvFooter.setText("正在加载...");
		loadListener.onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null
				&& getLastVisiblePosition() == getAdapter().getCount() - 1) {
			startLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener == null || headerState == STATE_REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstVisibleItem == 0) {
				recording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!recording && firstVisibleItem == 0) {
				recording = true;
				startY = ev.getY();
			}
			if (recording) {
				int offset = (int) ((ev.getY() - startY) / RATIO);
				if (offset > 0) {
					headerState = offset >= headerHeight ? STATE_RELEASE : STATE_PULL;
					tvHeaderTip.setText(headerState == STATE_RELEASE ? "松开刷新" : "下拉刷新");
					setHeaderVisibleHeight(offset);
					setSelection(0);
					return true;
				} else if (headerState != STATE_DONE) {
					headerState = STATE_DONE;
					setHeaderVisibleHeight(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			if (headerState == STATE_RELEASE) {
				headerState = STATE_REFRESHING;
				tvHeaderTip.setText("正在刷新...");
				setHeaderVisibleHeight(headerHeight);
				refreshListener.onRefresh();
			} else if (headerState == STATE_PULL) {
				headerState = STATE_DONE;
				setHeaderVisibleHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

}
