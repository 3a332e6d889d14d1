/*
 * Backs a list view of new-house rows, each row a Map of field names to values. Callers fill it
 * through setData or addData, and toggle the per-row delete buttons with changeState and the
 * discount label with setType; each of these triggers a redraw. getView binds a recycled row
 * holder, opens NewHouseDetailActivity on a tap, and on a delete tap picks a kind from
 * MyListActivity.title and calls doDel. doDel sends the delete request off the UI thread and
 * reports back through the hosting activity, which it casts to MyListActivity.
 */
package com.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.constant.Constant;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.user.MyListActivity;
import com.app.utils.ImageLoader;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewHouseAdapter extends BaseAdapter {
	/**
	 * Null until setData or addData is called; getCount reports zero rows while it is null.
	 */
	private List<Map<String, Object>> list;
	private Activity context;
	private ImageLoader loader;
	private boolean isSelect;
	private Intent mIntent;
	/**
	 * When true, getView shows each row's delete button; changed through changeState.
	 */
	private boolean isShow = false;
	private CustomProgressDialog dg;
	/**
	 * When true, getView shows discountsLocal in its own label; changed through setType.
	 */
	private boolean discount;

	public NewHouseAdapter(Activity context) {
		this.context = context;
		loader = new ImageLoader(context, null);
		dg = new CustomProgressDialog(context);
	}

	public NewHouseAdapter(Activity context, boolean isSelect, Intent mIntent) {
		this.context = context;
		loader = new ImageLoader(context, null);
		dg = new CustomProgressDialog(context);
		this.isSelect = isSelect;
		this.mIntent = mIntent;
	}

	public List<Map<String, Object>> getData() {
		return list;
	}

	public void changeState(boolean isShow) {
		this.isShow = isShow;
		notifyDataSetChanged();
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Appends in place, so the list object handed earlier to setData grows too; with nothing set
	 * yet, the given list is adopted as is.
	 */
	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			setData(list);
		} else {
			this.list.addAll(list);
			notifyDataSetChanged();
		}
	}

	public void setType(boolean discount) {
		this.discount = discount;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflates and looks up child views only when no recycled row is passed in; a reused row
		// gets its cached holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.house_item, null);

			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.del = (Button) convertView.findViewById(R.id.del);
			holder.iv = (ImageView) convertView.findViewById(R.id.img);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvSize = (TextView) convertView.findViewById(R.id.size);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.sellstatus);
			holder.tvDiscount = (TextView) convertView.findViewById(R.id.discount);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set again on every bind because a recycled row would otherwise keep a
		// listener that captured an older position.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NewHouseDetailActivity.class);
				// The id is turned to text and parsed, so a non-numeric id throws
				// NumberFormatException when the row is tapped, not while binding.
				int id = Integer.parseInt(StringUtils.toString(list.get(position).get("id")));
				intent.setAction("NewHouse");
				intent.putExtra("id", id);
				context.startActivity(intent);
			}
		});

		// 图片
		List<String> photosLocal = (List<String>) list.get(position).get(
				"photosLocal");// 多张图片数组
		// Shows the placeholder before asking the loader for the first photo, so a recycled row
		// starts from the default image, not the previous row's picture.
		holder.iv.setTag(photosLocal.get(0));
		holder.iv.setImageResource(R.drawable.default_img);
		loader.DisplayImage(photosLocal.get(0), context, holder.iv,1);

		holder.tvTitle.setText(list.get(position).get("title") + "");

		// Concatenating with "" turns a missing discountsLocal into "null" (length 4), so only an
		// empty string drops the bracketed part; with lowestPriceLocal 8000 and discountsLocal "A"
		// the text ends in 8000(A).
		if((list.get(position).get("discountsLocal") + "").length()==0){
			holder.tvSize.setText("均价：" + list.get(position).get("lowestPriceLocal"));
		}else{
			holder.tvSize.setText("均价：" + list.get(position).get("lowestPriceLocal") + "("+list.get(position).get("discountsLocal")+")");
		}


		// The text is cleared explicitly so a recycled row does not keep the previous row's
		// status.
		if(list.get(position).get("sellStatus")!=null){
			holder.tvStatus.setText(list.get(position).get("sellStatus") + "");
		}else{
			holder.tvStatus.setText("");
		}

		// The same discountsLocal value shown inside the price text is repeated here only in
		// discount mode.
		if(discount){
			holder.tvDiscount.setVisibility(View.VISIBLE);
			holder.tvDiscount.setText(list.get(position).get("discountsLocal") + "");
		}else{
			holder.tvDiscount.setVisibility(View.GONE);
		}

		holder.tvContent.setText(list.get(position).get("content") + "");

		// Visibility is set on both branches because recycled rows carry the previous state.
		if (isShow) {// 可删除时显示删除按钮
			holder.del.setVisibility(View.VISIBLE);
		}else{
			holder.del.setVisibility(View.GONE);
		}

		holder.del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MyListActivity.title chooses kind 1, 2 or 3; a title that matches none of the
				// three makes the tap do nothing.
				if ("我的新房".equals(MyListActivity.title)) {
					doDel(1, list.get(position).get("id") + "",
							list.get(position).get("useractionid") + "");
				} else if ("我的二手房".equals(MyListActivity.title)) {
					doDel(2, list.get(position).get("id") + "",
							list.get(position).get("useractionid") + "");
				} else if ("我的出租房".equals(MyListActivity.title)) {
					doDel(3, list.get(position).get("id") + "",
							list.get(position).get("useractionid") + "");
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		LinearLayout layout;
		Button del,btnSelect;
		ImageView iv;
		TextView tvTitle, tvSize,tvStatus,tvDiscount, tvContent;
	}

	AsyncTask<String, String, Map<String, Object>> task;

	/**
	 * The route depends on MyListActivity.type: listings are deleted by id, other types by
	 * useractionid. kind is 1, 2 or 3; any other value leaves "r" unset.
	 */
	protected void doDel(final int kind, final String id,
			final String useractionid) {
		// The field keeps only the latest task; each delete replaces it.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			// Runs on the UI thread before the request, so the progress dialog is up while
			// doInBackground works.
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			};

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				if ("房产".equals(MyListActivity.type)) {
					if (kind == 1) {
						map.put("r", "newhouse/deletenewhouse");
					} else if (kind == 2) {
						map.put("r", "ershoufang/deleteershoufang");
					} else if (kind == 3) {
						map.put("r", "zufang/deletezufang");
					}
					map.put("ids", id);
				} else if ("收藏".equals(MyListActivity.type)) {
					map.put("r", "user/deletemycollection");
					map.put("useractionids", useractionid);
				} else {
					map.put("r", "user/deletemyscan");
					map.put("useractionids", useractionid);
				}
				// The request is a single-element list of parameters; a null result from
				// JsonUtils.getMapForUrl is handled in onPostExecute as a network failure.
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					((MyListActivity) context).showToast("网络异常");
				} else {
					// errorCode is compared as text, so both a numeric 0 and "0" count as success;
					// a missing code becomes "null" and the errorStr toast is shown instead. On
					// success initData(false) makes MyListActivity reload its rows.
					if ("0".equals(result.get("errorCode") + "")) {
						((MyListActivity) context).showToast("删除成功");
						((MyListActivity) context).initData(false);
					} else {
						((MyListActivity) context).showToast(result
								.get("errorStr") + "");
					}
				}
			}
		};
		task.execute("");
	}

}
