/*
 * Shows one text per row from the string array given to setData, using the more-menu row layout
 * and its text view.
 */
package com.app.adapter;

import android.content.Context;

import com.ymlinyi360.android.R;

/**
 * "更多"筛选菜单：每行一个筛选项，右侧箭头表示有下级选项。
 * 保留调用方的数组，调用方改了数组元素后 notifyDataSetChanged 即可显示新文字。
 */
public class MoreAdapter extends TypeAdapter {

	public MoreAdapter(Context context) {
		super(context, R.layout.item_moreadapter, R.id.tv_moreadapter_text);
	}

}
