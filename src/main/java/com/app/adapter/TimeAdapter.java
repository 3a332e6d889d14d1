package com.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ymlinyi360.android.R;

/**
 * The hours listed in MoreFragment's quiet-hours popup, one per row.
 */
public class TimeAdapter extends BaseAdapter {
	private Activity context;
	private String[] data;

	public TimeAdapter(Activity context) {
		this.context = context;
	}

	public void setData(String[] data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.length;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.online_user_list_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.online_user_list_item_textview);
		tv.setText(data[position]);
		return convertView;
	}
}
