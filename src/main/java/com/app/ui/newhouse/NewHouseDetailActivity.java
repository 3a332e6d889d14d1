package com.app.ui.newhouse;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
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
 * 新房详情
 * Shows the new-house listing that newhouse/detail returns for the int "id" extra (sent by
 * NewHouseAdapter with action "NewHouse", by MyMessageListActivity and by AboutMeActivity):
 * photos, title, average price with its discount, sale status and the introduction.
 */
public class NewHouseDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private View photoScroll;
	private LinearLayout llPhotos;
	private TextView tvName;
	private TextView tvPrice;
	private TextView tvDiscount;
	private TextView tvStatus;
	private TextView tvContent;
	private CustomProgressDialog dg;
	private ImageLoader loader;
	AsyncTask<String, String, Map<String, Object>> task;
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newhouse_detail);
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, null);
		id = getIntent().getIntExtra("id", 0);
		if (id == 0) {
			finish();
			return;
		}
		initView();
		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		photoScroll = findViewById(R.id.photo_scroll);
		llPhotos = (LinearLayout) findViewById(R.id.photos);
		tvName = (TextView) findViewById(R.id.name);
		tvPrice = (TextView) findViewById(R.id.price);
		tvDiscount = (TextView) findViewById(R.id.discount);
		tvStatus = (TextView) findViewById(R.id.sellstatus);
		tvContent = (TextView) findViewById(R.id.content);
		findViewById(R.id.info).setVisibility(View.GONE);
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
				map.put("r", "newhouse/detail");
				map.put("id", String.valueOf(id));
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
					Object data = result.get("results");
					if (data instanceof Map) {
						show((Map<String, Object>) data);
					}
				} else {
					showToast("" + result.get("errorStr"));
				}
			}
		};
		task.execute("");
	}

	private void show(Map<String, Object> data) {
		showPhotos(data.get("photosLocal"));
		tvName.setText(StringUtils.toString(data.get("title")));
		String price = StringUtils.toString(data.get("lowestPriceLocal"));
		tvPrice.setText(StringUtils.isEmpty(price) ? "" : "均价：" + price);
		String discount = StringUtils.toString(data.get("discountsLocal"));
		tvDiscount.setText(discount);
		tvDiscount.setVisibility(StringUtils.isEmpty(discount) ? View.GONE : View.VISIBLE);
		String status = StringUtils.toString(data.get("sellStatus"));
		tvStatus.setText(status);
		tvStatus.setVisibility(StringUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
		// As on the "about me" screen, contentLabel is preferred and content is the fallback; a
		// marked-up text is shown without its tags.
		String content = data.get("contentLabel") != null ? StringUtils.toString(data
				.get("contentLabel")) : StringUtils.toString(data.get("content"));
		if (content.contains("<")) {
			tvContent.setText(Html.fromHtml(content));
		} else {
			tvContent.setText(content);
		}
	}

	/**
	 * One ImageView per URL; no list, or only empty entries, hides the strip.
	 */
	@SuppressWarnings("unchecked")
	private void showPhotos(Object photos) {
		llPhotos.removeAllViews();
		if (photos instanceof List) {
			for (Object o : (List<Object>) photos) {
				String url = StringUtils.toString(o);
				if (StringUtils.isEmpty(url)) {
					continue;
				}
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(160), dp(120));
				lp.setMargins(dp(5), 0, dp(5), 0);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setBackgroundColor(0xFFE5E5E5);
				iv.setTag(url);
				loader.DisplayImage(url, this, iv, 1);
				llPhotos.addView(iv);
			}
		}
		photoScroll.setVisibility(llPhotos.getChildCount() > 0 ? View.VISIBLE : View.GONE);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}
}
