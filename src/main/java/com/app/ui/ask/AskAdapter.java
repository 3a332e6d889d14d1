package com.app.ui.ask;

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
 * Rows of the survey list (ask/list results). Each row shows the survey title, its date and
 * whether the user has answered it. A row counts as answered when AskListActivity has put
 * "active" = true into it after a submit, or when the server marks it with "isAnswered".
 */
public class AskAdapter extends MapListAdapter {

	public AskAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_ask_adapter, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvState = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		holder.tvTitle.setText(StringUtils.toString(map.get("title")));
		holder.tvTime.setText(StringUtils.toString(map.get("createTime")));
		// "active" arrives as a Boolean from AskListActivity, "isAnswered" as a Boolean or text
		// from the server; both print as "true".
		boolean answered = "true".equals("" + map.get("active"))
				|| "true".equals("" + map.get("isAnswered"));
		if (answered) {
			holder.tvState.setText("已参与");
			holder.tvState.setTextColor(0xFF999999);
		} else {
			holder.tvState.setText("未参与");
			holder.tvState.setTextColor(0xFFFF6600);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvTime;
		TextView tvState;
	}
}
