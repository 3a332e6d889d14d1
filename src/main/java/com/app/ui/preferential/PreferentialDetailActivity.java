/*
 * Loads one offer, then reveals it. onCreate reads the id and closes at once if it is empty;
 * otherwise initData starts an AsyncTask. The task shows the progress dialog and sends r and id to
 * JsonUtils.getMapForUrl on Constant.BASEURL. Back on the main thread it accepts only errorCode
 * "0" with a map under results, and showData fills the views. onDestroy cancels a task still
 * running, so no result arrives after the screen is gone.
 */
package com.app.ui.preferential;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One exclusive offer, opened from a message with the offer's id as the String extra "id". GET
 * youhui/detail id gives the fields of an offer list row: picture, title, time and content.
 */
public class PreferentialDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private ScrollView scrollView;
	private ImageView image;
	private TextView tvTitle;
	private TextView tvTime;
	private TextView tvContent;
	private CustomProgressDialog dg;
	private String id;
	/**
	 * Kept in a field so onDestroy can cancel it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential_detail);
		dg = new CustomProgressDialog(this);
		initView();
		id = getIntent().getStringExtra("id");
		// The return after finishing keeps initData from requesting an empty id.
		if (StringUtils.isEmpty(id)) {
			showToast("该优惠不存在");
			finishCurrActivity(this);
			return;
		}
		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.mScrollView);
		image = (ImageView) findViewById(R.id.image);
		tvTitle = (TextView) findViewById(R.id.title);
		tvTime = (TextView) findViewById(R.id.time);
		tvContent = (TextView) findViewById(R.id.content);
		// Hidden until the offer has loaded, so a failed load shows no empty form.
		scrollView.setVisibility(View.INVISIBLE);
	}

	private void initData() {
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
				map.put("r", "youhui/detail");
				map.put("id", id);
				list.add(map);
				return JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals("" + result.get("errorCode"))) {
					Object results = result.get("results");
					// A successful reply whose results is missing or not a map is treated as an
					// offer that does not exist.
					if (results instanceof Map) {
						showData((Map<String, Object>) results);
					} else {
						showToast("该优惠不存在");
					}
				} else {
					showToast("" + result.get("errorStr"));
				}
			}
		};
		task.execute("");
	}

	private void showData(Map<String, Object> dataMap) {
		tvTitle.setText(StringUtils.toString(dataMap.get("title")));
		tvTime.setText(StringUtils.toString(dataMap.get("createTime")));
		// The content may be HTML, so it is shown formatted, without the blank lines a closing
		// paragraph leaves at the end.
		CharSequence content = Html.fromHtml(StringUtils.toString(dataMap.get("content")));
		int end = content.length();
		// Walks back over trailing whitespace, so content ending in blank lines is cut back to its
		// last visible character.
		while (end > 0 && Character.isWhitespace(content.charAt(end - 1))) {
			end--;
		}
		tvContent.setText(content.subSequence(0, end));
		// Only the first of several comma-separated pictures is shown; no picture hides the view.
		String photos = StringUtils.toString(dataMap.get("photos"));
		if (photos.contains(",")) {
			photos = photos.substring(0, photos.indexOf(","));
		}
		// A list starting with a comma, such as ",b.jpg", leaves an empty first entry and so hides
		// the picture.
		if (StringUtils.isEmpty(photos)) {
			image.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.VISIBLE);
			// If the image loader has not been set up, no load is attempted and the picture view
			// stays visible but empty.
			if (ImageLoader.getInstance().isInited()) {
				ImageLoader.getInstance().displayImage(photos, image);
			}
		}
		// Revealed only here, so every failure path above leaves the form hidden.
		scrollView.setVisibility(View.VISIBLE);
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
		// cancel(true) may interrupt the request, and a cancelled AsyncTask skips onPostExecute,
		// so the dialog and views are not touched after destruction.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}
}
