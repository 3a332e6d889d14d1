/*
 * Builds and submits a house-rental listing form, either new or, when started with an "id" extra,
 * an edit of an existing listing. Spinner, radio and checkbox listeners write their choices into
 * the shared paraMap as they change, and the submit click checks the text fields in a fixed order,
 * adding each to paraMap. When every check passes, doCheckCode verifies the SMS code and, on
 * success, doPublish sends paraMap as an add or update request. In edit mode initData loads the
 * listing first and then builds the province/city/district cascade so it can preselect the saved
 * area. A location client and a geocoder feed a map dialog where the user picks the point that is
 * later sent with the address.
 */
package com.app.ui.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.activity.BaseActivity;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.CheckCount;
import com.app.utils.Db;
import com.app.utils.ImageLoader;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements four listener interfaces so one object handles the whole-rent/shared radio group,
 * every click, the sex and visibility checkboxes, and geocoder replies.
 */
public class PublishHouseActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, OnGetGeoCoderResultListener {
	String addname;
	private ImageButton btnBack;
	private EditText etTitle;
	private EditText etName;
	private EditText etShi;
	private EditText etTing;
	private EditText etWei;
	private Spinner spType;
	private ImageView btnPhotos;
	private EditText etRent;
	private EditText etArea;
	private EditText etDescription;
	private Spinner spOrientations;
	private Spinner spDecorate;
	private Spinner spPay;
	private EditText etTheFloor;
	private EditText etFloors;
	private Button btnAddress;
	private EditText etContactor;
	private Spinner spSource;
	private EditText etTel;
	private CheckBox cb1;
	private CheckBox cb2;
	private CheckBox cb3;
	private CheckBox cb4;
	private CheckBox cb5;
	private CheckBox cb6;
	private CheckBox cb7;
	private CheckBox cb8;
	private CheckBox cb9;
	private CheckBox cb10;
	private CheckBox cb11;
	private EditText etCode;
	private Button btnGetCode;
	private CheckBox manBox;
	private CheckBox womanBox;
	private CheckBox allBox;
	private CheckBox partBox;
	private Button btnSure;
	/**
	 * One progress dialog shared by all four background requests; each starts it in onPreExecute
	 * and stops it in onPostExecute.
	 */
	private CustomProgressDialog dg;
	private RadioGroup group;
	/**
	 * Item texts of the type, orientation, decoration and payment spinners, kept so listeners can
	 * turn a position into the text stored in paraMap and initData can turn a saved text back into
	 * a position.
	 */
	private String[] rentTypeArr;
	private String[] directionArr;
	private String[] decorateArr;
	private String[] payArr;
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	EditText editText;// 修改后的位置
	/**
	 * Buttons of the address dialog; they are looked up again and rewired each time the dialog is
	 * opened.
	 */
	Button btnChannel, btnClick, btnOK;
	/**
	 * Set only when the address dialog opens; changeMarker draws on it, so map updates need the
	 * dialog to have been opened at least once.
	 */
	BaiduMap mBaiduMap;
	/**
	 * Candidate point: it can be set from the last location fix, a map tap, a POI tap or a geocode
	 * result, and keeps its value between dialog openings.
	 */
	LatLng latLng;// 标记选中的经纬度
	/**
	 * Non-null means an existing listing is being edited; it decides whether the detail is loaded
	 * and whether doPublish uses the update or add route.
	 */
	private String id;
	/**
	 * Photo URLs handed to PhotosActivity and replaced by whatever that activity returns.
	 */
	private ArrayList<String> photos;
	/**
	 * Point confirmed with the dialog's 确定 button, or loaded in edit mode; submit refuses the
	 * address step while it is null.
	 */
	private LatLng editLatLng;
	/**
	 * Request code that matches the PhotosActivity result in onActivityResult.
	 */
	private final int PHOTOURLS = 1;
	/**
	 * Holds the most recently started request; each new request replaces the reference.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	private ImageLoader loader;
	/**
	 * Spinner labels: index 0 is a placeholder, and index i + 1 shows row i of the matching area
	 * list.
	 */
	String[] provinces, citys, districts;
	List<Map<String, Object>> cityList, districtList;
	/**
	 * Request parameters sent as a whole by doPublish; listeners and the submit checks add keys,
	 * and a failed check removes its own key so a value from an earlier attempt does not linger.
	 */
	Map<String, Object> paraMap = new HashMap<String, Object>();

	/**
	 * Geocoder that turns typed addresses into points; its replies come back to
	 * onGetGeoCodeResult.
	 */
	private GeoCoder mSearch = null;

	/**
	 * initView must run before initData or initProvience because both fill views it looks up; the
	 * location client is configured before start so the first request uses the options.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.house_publish);
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, null);
		// The extra is absent when a new listing is being created, leaving id null.
		id = getIntent().getStringExtra("id");
		// 初始化地图检索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		initView();
		// In edit mode the area cascade is built later, inside initData, once the saved area names
		// are known.
		if (id != null) {
			initData();
		} else {
			initProvience();
		}
		// 初始化百度定位
		mLocationClient = ((ExitApplication) getApplication()).mLocationClient;
		initLocation();
		mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client started in onCreate asks for a fix every second until stopped.
		mLocationClient.stop();
	}

	/**
	 * Client and options used by initLocation; gcj02 is the coordinate system asked for in fixes.
	 */
	private LocationClient mLocationClient;
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";

	/*
	 * 初始化定位
	 */
	private void initLocation() {
		// Options for the client: high-accuracy mode, a fix every 1000 ms, GPS on, and address,
		// description and POI data in each result; the address is what the map dialog uses to
		// prefill its text field.
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(tempMode);// 设置定位模式
		option.setCoorType(tempcoor);// 设置返回的定位结果坐标系

		int span = 1000;
		option.setScanSpan(span);// 设置发起定位请求的间隔（毫秒）

		option.setIsNeedAddress(true);// 需要地址信息

		option.setOpenGps(true);// 使用gps

		option.setLocationNotify(true);

		option.setIgnoreKillProcess(true);

		option.setEnableSimulateGps(false);

		option.setIsNeedLocationDescribe(true);// 需要位置语义化结果

		option.setIsNeedLocationPoiList(true);// 需要POI结果
		mLocationClient.setLocOption(option);
	}

	/**
	 * Each spinner's init method is called right after its view is found because it attaches an
	 * adapter and listener to that view.
	 */
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		etTitle = (EditText) this.findViewById(R.id.title);
		etName = (EditText) this.findViewById(R.id.name);
		etShi = (EditText) this.findViewById(R.id.shi);
		etTing = (EditText) this.findViewById(R.id.ting);
		etWei = (EditText) this.findViewById(R.id.wei);
		spType = (Spinner) this.findViewById(R.id.type);
		initType();
		btnPhotos = (ImageView) this.findViewById(R.id.photos);
		btnPhotos.setOnClickListener(this);
		etArea = (EditText) this.findViewById(R.id.area);
		etRent = (EditText) this.findViewById(R.id.rent);
		etDescription = (EditText) this.findViewById(R.id.describe);
		spOrientations = (Spinner) this.findViewById(R.id.orientations);
		initOrientations();
		spDecorate = (Spinner) this.findViewById(R.id.decorate);
		initDecorate();
		spPay = (Spinner) this.findViewById(R.id.pay);
		initPay();
		etTheFloor = (EditText) this.findViewById(R.id.thefloor);
		etFloors = (EditText) this.findViewById(R.id.floors);
		spProvience = (Spinner) this.findViewById(R.id.provience);
		spCity = (Spinner) this.findViewById(R.id.city);
		spdistrict = (Spinner) this.findViewById(R.id.district);
		btnAddress = (Button) this.findViewById(R.id.address);
		btnAddress.setOnClickListener(this);
		etContactor = (EditText) this.findViewById(R.id.contactor);
		spSource = (Spinner) this.findViewById(R.id.source);
		initSource();
		etTel = (EditText) this.findViewById(R.id.tel);
		// Prefills the contact phone with the logged-in user's number; in edit mode initData later
		// replaces it with the saved contact number.
		initTel();
		cb1 = (CheckBox) this.findViewById(R.id.cb1);
		cb2 = (CheckBox) this.findViewById(R.id.cb2);
		cb3 = (CheckBox) this.findViewById(R.id.cb3);
		cb4 = (CheckBox) this.findViewById(R.id.cb4);
		cb5 = (CheckBox) this.findViewById(R.id.cb5);
		cb6 = (CheckBox) this.findViewById(R.id.cb6);
		cb7 = (CheckBox) this.findViewById(R.id.cb7);
		cb8 = (CheckBox) this.findViewById(R.id.cb8);
		cb9 = (CheckBox) this.findViewById(R.id.cb9);
		cb10 = (CheckBox) this.findViewById(R.id.cb10);
		cb11 = (CheckBox) this.findViewById(R.id.cb11);
		btnGetCode = (Button) this.findViewById(R.id.getcode);
		btnGetCode.setOnClickListener(this);
		etCode = (EditText) this.findViewById(R.id.code);
		group = (RadioGroup) this.findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);
		// RadioGroup.check calls the listener only when the checked id changes, so "type" is also
		// put directly to be set even if wholerent was already checked.
		group.check(R.id.wholerent);
		paraMap.put("type", "1");
		manBox = (CheckBox) this.findViewById(R.id.man);
		manBox.setOnCheckedChangeListener(this);
		womanBox = (CheckBox) this.findViewById(R.id.women);
		womanBox.setOnCheckedChangeListener(this);
		allBox = (CheckBox) this.findViewById(R.id.all);
		allBox.setOnCheckedChangeListener(this);
		// Same reason as "type": setChecked(true) below reports to onCheckedChanged only if the
		// box was not already checked, so the default "0" is put directly.
		paraMap.put("showtype", "0");
		partBox = (CheckBox) this.findViewById(R.id.part);
		partBox.setOnCheckedChangeListener(this);
		allBox.setChecked(true);
		btnSure = (Button) this.findViewById(R.id.commmit);
		btnSure.setOnClickListener(this);
	}

	/**
	 * "0" checks the all-visible box and "1" the partial one; any other value leaves the default
	 * set in initView.
	 */
	private void initSee(String showType) {
		if ("0".equals(showType)) {
			allBox.setChecked(true);
		} else if ("1".equals(showType)) {
			partBox.setChecked(true);
		}
	}

	/**
	 * "1" checks man and "2" woman; any other value leaves both unchecked and no "contactsex" is
	 * put.
	 */
	private void initSex(String contactSex) {
		if ("1".equals(contactSex)) {
			manBox.setChecked(true);
		} else if ("2".equals(contactSex)) {
			womanBox.setChecked(true);
		}
	}

	private void initTel() {
		UserInfo userInfo = UserInfoUtils.getLoginInfo(this);
		etTel.setText(userInfo.getTelephone());
	}

	/**
	 * Saved area names, filled by initData before the cascade is built; each builder compares row
	 * names with them to find the index to preselect.
	 */
	private int selProIndex = 0;
	private int selCityIndex = 0;
	private int selDistIndex = 0;
	private String selProStr = "";
	private String selCityStr = "";
	private String selDistStr = "";

	/**
	 * Rows with areaID below 100 form the province list, shown after the " 全国 " placeholder.
	 * Position p > 0 maps to proList row p - 1, so choosing position 3 puts row 2's areaID into
	 * "area" and rebuilds the city list below it.
	 */
	private void initProvience() {
		final List<Map<String, Object>> proList = Db
				.select("select * from tbl_area where areaID < 100");
		provinces = new String[proList.size() + 1];
		provinces[0] = " 全国 ";
		for (int i = 0; i < proList.size(); i++) {
			String currPro = StringUtils.toString(proList.get(i)
					.get("areaName"));
			if (currPro.equals(selProStr)) {
				selProIndex = i + 1;
			}
			// The saved name is compared before the spaces are added, so padding does not break
			// the match.
			provinces[i + 1] = " " + currPro + " ";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, provinces);
		spProvience.setAdapter(adapter);
		// Spinner reports its selection to the listener once it is laid out, which is how "area"
		// first gets a value without user action.
		spProvience.setSelection(selProIndex);
		spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The placeholder means no province: "area" is "0" and the city spinner is emptied
				// down to its own placeholder.
				if (position == 0) {
					paraMap.put("area", "0");
					changeCity(null);
				} else {
					paraMap.put("area", "" + proList.get(position - 1).get("areaID"));
					changeCity(proList.get(position - 1));
				}
			}

			// Removing "area" makes submit stop at the 请选择区域 check.
			public void onNothingSelected(AdapterView<?> adapter) {
				paraMap.remove("area");
			}
		});

	}

	/**
	 * 修改市的下拉列表
	 * 
	 * @param map
	 */
	protected void changeCity(final Map<String, Object> map) {
		// Children of an area are the IDs strictly between id * 100 and (id + 1) * 100; for
		// province 11 the query takes IDs 1101 through 1199. A null result from Db.select is
		// treated as an empty list.
		if (map == null) {
			cityList = new ArrayList<Map<String, Object>>();
		} else {
			cityList = Db
					.select("select * from tbl_area where areaID < ? and areaID > ?",
							(Integer.parseInt("" + map.get("areaID")) + 1) * 100,
							Integer.parseInt("" + map.get("areaID")) * 100);
			if (cityList == null) {
				cityList = new ArrayList<Map<String, Object>>();
			}
		}
		citys = new String[cityList.size() + 1];
		citys[0] = " 全部 ";
		// The saved city is looked for anew in each list; where it is missing, " 全部 " is shown.
		selCityIndex = 0;
		for (int i = 0; i < cityList.size(); i++) {
			String currCity = StringUtils.toString(cityList.get(i)
					.get("areaName"));
			if (currCity.equals(selCityStr)) {
				selCityIndex = i + 1;
			}
			citys[i + 1] = " " + currCity + " ";
		}
		// A new adapter replaces the old one on every province change, so the selection is set
		// again from selCityIndex.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, citys);
		spCity.setAdapter(adapter);
		spCity.setSelection(selCityIndex);
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The city placeholder keeps "area" at the province's ID; with no province (map
				// null) "area" stays as the province listener left it.
				if (position == 0) {
					if (map != null) {
						paraMap.put("area", "" + map.get("areaID"));
					}
					changeDistrict(null);
				} else {
					paraMap.put("area",
							"" + cityList.get(position - 1).get("areaID"));
					// Choosing a city narrows "area" to the city's ID and rebuilds the district
					// list for it.
					changeDistrict(cityList.get(position - 1));
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Uses the same ID range as changeCity: city 1101 yields districts above 110100 and below
	 * 110200. Together the three listeners leave "area" holding the ID of the deepest level
	 * chosen.
	 */
	protected void changeDistrict(final Map<String, Object> map) {
		if (map == null) {
			districtList = new ArrayList<Map<String, Object>>();
		} else {
			districtList = Db
					.select("select * from tbl_area where areaID < ? and areaID > ?",
							(Integer.parseInt("" + map.get("areaID")) + 1) * 100,
							Integer.parseInt("" + map.get("areaID")) * 100);
			if (districtList == null) {
				districtList = new ArrayList<Map<String, Object>>();
			}
		}
		districts = new String[districtList.size() + 1];
		districts[0] = " 全部 ";
		// The saved district is looked for anew in each list; where it is missing, " 全部 " is shown.
		selDistIndex = 0;
		for (int i = 0; i < districtList.size(); i++) {
			String currDist = StringUtils.toString(districtList.get(i).get(
					"areaName"));
			if (currDist.equals(selDistStr)) {
				selDistIndex = i + 1;
			}
			districts[i + 1] = " " + currDist + " ";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, districts);
		spdistrict.setAdapter(adapter);
		spdistrict.setSelection(selDistIndex);
		spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The district placeholder falls back to the city's ID; with no city chosen "area"
				// is left unchanged.
				if (position == 0) {
					if (map != null) {
						paraMap.put("area", "" + map.get("areaID"));
					}
				} else {
					paraMap.put("area",
							"" + districtList.get(position - 1).get("areaID"));
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The chosen text is stored under "source"; initData picks fixed positions 0 and 1 for 个人 and
	 * 经纪人, so those are the entries it lands on in R.array.source.
	 */
	private void initSource() {
		final String[] mItems = getResources().getStringArray(R.array.source);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, mItems);

		spSource.setAdapter(adapter);
		// Selecting 0 leads to an initial selection callback, so "source" is normally set before
		// submit checks for it; pay, decoration and orientation spinners work the same way.
		spSource.setSelection(0);
		spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				paraMap.put("source", mItems[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("source");
			}
		});
	}

	private void initPay() {
		payArr = getResources().getStringArray(R.array.pay);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, payArr);

		spPay.setAdapter(adapter);
		spPay.setSelection(0);
		spPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				// The item text itself is sent, not its position.
				paraMap.put("rentrate", payArr[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("rentrate");
			}
		});
	}

	private void initDecorate() {
		decorateArr = getResources().getStringArray(R.array.decorate);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, decorateArr);

		spDecorate.setAdapter(adapter);
		spDecorate.setSelection(0);
		spDecorate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				paraMap.put("fittingstatu", decorateArr[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("fittingstatu");
			}
		});
	}

	private void initOrientations() {
		directionArr = getResources().getStringArray(R.array.orientations);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, directionArr);

		spOrientations.setAdapter(adapter);
		spOrientations.setSelection(0);
		spOrientations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				paraMap.put("diriection", directionArr[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("diriection");
			}
		});
	}

	/**
	 * No explicit selection here; "sharertype" comes from the spinner's selection callbacks, and
	 * submit requires it only when the shared-rent option is checked.
	 */
	private void initType() {
		rentTypeArr = getResources().getStringArray(R.array.typespinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, rentTypeArr);

		spType.setAdapter(adapter);
		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long rowId) {
				paraMap.put("sharertype", rentTypeArr[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("sharertype");
			}
		});
	}

	/**
	 * Loads the listing named by id with route zufang/detail and prefills the form from "results"
	 * when errorCode is "0". Saved texts are matched against the spinner arrays, and unmatched
	 * texts leave a spinner where it was.
	 */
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
				map.put("r", "zufang/detail");
				map.put("id", id);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null result is treated as a failed request and shown as 网络异常.
				if (result == null) {
					showToast("网络异常");
				} else {
					// Concatenating with "" lets a numeric or a string errorCode both match "0".
					if ("0".equals("" + result.get("errorCode"))) {
						Map<String, Object> dataMap = (Map<String, Object>) result
								.get("results");
						etTitle.setText(StringUtils.toString(dataMap
								.get("title")));
						etName.setText(StringUtils.toString(dataMap
								.get("village")));
						etShi.setText(StringUtils.toString(dataMap
								.get("roomNumber")));
						etTing.setText(StringUtils.toString(dataMap
								.get("livingNumber")));
						etWei.setText(StringUtils.toString(dataMap
								.get("toiletNumber")));
						photos = (ArrayList<String>) dataMap.get("photosLocal");
						// An empty first entry is taken as "no photos" and dropped; otherwise the
						// server's "photos" value is kept in paraMap and the first URL is
						// previewed.
						if (photos != null && photos.size() > 0) {
							if ("".equals(photos.get(0))) {
								photos.remove(0);
							} else {
								paraMap.put("photos", "" + dataMap.get("photos"));
								btnPhotos.setTag(photos.get(0));
								loader.DisplayImage(photos.get(0), PublishHouseActivity.this,
										btnPhotos, 1);
							}
						}
						int i;
						// Any type other than "1" is treated as shared rent, which shows the
						// sharer-type spinner and selects the saved sharer type.
						if (!"1".equals("" + dataMap.get("type"))) {
							group.check(R.id.roommates);
							String sharerType = StringUtils.toString(dataMap
									.get("sharerType"));
							for (i = 0; i < rentTypeArr.length; i++) {
								if (sharerType.equals(rentTypeArr[i])) {
									spType.setSelection(i);
									break;
								}
							}
						} else {
							group.check(R.id.wholerent);
						}

						etArea.setText(StringUtils.toString(dataMap
								.get("square")));
						etRent.setText(StringUtils.toString(dataMap
								.get("rentPrice")));
						etDescription.setText(StringUtils.toString(dataMap
								.get("content")));
						String currDir = StringUtils.toString(dataMap
								.get("diriection"));
						for (i = 0; i < directionArr.length; i++) {
							if (currDir.equals(directionArr[i])) {
								spOrientations.setSelection(i);
								break;
							}
						}
						String currDecorate = StringUtils.toString(dataMap
								.get("fittingStatu"));
						for (i = 0; i < decorateArr.length; i++) {
							if (currDecorate.equals(decorateArr[i])) {
								spDecorate.setSelection(i);
								break;
							}
						}
						String currPay = StringUtils.toString(dataMap
								.get("rentRate"));
						for (i = 0; i < payArr.length; i++) {
							if (currPay.equals(payArr[i])) {
								spPay.setSelection(i);
								break;
							}
						}
						// Floors are filled by plain concatenation rather than
						// StringUtils.toString.
						etTheFloor.setText(dataMap.get("floor") + "");
						etFloors.setText(dataMap.get("floorTotal") + "");
						// The three saved area IDs are turned into names, since the cascade
						// preselects by name rather than ID.
						Map<String, Object> area1 = Db
								.selectUnique(
										"select areaName from tbl_area where areaID = ?",
										dataMap.get("areaMain") + "");
						if (area1 != null) {
							selProStr = area1.get("areaName") + "";
						}
						Map<String, Object> area2 = Db
								.selectUnique(
										"select areaName from tbl_area where areaID = ?",
										dataMap.get("areaSecond") + "");
						if (area2 != null) {
							selCityStr = area2.get("areaName") + "";
						}
						Map<String, Object> area3 = Db
								.selectUnique(
										"select areaName from tbl_area where areaID = ?",
										dataMap.get("areaThird") + "");
						if (area3 != null) {
							selDistStr = area3.get("areaName") + "";
						}
						// Called only after the three names are set, so the province, city and
						// district spinners each find their saved entry while their adapters are
						// built.
						initProvience();
						btnAddress.setText(dataMap.get("address") + "");
						// Gives submit a confirmed point without the user reopening the map;
						// parseDouble throws NumberFormatException if either value is not numeric
						// text.
						editLatLng = new LatLng(Double.parseDouble(dataMap
								.get("latBaidu") + ""), Double
								.parseDouble(dataMap.get("lngBaidu") + ""));
						List<String> livePointLocal = (List<String>) dataMap
								.get("livePointLocal");
						// Saved facility names map to cb1 to cb4 and nearby-place names to cb5 to
						// cb11; submit rebuilds these lists from the checkbox labels.
						if (livePointLocal.contains("暖气")) {
							cb1.setChecked(true);
						}
						if (livePointLocal.contains("天然气")) {
							cb2.setChecked(true);
						}
						if (livePointLocal.contains("空调")) {
							cb3.setChecked(true);
						}
						if (livePointLocal.contains("有线电视")) {
							cb4.setChecked(true);
						}
						List<String> aroundPointLocal = (List<String>) dataMap
								.get("aroundPointLocal");
						if (aroundPointLocal.contains("公交")) {
							cb5.setChecked(true);
						}
						if (aroundPointLocal.contains("银行")) {
							cb6.setChecked(true);
						}
						if (aroundPointLocal.contains("地铁")) {
							cb7.setChecked(true);
						}
						if (aroundPointLocal.contains("学校")) {
							cb8.setChecked(true);
						}
						if (aroundPointLocal.contains("购物")) {
							cb9.setChecked(true);
						}
						if (aroundPointLocal.contains("饭店")) {
							cb10.setChecked(true);
						}
						if (aroundPointLocal.contains("医院")) {
							cb11.setChecked(true);
						}

						initSex("" + dataMap.get("contactSex"));
						initSee("" + dataMap.get("showType"));
						etContactor.setText(StringUtils.toString(dataMap
								.get("contactName")));
						String source = StringUtils.toString(dataMap
								.get("source"));
						if (source.equals("个人")) {
							spSource.setSelection(0);
						} else if (source.equals("经纪人")) {
							spSource.setSelection(1);
						}
						// Replaces the login phone put there by initTel with the listing's saved
						// contact number.
						etTel.setText(StringUtils.toString(dataMap
								.get("contactCell")));
					} else {
						showToast(StringUtils.toString(result.get("errorStr")));
					}
				}
			}
		};
		task.execute("");
	}

	/**
	 * Whole rent sets "type" to "1", drops any sharer type and hides its row; shared rent sets "2"
	 * and shows the row.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.group:
			if (checkedId == R.id.wholerent) {
				paraMap.put("type", "1");
				paraMap.remove("sharertype");
				findViewById(R.id.roommates_type).setVisibility(View.GONE);
			} else {
				paraMap.put("type", "2");
				findViewById(R.id.roommates_type).setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Routes clicks by view id: back, address dialog, photos, code request and submit.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.address:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = LayoutInflater.from(this).inflate(
					R.layout.pop_mapview, null);
			builder.setView(dialogView);
			final AlertDialog dialog = builder.create();
			dialog.show();
			editText = (EditText) dialogView.findViewById(R.id.edit);
			// Prefills the dialog with the last fix only when that fix carries an address, and
			// marks it as the current point; only 确定 makes it the listing's point.
			if (mLocationClient.getLastKnownLocation() != null) {
				if ((mLocationClient.getLastKnownLocation().getAddress() != null)
						&& !mLocationClient.getLastKnownLocation().getAddress()
								.equals("null")) {
					editText.setText(""
							+ mLocationClient.getLastKnownLocation()
									.getAddress().address);
					latLng = new LatLng(mLocationClient.getLastKnownLocation()
							.getLatitude(), mLocationClient
							.getLastKnownLocation().getLongitude());
				}
			}
			// 查询按钮：根据用户输入的地址查询并在地图上显示
			btnClick = (Button) dialogView.findViewById(R.id.check);
			// Empty input only shows a toast; otherwise the address is geocoded asynchronously and
			// onGetGeoCodeResult moves the marker.
			btnClick.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (StringUtils.isEmpty(editText.getText().toString())) {
						UIHelper.toast(PublishHouseActivity.this,
								"请输入要查询位置的地址！");
						return;
					}
					mSearch.geocode(new GeoCodeOption().city("").address(
							editText.getText().toString() + ""));
				}
			});
			MapView mapView = (MapView) dialogView.findViewById(R.id.map);
			mBaiduMap = mapView.getMap();
			// Taps on the map and on POIs both move the marker; returning false from the POI
			// handler does not mark the tap as consumed.
			mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
				public boolean onMapPoiClick(MapPoi poi) {
					changeMarker(poi.getPosition());
					return false;
				}

				public void onMapClick(LatLng point) {
					changeMarker(point);
				}
			});
			// Runs after the last-fix prefill, so in edit mode the saved point replaces the fix as
			// latLng while the text field keeps the fix's address.
			if (editLatLng != null) {
				changeMarker(editLatLng);
			}
			btnOK = (Button) dialogView.findViewById(R.id.sure);
			// Copies the typed text and latLng; if no point was ever set, editLatLng becomes null
			// and submit stops at 请输入详细地址.
			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnAddress.setText(editText.getText());
					editLatLng = latLng;
					dialog.dismiss();
				}
			});
			// 取消按钮
			btnChannel = (Button) dialogView.findViewById(R.id.channel);
			btnChannel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		// Passes the current photo list for editing; the returned list arrives in onActivityResult
		// under PHOTOURLS.
		case R.id.photos:
			Intent intent = new Intent(this, PhotosActivity.class);
			if (photos != null) {
				intent.putStringArrayListExtra("photo", photos);
			}
			startActivityForResult(intent, PHOTOURLS);
			break;
		case R.id.getcode:
			// The code is requested only for a non-empty number that CheckCount.isMobileNO
			// accepts.
			if (("" + etTel.getText()).length() > 0
					&& CheckCount.isMobileNO(("" + etTel.getText()))) {
				getCheckCode();
			} else {
				showToast("请输入正确的手机号码");
			}
			break;
		// Fields are checked in a fixed order and only the first failure is reported: it shows a
		// toast, focuses the field where one exists and removes its key. Only when every check
		// passes is doCheckCode called, which verifies the code and then publishes.
		case R.id.commmit:
			Log.e("para", paraMap + "");
			if (("" + etTitle.getText()).length() == 0) {
				paraMap.remove("title");
				showToast("请输入标题");
				etTitle.requestFocus();
			} else {
				paraMap.put("title", "" + etTitle.getText());
				if (("" + etName.getText()).length() == 0) {
					paraMap.remove("village");
					showToast("请输入楼盘名称");
					etName.requestFocus();
				} else {
					paraMap.put("village", "" + etName.getText());
					if (("" + etShi.getText()).length() == 0) {
						paraMap.remove("roomnumber");
						showToast("请输入室");
						etShi.requestFocus();
					} else {
						paraMap.put("roomnumber", "" + etShi.getText());
						if (("" + etTing.getText()).length() == 0) {
							paraMap.remove("livingnumber");
							showToast("请输入厅");
							etTing.requestFocus();
						} else {
							paraMap.put("livingnumber", "" + etTing.getText());
							if (("" + etWei.getText()).length() == 0) {
								paraMap.remove("toiletnumber");
								showToast("请输入卫");
								etWei.requestFocus();
							} else {
								paraMap.put("toiletnumber", "" + etWei.getText());
								if (("" + etArea.getText()).length() == 0) {
									paraMap.remove("square");
									showToast("请输入面积");
									etArea.requestFocus();
								} else {
									paraMap.put("square", "" + etArea.getText());
									if (("" + etRent.getText()).length() == 0) {
										paraMap.remove("rentprice");
										showToast("请输入租金");
										etRent.requestFocus();
									} else {
										paraMap.put("rentprice", "" + etRent.getText());
										if (("" + etDescription.getText()).length() == 0) {
											paraMap.remove("content");
											showToast("请输入描述");
											etDescription.requestFocus();
										} else {
											paraMap.put("content", "" + etDescription.getText());
											if (("" + etTheFloor.getText()).length() == 0) {
												paraMap.remove("floor");
												showToast("请输入楼层数");
												etTheFloor.requestFocus();
											} else {
												paraMap.put("floor", "" + etTheFloor.getText());
												if (("" + etFloors.getText()).length() == 0) {
													paraMap.remove("floortotal");
													showToast("请输入总楼层数");
													etFloors.requestFocus();
												} else {
													// Both floor texts are parsed as int; a total of 3
													// with floor 5 is rejected, while equal values pass.
													if (Integer.parseInt("" + etFloors.getText()) < Integer
															.parseInt("" + etTheFloor.getText())) {
														showToast("总楼数需要大于当前楼数");
														etFloors.requestFocus();
													} else {
														paraMap.put("floortotal",
																"" + etFloors.getText());
														// Needs both the address text and a confirmed point;
														// when either is missing all three address keys are
														// removed.
														if (("" + btnAddress.getText())
																.length() == 0
																|| editLatLng == null) {
															paraMap.remove("address");
															paraMap.remove("lngbaidu");
															paraMap.remove("latbaidu");
															showToast("请输入详细地址");
														} else {
															paraMap.put("address",
																	"" + btnAddress.getText());
															// Coordinates are sent as the first 9 characters of
															// their decimal text; a longitude of 116.4038745
															// becomes "116.40387" and a latitude of 39.9151682
															// becomes "39.915168". Shorter text, e.g. "35.0",
															// is sent whole.
															String lng = "" + editLatLng.longitude;
															String lat = "" + editLatLng.latitude;
															paraMap.put("lngbaidu", lng.length() > 9
																	? lng.substring(0, 9) : lng);
															paraMap.put("latbaidu", lat.length() > 9
																	? lat.substring(0, 9) : lat);
															if (("" + etContactor.getText())
																	.length() == 0) {
																paraMap.remove("contactname");
																showToast("请输入联系人");
																etContactor.requestFocus();
															} else {
																paraMap.put("contactname",
																		"" + etContactor.getText());
																// Sharer type is required only while the shared-rent
																// option is checked, since choosing whole rent
																// removes the key.
																if (group
																		.getCheckedRadioButtonId() == R.id.roommates
																		&& !paraMap
																				.containsKey("sharertype")) {
																	showToast("请选择合租类型");
																} else {
																	if (!paraMap
																			.containsKey("rentrate")) {
																		showToast("请选择支付方式");
																	} else {
																		if (!paraMap
																				.containsKey("diriection")) {
																			showToast("请选择朝向");
																		} else {
																			if (!paraMap
																					.containsKey("fittingstatu")) {
																				showToast("请选择装修状况");
																			} else {
																				if (!paraMap
																						.containsKey("source")) {
																					showToast("请选择来源");
																				} else {
																					if (!paraMap
																							.containsKey("area")) {
																						showToast("请选择区域");
																					} else {
																						// Checked labels are joined with a trailing comma,
																						// so cb1 and cb3 checked give "label1,label3,"; with
																						// none checked the key is removed.
																						StringBuffer livepoint = new StringBuffer();
																						if (cb1.isChecked()) {
																							livepoint
																									.append(cb1.getText() + ",");
																						}
																						if (cb2.isChecked()) {
																							livepoint
																									.append(cb2.getText() + ",");
																						}
																						if (cb3.isChecked()) {
																							livepoint
																									.append(cb3.getText() + ",");
																						}
																						if (cb4.isChecked()) {
																							livepoint
																									.append(cb4.getText() + ",");
																						}
																						if (livepoint
																								.toString()
																								.length() > 0) {
																							paraMap.put(
																									"livepoint",
																									livepoint.toString());
																						} else {
																							paraMap.remove("livepoint");
																						}
																						// Same joining rule for cb5 to cb11 under
																						// "aroundpoint".
																						StringBuffer aroundpoint = new StringBuffer();
																						if (cb5.isChecked()) {
																							aroundpoint
																									.append(cb5.getText() + ",");
																						}
																						if (cb6.isChecked()) {
																							aroundpoint
																									.append(cb6.getText() + ",");
																						}
																						if (cb7.isChecked()) {
																							aroundpoint
																									.append(cb7.getText() + ",");
																						}
																						if (cb8.isChecked()) {
																							aroundpoint
																									.append(cb8.getText() + ",");
																						}
																						if (cb9.isChecked()) {
																							aroundpoint
																									.append(cb9.getText() + ",");
																						}
																						if (cb10.isChecked()) {
																							aroundpoint
																									.append(cb10.getText() + ",");
																						}
																						if (cb11.isChecked()) {
																							aroundpoint
																									.append(cb11.getText() + ",");
																						}
																						if (aroundpoint
																								.toString()
																								.length() > 0) {
																							paraMap.put(
																									"aroundpoint",
																									aroundpoint.toString());
																						} else {
																							paraMap.remove("aroundpoint");
																						}

																						// The two visibility boxes uncheck each other, but
																						// the user can still clear the checked one, leaving
																						// neither.
																						if (!allBox
																								.isChecked()
																								&& !partBox
																										.isChecked()) {
																							showToast("请选择是否全体可见");
																						} else {
																							doCheckCode();
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null reply or any error shows a toast; otherwise the marker moves to the found point.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(PublishHouseActivity.this, "抱歉，未能找到结果",
					Toast.LENGTH_LONG).show();
			return;
		}
		changeMarker(result.getLocation());
	}

	/**
	 * Serves as the point holder as well: latLng moves to the new point, which 确定 copies to
	 * editLatLng. It needs mBaiduMap, so it works only after the address dialog has been opened.
	 */
	private void changeMarker(LatLng point) {
		// Copies the point into latLng, then centres the map on it at zoom 17 and shows it both as
		// the my-location dot, with a fixed direction of 100, and as an info window.
		latLng = new LatLng(point.latitude, point.longitude);
		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder()
				.direction(100)
				.latitude(latLng.latitude).longitude(latLng.longitude).build();

		mBaiduMap.setMyLocationData(locData);

		// An empty TextView with a background image serves as the info window's content.
		TextView txt = new TextView(getApplicationContext());
		txt.setBackgroundResource(R.drawable.loction_address_bg);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(5, 5, 5, 5);
		txt.setLayoutParams(lp);

		// 定义用于显示该InfoWindow的坐标点
		LatLng ll = new LatLng(Double.valueOf(latLng.latitude),
				Double.valueOf(latLng.longitude));
		MapStatus mMapStatus = new MapStatus.Builder().target(ll).zoom(17)
				.build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);

		// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
		InfoWindow mInfoWindow = new InfoWindow(txt, ll, 0);
		// 显示InfoWindow
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	/**
	 * Required by the listener interface; no reverse geocoding is requested here.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}

	/**
	 * Checks the typed code against the phone with route system/checkverifycode. Submit is
	 * disabled until the reply arrives and enabled again whatever the outcome; on success the
	 * checked phone becomes "contactcell" and doPublish runs.
	 */
	private void doCheckCode() {
		if (("" + etCode.getText()).length() == 0) {
			showToast("请输入验证码");
		} else {
			btnSure.setEnabled(false);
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
					map.put("r", "system/checkverifycode");
					map.put("telephone", "" + etTel.getText());
					map.put("verifycode", "" + etCode.getText());
					list.add(map);
					Map<String, Object> result = JsonUtils.getMapForUrl(
							Constant.BASEURL, list, 2);
					return result;
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					dg.stopProgressDialog();
					btnSure.setEnabled(true);
					if (result == null) {
						showToast("网络异常");
					} else {
						if ("0".equals("" + result.get("errorCode"))) {
							// "contactcell" is written only here, so the phone sent is the one the
							// code was verified for.
							paraMap.put("contactcell", "" + etTel.getText());
							doPublish();
						} else {
							showToast("" + result.get("errorStr"));
						}
					}
				}
			};
			task.execute("");
		}
	}

	/**
	 * Asks the server with route system/sendverifycode to send a code to the phone; the button
	 * stays disabled until the reply arrives.
	 */
	private void getCheckCode() {
		btnGetCode.setEnabled(false);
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
				map.put("r", "system/sendverifycode");
				map.put("telephone", "" + etTel.getText());
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				btnGetCode.setEnabled(true);
				if (result == null) {
					showToast("网络异常");
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						showToast("发送成功");
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}

	/**
	 * Picks zufang/update with the id or zufang/add and writes that route into paraMap itself, so
	 * "r" and "id" stay in the map afterwards. On success a dialog is shown whose 确定 button
	 * finishes the activity.
	 */
	private void doPublish() {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if (id != null) {
					paraMap.put("r", "zufang/update");
					paraMap.put("id", id);
				} else {
					paraMap.put("r", "zufang/add");
				}
				list.add(paraMap);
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
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PublishHouseActivity.this);
						builder.setMessage("恭喜您发布成功,请到个人中心查看发布记录");
						builder.setTitle("温馨提示");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								PublishHouseActivity.this.finish();
							}
						});
						builder.create().show();
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTOURLS:
			if (resultCode == RESULT_OK) {
				ArrayList<String> urls = data.getExtras().getStringArrayList(
						"urls");
				// An empty or missing result clears the preview and the "photos" key, so the
				// listing is sent without photos. The list is kept for reopening PhotosActivity.
				photos = urls;
				if (urls == null || urls.size() == 0) {
					btnPhotos.setImageBitmap(null);
					paraMap.remove("photos");
					break;
				}
				// URLs are joined with a trailing comma, so ["a", "b"] becomes "a,b,"; the first
				// URL is shown as the preview and kept as the image's tag.
				StringBuffer url = new StringBuffer();
				for (String string : urls) {
					url.append(string + ",");
				}
				btnPhotos.setTag(urls.get(0));
				loader.DisplayImage(urls.get(0), this, btnPhotos, 1);
				paraMap.put("photos", url.toString());
			}
			break;
		}
	}

	/**
	 * Each pair is kept mutually exclusive: checking one puts its value and unchecks the other,
	 * which calls back here with isChecked false and changes nothing. Unchecking never removes
	 * "contactsex" or "showtype", so paraMap keeps the last value chosen.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && buttonView == manBox) {
			paraMap.put("contactsex", "1");
			womanBox.setChecked(false);
		} else if (isChecked && buttonView == womanBox) {
			paraMap.put("contactsex", "2");
			manBox.setChecked(false);
		}
		if (isChecked && buttonView == allBox) {
			paraMap.put("showtype", "0");
			partBox.setChecked(false);
		} else if (isChecked && buttonView == partBox) {
			paraMap.put("showtype", "1");
			allBox.setChecked(false);
		}
	}

}
