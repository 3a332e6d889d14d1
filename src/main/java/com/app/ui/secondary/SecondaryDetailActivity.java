package com.app.ui.secondary;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.Db;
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
 * 二手房详情
 * Shows the second-hand listing that ershoufang/detail returns for the "id" extra (a String).
 * With the boolean extra "edit" (set by SecondaryListAdapter for the user's own listings) the
 * title bar offers 修改, which opens PublishSecondaryActivity on the same id; the listing is
 * reloaded on return.
 */
public class SecondaryDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private Button btnEdit;
	private LinearLayout llPhotos;
	private View photoScroll;
	private TextView tvName;
	private TextView tvPrice;
	private LinearLayout llInfo;
	private TextView tvContent;
	private TextView tvContact;
	private Button btnCall;
	private CustomProgressDialog dg;
	private ImageLoader loader;
	AsyncTask<String, String, Map<String, Object>> task;
	private String id;
	private String cell;
	/**
	 * Set when the edit form was opened, so that onResume reloads the listing once.
	 */
	private boolean editing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secondary_detail);
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, null);
		id = getIntent().getStringExtra("id");
		if (StringUtils.isEmpty(id)) {
			finish();
			return;
		}
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (editing) {
			editing = false;
			initData();
		}
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		btnEdit = (Button) findViewById(R.id.btn_right);
		btnEdit.setOnClickListener(this);
		btnEdit.setVisibility(getIntent().getBooleanExtra("edit", false) ? View.VISIBLE
				: View.INVISIBLE);
		photoScroll = findViewById(R.id.photo_scroll);
		llPhotos = (LinearLayout) findViewById(R.id.photos);
		tvName = (TextView) findViewById(R.id.name);
		tvPrice = (TextView) findViewById(R.id.price);
		llInfo = (LinearLayout) findViewById(R.id.info);
		tvContent = (TextView) findViewById(R.id.content);
		tvContact = (TextView) findViewById(R.id.contact);
		btnCall = (Button) findViewById(R.id.call);
		btnCall.setOnClickListener(this);
		btnCall.setEnabled(false);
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
				map.put("r", "ershoufang/detail");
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

	@SuppressWarnings("unchecked")
	private void show(Map<String, Object> data) {
		showPhotos(data.get("photosLocal"));
		tvName.setText(StringUtils.toString(data.get("title")));
		// The list rows show lowestPriceLocal + "元"; the publish form edits lowestPrice (yuan).
		String price = StringUtils.toString(data.get("lowestPriceLocal"));
		if (StringUtils.isEmpty(price)) {
			price = StringUtils.toString(data.get("lowestPrice"));
		}
		tvPrice.setText(StringUtils.isEmpty(price) ? "" : price + "元");

		llInfo.removeAllViews();
		addInfo("户型", rooms(data));
		addInfo("面积", unit(data.get("square"), "㎡"));
		addInfo("房龄", unit(data.get("houseAge"), "年"));
		addInfo("楼层", floor(data.get("floor"), data.get("floorTotal")));
		addInfo("朝向", StringUtils.toString(data.get("diriection")));
		addInfo("装修状况", StringUtils.toString(data.get("fittingStatu")));
		addInfo("小区名称", StringUtils.toString(data.get("village")));
		addInfo("区域", areaNames(data));
		addInfo("详细地址", StringUtils.toString(data.get("address")));
		addInfo("房屋配套", join(data.get("livePointLocal")));
		addInfo("周边配套", join(data.get("aroundPointLocal")));
		addInfo("来源", StringUtils.toString(data.get("source")));
		// The publish form shows only the date part of endTime.
		String endTime = StringUtils.toString(data.get("endTime"));
		addInfo("截止日期", endTime.length() > 10 ? endTime.substring(0, 10) : endTime);

		tvContent.setText(StringUtils.toString(data.get("content")));
		String contact = StringUtils.toString(data.get("contactName"));
		String sex = StringUtils.toString(data.get("contactSex"));
		if ("1".equals(sex)) {
			contact += " 先生";
		} else if ("2".equals(sex)) {
			contact += " 女士";
		}
		cell = StringUtils.toString(data.get("contactCell"));
		tvContact.setText(StringUtils.isEmpty(cell) ? contact : contact + "  " + cell);
		btnCall.setEnabled(!StringUtils.isEmpty(cell));
	}

	/**
	 * One ImageView per URL; an empty first entry (the server's "no photo") or no list hides the
	 * strip.
	 */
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

	private void addInfo(String label, String value) {
		if (StringUtils.isEmpty(value)) {
			return;
		}
		TextView tv = new TextView(this);
		tv.setPadding(0, dp(8), 0, dp(8));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(0xFF333333);
		tv.setText(label + "：" + value);
		llInfo.addView(tv);
	}

	private String rooms(Map<String, Object> data) {
		String shi = StringUtils.toString(data.get("roomNumber"));
		if (StringUtils.isEmpty(shi)) {
			return "";
		}
		return shi + "室" + StringUtils.toString(data.get("livingNumber")) + "厅"
				+ StringUtils.toString(data.get("toiletNumber")) + "卫";
	}

	private String unit(Object value, String unit) {
		String s = StringUtils.toString(value);
		return StringUtils.isEmpty(s) ? "" : s + unit;
	}

	private String floor(Object floor, Object total) {
		String f = StringUtils.toString(floor);
		String t = StringUtils.toString(total);
		if (StringUtils.isEmpty(f)) {
			return "";
		}
		return StringUtils.isEmpty(t) ? "第" + f + "层" : "第" + f + "层/共" + t + "层";
	}

	/**
	 * Names of areaMain, areaSecond and areaThird from the local area table, as the publish form
	 * looks them up.
	 */
	private String areaNames(Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		String[] keys = { "areaMain", "areaSecond", "areaThird" };
		for (String key : keys) {
			String areaId = StringUtils.toString(data.get(key));
			if (StringUtils.isEmpty(areaId) || "0".equals(areaId)) {
				continue;
			}
			try {
				Map<String, Object> area = Db.selectUnique(
						"select areaName from tbl_area where areaID = ?", areaId);
				if (area != null) {
					sb.append(StringUtils.toString(area.get("areaName"))).append(" ");
				}
			} catch (Exception e) {
				// No area table yet: the names are left out.
			}
		}
		return sb.toString().trim();
	}

	private String join(Object points) {
		StringBuilder sb = new StringBuilder();
		if (points instanceof List) {
			for (Object o : (List<Object>) points) {
				String s = StringUtils.toString(o);
				if (!StringUtils.isEmpty(s)) {
					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(s);
				}
			}
		}
		return sb.toString();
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
		case R.id.btn_right:
			Intent intent = new Intent(this, PublishSecondaryActivity.class);
			intent.putExtra("id", id);
			editing = true;
			startActivity(intent);
			break;
		case R.id.call:
			if (!StringUtils.isEmpty(cell)) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cell)));
			}
			break;
		default:
			break;
		}
	}
}
