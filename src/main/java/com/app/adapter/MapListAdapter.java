package com.app.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of server rows (maps) behind a list screen: setData replaces the rows (page 1), addData
 * appends a later page. Subclasses build the row views.
 */
public abstract class MapListAdapter extends BaseAdapter {

	protected Context context;
	protected List<Map<String, Object>> list;

	public MapListAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends into the list already held. With no list yet, the given list becomes the backing
	 * list.
	 */
	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			setData(list);
		} else {
			this.list.addAll(list);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * The backing list itself, so a caller may change a row and call setData with it again. Never
	 * null.
	 */
	public List<Map<String, Object>> getData() {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		return list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
