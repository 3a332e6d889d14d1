/*
 * Binds house listings, each a string-keyed map, to list rows and wires actions on each row:
 * tapping opens the detail screen, the delete button removes the entry, and the refresh button
 * starts a paid refresh. isSelect, set at construction, and isShow, set through changeState,
 * decide which buttons rows show. Deletion and the refresh-price lookup run as AsyncTasks against
 * the JSON API and share one progress dialog. The delete route depends on the static title and
 * type of MyListActivity, and results are reported through that activity. After the user confirms
 * the quoted price, the refresh itself is sent as a Volley POST.
 */
package com.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import com.app.ui.house.HouseDetailActivity;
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

/**
 * 房源列表适配器
 *
 */
public class HouseAdapter extends BaseAdapter{
	
	/**
	 * When true, rows show the delete button; changeState toggles it and redraws every row.
	 */
	private boolean isShow = false;
	private Activity context;
	private List<Map<String, Object>> list;
	/**
	 * Latest delete task; each doDel call replaces it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	private ImageLoader loader;
	private CustomProgressDialog dg;
	/**
	 * When true, rows show the refresh button, and it is passed to the detail screen as its "edit"
	 * extra.
	 */
	private boolean isSelect;
	
	/**
	 * Leaves isSelect false, so rows hide the refresh button.
	 */
	public HouseAdapter(Activity context) {
		this.context = context;
		this.loader = new ImageLoader(context, null);
		this.dg = new CustomProgressDialog(context);
	}
	
	public HouseAdapter(Activity context,boolean isSelect) {
		this.context = context;
		this.loader = new ImageLoader(context, null);
		this.dg = new CustomProgressDialog(context);
		this.isSelect = isSelect;
	}

	/**
	 * Returns the adapter's own list reference, not a copy.
	 */
	public List<Map<String, Object>> getData() {
		return list;
	}

	public void changeState(boolean isShow) {
		this.isShow = isShow;
		notifyDataSetChanged();
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	public void addData(List<Map<String, Object>> list) {
		if (this.list == null) {
			setData(list);
		} else {
			this.list.addAll(list);
			this.notifyDataSetChanged();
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Child views are looked up only when a row is first inflated and are cached in the tag
		// for recycled rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.house_item, null);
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
		/**填充数据**/
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listing id is passed as a string, along with whether the detail screen may
				// edit it.
				Intent intent = new Intent(context, HouseDetailActivity.class);
				intent.putExtra("id", ""+list.get(position).get("id"));
				intent.putExtra("edit", isSelect);// 我的发布：详情页可修改
				context.startActivity(intent);
			}
		});
		// Forces a software layer on the image view for SDK versions above 14.
		if (android.os.Build.VERSION.SDK_INT > 14) {
			holder.iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Requires photosLocal to be a list of strings with at least one entry, because only the
		// first URL is shown.
		List<String> pics = (List<String>) list.get(position).get("photosLocal");
		String url = pics.get(0);
		holder.iv.setTag(url);
		loader.DisplayImage(url, context, holder.iv, 1);
		holder.tvTitle.setText(""+list.get(position).get("title"));
		holder.tvSize.setText(""+list.get(position).get("rentPriceLocal"));
		holder.tvContent.setText(""+list.get(position).get("content"));
		if (isShow) {
			holder.del.setVisibility(View.VISIBLE);
			holder.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Maps MyListActivity's current title (new houses, second-hand houses,
					// rentals) to kind 1, 2 or 3; any other title makes the button do nothing.
					if("我的新房".equals(MyListActivity.title)){
						doDel(1, ""+list.get(position).get("id"),""+list.get(position).get("useractionid"));
					}else if("我的二手房".equals(MyListActivity.title)){
						doDel(2, ""+list.get(position).get("id"),""+list.get(position).get("useractionid"));
					}else if("我的租房".equals(MyListActivity.title)){
						doDel(3, ""+list.get(position).get("id"),""+list.get(position).get("useractionid"));
					}
				}
			});
		} else {
			holder.del.setVisibility(View.GONE);
		}
		// Only the user's own listings (isSelect) get a refresh button, which works from the
		// listing id converted to an int.
		if(isSelect){
			holder.refresh.setVisibility(View.VISIBLE);
			holder.refresh.setOnClickListener(new View.OnClickListener() {//刷新操作
				public void onClick(View v) {
					showPopWindow(StringUtils.toInt(list.get(position).get("id")));
				}
			});
		}else{
			holder.refresh.setVisibility(View.GONE);
		}
		return convertView;
	}
	/**
	 * 删除房源
	 * @param kind
	 * @param id
	 * @param useractionid 
	 */
	protected void doDel(final int kind,final String id, final String useractionid) {
		/**开启异步执行删除**/
		task=new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				/**设置要链接的URL地址**/
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// The property type deletes by listing id through a route chosen by kind, and a
				// kind outside 1–3 sends no route. The favourites type deletes a collection entry,
				// and any other type deletes a browsing-history entry, both by useractionid.
				if("房产".equals(MyListActivity.type)){
					if(kind==1){
						map.put("r", "newhouse/deletenewhouse");//参数
					}else if(kind==2){
						map.put("r", "ershoufang/deleteershoufang");//参数
					}else if(kind==3){
						map.put("r", "zufang/deletezufang");//参数
					}
					map.put("ids", id);//参数
				}else if("收藏".equals(MyListActivity.type)){
					map.put("r", "user/deletemycollection");
					map.put("useractionids", useractionid);
				}else{
					map.put("r", "user/deletemyscan");
					map.put("useractionids", useractionid);
				}
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);//链接服务器
				return result;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// Every outcome is shown through MyListActivity's toast, and success also reloads
				// that activity's list, so the context must be a MyListActivity.
				if (result == null) {// 数据请求出错
					((MyListActivity) context).showToast("网络异常");
				} else if ("0".equals(""+ result.get("errorCode"))) {// 数据请求正常
					((MyListActivity) context).showToast("删除成功");
					((MyListActivity) context).initData(false);
				} else {// 数据请求有错误出现
					((MyListActivity) context).showToast(""+ result.get("errorStr"));
				}
			}
		};
		task.execute(new String[] { "" });
	}
	/**
	 * Latest refresh-price lookup task; each showPopWindow call replaces it.
	 */
	private AsyncTask<String, String, Map<String, Object>> mTask;
	
	/**
	 * Fetches the refresh price setting, shows it in a confirmation dialog, and on confirm POSTs a
	 * refresh for listing hid.
	 */
	private void showPopWindow(final int hid) {
		dg.startProgressDialog();
		mTask = new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				/**设置要链接的URL地址**/
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("r", "setting/detail");//参数
				// Asks for the named rental-refresh setting, whose value comes back under results
				// and is quoted in the dialog as the coin cost.
				paraMap.put("settingname", "租房刷新");//参数
				list.add(paraMap);
				Map<String, Object> dataMap = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);//链接服务器
				return dataMap;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {//数据请求出错
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				} else if ("0".equals(""+result.get("errorCode"))) {//数据请求正常
					// results is cast to String, so the setting value must arrive as a string.
					final String mtips = (String) result.get("results");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final AlertDialog alertDialog = builder.create();
					View view = LayoutInflater.from(context).inflate(R.layout.house_notice, null);
					TextView tvmtips = (TextView) view.findViewById(R.id.mtips);
					tvmtips.setText("每天只可刷新一条请谨慎操作\n刷新该条将花费"+mtips+"金币");
					WebView webView = (WebView) view.findViewById(R.id.webview);
					// Only the price text and the confirm button of this layout are used; its web
					// view stays hidden.
					webView.setVisibility(View.GONE);
					Button btnSure  =(Button) view.findViewById(R.id.sure);
					btnSure.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dg.startProgressDialog();
							Map<String, String> params = new HashMap<String, String>();
							params.put("r", "zufang/refresh");
							params.put("id", String.valueOf(hid));
							// Both outcomes stop the progress dialog and close the confirmation
							// dialog; on error the Volley message is shown, or "null" when it has
							// none.
							VolleyRequest.RequestPost(context, "RENT_HOUSE_REFRESH", null, params, new VolleyInterface(context){
								@Override
								public void onMySuccess(String result) {
									dg.stopProgressDialog();
									Toast.makeText(context, "刷新成功！", Toast.LENGTH_LONG).show();
									alertDialog.dismiss();
								}
								@Override
								public void onMyError(VolleyError volleyError) {
									dg.stopProgressDialog();
									alertDialog.dismiss();
									Toast.makeText(context, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
								}});
						}
					});
					// The view is attached to the already-created dialog before it is shown.
					alertDialog.setView(view);
					alertDialog.show();
				} else {//数据请求有错误出现
					Toast.makeText(context, ""+result.get("errorStr"), Toast.LENGTH_SHORT).show();
				}
			}

		};
		mTask.execute(new String[] { "" });
	}

	/**
	 * Caches the child views of a row so that recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		LinearLayout layout;
		Button del,refresh;
		ImageView iv;
		TextView tvTitle;
		TextView tvSize;
		TextView tvContent;
	}

}
