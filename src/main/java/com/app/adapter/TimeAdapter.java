package com.app.adapter;

import android.app.Activity;

import com.ymlinyi360.android.R;

/**
 * The hours listed in MoreFragment's quiet-hours popup, one per row.
 */
public class TimeAdapter extends TypeAdapter {

	public TimeAdapter(Activity context) {
		super(context, R.layout.online_user_list_item, R.id.online_user_list_item_textview);
	}
}
