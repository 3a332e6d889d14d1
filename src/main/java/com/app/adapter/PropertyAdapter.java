/*
 * Adapter for a news list shown in an Activity. The host replaces the rows with setData for the
 * first page and appends later pages with addData. getView binds the title, summary, time and
 * picture from each row map, and makes the whole row open the detail screen for its "id". Pictures
 * load through the app's own ImageLoader, with the URL stored as the view's tag, and are skipped
 * when the stored image-quality preference is "1".
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ui.property.PropertyDetailActivity;
import com.app.utils.ImageLoader;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * News rows (news/getnewslist). Each row is a map read by key: "id" (opens PropertyDetailActivity
 * with the String extra "id"), "title", "contentLabel" (the summary; "content" when absent),
 * "firstImage" (the picture URL) and "createTime". The picture follows the image-quality setting
 * (pref "imagequality": "1" shows no picture), so the host redraws the list when that changes.
 */
public class PropertyAdapter extends BaseAdapter {
	private Activity context;
	private List<Map<String, Object>> list;
	/**
	 * Created once per adapter and shared by all rows.
	 */
	private ImageLoader loader;

	public PropertyAdapter(Activity context) {
		this.context = context;
		loader = new ImageLoader(context, null);
	}

	public List<Map<String, Object>> getData() {
		// Returns the held list itself, or null before any data has been set.
		return list;
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends a further page; the first page goes through setData.
	 */
	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			// A null first page becomes an empty list, so later addData calls append to it instead
			// of failing.
			setData(list == null ? new ArrayList<Map<String, Object>>() : list);
		} else {
			// A null later page adds nothing and only triggers a redraw.
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_property, parent, false);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.img);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> bean = list.get(position);
		holder.tvTitle.setText(StringUtils.toString(bean.get("title")));
		String content = StringUtils.toString(bean.get("contentLabel"));
		// Falls back to "content" when "contentLabel" is empty. For example, contentLabel "" with
		// content "text" shows "text".
		if (StringUtils.isEmpty(content)) {
			content = StringUtils.toString(bean.get("content"));
		}
		holder.tvContent.setText(content);
		holder.tvTime.setText(StringUtils.toString(bean.get("createTime")));

		String url = StringUtils.toString(bean.get("firstImage"));
		// Read on every bind, so a changed setting takes effect on rows as they are redrawn.
		String imagequality = UserInfoUtils.getPreferencesData(context, "imagequality");
		if ("1".equals(imagequality) || StringUtils.isEmpty(url)) {
			// Resets the tag and the picture that a reused row may still hold from its earlier
			// entry.
			holder.iv.setTag(null);
			holder.iv.setImageResource(R.drawable.default_img);
		} else {
			holder.iv.setTag(url);
			// The default picture shows until the loader delivers the real one.
			holder.iv.setImageResource(R.drawable.default_img);
			loader.DisplayImage(url, context, holder.iv, 1);
		}

		// A new listener on every bind captures this row's map, so a reused view opens its current
		// entry.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PropertyDetailActivity.class);
				// The id is passed as a String extra, even when the map holds a number.
				intent.putExtra("id", StringUtils.toString(bean.get("id")));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView iv;
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
	}
}
