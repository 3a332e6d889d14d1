package com.app.ui.house;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 租金筛选列表适配器
 * Rows of the rent filter popup. The array holds "不限" first, then bands such as "300",
 * "300-500" ... "3000": the first band is an upper bound and the last a lower bound, as the
 * list screen's click handler reads them.
 */
public class PriceAdapter extends BaseAdapter {

	private final String unit;
	private Context context;
	private String[] data;

	public PriceAdapter(Context context) {
		this(context, "元/月");
	}

	/** For the other filter popups that differ only in the unit after each band. */
	protected PriceAdapter(Context context, String unit) {
		this.context = context;
		this.unit = unit;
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

	/**
	 * "300" at position 1 reads "300元/月以下", the last band "3000元/月以上", the others
	 * "300-500元/月"; position 0 stays "不限".
	 */
	private String label(int position) {
		String value = data[position];
		if (position == 0) {
			return value;
		} else if (position == 1) {
			return value + unit + "以下";
		} else if (position == data.length - 1) {
			return value + unit + "以上";
		}
		return value + unit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView instanceof TextView) {
			tv = (TextView) convertView;
		} else {
			tv = new TextView(context);
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					context.getResources().getDisplayMetrics());
			tv.setPadding(pad, pad, pad, pad);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setTextColor(Color.parseColor("#333333"));
			tv.setBackgroundColor(Color.WHITE);
			tv.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		tv.setText(label(position));
		return tv;
	}
}
