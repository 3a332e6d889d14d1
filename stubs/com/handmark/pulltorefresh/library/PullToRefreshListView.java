/*
 * A stand-in for the PullToRefresh library's PullToRefreshListView (com.handmark.pulltorefresh.library),
 * which no package registry serves. Written from the app's call sites and layouts: the (Context,
 * AttributeSet) constructor, setAdapter, setOnItemClickListener and getRefreshableView() (a real
 * ListView inside the container, id android.R.id.list).
 *
 * The header loading layout is the list's first row (not selectable), so item positions handed to
 * an OnItemClickListener are one ahead of adapter indices, as the app's click handlers expect.
 * The list is ready for a pull from the start when its first row is shown at the top, and for a
 * pull from the end when its last row (footers included) is shown at the bottom; an empty or not
 * yet laid out list is ready for both.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's list attributes (divider, selector...) apply to the inner list; its id, padding
		// and visibility stay the container's.
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		listView.setPadding(0, 0, 0, 0);
		listView.setVisibility(View.VISIBLE);
		return listView;
	}

	@Override
	protected void placeHeaderLayout(View header) {
		FrameLayout row = new FrameLayout(getContext());
		row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		row.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mRefreshableView.addHeaderView(row, null, false);
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mRefreshableView.setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = mRefreshableView;
		if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
			return list.getFirstVisiblePosition() == 0;
		}
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = mRefreshableView;
		if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		int last = list.getCount() - 1;
		if (list.getLastVisiblePosition() < last) {
			return false;
		}
		View lastChild = list.getChildAt(list.getChildCount() - 1);
		return lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
