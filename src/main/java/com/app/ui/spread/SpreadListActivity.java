/*
 * Lists promotion missions ten per page in a pull-to-refresh list and opens each one in
 * SpreadDetailActivity. The first start and any pull-down reload page 1 and replace the adapter
 * data. The footer button asks for the page after the last one loaded and appends it. The page
 * counter advances only after a successful load, so a failed load-more retries the same page. When
 * a detail screen reports a successful enrollment, the matching row is flagged active and the data
 * is set again.
 */
package com.app.ui.spread;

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

public class SpreadListActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton btnBack;
	private PullToRefreshListView listView;
	private TextView totalTextView;
	private SpreadListAdapter adapter;
	private CustomProgressDialog dg;
	private Button btnLoadMore;
	private View footer;

	/**
	 * The load currently or last running; the load-more click checks its status to refuse a second
	 * load while one runs.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Last page loaded successfully: 0 until the first load succeeds, and 1 after any successful
	 * refresh.
	 */
	int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spread_list);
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
		// Only pull-down is enabled; paging forward goes through the footer button.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new SpreadListAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts the row the pull-to-refresh list places ahead of the data,
				// hence minus one: tapping position 1 opens the first adapter entry.
				Map<String, Object> map = adapter.getData().get(
						position - 1);
				Intent intent = new Intent(SpreadListActivity.this,
						SpreadDetailActivity.class);
				intent.putExtra("id", map.get("id") + "");
				// Request code 1000 is matched in onActivityResult to update this row after
				// enrollment.
				startActivityForResult(intent, 1000);
			}
		});

		totalTextView = (TextView) findViewById(R.id.total_text);

		// 底部加载更多
		footer = getLayoutInflater().inflate(R.layout.footer_load_more, null);
		listView.getRefreshableView().addFooterView(footer);
		btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
		// Starts blank; the first successful load sets either the load-more text or the all-loaded
		// text.
		btnLoadMore.setText("");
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
	}

	/**
	 * Loads one page: more=false fetches page 1 and replaces the list, more=true fetches page+1
	 * and appends. Example: with page 2 loaded, load-more requests page 3, and page becomes 3 only
	 * on success.
	 */
	private void initData(final boolean more) {
		int p;
		if (more) {
			p = page + 1;
		} else {
			p = 1;
		}

		final int lastPage = p;
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Load-more shows its progress in the footer text, so the blocking dialog appears
				// only for full reloads.
				if (!more) {
					dg.startProgressDialog();
				}
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mission/list");
				map.put("size", "10");
				map.put("page", lastPage);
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
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
								.get("results");
						if (more) {
							adapter.addData(dataList);
							page = lastPage;
						} else {
							adapter.setData(dataList);
							page = 1;
						}
						// A page shorter than the requested 10 marks the end: 7 rows shows the
						// all-loaded label, while exactly 10 still offers load-more.
						if (dataList.size() < 10) {
							btnLoadMore
									.setText("已加载全部");
						} else {
							btnLoadMore
									.setText("加载更多");
						}

						Map<String, Object> map = (Map<String, Object>) result
								.get("extraInfo");
						// The total label shows the server's count, not the number of rows loaded
						// so far.
						totalTextView
								.setText("共有推广任务" + map.get("countTotal") + "个");
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
				// Runs on every outcome, ending the pull-to-refresh animation even after an error.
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen returns RESULT_OK with the id only after a successful enrollment.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			String id = data.getStringExtra("id");
			List<Map<String, Object>> list = adapter.getData();
			for (Map<String, Object> map : list) {
				// Both ids are parsed as integers, so a numeric id and its text form match.
				if (Integer.parseInt("" + map.get("id")) == Integer.parseInt(id)) {
					// Only the first matching row is flagged.
					map.put("active", true);
					break;
				}
			}

			// Passes the changed list back through setData, the same path a full reload uses.
			adapter.setData(list);
		}
	}
}
