/*
 * Drives a form for a house-buying request, in an add mode that opens with a notice dialog and an
 * edit mode that loads a saved record by hid and keeps the inputs locked until the header button
 * is tapped. Five picker fields fetch their options from the server through doRequest and show
 * them in a one-wheel bottom sheet built by doBindData, which writes the chosen label into the
 * field's text and its numeric id into the field's tag. The area field instead reads the local
 * tbl_area table on a worker thread and hands the province rows to mAreaHandler on the main
 * thread. From there initProvience, updateCities and updateDistricts run in a chain, sharing the
 * selected* fields and ending in selectedAredID. doSubmit checks the fields in a fixed order and
 * posts the tags, selectedAredID and typed text to an add or update endpoint chosen by the intent
 * action, and onDestroy cancels pending requests by tag.
 */
package com.app.ui.buyhouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.utils.Db;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.widget.wheelcity.ArrayWheelAdapter;
import com.app.view.widget.wheelcity.OnWheelChangedListener;
import com.app.view.widget.wheelcity.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen serves both a new request and an existing one; which mode applies is fixed in
 * onCreate from the intent action and kept in mAction for doSubmit.
 */
public class BuyHouseActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "BuyHouseActivity";
	/**
	 * Tag for the POST sent by doSubmit, so onDestroy can cancel that request separately from the
	 * GETs sent under TAG.
	 */
	private final static String TAG_BUYSUBMIT = "BuySubmit";
	private final static String TAG_DELETE = "BuyHouseActivityDelete";
	private Context context;
	private CustomProgressDialog dg;
	private ScrollView mScrollView;
	private Button btnok,btnRight;
	private TextView txt_wantedtype, txt_wantedarea, txt_expectedtype,
			txt_houseselect, txt_price, txt_size;
	private EditText txtName, txtPhone,txt_remark,txt_neededhouse;
	/**
	 * Intent action. "Edit" switches on edit mode in onCreate, and in doSubmit "Add" selects the
	 * add endpoint while every other value selects the update endpoint with hid.
	 */
	private String mAction;
	/**
	 * False while the edit-mode fields are locked. The first tap on btnRight sets it true and
	 * unlocks them, the next tap submits, and a successful submit sets it false again.
	 */
	private boolean isInEdit;
	/**
	 * Id of the saved record, taken from the intent extra; sent as "id" both to load the detail
	 * and to update it.
	 */
	private String hid;
	private int currIndex;
	/**
	 * Request codes that doNeededHouse passes to startActivityForResult, one for each list screen
	 * it can open.
	 */
	private final static int NEW_HOUSE = 0x100;
	private final static int SECOND_HOUSE = 0x101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_house);
		initHeader();
		initView();
		// context and dg are assigned after the views are wired; that order is harmless because
		// initHeader and initView only attach listeners, and those listeners use context and dg
		// only when a click arrives.
		context = this;
		dg = new CustomProgressDialog(BuyHouseActivity.this);
		if (getIntent() != null) {
			mAction = getIntent().getAction();
			// Edit mode hides the bottom submit button and shows the header button, which from
			// then on alternates between unlocking the fields and saving them.
			if (mAction.equals("Edit")) {
				btnok.setVisibility(View.GONE);
				btnRight.setVisibility(View.VISIBLE);
				hid = getIntent().getStringExtra("hid");
				currIndex = getIntent().getIntExtra("currIndex", 0);
				// With no usable hid (empty or "0") the method returns before setEnabled(false)
				// and initData, so the form stays empty and editable.
				if (StringUtils.isEmpty(hid) || hid.equals("0")) {
					return;
				}
				// Inputs are locked before the detail request is sent, so nothing can be typed
				// into a field that the loaded data would overwrite.
				setEnabled(false);
				initData();
			} else {
				btnRight.setVisibility(View.GONE);
				// Add mode shows the notice dialog at once; the header button stays hidden and
				// btnok submits.
				initTips();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs every time the screen comes to the front, including the first time, so the form
		// always starts scrolled to the top.
		mScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Fetches one record and copies it into the form. Each picker field gets its display text from
	 * the *Local key and its numeric id as the view tag, because doSubmit later sends the tags
	 * rather than the text.
	 */
	private void initData() {
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "buyhousing/detail");
		params.put("id", hid);
		VolleyRequest.RequestGet(BuyHouseActivity.this, TAG, null, params,
				new VolleyInterface(this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
									JSONObject obj = jsonObject
											.getJSONObject("results");
									if (obj != null && obj.length() > 0) {
										// The tag is what gets submitted, so text and tag must be
										// set as a pair or the form would show one choice and send
										// another.
										txt_wantedtype.setTag(StringUtils
												.toInt(obj.get("buyType")));
										txt_wantedtype.setText(StringUtils
												.toString(obj
														.get("buyTypeLocal")));
										String areaThird =StringUtils.toString(obj
												.get("areaThird"));
										String areaSecond = StringUtils.toString(obj
												.get("areaSecond"));
										String areaMain = StringUtils.toString(obj
												.get("areaMain"));
										// The most specific non-zero level wins. For example
										// areaMain "5", areaSecond "505", areaThird "0" skips this
										// branch, and the city branch sets selectedAredID to "505"
										// and shows the city name looked up in tbl_area.
										if (!StringUtils.isEmpty(areaThird)
												&& !areaThird.equals("0")) {
											selectedDistrictedID = areaThird;
											selectedAredID = selectedDistrictedID;
											Map<String,Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedDistrictedID);
											selectedDistrict = StringUtils.toString(areaMap.get("areaName"));
											txt_wantedarea.setText(selectedDistrict);
											if (!StringUtils.isEmpty(areaSecond)
													&& !areaSecond.equals("0")) {
												selectedCityID = areaSecond;
												areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedCityID);
												selectedCity = StringUtils.toString(areaMap.get("areaName"));
												// With both a district and a city set, the text
												// becomes "city district", the same form the area
												// picker's confirm button writes.
												txt_wantedarea.setText(selectedCity + " "
														+ selectedDistrict);
											}
										} else {
											if (!StringUtils.isEmpty(areaSecond)
													&& !areaSecond.equals("0")) {
												selectedCityID = areaSecond;
												selectedAredID = selectedCityID;
												Map<String,Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedCityID);
												selectedCity = StringUtils.toString(areaMap.get("areaName"));
												txt_wantedarea.setText(selectedCity);
											} else {
												if (!StringUtils
														.isEmpty(areaMain)
														&& !areaMain.equals("0")) {
													selectedProID = areaMain;
													selectedAredID = selectedProID;
													Map<String,Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedProID);
													selectedPro = StringUtils.toString(areaMap.get("areaName"));
													txt_wantedarea.setText(selectedPro);
												} else {
													// With no level set, selectedAredID is cleared and
													// the field shows the placeholder, which doSubmit
													// rejects as an area not yet chosen.
													selectedAredID = "";
													txt_wantedarea.setText("请选择");
												}
											}
										}
										txt_neededhouse.setText(StringUtils
												.toString(obj
														.get("intentHouse")));
										txt_expectedtype.setText(StringUtils
												.toString(obj
														.get("expectTypeLocal")));
										txt_expectedtype.setTag(StringUtils
												.toInt(obj.get("expectType")));
										txt_houseselect.setText(StringUtils
												.toString(obj
														.get("houseTypeLocal")));
										txt_houseselect.setTag(StringUtils
												.toInt(obj.get("houseType")));
										txt_price.setText(StringUtils
												.toString(obj.get("priceLocal")));
										txt_price.setTag(StringUtils.toInt(obj
												.get("price")));
										txt_size.setText(StringUtils
												.toString(obj
														.get("squareLocal")));
										txt_size.setTag(StringUtils.toInt(obj
												.get("square")));
										txtName.setText(StringUtils.toString(obj
												.get("userName")));
										txtPhone.setText(StringUtils
												.toString(obj.get("telephone")));
										txt_remark.setText(StringUtils.toString(obj.get("remark")));
									}
								}
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						Toast.makeText(BuyHouseActivity.this,
								volleyError.getMessage().toString(),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void initTips() {
		// The dialog is created from the builder first so the OK button's listener can capture it;
		// the inflated view is attached with setView just before show.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog mAlertDialog = builder.create();
		View view = LayoutInflater.from(context).inflate(R.layout.house_notice,
				null);
		WebView webview = (WebView) view.findViewById(R.id.webview);
		// 启用JavaScript
		webview.getSettings().setJavaScriptEnabled(true);
		// 加载时显示进度框，并拦截页面内的跳转
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The shared progress dialog covers the page while it loads and is closed in
				// onPageFinished.
				dg.startProgressDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dg.stopProgressDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

			}
		});
		webview.loadUrl("http://notice.example//appView/index.php?viewtype=2&view=buynotice");
		Button btnSure = (Button) view.findViewById(R.id.sure);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the notice also scrolls the form back to the top.
				mAlertDialog.dismiss();
				mScrollView.smoothScrollTo(0, 0);
			}
		});
		mAlertDialog.setView(view);
		mAlertDialog.show();
	}

	/**
	 * The left button closes the screen. The right button is labelled "修改" at first and is only
	 * made visible in edit mode.
	 */
	private void initHeader() {
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.title_buyhouse);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText("修改");
		btnRight.setBackgroundResource(R.drawable.publish_job_bg);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Two-state button: when fields are locked it unlocks them and relabels itself
				// "保存", and when they are unlocked it runs the same checks and request as btnok.
				if (isInEdit) {
					doSubmit();
				} else {
					isInEdit = true;
					setEnabled(true);
					btnRight.setText("保存");
				}
			}
		});
	}

	/**
	 * The four EditText fields are typed into directly and get no click listener. The six other
	 * views route through onClick, where five open pickers and btnok submits.
	 */
	private void initView() {
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		btnok = (Button) findViewById(R.id.btnok);
		txt_wantedtype = (TextView) findViewById(R.id.txt_wantedtype);
		txt_wantedarea = (TextView) findViewById(R.id.txt_wantedarea);
		txt_neededhouse = (EditText) findViewById(R.id.txt_neededhouse);
		txt_expectedtype = (TextView) findViewById(R.id.txt_expectedtype);
		txt_houseselect = (TextView) findViewById(R.id.txt_houseselect);
		txt_price = (TextView) findViewById(R.id.txt_price);
		txt_size = (TextView) findViewById(R.id.txt_size);
		txtName = (EditText) findViewById(R.id.txtName);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txt_remark = (EditText) findViewById(R.id.txt_remark);

		txt_wantedtype.setOnClickListener(this);
		txt_wantedarea.setOnClickListener(this);
		txt_expectedtype.setOnClickListener(this);
		txt_houseselect.setOnClickListener(this);
		txt_price.setOnClickListener(this);
		txt_size.setOnClickListener(this);
		btnok.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		// Each picker passes its own view id on. doRequest uses it to choose which JSON key holds
		// the label, and doBindData uses it to title the sheet and to find the view to fill.
		switch (view.getId()) {
		case R.id.txt_wantedtype:
			doWantedtype(view.getId());
			break;
		case R.id.txt_wantedarea:
			// The area picker reads the local database instead of the server, so it does not go
			// through doRequest.
			dotWantedarea();
			break;
		case R.id.txt_expectedtype:
			doExceptedType(view.getId());
			break;
		case R.id.txt_houseselect:
			doHouseSelect(view.getId());
			break;
		case R.id.txt_price:
			doPriceSelect(view.getId());
			break;
		case R.id.txt_size:
			doSize(view.getId());
			break;
		case R.id.btnok:
			doSubmit();
			break;
		default:
			break;
		}
	}

	/**
	 * Locks or unlocks the ten input fields together; btnok and btnRight keep their state.
	 */
	private void setEnabled(boolean isEnabled) {
		txt_wantedtype.setEnabled(isEnabled);
		txt_wantedarea.setEnabled(isEnabled);
		txt_neededhouse.setEnabled(isEnabled);
		txt_expectedtype.setEnabled(isEnabled);
		txt_houseselect.setEnabled(isEnabled);
		txt_price.setEnabled(isEnabled);
		txt_size.setEnabled(isEnabled);
		txtName.setEnabled(isEnabled);
		txtPhone.setEnabled(isEnabled);
		txt_remark.setEnabled(isEnabled);
	}
	
	/**
	 * Sends a GET for one option list, page 1 with size 100, and turns the "results" array into
	 * two parallel arrays: arrIds[i] holds row i's "id" and strArr[i] its label. Both go to
	 * doBindData.
	 */
	private void doRequest(String apiurl,final int id){
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", apiurl);
		params.put("page", "1");
		params.put("size", "100");
		VolleyRequest.RequestGet(BuyHouseActivity.this, TAG, null, params, new VolleyInterface(this) {

			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if (StringUtils.isEmpty(result)) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();

				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject != null) {
							int arrIds[] = null;
							String strArr[] = null;
							JSONArray jarr = jsonObject.getJSONArray("results");
							// If "results" is empty, both arrays stay null and are passed on as
							// null.
							if (jarr != null && jarr.length() > 0) {
								arrIds = new int[jarr.length()];
								strArr = new String[jarr.length()];
								for (int i = 0; i < jarr.length(); i++) {
									JSONObject obj = jarr.getJSONObject(i);
									arrIds[i] = StringUtils.toInt(obj.get("id"));
									// The label key depends on the field: typeName, expectName or
									// houseName, while price and size both use valueLocal.
									if (id == R.id.txt_wantedtype) {
										strArr[i] = StringUtils.toString(obj
												.get("typeName"));
									} else if (id == R.id.txt_expectedtype) {
										strArr[i] = StringUtils.toString(obj
												.get("expectName"));
									} else if (id == R.id.txt_houseselect) {
										strArr[i] = StringUtils.toString(obj
												.get("houseName"));
									} else if (id == R.id.txt_size) {
										strArr[i] = StringUtils.toString(obj
												.get("valueLocal"));
									} else if (id == R.id.txt_price) {
										strArr[i] = StringUtils.toString(obj
												.get("valueLocal"));
									}
								}
							}
							doBindData(id, strArr, arrIds);
						}

					} catch (Exception e) {
						Toast.makeText(context, "请求失败，请重新尝试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				dg.stopProgressDialog();
				Toast.makeText(BuyHouseActivity.this, volleyError.getMessage()
						.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Choice in the picker sheet that is currently open. It is reset whenever a sheet opens and is
	 * copied into the field only when confirm is tapped.
	 */
	private int selectedId = 0;
	private String selectedType = "";

	/**
	 * Shows a bottom sheet with one wheel over strArr. Closing it leaves the field unchanged;
	 * confirming writes the current label and id into the view whose id was passed in.
	 */
	private void doBindData(final int id,final String[] strArr,final int arrIds[]) {
		try {
			selectedId = 0;
			selectedType = "";
			LayoutInflater inflater = LayoutInflater.from(context);
			View viewHeader = inflater.inflate(R.layout.header, null);

			TextView tvHeader = (TextView) viewHeader.findViewById(R.id.header_left);
			switch (id) {
			case R.id.txt_wantedtype:
				tvHeader.setText("求购类型");
				break;
			case R.id.txt_neededhouse:
				tvHeader.setText("意向楼盘");
				break;
			case R.id.txt_expectedtype:
				tvHeader.setText("期望类型");
				break;
			case R.id.txt_houseselect:
				tvHeader.setText("户型选择");
				break;
			case R.id.txt_price:
				tvHeader.setText("价格选择");
				break;
			case R.id.txt_size:
				tvHeader.setText("面积大小");
				break;
			default:
				break;
			}

			View contentView = inflater.inflate(R.layout.wheel_single, null);
			WheelView mWheelView = (WheelView) contentView.findViewById(R.id.id_mwheelview);
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(context, strArr);
			adapter.setTextSize(18);
			ViewHolder holder = new ViewHolder(contentView);
			mWheelView.setViewAdapter(adapter);
			mWheelView.setCurrentItem(0);
			// The first entry is preselected, so confirming without scrolling chooses it. With
			// arrIds {3, 7} and strArr {"A", "B"}, scrolling to item 1 sets selectedId 7, and
			// confirm sets the tag to 7 and the text to "B".
			selectedId = arrIds[0];
			selectedType = strArr[0];
			mWheelView.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					try {
						selectedId = arrIds[newValue];
						selectedType = strArr[newValue];
					} catch (Exception e) {
						Toast.makeText(context, "提示：" + e.getMessage().toString(),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			DialogPlus dialogPlus = DialogPlus.newDialog(BuyHouseActivity.this)
					.setHeader(viewHeader).setGravity(Gravity.BOTTOM)
					.setContentHolder(holder).setFooter(R.layout.footer)
					.setCancelable(true)
					.setOnClickListener(new OnClickListener() {
						public void onClick(DialogPlus dialogPlus, View view) {
							if (view.getId() == R.id.footer_close_button) {
								dialogPlus.dismiss();
							} else if (view.getId() == R.id.footer_confirm_button) {
								// The id carried from onClick names the field to update, so one
								// sheet builder serves all five pickers.
								TextView tv =(TextView) findViewById(id);
								tv.setTag(selectedId);
								tv.setText(selectedType);
								dialogPlus.dismiss();
							}
						}
					}).setContentHeight(LayoutParams.WRAP_CONTENT).create();
			dialogPlus.show();
		} catch (Exception e) {
			Toast.makeText(context, "提示：" + e.getMessage().toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each picker method only names the list endpoint; fetching the options and showing the sheet
	 * is shared code in doRequest and doBindData.
	 */
	private void doWantedtype(int id) {
		doRequest("buytype/list",id);
	}

	/**
	 * Area wheel state, shared by the three wheel listeners and the confirm handler. Each name is
	 * paired with its areaID, and the defaults preselect province "山东" (5) and city "临沂" (505) on
	 * the first open.
	 */
	private String selectedPro = "山东", selectedCity = "临沂",
			selectedDistrict = "";
	private String selectedProID = "5", selectedCityID = "505",
			selectedDistrictedID = "";
	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private String[] mProvinceDatas;
	List<Map<String, Object>> districtList;
	String[] districts;
	private String[] citys;
	private View viewWheel;
	/**
	 * True until the province wheel first moves, and nothing sets it back. updateCities reads it
	 * to decide which city row the district wheel follows.
	 */
	private boolean isfirst = true;
	private List<Map<String, Object>> cityList;

	/**
	 * Opens the area picker. A fresh wheel layout is inflated on every call, and the province rows
	 * (areaID below 100) are queried on a worker thread so the database read stays off the main
	 * thread.
	 */
	private void dotWantedarea() {
		viewWheel = LayoutInflater.from(context)
				.inflate(R.layout.wheel_area, null);
		mViewProvince = (WheelView) viewWheel.findViewById(R.id.id_province);
		mViewCity = (WheelView) viewWheel.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) viewWheel.findViewById(R.id.id_district);
		dg.startProgressDialog();
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					List<Map<String, Object>> proList = Db
							.select("select * from tbl_area where areaID < 100");
					if (proList != null && proList.size() > 0) {
						// 0x110 carries the non-empty province list; 0x100 signals an empty result
						// or a failed query, and mAreaHandler shows a toast for it.
						msg.what = 0x110;
						msg.obj = proList;
					} else {
						msg.what = 0x100;
					}

				} catch (Exception e) {
					msg.what = 0x100;
				} finally {
					// Sent from finally, so even a failed query reaches the handler, which stops
					// the progress dialog started above.
					mAreaHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Opens a house list for picking a property, chosen by the wanted-type label: "新房" opens the
	 * new-house list, "二手房" the second-hand list, and any other text shows a toast. The current
	 * area ID and area text go along as extras.
	 */
	private void doNeededHouse() {
		if (txt_wantedtype.getText().toString().equals("新房")) {
			Intent intent = new Intent(context, NewHouseListActivity.class);
			intent.setAction("selectHouse");
			intent.putExtra("selectedAredID", selectedAredID);
			intent.putExtra("selectedAred", txt_wantedarea.getText().toString());
			startActivityForResult(intent, NEW_HOUSE);
		} else {
			if (txt_wantedtype.getText().toString().equals("二手房")) {
				Intent intent = new Intent(context,
						SecondaryListActivity.class);
				intent.setAction("selectHouse");
				intent.putExtra("selectedAredID", selectedAredID);
				intent.putExtra("selectedAred", txt_wantedarea.getText()
						.toString());
				startActivityForResult(intent, SECOND_HOUSE);
			} else {
				Toast.makeText(context, "请先选择求购类型！", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void doExceptedType(int id) {
		doRequest("expecttype/list",id);
	}

	private void doHouseSelect(int id) {
		doRequest("housetype/list",id);
	}

	private void doPriceSelect(int id) {
		doRequest("price/list",id);
	}

	private void doSize(int id) {
		doRequest("square/list",id);
	}

	/**
	 * Checks the fields in form order and stops at the first problem with its own toast. Picker
	 * fields also fail while they still show "请选择", and the phone must be exactly 11 characters,
	 * so a 10-digit entry is rejected.
	 */
	private void doSubmit() {
		String txt_wantedtypestr = txt_wantedtype.getText().toString();
		if (StringUtils.isEmpty(txt_wantedtypestr)|| txt_wantedtypestr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_wanted_type,
					Toast.LENGTH_LONG).show();
			return;
		}
		String txt_wantedareastr = txt_wantedarea.getText().toString();
		if (StringUtils.isEmpty(txt_wantedareastr)|| txt_wantedareastr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_wanted_area,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (StringUtils.isEmpty(txt_neededhouse.getText().toString())) {
			Toast.makeText(context, R.string.tips_needed_house,
					Toast.LENGTH_LONG).show();
			return;
		}
		String txt_expectedtypestr = txt_expectedtype.getText().toString();
		if (StringUtils.isEmpty(txt_expectedtypestr)|| txt_expectedtypestr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_expected_type,
					Toast.LENGTH_LONG).show();
			return;
		}
		String txt_houseselectstr = txt_houseselect.getText().toString();
		if (StringUtils.isEmpty(txt_houseselectstr)|| txt_houseselectstr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_house_select,
					Toast.LENGTH_LONG).show();
			return;
		}
		String txt_pricestr = txt_price.getText().toString();
		if (StringUtils.isEmpty(txt_pricestr) || txt_pricestr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_price_select,
					Toast.LENGTH_LONG).show();
			return;
		}
		String txt_sizestr = txt_size.getText().toString();
		if (StringUtils.isEmpty(txt_sizestr) || txt_sizestr.equals("请选择")) {
			Toast.makeText(context, R.string.tips_size, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (StringUtils.isEmpty(txtName.getText().toString())) {
			Toast.makeText(context, R.string.hint_name, Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (StringUtils.isEmpty(txtPhone.getText().toString())) {
			Toast.makeText(context, R.string.hint_phone, Toast.LENGTH_LONG)
					.show();
			return;
		}
		String phone = StringUtils.toString(txtPhone.getText().toString());
		if (phone.length() != 11) {
			Toast.makeText(context, R.string.hint_phone_error,
					Toast.LENGTH_LONG).show();
			return;
		}
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		// "Add" posts to the add endpoint. Any other action posts to update and includes hid as
		// "id".
		if (mAction.equals("Add")) {
			params.put("r", "buyhousing/add");
		} else {
			params.put("r", "buyhousing/update");
			params.put("id", hid);
		}
		params.put("username", StringUtils.toString(txtName.getText()));
		params.put("telephone", StringUtils.toString(txtPhone.getText()));
		// The picker values sent are the numeric ids kept in the view tags, and the area comes
		// from selectedAredID rather than from the text shown.
		params.put("buytype", StringUtils.toString(txt_wantedtype.getTag()));
		params.put("area", selectedAredID);
		params.put("intenthouse",
				StringUtils.toString(txt_neededhouse.getText()));
		params.put("expecttype",
				StringUtils.toString(txt_expectedtype.getTag()));
		params.put("housetype", StringUtils.toString(txt_houseselect.getTag()));
		params.put("price", StringUtils.toString(txt_price.getTag()));
		params.put("square", StringUtils.toString(txt_size.getTag()));
		params.put("remark", StringUtils.toString(txt_remark.getText()));
		VolleyRequest.RequestPost(BuyHouseActivity.this, TAG_BUYSUBMIT, null,
				params, new VolleyInterface(this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								JSONObject jsonObject = new JSONObject(result);
								// Any reply that parses as a JSON object counts as success; none
								// of its fields are read.
								if (jsonObject != null) {
									isInEdit = false;
									setEnabled(false);
									if (mAction != null) {
										// After an edit, the fields lock again and the header
										// button is relabelled "修改". After an add, btnok is
										// hidden, so this screen cannot send the same request
										// again.
										if (mAction.equals("Edit")) {
											Toast.makeText(context, "保存成功！",Toast.LENGTH_LONG).show();
											btnRight.setText("修改");
										} else {
											Toast.makeText(context,"提交成功，请到个人中心查看提交记录！",Toast.LENGTH_LONG).show();
											btnok.setVisibility(View.GONE);
										}
									}
								} else {
									Toast.makeText(context, "请求失败，请重新尝试！",Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！",
										Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						Toast.makeText(BuyHouseActivity.this, volleyError.getMessage()
								.toString(), Toast.LENGTH_LONG).show();
					}
				});
	}

	// 省
	Handler mAreaHandler = new Handler() {
		// The Handler is created with the activity on the main thread, so this runs there and can
		// stop the dialog and build the wheels that the worker thread could not touch.
		public void handleMessage(Message msg) {
			dg.stopProgressDialog();
			switch (msg.what) {
			case 0x110: {
				List<Map<String, Object>> proList = (List<Map<String, Object>>) msg.obj;
				initProvience(proList);
				break;
			}
			case 0x100:
				Toast.makeText(context, "本地地区数据加载失败，请给我留下建议！", Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};

	/**
	 * Builds the province wheel and shows the area bottom sheet. Reading index 4 needs at least
	 * five rows; for example, rows [A, B, C, D, E, F] become [E, A, B, C, D, F].
	 */
	private void initProvience(final List<Map<String, Object>> proList) {
		// 将第五项移到首位
		if (proList != null && proList.size() > 0) {
			Map<String, Object> map = proList.get(4);
			proList.remove(4);
			proList.add(0, map);
			mProvinceDatas = new String[proList.size()];
			int selectedProIndex = 0;
			for (int i = 0; i < proList.size(); i++) {
				String areaName = StringUtils.toString(proList.get(i).get(
						"areaName"));
				// The province is preselected by matching its name to selectedPro, and
				// selectedProID is refreshed from that row. With no match, the wheel starts at
				// index 0.
				if (areaName.equals(selectedPro)) {
					selectedProIndex = i;
					selectedProID = StringUtils.toString(proList.get(i).get(
							"areaID"));
				}
				mProvinceDatas[i] = areaName;
			}

			if (mProvinceDatas != null) {

				ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
						context, mProvinceDatas);
				adapter.setTextSize(16);
				mViewProvince.setViewAdapter(adapter);
				mViewProvince.setCurrentItem(selectedProIndex);
				// The city wheel is filled for the preselected province before the change listener
				// is attached, so that first fill does not pass through the listener.
				updateCities(proList.get(selectedProIndex));
			}
			// 添加change事件
			mViewProvince.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					try {
						if (proList != null && proList.size() > 0) {
							// Moving the province wheel switches updateCities from the saved
							// selectedCityID to the city row it has just chosen.
							isfirst = false;
							selectedPro = StringUtils.toString(proList.get(
									newValue).get("areaName"));
							selectedProID = StringUtils.toString(proList.get(
									newValue).get("areaID"));
							updateCities(proList.get(newValue));
						}
					} catch (Exception e) {
						Toast.makeText(context,
								"提示：" + e.getMessage().toString(),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			View viewHeader = LayoutInflater.from(BuyHouseActivity.this)
					.inflate(R.layout.header, null);

			TextView tvHeader = (TextView) viewHeader
					.findViewById(R.id.header_left);
			tvHeader.setText("选择区域");
			ViewHolder holder = new ViewHolder(viewWheel);
			DialogPlus dialog = DialogPlus.newDialog(context)
					.setHeader(viewHeader).setContentHolder(holder)
					.setFooter(R.layout.footer).setCancelable(true)
					.setGravity(Gravity.BOTTOM)
					.setOnClickListener(new OnClickListener() {
						public void onClick(DialogPlus dialogPlus, View view) {
							if (view.getId() == R.id.footer_close_button) {
								dialogPlus.dismiss();
							} else if (view.getId() == R.id.footer_confirm_button) {
								// Confirm stores the deepest level that is set, neither empty nor
								// "0". With province "5", city "505" and district "",
								// selectedAredID becomes "505" and the text shows the city name;
								// with district "50501" as well, it becomes "50501" and the text
								// becomes "city district".
								if (!selectedProID.equals("0")
										&& !StringUtils.isEmpty(selectedProID)) {
									selectedAredID = selectedProID;
									txt_wantedarea.setText(selectedPro);
									if (!selectedCityID.equals("0")
											&& !StringUtils
													.isEmpty(selectedCityID)) {
										selectedAredID = selectedCityID;
										txt_wantedarea.setText(selectedCity);
										if (!selectedDistrictedID.equals("0")
												&& !StringUtils
														.isEmpty(selectedDistrictedID)) {
											selectedAredID = selectedDistrictedID;
											txt_wantedarea.setText(selectedCity
													+ " " + selectedDistrict);
										}
									}
								}
								dialogPlus.dismiss();
							}
						}
					}).setContentHeight(LayoutParams.WRAP_CONTENT).create();
			dialog.show();
		}
	}

	/**
	 * Fills the city wheel with the children of the given province row. A null row or an empty
	 * query gives an empty wheel. The city whose name equals selectedCity is preselected (else the
	 * first), and selectedCity and selectedCityID are taken from that row.
	 */
	private void updateCities(Map<String, Object> map) {
		int nCurrent = 0;
		if (map == null) {
			citys = new String[] {};
		} else {
			// 下级地区的ID介于 本级ID*100 与 (本级ID+1)*100 之间
			cityList = Db
					.select("select * from tbl_area where areaID < ? and areaID > ?",
							((Integer.parseInt(""+map.get("areaID"))+1)*100),
							(Integer.parseInt(""+map.get("areaID"))*100));
			// For province areaID 5 the query covers 500 < areaID < 600, so city 505 falls within
			// it.
			if (cityList == null || cityList.size() == 0) {
				citys = new String[] {};
			} else {
				citys = new String[cityList.size()];
				for (int i = 0; i < cityList.size(); i++) {
					String areaName = StringUtils.toString(cityList.get(i).get(
							"areaName"));
					if (selectedCity.equals(areaName)) {
						nCurrent = i;
						selectedCityID = StringUtils.toString(cityList.get(i)
								.get("areaID"));
					}
					citys[i] = areaName;
				}
				// The city shown is the one chosen, also when the previous one is not in this list.
				selectedCity = citys[nCurrent];
				selectedCityID = StringUtils.toString(cityList.get(nCurrent).get("areaID"));
			}
		}
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, citys);
		mViewCity.setViewAdapter(adapter);
		adapter.setTextSize(16);
		mViewDistrict.setCurrentItem(0);
		mViewCity.setCurrentItem(nCurrent);
		mViewCity.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				try {
					if (cityList != null && cityList.size() > 0) {
						selectedCity = StringUtils.toString(cityList.get(
								newValue).get("areaName"));
						selectedCityID = StringUtils.toString(cityList.get(
								newValue).get("areaID"));
						updateDistricts(cityList.get(newValue));
					}
				} catch (Exception e) {
					Toast.makeText(context,
							"提示：" + e.getMessage().toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// On the first open, districts follow selectedCityID, the city chosen above. Once the
		// province wheel has moved, isfirst stays false and districts follow the same row of cityList.
		if (isfirst) {
			// updateDistricts reads only "areaID", so a map holding just selectedCityID is enough.
			Map<String, Object> cityMap = new HashMap<String, Object>();
			cityMap.put("areaID", selectedCityID);
			updateDistricts(cityMap);
		} else {
			updateDistricts(cityList.get(nCurrent));
		}
	}

	/**
	 * Fills the district wheel with the children of one city, using the same ID range as
	 * updateCities. City 505 covers 50500 < areaID < 50600.
	 */
	private void updateDistricts(Map<String, Object> map) {
		if (map == null) {
			districts = new String[] {};
		} else {
			districtList =  Db
					.select("select * from tbl_area where areaID < ? and areaID > ?",
							((Integer.parseInt(""+map.get("areaID"))+1)*100),
							(Integer.parseInt(""+map.get("areaID"))*100));
			if (districtList == null || districtList.size() == 0) {
				districts = new String[] {};
				// A city without districts also clears any earlier district choice, so confirm
				// stops at the city level.
				selectedDistrict = "";
				selectedDistrictedID = "";
			} else {
				// Slot 0 is "不限", meaning no district, so the wheel has one more entry than
				// districtList. Any earlier district choice is cleared here, as it is for a city
				// without districts.
				districts = new String[districtList.size() + 1];
				districts[0] = "不限";
				selectedDistrict = "";
				selectedDistrictedID = "";
				for (int i = 0; i < districtList.size(); i++) {
					districts[i + 1] = StringUtils.toString(districtList.get(i)
							.get("areaName"));
				}
			}
		}
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, districts);
		mViewDistrict.setViewAdapter(adapter);
		adapter.setTextSize(16);
		mViewDistrict.setCurrentItem(0);
		mViewDistrict.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				try {
					// Wheel slot n maps to districtList[n - 1] because of the extra first slot.
					// Slot 2 picks districtList[1], and slot 0 clears the district.
					if (newValue != 0) {
						int mposition = newValue - 1;
						selectedDistrict = StringUtils.toString(districtList
								.get(mposition).get("areaName"));
						selectedDistrictedID = StringUtils
								.toString(districtList.get(mposition).get(
										"areaID"));
					} else {
						selectedDistrict = "";
						selectedDistrictedID = "";
					}
				} catch (Exception e) {
					Toast.makeText(context,
							"提示：" + e.getMessage().toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Area ID sent as "area" in doSubmit. It is set by initData and by the area picker's confirm,
	 * and it starts as "505", the same value as the default selectedCityID.
	 */
	private String selectedAredID = "505";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests under every tag this screen uses, so no callback reaches its
		// views after it closes.
		ExitApplication.getHttpRequestQueues().cancelAll("BUYHOUSE");
		// TAG covers both the detail load and every picker list request, since both use it in
		// RequestGet.
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_DELETE);
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_BUYSUBMIT);
	}
}
