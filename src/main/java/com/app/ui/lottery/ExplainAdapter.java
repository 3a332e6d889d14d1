/*
 * Fills one row per map in the list inherited from MapListAdapter, keeping each inflated row's
 * views in a ViewHolder stored as its tag so recycled rows skip inflation and lookups.
 */
package com.app.ui.lottery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.adapter.MapListAdapter;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * Rows of the prize explanation (yyygift/list results): one prize per row, its name ("title")
 * and its description ("titleLocal", the same pair a draw result carries).
 */
public class ExplainAdapter extends MapListAdapter {

	public ExplainAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_explain_adapter, null);
			holder.tvIndex = (TextView) convertView.findViewById(R.id.index);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		// Numbering is one-based: position 0 shows "1".
		holder.tvIndex.setText(String.valueOf(position + 1));
		holder.tvTitle.setText(StringUtils.toString(map.get("title")));
		String desc = StringUtils.toString(map.get("titleLocal"));
		holder.tvDesc.setText(desc);
		// A row without a description collapses that field. A reused row is set visible again,
		// because it may have been hidden for an earlier item.
		holder.tvDesc.setVisibility(StringUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	class ViewHolder {
		TextView tvIndex;
		TextView tvTitle;
		TextView tvDesc;
	}
}
