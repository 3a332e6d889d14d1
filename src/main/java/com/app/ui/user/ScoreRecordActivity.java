/*
 * Shows the logged-in user's gold count and a paged list of score log entries from the server's
 * user/scorelog route. The list pulls both ways: pulling down reloads page 1 and pulling up
 * appends the next page. Both paths go through initData, which runs one AsyncTask per request and
 * updates the shared page counter only after a successful reply.
 */
package com.app.ui.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 积分变化记录
 */
public class ScoreRecordActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private TextView tvGold;

	private PullToRefreshListView listView;
	private ScoreRecordAdapter adapter;
	private CustomProgressDialog dg;

	/**
	 * Last page loaded successfully, which is 1 after a reload. A pull-up requests page + 1.
	 */
	int page;
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_record);
		dg=new CustomProgressDialog(this);
		
		initView();
		initData(false);
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		
		tvGold=(TextView) findViewById(R.id.gold);
		// The gold figure is read once from stored login info and is not refreshed by later list
		// loads.
		tvGold.setText(UserInfoUtils.getLoginInfo(ScoreRecordActivity.this).getGold()+"");

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        
        adapter=new ScoreRecordAdapter(this);
        listView.setAdapter(adapter);
        
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The header shows for a pull-down, which reloads from page 1; otherwise the
				// footer was pulled, which appends.
				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}
			}
		});
	}

	
	private void initData(final boolean more){
		// For a reload p is 1. For an append with page 2, p is 3.
		final int p =more?page+1:1;
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Only full reloads show the dialog, but onPostExecute stops it on every path.
				if(!more){
					dg.startProgressDialog();
				}
			};
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "user/scorelog");
				// Requests ten entries per page.
				map.put("size", "10");
				map.put("page", p);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals(result.get("errorCode") + "")) {
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("results");
					if(more){
						adapter.addData(dataList);
						// page advances only on success, so after a failed append the next pull-up
						// asks for the same page again.
						page=p;
					}else{
						adapter.setData(dataList);
						page=1;
					}
				} else {
					showToast(result.get("errorStr") + "");
				}
				
				// Called on every outcome so the pull indicator resets even after an error.
				listView.onRefreshComplete();
			}
		};
		task.execute("");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(ScoreRecordActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
