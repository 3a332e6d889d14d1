package com.app.ui.house;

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
 * 房源详情（基类）
 * Common part of the listing detail screens (rental, second-hand, new house): loads the route of
 * route() for the "id" extra in an AsyncTask and shows the photo strip, the title, the fields the
 * subclass fills in showFields (facts as addInfo rows) and, where the layout has them, the
 * description, contact and call button. When publishActivity() names a screen and the boolean
 * extra "edit" is set, the title bar offers 修改, which opens that screen on the same id; the
 * listing is reloaded on return.
 */
public abstract class ListingDetailActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private Button btnEdit;
	private LinearLayout llPhotos;
	private View photoScroll;
	private TextView tvName;
	protected TextView tvPrice;
	private LinearLayout llInfo;
	protected TextView tvContent;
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

	/** The screen's layout (button_back, btn_right, photo_scroll, photos, name, price, info, content). */
	protected abstract int layoutId();

	/** The detail route, e.g. "zufang/detail". */
	protected abstract String route();

	/** Fills the price, the addInfo rows and whatever else the screen shows of the listing. */
	protected abstract void showFields(Map<String, Object> data);

	/** The publish screen 修改 opens, or null for a screen without editing. */
	protected Class<?> publishActivity() {
		return null;
	}

	/** The listing's id from the intent; empty closes the screen. */
	protected String readId() {
		return getIntent().getStringExtra("id");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId());
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, null);
		id = readId();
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

	protected void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		if (publishActivity() != null) {
			btnEdit = (Button) findViewById(R.id.btn_right);
			btnEdit.setOnClickListener(this);
			btnEdit.setVisibility(getIntent().getBooleanExtra("edit", false) ? View.VISIBLE
					: View.INVISIBLE);
		}
		photoScroll = findViewById(R.id.photo_scroll);
		llPhotos = (LinearLayout) findViewById(R.id.photos);
		tvName = (TextView) findViewById(R.id.name);
		tvPrice = (TextView) findViewById(R.id.price);
		llInfo = (LinearLayout) findViewById(R.id.info);
		tvContent = (TextView) findViewById(R.id.content);
		// Only the rental and second-hand layouts have a contact line.
		tvContact = (TextView) findViewById(R.id.contact);
		btnCall = (Button) findViewById(R.id.call);
		if (btnCall != null) {
			btnCall.setOnClickListener(this);
			btnCall.setEnabled(false);
		}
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
				map.put("r", route());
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

	private void show(Map<String, Object> data) {
		showPhotos(data.get("photosLocal"));
		tvName.setText(StringUtils.toString(data.get("title")));
		llInfo.removeAllViews();
		showFields(data);
		if (tvContact == null) {
			return;
		}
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
	 * One ImageView per URL; an empty entry (the server's "no photo") is skipped, and no list, or
	 * only empty entries, hides the strip.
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

	protected void addInfo(String label, String value) {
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

	protected String rooms(Map<String, Object> data) {
		String shi = StringUtils.toString(data.get("roomNumber"));
		if (StringUtils.isEmpty(shi)) {
			return "";
		}
		return shi + "室" + StringUtils.toString(data.get("livingNumber")) + "厅"
				+ StringUtils.toString(data.get("toiletNumber")) + "卫";
	}

	protected String unit(Object value, String unit) {
		String s = StringUtils.toString(value);
		return StringUtils.isEmpty(s) ? "" : s + unit;
	}

	protected String floor(Object floor, Object total) {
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
	protected String areaNames(Map<String, Object> data) {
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

	@SuppressWarnings("unchecked")
	protected String join(Object points) {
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
			Intent intent = new Intent(this, publishActivity());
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
