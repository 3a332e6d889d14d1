/*
 * Shows a pull-to-refresh list filled from the server twenty rows per page, with a footer button
 * for the next page and a count line taken from the response. A tap on a row opens
 * PropertyDetailActivity with that row's id. All loads go through initData, whose flag picks
 * between replacing the rows from page 1 and appending page + 1. The running AsyncTask is kept in
 * task so the footer button can skip taps during a load, and page records the last page that
 * loaded successfully.
 */
package com.app.ui.property;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.adapter.PropertyAdapter;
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

public class PropertyInformationListActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener {

	private PullToRefreshListView listView;
	private PropertyAdapter adatper;
	private ImageButton btnBack;
	private TextView totalTextView;
	private CustomProgressDialog dg;
	private Button btnLoadMore;
	private View footer;
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Starts at 1 so that a next-page request made before any load finishes asks for page 2.
	 */
	int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propertyinformation);
		// The dialog must exist before initView, because initView ends by starting the first load,
		// which shows it.
		dg = new CustomProgressDialog(this);
		initView();
	}
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		adatper = new PropertyAdapter(this);
		listView.setAdapter(adatper);
		totalTextView = (TextView) findViewById(R.id.total_text);
		footer = getLayoutInflater().inflate(R.layout.footer_load_more, null);
		listView.getRefreshableView().addFooterView(footer);
		btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
		btnLoadMore.setText("");
		// The footer button is the append path; pull-to-refresh goes through onRefresh instead and
		// does not look at task.
		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a load runs is ignored, so the same next page is not asked for twice.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				btnLoadMore.setText("正在加载更多...");
				initData(true);
			}
		});
        initData(false);
	}

	private void initData(final boolean more) {
		// e.g. page 3 with more true requests 4; a reload requests 1 whatever page holds.
		final int p = more ? page + 1 : 1;
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(!more){
					dg.startProgressDialog();
				}
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "news/getnewslist");
				map.put("size", "20");
				// The page goes in as an Integer, while the other values are strings.
				map.put("page", p);
				map.put("iscountall", String.valueOf(1));
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// Runs for every result, even for appends where onPreExecute never showed the
				// dialog.
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals(result.get("errorCode") + "")) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) result
							.get("results");
					if(more){
						adatper.addData(list);
						// Only a successful append advances page, so a failed one leaves it ready
						// to retry the same page.
						page = p;
					}else{
						adatper.setData(list);
						page = 1;
					}
					// A short page (under the 20 requested) is taken as the end of the data.
					if (list.size() < 20) {
						btnLoadMore.setText("已加载全部");
					} else {
						btnLoadMore.setText("加载更多");
					}
					Map<String, Object> map = (Map<String, Object>) result
							.get("extraInfo");
					// The total comes from extraInfo's countTotal key rather than from the rows
					// loaded so far.
					totalTextView.setText("共有房产资讯" + map.get("countTotal")
							+ "个");
				} else {
					showToast(result.get("errorStr") + "");
				}
				// Every branch ends the refresh so the header's spinner stops.
				listView.onRefreshComplete();
			}
		};
		task.execute("");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		default:
			break;
		}
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (refreshView.isHeaderShown()) {
			initData(false);
		} else {
			initData(true);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is one ahead of the adapter's data, so position - 1 indexes it, e.g. the
		// first row at position 1 reads entry 0; the id is turned into a string for the extra.
		String itemId = adatper.getData().get(
				position - 1).get("id")
				+ "";
		Intent intent = new Intent(PropertyInformationListActivity.this,
				PropertyDetailActivity.class);
		intent.putExtra("id", itemId);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
