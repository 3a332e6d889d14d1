package com.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * Rows of the exclusive offers list (youhui/list results): picture (first of the comma-separated
 * "photos"), "title", "content" (HTML or plain text) and "createTime".
 */
public class PreferentialAdapter extends MapListAdapter {

	public PreferentialAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_preferential_adapter, null);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		holder.tvTitle.setText(StringUtils.toString(map.get("title")));
		// The content may be HTML; the row shows its plain text.
		holder.tvContent.setText(Html.fromHtml(StringUtils.toString(map.get("content"))).toString().trim());
		holder.tvTime.setText(StringUtils.toString(map.get("createTime")));
		// Only the first of several comma-separated pictures is shown: "a.jpg,b.jpg" gives "a.jpg".
		String photos = StringUtils.toString(map.get("photos"));
		if (photos.contains(",")) {
			photos = photos.substring(0, photos.indexOf(","));
		}
		holder.image.setImageResource(R.drawable.default_img);
		if (!StringUtils.isEmpty(photos) && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().displayImage(photos, holder.image);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView tvTitle;
		TextView tvContent;
		TextView tvTime;
	}
}
