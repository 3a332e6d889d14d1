/*
 * Lists surveys ten per page, with a total count, and opens AskDetailActivity for a tapped row.
 * Pulling from the top reloads page 1; the footer button appends the next page. Each load is an
 * AsyncTask that builds an "ask/list" request in the background and updates the adapter, the
 * footer label and the total on the UI thread. A detail screen launched with request code 1000
 * that returns RESULT_OK causes the row with the returned id to get "active" set to true. Both the
 * back button and the back key set RESULT_OK before finishing.
 */
package com.app.ui.ask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AskListActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageButton btnBack;
	private PullToRefreshListView listView;
	private TextView totalTextView;

	private AskAdapter adapter;

	private View footer;
	private Button btnLoadMore;

	/**
	 * Last page shown; advanced only after a successful load, so the next load-more asks for page
	 * + 1.
	 */
	int page;

	AsyncTask<String, String, Map<String, Object>> task;

	private CustomProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_activity);

		dg = new CustomProgressDialog(this);

		initView();

		initData(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// Only the top pull is enabled; further pages come from the footer button.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}

			}
		});

		adapter = new AskAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		totalTextView = (TextView) findViewById(R.id.total_text);

		footer = getLayoutInflater().inflate(R.layout.footer_load_more, null);

		// The footer goes on the inner ListView, so it sits after the last row and scrolls with
		// the list.
		listView.getRefreshableView().addFooterView(footer);

		btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
		btnLoadMore.setText("");

		btnLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label stays on this loading text until a successful response replaces it.
				btnLoadMore.setText("正在加载更多...");
				initData(true);
			}
		});

	}

	private void initData(final boolean more) {

		final int pageToLoad = more ? page + 1 : 1;

		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!more) {
					dg.startProgressDialog();
				}
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("r", "ask/list");
				map.put("size", "10");
				// Example: after page 2, load-more sends 3; a reload always sends 1.
				map.put("page", pageToLoad);
				map.put("iscountall", String.valueOf(1));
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

					showToast("网络异常");

				} else if ("0".equals("" + result.get("errorCode"))) {

					List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
							.get("results");
					if (more) {

						adapter.addData(dataList);

						page = pageToLoad;
					} else {
						adapter.setData(dataList);

						page = 1;
					}

					// A short page marks the end, e.g. 7 rows ends it; if the last page is exactly
					// 10 rows the button still offers more, and the next request returns 0 rows
					// and shows the end label.
					if (dataList.size() < 10) {
						btnLoadMore.setText("已加载全部");
					} else {
						btnLoadMore.setText("加载更多");
					}

					Map<String, Object> map = (Map<String, Object>) result
							.get("extraInfo");

					// Reads extraInfo without a null check, so a success response must include it.
					totalTextView.setText("共有问卷调查" + map.get("countTotal") + "个");

				} else {

					showToast("" + result.get("errorStr"));

				}

				listView.onRefreshComplete();

			}

		};

		task.execute("");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button_back:
			setResult(Activity.RESULT_OK);
			finishCurrActivity(this);

			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The pull-to-refresh header occupies position 0
		Map<String, Object> dMap = adapter.getData().get(position - 1);
		// The row's id is passed as text; AskDetailActivity sends it back in its result intent.
		String uid = "" + dMap.get("id");
		Log.e("uid", uid);
		Intent intent  = new Intent(this, AskDetailActivity.class);
		intent.putExtra("id", uid);
		
		// Request code 1000 is the one onActivityResult checks before marking a row.
		startActivityForResult(intent, 1000);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Sets the result and finishes, then still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			setResult(Activity.RESULT_OK);
			finishCurrActivity(this);

		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Mark the survey that was just answered
		if(requestCode ==1000 && resultCode==Activity.RESULT_OK){
			
			String id = data.getStringExtra("id");
			
			List<Map<String, Object>> list = adapter.getData();
			
			for(Map<String, Object> map : list){
				
				// Both ids are parsed as integers, so "07" matches "7", and a non-numeric id
				// throws NumberFormatException.
				if(Integer.parseInt(""+map.get("id")) == Integer.parseInt(id)){
					
					map.put("active", true);
					break;
				}
				
			}
			
			// The same list instance is passed back; setData serves to notify the list so rows
			// redraw with the new flag.
			adapter.setData(list);
		
		}
	
	}

}
