package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ymlinyi360.android.R;

/**
 * "更多"筛选菜单：每行一个筛选项，右侧箭头表示有下级选项。
 * 保留调用方的数组，调用方改了数组元素后 notifyDataSetChanged 即可显示新文字。
 */
public class MoreAdapter extends BaseAdapter {

	private final Context context;
	private String[] data;

	public MoreAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 设置筛选项并刷新
	 */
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_moreadapter, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_moreadapter_text);
		tvName.setText(data[position]);
		return convertView;
	}

}
