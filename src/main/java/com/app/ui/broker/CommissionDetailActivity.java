/*
 * Shows one commission building by chaining two kinds of Volley GET requests. onCreate picks the
 * starting point: a positive id starts the page search in loadCommission, and otherwise
 * loadNewHouse runs directly. Each page answer either shows the matching row through
 * showCommission or requests the next page from inside its own callback. Every way out of the
 * search (found, exhausted, unparsable or network error) ends in loadNewHouse. The fields
 * pageIndex, found, hasPhoto and newHouseId are shared across these callbacks, and values the
 * commission row already filled take precedence over the new-house data.
 */
package com.app.ui.broker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * [佣金楼盘详情]
 *
 * Started with action "Commission" and the int extras "id" (the commission building id) and
 * "newHouseId" (the new house it belongs to). The commission lists pass both; the message list
 * passes only "id", and MyCommissionHouseActivity's newHouseId is always 0. So the commission
 * building is looked up by id among the commisionbuilding/list pages, which also give its
 * newhouseID when none came in; then newhouse/detail adds the sale status and the introduction.
 */
public class CommissionDetailActivity extends BaseActivity {

	/**
	 * Each route has its own request tag, so onDestroy can cancel a page search and a detail
	 * request separately.
	 */
	private static final String TAG = "CommissionDetailActivity";
	private static final String TAG_HOUSE = "CommissionDetailHouse";
	// 逐页查找佣金楼盘时每页的条数及最多查找的页数
	private static final int PAGE_SIZE = 20;
	/**
	 * With PAGE_SIZE 20, the search reads at most 50 pages, which is the first 1000 commission
	 * rows.
	 */
	private static final int MAX_PAGES = 50;

	private CustomProgressDialog dg;
	private ImageButton imgBtn;
	private TextView tvTitle;
	private ImageView commissionimg;
	private TextView tvtitle, tvmoney, tv_sellstatus, tv_type, tv_yongjin, tv_content;
	private GridLayout gridLayout;
	private Button btn_house_detail;

	// 佣金楼盘ID、新房ID
	private int id;
	/**
	 * A value of zero or less means unknown; showCommission may still fill it from the row's
	 * newhouseID.
	 */
	private int newHouseId;
	/**
	 * The 1-based page for the next commisionbuilding/list request; it advances only when the
	 * previous page showed there is more.
	 */
	private int pageIndex = 1;
	// 佣金楼盘列表中是否已找到本楼盘
	private boolean found = false;
	/**
	 * Once a photo is shown, loadNewHouse keeps it rather than loading the new-house photo.
	 */
	private boolean hasPhoto = false;
	private int screenWidth;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commission_detail);

		initHeader();
		initView();

		Intent intent = getIntent();
		if (intent != null) {
			id = intent.getIntExtra("id", 0);
			newHouseId = intent.getIntExtra("newHouseId", 0);
		}
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.cacheInMemory(true).cacheOnDisc(true).build();

		// With neither extra set, both ids stay 0 and loadNewHouse returns at once, so only the
		// header is shown.
		if (id > 0) {
			loadCommission();
		} else {
			loadNewHouse();
		}
	}

	private void initHeader() {
		// 返回
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCurrActivity(CommissionDetailActivity.this);
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("佣金楼盘详情");
	}

	private void initView() {
		dg = new CustomProgressDialog(this);
		commissionimg = (ImageView) findViewById(R.id.commissionimg);
		tvtitle = (TextView) findViewById(R.id.tvtitle);
		tvmoney = (TextView) findViewById(R.id.tvmoney);
		tv_sellstatus = (TextView) findViewById(R.id.tv_sellstatus);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_yongjin = (TextView) findViewById(R.id.tv_yongjin);
		tv_content = (TextView) findViewById(R.id.tv_content);
		gridLayout = (GridLayout) findViewById(R.id.grid_layout);
		btn_house_detail = (Button) findViewById(R.id.btn_house_detail);
		btn_house_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转到新房详情
				Intent intent = new Intent(CommissionDetailActivity.this, NewHouseDetailActivity.class);
				intent.setAction("NewHouse");
				intent.putExtra("id", newHouseId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads commisionbuilding/list page by page until the row with this id turns up, the pages run
	 * out (a short page, or resultCount reached) or MAX_PAGES pages were read.
	 */
	private void loadCommission() {
		// Each page request starts the dialog, and both callbacks stop it.
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "commisionbuilding/list");
		params.put("page", String.valueOf(pageIndex));
		params.put("size", String.valueOf(PAGE_SIZE));

		VolleyRequest.RequestGet(this, TAG, null, params, new VolleyInterface(this) {

			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				boolean more = false;
				try {
					JSONObject jsonObject = new JSONObject(result);
					// -1 marks a missing resultCount; the search then ends only on a short page or
					// at MAX_PAGES.
					int resultCount = jsonObject.optInt("resultCount", -1);
					JSONArray jarr = jsonObject.optJSONArray("results");
					if (jarr != null) {
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject obj = jarr.optJSONObject(i);
							// The -1 default keeps a row without an id from matching, because id
							// is positive on this path.
							if (obj != null && obj.optInt("id", -1) == id) {
								found = true;
								showCommission(obj);
								break;
							}
						}
						// Example: on page 3 with 20 rows and resultCount 55, 3*20=60 is not below
						// 55, so the search stops; with resultCount 100 it fetches page 4.
						more = !found && jarr.length() >= PAGE_SIZE
								&& (resultCount < 0 || pageIndex * PAGE_SIZE < resultCount)
								&& pageIndex < MAX_PAGES;
					}
				} catch (Exception e) {
					// A parse failure leaves more false, so after this toast the not-found toast
					// also shows and loadNewHouse still runs.
					Toast.makeText(CommissionDetailActivity.this, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
				}
				if (more) {
					pageIndex++;
					loadCommission();
				} else {
					if (!found) {
						Toast.makeText(CommissionDetailActivity.this, "未找到该佣金楼盘！", Toast.LENGTH_SHORT).show();
					}
					// This runs whether or not the row was found; newHouseId may have just been
					// set by showCommission.
					loadNewHouse();
				}
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				dg.stopProgressDialog();
				Toast.makeText(CommissionDetailActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
				// A failed page still leads to the new-house detail, using the newHouseId that
				// came with the intent.
				loadNewHouse();
			}
		});
	}

	/**
	 * Shows one commisionbuilding/list row: name, price, type, commission, the first photo and a
	 * "type:commission" cell for each house type.
	 */
	private void showCommission(JSONObject obj) {
		String name = StringUtils.toString(obj.opt("name"));
		String price = StringUtils.toString(obj.opt("price"));
		String type = StringUtils.toString(obj.opt("type"));
		String commision = StringUtils.toString(obj.opt("commision"));
		String photos = StringUtils.toString(obj.opt("photos"));
		// The row's newhouseID is used only when the intent gave no positive newHouseId, so an
		// explicit extra wins.
		if (newHouseId <= 0) {
			newHouseId = obj.optInt("newhouseID", 0);
		}

		tvtitle.setText(name);
		tvmoney.setText(price);
		tv_type.setText(type);
		tv_yongjin.setText(commision);

		// 只取第一张图片
		if (!StringUtils.isEmpty(photos) && photos.contains(",")) {
			photos = photos.substring(0, photos.indexOf(","));
		}
		if (!StringUtils.isEmpty(photos)) {
			hasPhoto = true;
			ImageLoader.getInstance().displayImage(photos, commissionimg, options);
		}

		// 类型与佣金按序号一一对应，缺少的佣金显示0
		gridLayout.removeAllViews();
		// No type means no cells at all, even if commission values exist.
		if (!StringUtils.isEmpty(type)) {
			String[] typeList = type.split(",");
			String[] commisionList = commision.split(",");
			// Half the screen width less 20 px; for example, 1080 gives 520.
			int width = screenWidth / 2 - 20;
			for (int i = 0; i < typeList.length; i++) {
				String currCom = "0";
				// String.split drops trailing empty parts, so with type "A,B,C" and commision
				// "300,," the list is just ["300"] and B and C show 0; "300,,500" gives B a 0
				// through the empty check.
				if (commisionList.length > i && !StringUtils.isEmpty(commisionList[i])) {
					currCom = commisionList[i];
				}
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView textView = new TextView(this);
				textView.setTextSize(13);
				// Html.fromHtml renders the font tag, so only the commission part is coloured.
				textView.setText(Html.fromHtml(typeList[i] + ":" + "<font color=#0099ff>" + currCom + "佣金</font>"));
				linearLayout.addView(textView);
				gridLayout.addView(linearLayout);
			}
		}
	}

	/**
	 * newhouse/detail of the building: fills what the commission row left empty (name, price,
	 * photo) and shows the sale status and the introduction.
	 */
	private void loadNewHouse() {
		// Without a new-house id nothing is requested, and the detail button is never made visible
		// here.
		if (newHouseId <= 0) {
			return;
		}
		btn_house_detail.setVisibility(View.VISIBLE);
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "newhouse/detail");
		params.put("id", String.valueOf(newHouseId));

		VolleyRequest.RequestGet(this, TAG_HOUSE, null, params, new VolleyInterface(this) {

			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getJSONObject throws when results is missing or not an object, which lands
					// in the catch below and shows the failure toast.
					JSONObject obj = jsonObject.getJSONObject("results");
					// Title and price fill only fields that are still empty, so values from the
					// commission row are kept.
					if (StringUtils.isEmpty(tvtitle.getText().toString())) {
						tvtitle.setText(StringUtils.toString(obj.opt("title")));
					}
					String lowestPrice = StringUtils.toString(obj.opt("lowestPriceLocal"));
					if (StringUtils.isEmpty(tvmoney.getText().toString())) {
						tvmoney.setText(lowestPrice);
					}
					// Sale status and introduction always come from this response, because
					// showCommission sets neither.
					tv_sellstatus.setText(StringUtils.toString(obj.opt("sellStatus")));
					// contentLabel comes first, content only when contentLabel is absent
					String content = StringUtils.toString(obj.opt("contentLabel"));
					if (StringUtils.isEmpty(content)) {
						content = StringUtils.toString(obj.opt("content"));
					}
					if (!StringUtils.isEmpty(content)) {
						tv_content.setText(Html.fromHtml(content));
					}
					// The photo fallback order is the first entry of photosLocal, then the first
					// item of the comma list in photos.
					if (!hasPhoto) {
						JSONArray photosLocal = obj.optJSONArray("photosLocal");
						String photo = "";
						if (photosLocal != null && photosLocal.length() > 0) {
							photo = StringUtils.toString(photosLocal.opt(0));
						}
						if (StringUtils.isEmpty(photo)) {
							photo = StringUtils.toString(obj.opt("photos"));
							if (photo.contains(",")) {
								photo = photo.substring(0, photo.indexOf(","));
							}
						}
						if (!StringUtils.isEmpty(photo)) {
							hasPhoto = true;
							ImageLoader.getInstance().displayImage(photo, commissionimg, options);
						}
					}
				} catch (Exception e) {
					Toast.makeText(CommissionDetailActivity.this, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				// A failed detail request only shows the message; commission data already on
				// screen stays.
				dg.stopProgressDialog();
				Toast.makeText(CommissionDetailActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Activity关闭时，取消网络请求
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_HOUSE);
	}
}
