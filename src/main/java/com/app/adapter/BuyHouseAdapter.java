/*
 * List adapter that inflates and reuses rows as CommonAdapter does, but also passes each row's
 * position to the subclass. A row can then act on its own index, for example when it deletes its
 * entry.
 */
package com.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 求购记录的适配器：与 CommonAdapter 相同，但填充时带上行的位置（删除时用）。
 */
public abstract class BuyHouseAdapter<T> extends CommonAdapter<T> {

	public BuyHouseAdapter(Context context, List<T> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Repeats the parent's row reuse, because the parent's getView would call the two-argument
		// convert, which does nothing here.
		ViewHolder holder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		convert(holder, getItem(position), position);
		return holder.getConvertView();
	}

	/**
	 * 不用：行由带位置的 convert 填充
	 */
	@Override
	public final void convert(ViewHolder holder, T item) {
	}

	/**
	 * 填充第 position 行
	 */
	public abstract void convert(ViewHolder holder, T item, int position);

}
