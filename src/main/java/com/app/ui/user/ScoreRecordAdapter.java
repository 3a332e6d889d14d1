/*
 * Lists gold-change records page by page. setData starts a fresh list for the first page and
 * addData appends later pages. getView fills a row from one record map, adding a sign to the
 * change amount and choosing its colour.
 */
package com.app.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 金币变化记录列表。每行是 user/scorelog 返回的一条记录：
 * "content"（变化说明）、"scoreChange"（变化的金币数，正数为获得，负数为消耗）、"createTime"。
 */
public class ScoreRecordAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	public ScoreRecordAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 第一页：替换全部记录（null 视为空页）
	 */
	public void setData(List<Map<String, Object>> data) {
		// A new list is filled by copying, so later changes to the caller's list do not alter the
		// rows shown.
		list = new ArrayList<Map<String, Object>>();
		if (data != null) {
			list.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * 后续页：追加到末尾
	 */
	public void addData(List<Map<String, Object>> data) {
		// A null page only triggers a refresh and adds no rows.
		if (data != null) {
			list.addAll(data);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_score_record_adapter, parent, false);
			holder = new ViewHolder();
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvScore = (TextView) convertView.findViewById(R.id.tv_score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> item = list.get(position);
		holder.tvContent.setText(StringUtils.toString(item.get("content")));
		holder.tvDate.setText(StringUtils.toString(item.get("createTime")));

		String change = StringUtils.toString(item.get("scoreChange"));
		// The sign and colour tests use this parsed number, while the text shown stays as the
		// server sent it.
		double value = StringUtils.toDouble(change);
		// A positive amount gets a leading plus unless it already has one: "5" shows as "+5" and
		// "+5" stays "+5", while "-3" and "0" are left unchanged.
		if (value > 0 && !change.startsWith("+")) {
			change = "+" + change;
		}
		holder.tvScore.setText(change);
		// 获得为红色，消耗为绿色
		holder.tvScore.setTextColor(value < 0 ? 0xFF3BA55C : 0xFFE8483A);
		return convertView;
	}

	private static class ViewHolder {
		TextView tvContent;
		TextView tvDate;
		TextView tvScore;
	}
}
