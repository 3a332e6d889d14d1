/*
 * Shows a pull-to-refresh list filled from the server ten rows at a time, with a footer button
 * that appends the next page and a text line with the server's total count. initData is the single
 * load path. A false flag reloads page 1 behind the progress dialog and replaces the adapter's
 * rows; a true flag asks for page + 1 and appends. Each call stores its AsyncTask in task, which
 * the footer button checks before starting another load, and page changes only when a result
 * arrives in onPostExecute.
 */
package com.app.ui.preferential;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.adapter.PreferentialAdapter;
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

public class PreferentialActivity extends BaseActivity implements
		View.OnClickListener {

	private PreferentialAdapter adapter;
	private PullToRefreshListView listView;
	private ImageButton btnBack;
	private TextView totalTextView;
	private CustomProgressDialog dg;
	private Button btnLoadMore;
	private View footer;
	/**
	 * Latest load started by initData, kept so the footer button can tell whether it has finished.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Last page merged into the adapter; it starts at 0, and the first successful initData(false)
	 * sets it to 1.
	 */
	int page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential);
		// Created before initData runs, because the first load's onPreExecute shows this dialog.
		dg = new CustomProgressDialog(this);
		initView();
		initData(false);
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new PreferentialAdapter(PreferentialActivity.this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling the header reloads from page 1; any other refresh asks for the page
				// after the current one.
				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}
			}
		});
		totalTextView = (TextView) findViewById(R.id.total_text);
		footer = getLayoutInflater().inflate(R.layout.footer_load_more, null);
		listView.getRefreshableView().addFooterView(footer);
		btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
		// Stays blank until the first result sets the footer label.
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

	private void initData(final boolean more) {
		// The page to request, e.g. page 2 with more true gives p = 3, while a reload always asks
		// for 1.
		final int p = more ? page + 1 : 1;
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Only a full reload shows the dialog; an append is signalled by the footer
				// button's text instead.
				if(!more){
					dg.startProgressDialog();
				}
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("r", "youhui/list");
				paraMap.put("size", "10");
				paraMap.put("page", p);
				paraMap.put("iscountall", String.valueOf(1));
				list.add(paraMap);
				// The parameter map travels as a one-element list; a null result is treated below
				// as a network failure.
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL,
						list, 1);
				return result;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// Stopped on every outcome, including appends where it was never started.
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals(result.get("errorCode") + "")) {
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
							.get("results");
					if (more) {
						adapter.addData(dataList);
						// page moves only on success, so after a failed append the next tap asks
						// for the same p again.
						page = p;
					} else {
						adapter.setData(dataList);
						page = 1;
					}
					// Fewer rows than the 10 requested marks the last page; if the last page holds
					// exactly 10, the button keeps offering more and the next load returns an
					// empty page.
					if (dataList.size() < 10) {
						btnLoadMore.setText("已加载全部");
					} else {
						btnLoadMore.setText("加载更多");
					}
	                Map<String, Object> map = (Map<String, Object>) result.get("extraInfo");
	                totalTextView.setText("共有专属优惠" + map.get("countRow") + "个");
				} else {
					showToast(result.get("errorStr")+"");
				}
				// Called on every branch so the pull header stops its refresh animation.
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

}
