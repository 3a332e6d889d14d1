package com.app.ui.spread;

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
 * Rows of the promotion mission list (mission/list results): title, short content, size
 * (missionType in M, as on the detail screen) and the enrolment state. A row counts as enrolled
 * when SpreadListActivity has put "active" = true into it after enrolling, or when the server
 * marks it with "isJoined" as mission/detail does.
 */
public class SpreadListAdapter extends MapListAdapter {

	public SpreadListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_spread_list_adapter, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvSize = (TextView) convertView.findViewById(R.id.size);
			holder.tvState = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		holder.tvTitle.setText(StringUtils.toString(map.get("title")));
		holder.tvContent.setText(StringUtils.toString(map.get("content")));
		String size = StringUtils.toString(map.get("missionType"));
		if (StringUtils.isEmpty(size)) {
			holder.tvSize.setText("");
		} else {
			holder.tvSize.setText("大小：" + size + "M");
		}
		boolean joined = "true".equals("" + map.get("active"))
				|| "true".equals("" + map.get("isJoined"));
		if (joined) {
			holder.tvState.setText("已报名");
			holder.tvState.setTextColor(0xFF999999);
		} else {
			holder.tvState.setText("未报名");
			holder.tvState.setTextColor(0xFFFF6600);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvContent;
		TextView tvSize;
		TextView tvState;
	}
}
