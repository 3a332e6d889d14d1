/*
 * Builds rows from a list of server maps. Each row shows "title", an optional "titleLocal"
 * description and "createTime", and reuses row views through a view holder. The data arrives
 * through MapListAdapter's setData and addData.
 */
package com.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * Rows of the user's shake draws (yyygift/lotteryrecord results): the prize won ("title", with
 * its description "titleLocal" as a draw result carries) and the time of the draw
 * ("createTime").
 */
public class PrizeRecordAdapter extends MapListAdapter {

	public PrizeRecordAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_prize_record_adapter, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.desc);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		holder.tvTitle.setText(StringUtils.toString(map.get("title")));
		// The description line is hidden when empty, so rows without one are shorter.
		String desc = StringUtils.toString(map.get("titleLocal"));
		holder.tvDesc.setText(desc);
		// Visibility is set on every bind, because a reused row may still carry the hidden or
		// shown state of its earlier entry.
		holder.tvDesc.setVisibility(StringUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
		holder.tvTime.setText(StringUtils.toString(map.get("createTime")));
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvDesc;
		TextView tvTime;
	}
}
