/*
 * Shows one survey's questions fetched by the id in the launching intent, lets the user pick an
 * answer for each, and submits them. onCreate builds the views, then starts an "ask/detail" load
 * and an "asklog/add" request. Both run as AsyncTasks whose results arrive back on the UI thread.
 * The adapter keeps the question maps, and each radio click writes its choice into the row's map
 * under "answerUserSelectedLocal"; doPostData reads those values back through getData. On a
 * successful submit the id goes back to the caller with RESULT_OK. The task field is reassigned by
 * every request, so it only references the latest one.
 */
package com.app.ui.ask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

import org.apache.commons.lang.StringUtils;

public class AskDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private PullToRefreshListView listView;
	private TextView tvTitle;
	private Button btnCommit;

	private AskDetailAdapter adapter;

	/**
	 * Survey id from the launching intent; sent as "askid" in every request and handed back in the
	 * result intent after a successful submit.
	 */
	private String id;

	/**
	 * Last page successfully loaded; it changes only inside a successful response, so a failed
	 * load leaves it untouched.
	 */
	int page;

	AsyncTask<String, String, Map<String, Object>> task;

	private CustomProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_detail);

		dg = new CustomProgressDialog(this);

		id = getIntent().getStringExtra("id");

		initView();

		// The load and the click log both start asynchronous tasks, so neither waits for the
		// other; addClick runs second and leaves task pointing at its own request.
		initData(false);

		addClick();

	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.title);

		btnCommit = (Button) findViewById(R.id.commit);
		btnCommit.setOnClickListener(this);

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// A visible header means the user pulled from the top, which reloads from scratch;
				// otherwise the footer was pulled and the next page is requested.
				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}

			}
		});
		listView.setMode(PullToRefreshBase.Mode.DISABLED);

		adapter = new AskDetailAdapter(this);
		listView.setAdapter(adapter);
	}

	private void initData(final boolean more) {

		// Captured before the task starts so onPostExecute commits the same value it asked for,
		// e.g. page 1 with more set gives 2, and page becomes 2 only on success.
		final int pageToLoad = more ? page + 1 : 1;

		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Only a full reload shows the blocking dialog; an appended load relies on the
				// list's own refresh indicator.
				if (!more) {
					dg.startProgressDialog();
				}
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("r", "ask/detail");
				map.put("askid", id);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);

				// Stopped before branching so the dialog closes on network failure, server error
				// and success alike.
				dg.stopProgressDialog();

				if (result == null) {

					showToast("网络异常");

				} else if ("0".equals("" + result.get("errorCode"))) {

					// errorCode is compared as text, so a numeric 0 or the string "0" both count
					// as success, while a missing code becomes "null" and falls to the error
					// toast.
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
							.get("results");
					
					Map<String, Object> infoMap = (Map<String, Object>) result.get("extraInfo");
					tvTitle.setText("" + infoMap.get("title"));
					
					if (more) {

						adapter.addData(dataList);

						page = pageToLoad;
					} else {
						// Replacing the list drops every answer stored in the old maps, because
						// selections live only inside those maps.
						adapter.setData(dataList);

						page = 1;
					}

				} else {

					showToast("" + result.get("errorStr"));

				}

				// Ends the pull animation whatever the outcome, otherwise the list would stay in
				// its refreshing state.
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
		case R.id.commit:

			doPostData();

			break;
		}

	}

	/**
	 * Builds two index-aligned arrays from the adapter's maps and stops at the first question
	 * without a choice, before any request is sent. Example: questions 11, 12, 13 answered 2, 1, 4
	 * become askquestionids "11,12,13" and answers "2,1,4".
	 */
	private void doPostData() {

		List<Map<String, Object>> list = adapter.getData();
		final String[] askquestionids = new String[list.size()];
		final String[] answers = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {

			askquestionids[i] = "" + list.get(i).get("id");

			// Every question needs a selected answer before submitting
			if (list.get(i).get("answerUserSelectedLocal") == null
					|| "0".equals("" + list.get(i).get("answerUserSelectedLocal"))) {

				showToast("题目数和答案数不一致，请全部选择之后再提交！");

				return;
			}

			// The stored value is one of "1" to "4", written by the adapter's radio buttons.
			answers[i] = "" + list.get(i).get("answerUserSelectedLocal");

		}

		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("r", "ask/submitanswer");
				map.put("askid", id);
				// Both lists are joined in the same order, so the nth id pairs with the nth
				// answer.
				map.put("askquestionids", StringUtils.join(askquestionids, ","));
				map.put("answers", StringUtils.join(answers, ","));
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);

				dg.stopProgressDialog();

				if (result == null) {

					showToast("网络异常");

				} else if ("0".equals("" + result.get("errorCode"))) {


					showToast("提交成功");

					// The id travels back so AskListActivity, which started this screen with
					// request code 1000, can mark the matching row.
					Intent intent = new Intent();
					intent.putExtra("id", id);
					setResult(Activity.RESULT_OK, intent);

					// The screen closes only after success; on failure it stays open and the
					// selections remain in the adapter's maps.
					finishCurrActivity(AskDetailActivity.this);
					

				} else {
					showToast("" + result.get("errorStr"));
				}

			}
		};

		task.execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Records the visit with an "asklog/add" request; onPostExecute ignores the result, so a
	 * failure is silent and nothing on screen depends on it.
	 */
	private void addClick() {

		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {

				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("r", "asklog/add");
				map.put("askid", id);
				map.put("clicktype", 2);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);

				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);

			}
		};

		task.execute("");

	}

}
