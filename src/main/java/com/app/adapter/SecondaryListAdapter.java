/*
 * Backs a list view of second-hand house rows kept as Maps, fed through setData or addData, with
 * changeState showing the delete buttons. getView binds each row: a tap opens
 * SecondaryDetailActivity with the id as text and isSelect as the "edit" extra. When isSelect is
 * set, a refresh button starts a two-step flow: showPopWindow fetches the coin cost of a refresh,
 * shows it in a dialog, and the dialog's confirm button posts the refresh through VolleyRequest.
 * Deletion follows the same title-based routing and MyListActivity callback as the new-house list.
 */
package com.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.constant.Constant;
import com.app.ui.secondary.SecondaryDetailActivity;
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

public class SecondaryListAdapter extends BaseAdapter{
	private List<Map<String, Object>> list;
	private Activity context;
	private ImageLoader loader;
	/**
	 * Set only by the second constructor; it both enables the refresh button and is passed as the
	 * "edit" extra to the detail screen.
	 */
	private boolean isSelect;
	/**
	 * When true, getView shows and wires the delete button; changed through changeState.
	 */
	private boolean isShow = false;
	private CustomProgressDialog dg;

	public SecondaryListAdapter(Activity context) {
		this.context = context;
		loader = new ImageLoader(context, null);
		dg = new CustomProgressDialog(context);
	}
	public SecondaryListAdapter(Activity context, boolean isSelect) {
		this.context = context;
		loader = new ImageLoader(context, null);
		dg = new CustomProgressDialog(context);
		this.isSelect = isSelect;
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
	 * Appends in place to the list given to setData; with nothing set yet, the given list becomes
	 * the data.
	 */
	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			setData(list);
		} else {
			this.list.addAll(list);
			notifyDataSetChanged();
		}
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
		// Inflates and finds child views only for a new row; recycled rows reuse the holder stored
		// in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.house_item, null);

			holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			holder.del = (Button) convertView.findViewById(R.id.del);
			holder.refresh = (Button) convertView.findViewById(R.id.refresh);
			holder.iv = (ImageView) convertView.findViewById(R.id.img);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvSize = (TextView) convertView.findViewById(R.id.size);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Attached on every bind so the listener always captures the current position of a
		// recycled row.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SecondaryDetailActivity.class);
				// The id travels as text here, taken straight from the map without parsing.
				intent.putExtra("id", list.get(position).get("id") + "");
				intent.putExtra("edit", isSelect);// 我的发布：详情页可修改
				context.startActivity(intent);
			}
		});

		// 图片
		List<String> photosLocal = (List<String>) list.get(position).get(
				"photosLocal");// 多张图片数组
		holder.iv.setTag(photosLocal.get(0));
		// The placeholder is set before loading so a recycled row does not keep the previous
		// image.
		holder.iv.setImageResource(R.drawable.default_img);
		loader.DisplayImage(photosLocal.get(0), context, holder.iv,1);

		holder.tvTitle.setText(list.get(position).get("title") + "");
		// A missing lowestPriceLocal shows as "null" followed by the unit.
		holder.tvSize.setText(list.get(position).get("lowestPriceLocal")
				+ "元");
		holder.tvContent.setText(list.get(position).get("content") + "");

		if (isShow) {// 可删除显示删除按钮
			holder.del.setVisibility(View.VISIBLE);
			// The listener is only reattached when the button is visible; a hidden button keeps
			// its old listener but cannot be tapped.
			holder.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title picks kind 1, 2 or 3 for doDel; any other title makes the tap do
					// nothing.
					if ("我的新房".equals(MyListActivity.title)) {
						doDel(1, list.get(position).get("id") + "",
								list.get(position).get("useractionid") + "");
					} else if ("我的二手房".equals(MyListActivity.title)) {
						doDel(2, list.get(position).get("id") + "",
								list.get(position).get("useractionid") + "");
					} else if ("我的租房".equals(MyListActivity.title)) {
						doDel(3, list.get(position).get("id") + "",
								list.get(position).get("useractionid") + "");
					}
				}
			});
		}else{
			holder.del.setVisibility(View.GONE);
		}

		if (isSelect) {// 可选择时显示刷新按钮
			holder.refresh.setVisibility(View.VISIBLE);
			holder.refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// StringUtils.toInt converts the stored id before the cost lookup starts.
					showPopWindow(StringUtils.toInt(list.get(position).get("id")));
				}
			});
		}else{
			holder.refresh.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		LinearLayout layout;
		Button del,refresh;
		ImageView iv;
		TextView tvTitle, tvSize,tvContent;
	}

	AsyncTask<String, String, Map<String, Object>> task;

	/**
	 * The route depends on MyListActivity.type: listings are deleted by id, other types by
	 * useractionid. kind is 1, 2 or 3; any other value leaves "r" unset.
	 */
	protected void doDel(final int kind, final String id,
			final String useractionid) {
		// Replaces any earlier task in the field; the progress dialog is shown in onPreExecute and
		// closed in onPostExecute on the UI thread.
		task = new AsyncTask<String, String, Map<String, Object>>() {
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
				// A null result from JsonUtils.getMapForUrl is reported in onPostExecute as a
				// network failure.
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
					// errorCode is compared as text; on "0" initData(false) asks MyListActivity to
					// reload, otherwise errorStr is shown, or "null" if absent.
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

	/**
	 * Holds the latest cost lookup; each refresh tap replaces it.
	 */
	private AsyncTask<String, String, Map<String, Object>> mTask;
	
	// 查询刷新所需金币并弹出确认框
	private void showPopWindow(final int hid) {
		dg.startProgressDialog();
		 mTask = new AsyncTask<String, String, Map<String, Object>>() {
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			};

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> paraMap = new HashMap<String, Object>();
				// Asks the server for a named setting; its "results" value is the coin cost shown
				// to the user.
				paraMap.put("r", "setting/detail");
				paraMap.put("settingname", "二手房刷新");
				list.add(paraMap);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				} else {
					if("0".equals(result.get("errorCode")+"")){
						// The cost is cast to String, so a non-string "results" value throws
						// ClassCastException here.
						final String mtips=(String) result.get("results");
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// The dialog is created before its view is set so the confirm callbacks
						// below can dismiss it.
						final AlertDialog alertDialog = builder.create();
						View view = LayoutInflater.from(context).inflate(R.layout.house_notice, null);
						TextView tvmtips=(TextView) view.findViewById(R.id.mtips);
						tvmtips.setText("每天只可刷新一条请谨慎操作\n刷新该条将花费"+mtips+"金币");
						WebView webview=(WebView) view.findViewById(R.id.webview);
						// The notice layout contains a WebView that this dialog does not use, so
						// it is hidden.
						webview.setVisibility(View.GONE);
						Button btnSure=(Button) view.findViewById(R.id.sure);
						btnSure.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The progress dialog covers the refresh post until either Volley
								// callback closes it.
								dg.startProgressDialog();
								Map<String,String> params=new HashMap<String, String>();
								params.put("r", "ershoufang/refresh");
								params.put("id", hid+"");
								// The request is tagged "SECOND_HOUSE_REFRESH" and sends only the
								// route and the row id as form parameters.
								VolleyRequest.RequestPost(context, "SECOND_HOUSE_REFRESH", null, params, new VolleyInterface(context) {
									@Override
									public void onMySuccess(String result) {
										// The response body is not inspected, so any response
										// reaching onMySuccess is reported as a successful
										// refresh.
										dg.stopProgressDialog();
										Toast.makeText(context, "刷新成功！", Toast.LENGTH_LONG).show();
										alertDialog.dismiss();
									}
									@Override
									public void onMyError(VolleyError volleyError) {
										dg.stopProgressDialog();
										alertDialog.dismiss();
										// Falls back to the generic network message when Volley
										// gives no error text.
										String message = volleyError.getMessage();
										Toast.makeText(context, message != null ? message : "网络异常", Toast.LENGTH_LONG).show(); 
									}
								});
							}
						});
						alertDialog.setView(view);
						alertDialog.show();
					}else{
						// A non-zero errorCode from the cost lookup shows errorStr and no dialog
						// is opened.
						Toast.makeText(context, result.get("errorStr") + "", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		mTask.execute("");
	}
}
