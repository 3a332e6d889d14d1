/*
 * Adapter that shows one string per row from an array set with setData. Subclasses pass a
 * different row layout and text view id but keep the same binding. The array is held by reference,
 * so a caller can change an element and call notifyDataSetChanged to show the new text.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ymlinyi360.android.R;

/**
 * 筛选菜单：每行一个选项文字
 */
public class TypeAdapter extends BaseAdapter {

	private final Context context;
	private final int rowLayout;
	private final int textId;
	/**
	 * Null until setData is called; getCount reports zero rows until then.
	 */
	private String[] data;

	public TypeAdapter(Context context) {
		this(context, R.layout.item_typeadapter, R.id.tv_typeadapter_text);
	}

	/**
	 * For the menus that show the same one-text rows in another row layout.
	 */
	protected TypeAdapter(Context context, int rowLayout, int textId) {
		this.context = context;
		this.rowLayout = rowLayout;
		this.textId = textId;
	}

	/**
	 * 设置选项并刷新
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
		// Not guarded: needs setData to have been called and an index below the array length.
		return data[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against the parent without attaching it, so the row layout's parameters
			// apply. The text is set again on every call, because rows are reused.
			convertView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		TextView tvName = (TextView) convertView.findViewById(textId);
		tvName.setText(data[position]);
		return convertView;
	}

}
