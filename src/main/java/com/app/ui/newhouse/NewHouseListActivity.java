/*
 * Shows a paged, filterable list of new housing developments. Every filter control (type and price
 * dropdowns, a 更多 menu with a second-level popup, a province/city/district picker, two checkboxes
 * and the search box) edits the shared paraMap and then calls initData. initData sends paraMap
 * from a background task and either replaces the list and total count or appends the next page.
 * The radio group at the top opens one popup at a time in mPopupWindow, and dismissing it clears
 * the group's check so the same tab fires again. Area choices go through selectedAredID and become
 * a filter only on 确定.
 */
package com.app.ui.newhouse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.adapter.MoreAdapter;
import com.app.adapter.NewHouseAdapter;
import com.app.adapter.TypeAdapter;
import com.app.constant.Constant;
import com.app.utils.Db;
import com.app.utils.DisplayUtil;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新房列表
 */
public class NewHouseListActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private ImageButton btnBack;// 返回按钮
	private ImageButton btnSearch;// 搜索按钮
	private RadioButton btnArea;// 区域
	private RadioButton btnType;// 类型
	private RadioButton btnPrice;// 价格
	private TextView tvCount;// 新房数量
	private CustomProgressDialog dg;
	private EditText etTitle;
	private Intent resultIntent;
	private String title;
	private PullToRefreshListView listView;
	private NewHouseAdapter adapter;
	AsyncTask<String, String, Map<String, Object>> task;
	private PopupWindow mPopupWindow;
	private RadioGroup group;
	private CheckBox cbCount;// 只看优惠选择框
	private CheckBox cbOpen;// 只看开盘选择框
	/**
	 * Records which checkbox was checked last: 1 for 只看优惠, 2 for 只看开盘, 0 before either. The
	 * checkbox listeners use it to skip the reload that fires when one box unchecks the other.
	 */
	private int currSel = 0;// 选择折上折或者开盘时间
	/**
	 * These mark values go to getPopupWindowInstance (TYPES, PRICES, MORES) and to initPop (the
	 * rest). They are only compared, never sent, so they just need to differ.
	 */
	private final int TYPES = 1;// 物业类型
	private final int PRICES = 2;// 价格
	private final int MORES = 3;// 更多
	private final int SORTS = 4;// 排序
	private final int APARTMENTS = 5;// 户型
	private final int OPENEDS = 6;// 开盘
	private final int LIVING = 8;// 入住
	private final int DECORATIONS = 7;// 装修状况
	private final int SALESTATUS = 11;// 销售状态
	private TypeAdapter typeAdapter;
	private PriceAdapter priceAdapter;
	private MoreAdapter moreAdapter;
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	/** The area the popup's spinners show; it becomes the "area" filter only on 确定. */
	private String selectedAredID;
	/**
	 * Last page loaded successfully; load-more asks for page + 1.
	 */
	int page;
	private boolean isSelect;

	/**
	 * In the type popup, position 0 clears the housetype filter and any other position sends the
	 * label itself as housetype.
	 */
	private String[] types = new String[] { "不限", "住宅", "公寓", "经济适用房", "商铺", "写字楼",
			"别墅", "两限房" };
	private String[] prices = new String[] { "不限", "2000", "2000-3000",
			"3000-4000", "4000-6000", "6000-8000", "8000" };
	/**
	 * initPop overwrites an entry with the chosen option, so the 更多 menu shows the current choice
	 * in place of the heading.
	 */
	private String[] mores = new String[] { "排序", "户型", "开盘时间", "入住时间", "装修状况",
			"销售状态" };
	private String[] sorts = new String[] { "默认排序", "价格由高到低", "价格由低到高",
			"开盘时间由早到晚", "开盘时间由晚到早", "入住时间由早到晚", "入住时间由晚到早" };
	private String[] apartment = new String[] { "不限", "一居", "两居", "三居", "四居",
			"五居", "五居以上" };
	private String[] openstime = new String[] { "不限", "已开盘", "本月开盘", "三个月内开盘",
			"六月以内开盘", "前三个月已开盘", "前六个月已开盘" };
	private String[] livingtime = new String[] { "不限", "已入住", "本月入住", "三个月内入住",
			"六月以内入住", "前三个月已入住", "前六个月已入住" };
	private String[] decorations = new String[] { "不限", "毛坯", "简单装修", "中等装修",
			"精装修", "豪华装修" };
	private String[] salestatus = new String[] { "不限", "在售", "待售" };

	/**
	 * Holds every active filter and is sent whole on each request, so a filter stays in effect
	 * until its own control removes it.
	 */
	private Map<String, Object> paraMap = new HashMap<String, Object>();// 请求参数
	/**
	 * The spinner label arrays start with a "全国" or "全部" entry, so spinner position p maps to row
	 * p - 1 of the matching list.
	 */
	String[] provinces;
	String[] districts;
	List<Map<String, Object>> districtList;
	List<Map<String, Object>> cityList;
	String[] citys;
	WindowManager.LayoutParams lp;
	private PopupWindow pop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newhouse_list);
		// Must run before the lines below: it finds etTitle and creates adapter, which they and
		// initData use.
		initView();
		dg = new CustomProgressDialog(this);
		resultIntent = getIntent();
		// The launching intent's "title" extra prefills the search box, whose text initData sends
		// as the title filter.
		if (resultIntent != null) {
			title = resultIntent.getStringExtra("title");
			etTitle.setText(title);
		}
		initData(false);
	}


	/**
	 * 初始化控件
	 */
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		etTitle = (EditText) findViewById(R.id.tv_title);
		btnSearch = (ImageButton) findViewById(R.id.search);
		btnSearch.setOnClickListener(this);
		btnArea = (RadioButton) findViewById(R.id.area);
		btnType = (RadioButton) findViewById(R.id.type);
		btnPrice = (RadioButton) findViewById(R.id.price);
		tvCount = (TextView) findViewById(R.id.count);
		cbCount = (CheckBox) findViewById(R.id.discount_group);
		cbOpen = (CheckBox) findViewById(R.id.open_group);
		// Checking one box unchecks the other, which runs that box's listener nested inside this
		// one. currSel is already set, so the nested listener skips its reload and only the outer
		// one loads. Example: with 只看开盘 checked, checking 只看优惠 sets currSel=1, cbOpen unchecks and
		// removes selltime without loading, then isdiscounts is put and one load runs.
		cbCount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					currSel = 1;
					cbOpen.setChecked(false);
					paraMap.put("isdiscounts", "1");
					paraMap.remove("entertime");
					adapter.setType(true);
				} else {
					paraMap.remove("isdiscounts");
					adapter.setType(false);
				}
				if (currSel != 2) {
					initData(false);
				}
			}
		});
		// Mirror of the listener above with currSel = 2. Its selltime value "2" uses the same key
		// as the 开盘时间 option in the 更多 menu, so whichever was applied last wins.
		cbOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					currSel = 2;
					cbCount.setChecked(false);
					paraMap.put("selltime", "2");
					paraMap.remove("isdiscounts");
					adapter.setType(false);
				} else {
					paraMap.remove("selltime");
				}
				if (currSel != 1) {
					initData(false);
				}

			}
		});

		listView = (PullToRefreshListView) findViewById(R.id.listView);
		// BOTH allows pulling from the top to reload page 1 and from the bottom to load the next
		// page; isHeaderShown tells the two apart below.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new NewHouseAdapter(this);
		listView.setAdapter(adapter);
		initDefaultData();

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown()) {
					initData(false);
				} else {
					initData(true);
				}
			}
		});
		group = (RadioGroup) findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);
	}

	private void initDefaultData() {
	}

	/**
	 * 获取数据
	 */
	private void initData(final boolean more) {
		// Full reloads always request page 1, and load-more asks for one past the last successful
		// page, e.g. page 3 gives 4.
		final int requestPage = more ? page + 1 : 1;
		// The text is read here on the UI thread before the task starts, and doInBackground only
		// uses this captured copy.
		final String title = etTitle.getText().toString();
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Only full reloads show the progress dialog; load-more relies on the
				// pull-to-refresh footer.
				if (!more) {
					dg.startProgressDialog();
				}
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				// The fixed request keys go into the same paraMap as the filters, and the map is
				// sent as the single element of the list given to JsonUtils.getMapForUrl.
				paraMap.put("r", "newhouse/getnewhouselist");
				paraMap.put("title", title);
				paraMap.put("size", "10");
				paraMap.put("page", requestPage);
				if (!more) {
					// Only full reloads ask for the total count, which onPostExecute reads from
					// extraInfo.countTotal.
					paraMap.put("iscountall", "1");
				}
				list.add(paraMap);
				Log.e("list", "" + list);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null result is reported as a network error, and any errorCode other than "0"
				// shows the server's errorStr.
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals("" + result.get("errorCode"))) {
					if (!more) {
						Map<String, Object> dataMap = (Map<String, Object>) result
								.get("extraInfo");
						tvCount.setText("共有新房房源" + dataMap.get("countTotal")
								+ "个");
					}
					@SuppressWarnings("unchecked")
					List<Map<String,Object>> dataList = (List<Map<String,Object>>) result.get("results");
					// page moves forward only on success, so a failed load-more asks for the same
					// page again next time.
					if (more) {
						adapter.addData(dataList);
						page = requestPage;
					} else {
						adapter.setData(dataList);
						page = 1;
					}
				} else {
					showToast("" + result.get("errorStr"));
				}
				// Runs on every branch so the pull-to-refresh indicator is stopped even after an
				// error.
				listView.onRefreshComplete();
			}
		};
		task.execute("");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.search:
			initData(false);
			break;
		}
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Offsets and popup widths are measured in quarters of the screen width. On a 1080 px
		// display quarterWidth is 270, the type and price popups shift left by 67 px, and they are
		// 405 px wide.
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		switch (group.getId()) {
		case R.id.group:
			switch (checkedId) {
			case R.id.price:
				getPopupWindowInstance(PRICES);
				mPopupWindow.showAsDropDown(findViewById(checkedId), - (quarterWidth / 4), 0);
				break;
			case R.id.type:
				getPopupWindowInstance(TYPES);
				mPopupWindow.showAsDropDown(findViewById(checkedId), - (quarterWidth / 4), 0);
				break;
			case R.id.area:
				// The area popup is built fresh on every open, bypassing getPopupWindowInstance
				// and writing mPopupWindow directly; its spinners start at their first entry.
				View view = LayoutInflater.from(this).inflate(R.layout.area_pop, null);
				spProvience = (Spinner) view.findViewById(R.id.provience);
				initProvience(this);
				spCity = (Spinner) view.findViewById(R.id.city);
				spdistrict = (Spinner) view.findViewById(R.id.district);
				TextView tvCannel = (TextView) view.findViewById(R.id.cannel);
				tvCannel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPopupWindow.isShowing()) {
							mPopupWindow.dismiss();
						}
					}
				});
				TextView tvSure = (TextView) view.findViewById(R.id.sure);
				tvSure.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The spinners only store the choice in selectedAredID; it becomes the area
						// filter and the request runs here, and only if an area was stored.
						if (selectedAredID != null) {
							// "0" is the 全国 entry, which clears the area filter and restores the
							// tab label. Any other ID is looked up in tbl_area to label the tab.
							if ("0".equals(selectedAredID)){
								paraMap.remove("area");
								btnArea.setText("区域");
							} else {
								paraMap.put("area", selectedAredID);
								Map<String, Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedAredID);
								btnArea.setText("" + areaMap.get("areaName"));
							}
							initData(false);
						}
						mPopupWindow.dismiss();
					}
				});
				// Full width and 100 dp tall, converted to pixels for this screen.
				mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this,100));
				mPopupWindow.setFocusable(true);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.update();
				mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						// Clearing the group's check lets the same tab be tapped again, since
						// RadioGroup only reports changes. It also re-enters onCheckedChanged with
						// -1.
						group.check(-1);
						mPopupWindow = null;
					}
				});
				mPopupWindow.showAsDropDown(findViewById(checkedId), 0, 0);
				break;
			// -1 arrives whenever the check is cleared, including from the popups' dismiss
			// listeners.
			case -1:
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				break;
			case R.id.more:
				getPopupWindowInstance(MORES);
				mPopupWindow.showAsDropDown(findViewById(checkedId));
				break;
			}
			break;
		default:
			break;
		}
	}

	private void initProvience(Context context) {

		// Rows with areaID below 100 are the top level; lower levels are found by ID range in
		// changeCity and changeDistrict.
		final List<Map<String, Object>> proList = Db
				.select("select * from tbl_area where areaID < 100");

		// This needs at least five rows. The row at index 4 moves to the front, before row 0.
		Map<String, Object> map = proList.get(4);
		proList.remove(4);
		proList.add(0, map);

		provinces = new String[proList.size() + 1];
		provinces[0] = "全国";
		for (int i = 0; i < proList.size(); i++) {
			provinces[i + 1] = "" + proList.get(i).get("areaName");
		}
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
				context, R.layout.online_user_list_item ,R.id.online_user_list_item_textview,provinces);
		spProvience.setAdapter(provinceAdapter);
		spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 (全国) stores "0" and empties the city spinner. Any other position
				// stores that province's ID as the pending area and loads its cities.
				if (position == 0) {
					selectedAredID = "0";
					changeCity(null);
				} else {
					selectedAredID = "" + proList.get(position - 1).get("areaID");
					changeCity(proList.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With null stored, 确定 just closes the popup and leaves the filter as it was.
				selectedAredID = null;
			}

		});
	}

	/**
	 * 根据省数据改变城市数据
	 */
	protected void changeCity(final Map<String, Object> map) {
		// A child's ID lies strictly between parent*100 and (parent+1)*100, so parent 11 selects
		// 1100 < areaID < 1200. A null parent (全国) gives an empty list, so only "全部" shows.
		if (map == null) {
			cityList = new ArrayList<Map<String, Object>>();
		} else {
			cityList = Db.select(
					"select * from tbl_area where areaID < ? and areaID > ?",
					(Integer.parseInt("" + map.get("areaID")) + 1) * 100,
					Integer.parseInt("" + map.get("areaID")) * 100);
			// A null result from Db.select is treated as no rows.
			if (cityList == null) {
				cityList = new ArrayList<Map<String, Object>>();
			}
		}
		citys = new String[cityList.size() + 1];
		citys[0] = "全部";
		for (int i = 0; i < cityList.size(); i++) {
			citys[i + 1] = "" + cityList.get(i).get("areaName");
		}
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this, R.layout.online_user_list_item ,R.id.online_user_list_item_textview,
				citys);
		spCity.setAdapter(cityAdapter);
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// "全部" keeps the parent's ID as the filter. With no parent (map is null), the
				// value already in selectedAredID stays.
				if (position == 0) {
					if (map != null) {
						selectedAredID = "" + map.get("areaID");
					}
					// Choosing a city or 全部 rebuilds the district spinner, whose own selection
					// then sets selectedAredID again.
					changeDistrict(null);
				} else {
					selectedAredID = "" + cityList.get(position - 1).get("areaID");
					changeDistrict(cityList.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing to do
			}

		});

	}

	/**
	 * 根据市改变区
	 */
	protected void changeDistrict(final Map<String, Object> map) {
		// Same ID-range rule as changeCity, one level down: city 1101 yields 110100 < areaID <
		// 110200.
		if (map == null) {
			districtList = new ArrayList<Map<String, Object>>();
		} else {
			districtList = Db.select(
					"select * from tbl_area where areaID < ? and areaID > ?",
					(Integer.parseInt("" + map.get("areaID")) + 1) * 100,
					Integer.parseInt("" + map.get("areaID")) * 100);
			if (districtList == null) {
				districtList = new ArrayList<Map<String, Object>>();
			}
		}
		districts = new String[districtList.size() + 1];
		districts[0] = "全部";
		for (int i = 0; i < districtList.size(); i++) {
			districts[i + 1] = "" + districtList.get(i).get("areaName");
		}
		ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this, R.layout.online_user_list_item ,R.id.online_user_list_item_textview,
				districts);
		spdistrict.setAdapter(districtAdapter);
		spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 全部 falls back to the city's ID. With no city (map is null), selectedAredID keeps
				// what the city spinner stored.
				if (position == 0) {
					if (map != null) {
						selectedAredID = "" + map.get("areaID");
					}
				} else {
					selectedAredID = ""
							+ districtList.get(position - 1).get("areaID");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nothing to do
			}

		});
	}

	/**
	 * 初始化popupwindow
	 */
	private void getPopupWindowInstance(int mark) {
		// Builds a popup only when mPopupWindow is empty. If one exists it is dismissed instead
		// and nothing new is built; its dismiss listener then sets mPopupWindow to null.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			return;
		} else {
			initPopuptWindow(mark);
		}
	}

	private void initPopuptWindow(final int mark) {
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popup_choose, null);
		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);
		// All three kinds share one layout with a ListView; mark chooses the labels and the click
		// handler that fill it.
		if (mark == TYPES) {
			typeAdapter = new TypeAdapter(this);
			listView.setAdapter(typeAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) {
						paraMap.remove("housetype");
						btnType.setText("类型");
					} else {
						// housetype is sent as the label text, e.g. position 2 sends "公寓".
						paraMap.put("housetype", types[position]);
						btnType.setText(types[position]);
					}
					mPopupWindow.dismiss();
					initData(false);
				}
			});
			typeAdapter.setData(types);
		} else if (mark == PRICES) {
			priceAdapter = new PriceAdapter(this);
			listView.setAdapter(priceAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Closed ranges set both bounds. The open-ended rows remove the other bound so
					// an earlier range does not linger: position 1 leaves only
					// lowestpriceend=2000, and position 6 only lowestpricebeg=8000.
					if (position == 0) {
						btnPrice.setText("价格");
						paraMap.remove("lowestpricebeg");
						paraMap.remove("lowestpriceend");
					} else if (position == 1) {
						paraMap.put("lowestpriceend", "2000");
						paraMap.remove("lowestpricebeg");
						btnPrice.setText("2000元/㎡以下");
					} else if (position == 2) {
						paraMap.put("lowestpricebeg", "2000");
						paraMap.put("lowestpriceend", "3000");
						btnPrice.setText("2000-3000元/㎡");
					} else if (position == 3) {
						paraMap.put("lowestpricebeg", "3000");
						paraMap.put("lowestpriceend", "4000");
						btnPrice.setText("3000-4000元/㎡");
					} else if (position == 4) {
						paraMap.put("lowestpricebeg", "4000");
						paraMap.put("lowestpriceend", "6000");
						btnPrice.setText("4000-6000元/㎡");
					} else if (position == 5) {
						paraMap.put("lowestpricebeg", "6000");
						paraMap.put("lowestpriceend", "8000");
						btnPrice.setText("6000-8000元/㎡");
					} else if (position == 6) {
						paraMap.put("lowestpricebeg", "8000");
						paraMap.remove("lowestpriceend");
						btnPrice.setText("8000元/㎡以上");
					}
					mPopupWindow.dismiss();
					initData(false);
				}
			});
			priceAdapter.setData(prices);
		} else if (mark == MORES) {// 更多
			moreAdapter = new MoreAdapter(this);
			listView.setAdapter(moreAdapter);
			moreAdapter.setData(mores);
			// Clicks in the 更多 list go to this activity's onItemClick, which opens a second-level
			// popup.
			listView.setOnItemClickListener(this);
		}

		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		// Width is one and a half quarters of the screen width.
		mPopupWindow = new PopupWindow(popupWindow, quarterWidth / 2
				+ quarterWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);// 一定要给popupWindow设置下background，否则点击外面无法消失
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				group.check(-1);
				// Emptying the field is what lets getPopupWindowInstance build a new popup on the
				// next tap.
				mPopupWindow = null;
			}
		});
	}

	/**
	 * ListView item的点击事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Menu rows 0 to 5 map to SORTS, APARTMENTS, OPENEDS, LIVING, DECORATIONS and SALESTATUS.
		// A new sub-popup is built only while pop is null.
		final int mark;
		if (pop == null) {
			if (position == 0) {
				mark = SORTS;
				getPopInstance(mark);
			} else if (position == 1) {
				mark = APARTMENTS;
				getPopInstance(mark);
			} else if (position == 2) {
				mark = OPENEDS;
				getPopInstance(mark);
			} else if (position == 3) {
				mark = LIVING;
				getPopInstance(mark);
			} else if (position == 4) {
				mark = DECORATIONS;
				getPopInstance(mark);
			} else if (position == 5) {
				mark = SALESTATUS;
				getPopInstance(mark);
			}
		}

		// The sub-popup opens level with the tapped row, shifted left by its own width so it sits
		// beside the 更多 list. The price tab serves only as the parent view that showAtLocation
		// needs.
		int[] location = new int[2];
		// 获取在屏幕上的绝对坐标
		view.getLocationOnScreen(location);
		if (pop != null) {
			pop.showAtLocation((View) findViewById(R.id.price), Gravity.NO_GRAVITY,
					location[0] - pop.getWidth(), location[1]);
		}
	}

	/**
	 * Same create-or-dismiss rule as getPopupWindowInstance, applied to the second-level pop.
	 */
	private void getPopInstance(int mark) {
		if (pop != null) {
			pop.dismiss();
			return;
		} else {
			initPop(mark);
		}

	}

	/**
	 * One click handler serves all six sub-menus; mark picks which paraMap key and which mores
	 * label change.
	 */
	private void initPop(final int mark) {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_choose,
				null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		typeAdapter = new TypeAdapter(this);
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Sort, room count, open time and move-in time send the row position as a number,
				// e.g. 价格由低到高 sends order=2. Decoration and sale status send the label text.
				switch (mark) {
				case SORTS:
					if (position == 0) {
						paraMap.remove("order");
						mores[0] = "默认排序";
					} else {
						paraMap.put("order", position);
						mores[0] = "" + sorts[position];
					}
					break;
				case APARTMENTS:
					if (position == 0) {
						paraMap.remove("roomnumber");
						mores[1] = "户型";
					} else {
						paraMap.put("roomnumber", position);
						mores[1] = "" + apartment[position];
					}
					break;
				// selltime is the key the 只看开盘 checkbox also sets, so the later choice replaces
				// the earlier one.
				case OPENEDS:
					if (position == 0) {
						paraMap.remove("selltime");
						mores[2] = "开盘时间";
					} else {
						paraMap.put("selltime", position);
						mores[2] = "" + openstime[position];
					}
					break;
				case LIVING:
					if (position == 0) {
						paraMap.remove("entertime");
						mores[3] = "入住时间";
					} else {
						paraMap.put("entertime", position);
						mores[3] = "" + livingtime[position];
					}
					break;
				case DECORATIONS:
					if (position == 0) {
						paraMap.remove("fittingstatu");
						mores[4] = "装修状况";
					} else {
						paraMap.put("fittingstatu", decorations[position]);
						mores[4] = "" + decorations[position];
					}
					break;
				case SALESTATUS:
					if (position == 0) {
						paraMap.remove("sellstatus");
						mores[5] = "销售状态";
					} else {
						paraMap.put("sellstatus", salestatus[position]);
						mores[5] = "" + salestatus[position];
					}
					break;
				}
				// Uses the moreAdapter created by the 更多 popup, the only path that opens this
				// menu; refreshing it shows the new label there.
				moreAdapter.notifyDataSetChanged();
				pop.dismiss();
				initData(false);
			}
		});
		if (mark == SORTS) {
			typeAdapter.setData(sorts);
		} else if (mark == APARTMENTS) {
			typeAdapter.setData(apartment);
		} else if (mark == OPENEDS) {
			typeAdapter.setData(openstime);
		} else if (mark == LIVING) {
			typeAdapter.setData(livingtime);
		} else if (mark == DECORATIONS) {
			typeAdapter.setData(decorations);
		} else if (mark == SALESTATUS) {
			typeAdapter.setData(salestatus);
		}
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		pop = new PopupWindow(view, quarterWidth / 2 + quarterWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.update();
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);// 一定要给popupWindow设置下background，否则点击外面无法消失
		pop.setBackgroundDrawable(dw);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Emptying pop lets onItemClick build a fresh sub-popup next time.
				pop = null;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
