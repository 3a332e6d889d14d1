/*
 * Binds a list of redemption records, each a string-keyed map, to list rows and lets the user edit
 * one record's redeem content in a dialog. Callers fill the rows with setData or append more with
 * addData, and getView reads the map at each position. Each row's edit button opens a dialog whose
 * confirm button calls doChange only when the text differs from the stored content. doChange sends
 * the new content on a background AsyncTask, with the shared progress dialog shown around it, and
 * on success asks the hosting ExchangeRecordActivity to reload its data.
 */
package com.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.app.constant.Constant;
import com.app.ui.lottery.ExchangeRecordActivity;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeRecordAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Holds the most recent update task; each doChange call replaces it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * One progress dialog shared by every update started from this adapter.
	 */
	private CustomProgressDialog dg;

	public ExchangeRecordAdapter(Context context) {
		this.context = context;
		this.dg = new CustomProgressDialog(context);
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Appends to the current list in place, so a list given to setData must support addAll; when
	 * there is no list yet, the new one is simply taken over.
	 */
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
		// Zero rows until setData or addData supplies a list.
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
		// Inflates the row and looks up its child views only for a new row, caching them in the
		// tag; recycled rows reuse the cached holder.
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = LayoutInflater.from(context).inflate(R.layout.exchange_record_item, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.name);
			holder.tvDay = (TextView) convertView.findViewById(R.id.day);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.number);
			holder.tvstats=(TextView) convertView.findViewById(R.id.stats);
			holder.edit = (ImageButton) convertView.findViewById(R.id.edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/**填充数据**/
		holder.tvName.setText(""+list.get(position).get("redeemTypeLocal")+list.get(position).get("redeemValueLocal"));
		holder.tvDay.setText(""+list.get(position).get("createTime"));
		// Null or empty redeem content shows the placeholder text instead of the string "null"
		// that concatenation would produce.
		if(list.get(position).get("redeemContent")!=null&&!list.get(position).get("redeemContent").equals("")){
			holder.tvNumber.setText(""+list.get(position).get("redeemContent"));
		}else{
			holder.tvNumber.setText("未填写");
		}
		holder.tvstats.setText(""+list.get(position).get("statusLocal"));
		holder.edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final View view = LayoutInflater.from(context).inflate(R.layout.num_change, null);
				builder.setView(view);
				
				final AlertDialog dialog = builder.create();
				final EditText editText = (EditText) view.findViewById(R.id.edit);
				// Prefills the editor with the stored content, or leaves it empty, and uses the
				// server-supplied tip as the hint.
				if(list.get(position).get("redeemContent")!=null&&!list.get(position).get("redeemContent").equals("")){
					editText.setText(""+list.get(position).get("redeemContent"));
				}else{
					editText.setText("");
				}
				editText.setHint(""+list.get(position).get("localRedeemContentTip"));
				Button bu= (Button) view.findViewById(R.id.sure);
				bu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Compares as strings, so when the stored content is null the text is
						// compared with "null"; an empty edit then counts as changed and triggers
						// an update.
						if((""+editText.getText()).equals(""+list.get(position).get("redeemContent"))){
							//内容未修改
							dialog.dismiss();
						}else{
							doChange(""+editText.getText(),list.get(position));
							dialog.dismiss();
						}
					}
				});
				dialog.show();
			}
		});
		return convertView;
	}
	private void doChange(final String content,final Map<String, Object> dataMap) {
		task = new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// Request parameters are the route, the record id and the new content, sent as a
				// single map in a list.
				map.put("r", "user/updatebackup");
				map.put("id", ""+dataMap.get("id"));
				map.put("redeemcontent", content);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);//链接服务器
				return result;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null result is treated as a network failure; an errorCode of "0" means
				// success, and any other code shows the server's errorStr.
				if (result == null) {//数据请求出错
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				} else if ("0".equals(""+result.get("errorCode"))) {//数据请求正常
					// On success the context is cast to ExchangeRecordActivity, so the adapter
					// must be created with that activity for the reload to work.
					Toast.makeText(context,"修改成功", Toast.LENGTH_SHORT).show();
					((ExchangeRecordActivity)context).initData(false);
				} else {//数据请求有错误出现
					Toast.makeText(context, ""+result.get("errorStr"), Toast.LENGTH_SHORT).show();
				}
			}
		};
		task.execute(new String[] { "" });
	}
	class ViewHolder {
		TextView tvName;
		TextView tvDay;
		TextView tvNumber;
		TextView tvstats;
		ImageButton edit;
	}
}
