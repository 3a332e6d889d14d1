/*
 * Backs a list of plain string titles: setData swaps in a new array, using an empty one for null,
 * and refreshes the list. getView writes the entry at the given position into the row's tv_text
 * view, reusing a recycled row when one is passed in.
 */
package com.app.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ymlinyi360.android.R;

/**
 * “我的收藏”“我的发布”下的入口列表：每行显示一个标题
 */
public class MyAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts empty, so getCount returns 0 until setData is first called.
	 */
	private String[] data = new String[0];

	public MyAdapter(Context context) {
		this.context = context;
	}

	public void setData(String[] data) {
		this.data = data == null ? new String[0] : data;
		notifyDataSetChanged();
	}

	public String[] getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against parent with attachToRoot false keeps the row layout's own layout
			// params without adding the row to the list itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_my_adapter, parent, false);
		}
		TextView tvText = (TextView) convertView.findViewById(R.id.tv_text);
		tvText.setText(data[position]);
		return convertView;
	}
}
