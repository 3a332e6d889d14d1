/*
 * Lets a user create or edit a second-hand house listing through a form of text fields, spinners
 * and check boxes, then sends it to the server as an add or an update request. Spinner listeners
 * and check-box handlers write their values into the shared paraMap as selections change, and
 * submitting copies the text fields in after validating them. When the launching intent carries an
 * id, the listing is fetched first and written back into the form, including area names that drive
 * the cascading province, city and district spinners. A map dialog sets the address point through
 * a search, a tap or the last location fix. On submit, the server checks the SMS code before
 * paraMap is posted, and every request uses the same task field and progress dialog.
 */
package com.app.ui.secondary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.activity.BaseActivity;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.house.PhotosActivity;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布二手房
 *
 */
public class PublishSecondaryActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnGetGeoCoderResultListener {
	private ImageButton btnBack;
	private EditText etName;
	private EditText etVillage; // 小区
	private EditText etShi;
	private EditText etTing;
	private EditText etWei;
	private EditText txt_age; // 房龄
	private ImageView btnPhotos; // 相片
	private EditText etArea; // 面积
	private EditText etRent; // 价格
	private EditText etDescription; // 描述
	private Spinner spOrientations; // 朝向
	private Spinner spDecorate; // 装修情况
	private EditText etTheFloor; // 楼层数
	private EditText etFloors; // 总楼层数
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	private Button btnAddress; // 地址选择
	private EditText etContactor; // 联系人
	private Button btnDate; // 截止日期
	private Spinner spSource; // 来源
	private EditText etTel; // 电话
	private Button btnGetCode; // 获取验证码按钮
	private EditText etCode; // 验证码
	private CheckBox manBox;
	private CheckBox womanBox;
	private CheckBox allBox;
	private CheckBox partBox;
	private Button btnSure;
	
	/**
	 * Progress dialog shared by every request: each task's onPreExecute starts it and its
	 * onPostExecute stops it.
	 */
	private CustomProgressDialog dg;
	/**
	 * Holds whichever request ran last; initData, getCheckCode, doCheckCode and doPublish each
	 * replace it with a new task before executing it.
	 */
	private AsyncTask<String, String, Map<String, Object>> task;
	
	/**
	 * Request code used to start PhotosActivity; onActivityResult only handles results that carry
	 * this code.
	 */
	private final int PHOTOURLS = 1;
	
	/**
	 * Request parameters gathered while the user edits. Spinner and check-box listeners put their
	 * keys as soon as a selection changes, onClick adds the text fields on submit, and doPublish
	 * adds the route before sending the whole map as one item.
	 */
	Map<String,Object> paraMap = new HashMap<String,Object>();
	private ImageLoader loader;
	/**
	 * Photo paths for the picker: set from the loaded listing, replaced by each picker result and
	 * handed back to PhotosActivity so it opens with the current set.
	 */
	private ArrayList<String> photos;
	
	/**
	 * Listing id from the launching intent; when present, initData loads that listing and
	 * doPublish sends an update instead of an add.
	 */
	private String id;
	/**
	 * Geocoder created in onCreate; its answers arrive in onGetGeoCodeResult on this activity.
	 */
	private GeoCoder mSearch = null;
	private EditText editText;
	Button btnOK;
	Button btnClick;
	/**
	 * Point that is submitted with the address; set when a loaded listing is filled in or when the
	 * map dialog is confirmed, and submit refuses to go on while it is null.
	 */
	private LatLng editLatLng;
	Button btnChannel;
	String addname;
	/**
	 * Location mode and coordinate type passed to the location client by initLocation.
	 */
	private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String tempcoor = "gcj02";
	/**
	 * Working point of the map dialog, moved by every tap, search result or last location fix
	 * before being confirmed.
	 */
	private LatLng latLng;
	private LocationClient mLocationClient;
	/**
	 * Map of the most recently opened address dialog; changeMarker draws on it, so markers can
	 * only be placed after showDialog has set it.
	 */
	BaiduMap mBaiduMap;

	/**
	 * cb1 to cb4 are the living facilities and cb5 to cb11 the surroundings. On submit their
	 * labels form livepoint and aroundpoint, and initData checks them by matching fixed label
	 * strings.
	 */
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
	/**
	 * Builds the form and then either loads the listing named by the id extra or fills the
	 * province spinner straight away. In edit mode initData calls initProvience itself once it has
	 * looked up the saved area names, so the spinners are built only after those names are known.
	 * The location client gets its options before start, so the first fix already uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_secondary);
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, null);
		
		id = getIntent().getStringExtra("id");
		
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		
		initView();
		if(!StringUtils.isEmpty(id)) {
			initData();
		}else {
			initProvience();
		}
		
		// Location client owned by the application object rather than created here; this activity
		// configures it and starts it here.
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
	 * Asks for a fix every 1000 ms in high-accuracy mode with gcj02 coordinates, including the
	 * address, a location description and the nearby POI list. The address is what showDialog uses
	 * to prefill the search field.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(tempMode);
		option.setCoorType(tempcoor);
		int span = 1000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		option.setEnableSimulateGps(false);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// Looks up every view and attaches listeners. The three fixed-choice spinners are filled
		// right after lookup; when a spinner first lays out, its listener reports position 0, so
		// paraMap holds the first entry's value even if the user never touches it.
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		etName = (EditText) findViewById(R.id.name);
		etVillage = (EditText) findViewById(R.id.village);
		etShi = (EditText) findViewById(R.id.shi);
		etTing = (EditText) findViewById(R.id.ting);
		etWei = (EditText) findViewById(R.id.wei);
		btnPhotos = (ImageView) findViewById(R.id.photos);
		btnPhotos.setOnClickListener(this);
		etArea = (EditText) findViewById(R.id.area);
		etRent = (EditText) findViewById(R.id.rent);
		etDescription = (EditText) findViewById(R.id.describe);
		spOrientations = (Spinner) findViewById(R.id.orientations);
		initOrientations();
		spDecorate = (Spinner) findViewById(R.id.decorate);
		initDecorate();
		etTheFloor = (EditText) findViewById(R.id.thefloor);
		etFloors = (EditText) findViewById(R.id.floors);
		spProvience = (Spinner) findViewById(R.id.provience);
		spCity = (Spinner) findViewById(R.id.city);
		spdistrict = (Spinner) findViewById(R.id.district);
		btnAddress = (Button) findViewById(R.id.address);
		btnAddress.setOnClickListener(this);
		etContactor = (EditText) findViewById(R.id.contactor);
		btnDate = (Button) findViewById(R.id.enddate);
		btnDate.setOnClickListener(this);
		spSource = (Spinner) findViewById(R.id.source);
		initSource();
		etTel = (EditText) findViewById(R.id.tel);
		txt_age = (EditText) findViewById(R.id.txt_age);
		// Prefills the phone with the logged-in user's telephone; in edit mode initData later
		// overwrites it with the listing's contact number.
		initTel();
		cb1 = (CheckBox) findViewById(R.id.cb1);
		cb2 = (CheckBox) findViewById(R.id.cb2);
		cb3 = (CheckBox) findViewById(R.id.cb3);
		cb4 = (CheckBox) findViewById(R.id.cb4);
		
		cb5 = (CheckBox) findViewById(R.id.cb5);
		cb6 = (CheckBox) findViewById(R.id.cb6);
		cb7 = (CheckBox) findViewById(R.id.cb7);
		cb8 = (CheckBox) findViewById(R.id.cb8);
		cb9 = (CheckBox) findViewById(R.id.cb9);
		cb10 = (CheckBox) findViewById(R.id.cb10);
		cb11 = (CheckBox) findViewById(R.id.cb11);
		btnGetCode = (Button) findViewById(R.id.getcode);
		btnGetCode.setOnClickListener(this);
		etCode = (EditText) findViewById(R.id.code);
		manBox = (CheckBox) findViewById(R.id.man);
		manBox.setOnCheckedChangeListener(this);
		womanBox = (CheckBox) findViewById(R.id.women);
		womanBox.setOnCheckedChangeListener(this);
		allBox = (CheckBox) findViewById(R.id.all);
		allBox.setOnCheckedChangeListener(this);
		partBox = (CheckBox) findViewById(R.id.part);
		partBox.setOnCheckedChangeListener(this);
		// 默认全部可见
		paraMap.put("showtype", "0");
		btnSure = (Button) findViewById(R.id.commmit);
		btnSure.setOnClickListener(this);
	}
	
	/**
	 * Maps the server's showType to the visibility boxes: "0" checks allBox, "1" checks partBox
	 * and any other value leaves both as they are. Checking a box fires onCheckedChanged, which
	 * writes showtype and unchecks the other box.
	 */
	private void initSee(String showType) {
		if("0".equals(showType)) {
			allBox.setChecked(true);
		}else if("1".equals(showType)) {
			partBox.setChecked(true);
		}
	}
	
	/**
	 * Maps the server's contactSex to the sex boxes: "1" checks manBox, "2" checks womanBox, and
	 * other values leave both unchecked. Through onCheckedChanged a check also writes contactsex
	 * into paraMap.
	 */
	private void initSex(String contactSex) {
		if("1".equals(contactSex)) {
			manBox.setChecked(true);
		}else if("2".equals(contactSex)) {
			womanBox.setChecked(true);
		}
	}
	
	private void initTel() {
		UserInfo userInfo = UserInfoUtils.getLoginInfo(this);
		etTel.setText(userInfo.getTelephone());
	}
	
	/**
	 * Province labels with " 全国 " at index 0, so spinner position p maps to proList index p - 1.
	 */
	String[] provinces;
	/**
	 * Indices and names of the saved province, city and district. initData sets the names before
	 * the spinners are built; each index stays 0 unless a row's areaName equals the saved name.
	 */
	private int selProIndex = 0;
	private int selCityIndex = 0;
	private int selDistIndex = 0;
	private String selProStr = "";
	private String selCityStr = "";
	private String selDistStr = "";
	/**
	 * 初始化城市列表
	 */
	private void initProvience() {
		
		/**
		 * 执行查询本地全部城市数据，areaID值小于100表示省份
		 */
		final List<Map<String, Object>> proList = Db.select("select * from tbl_area where areaID < 100");
		// One slot more than the rows, for the leading " 全国 " entry. Each label is padded with a
		// space on both sides, while the match against selProStr uses the unpadded name.
		provinces = new String[proList.size()+1];
		provinces[0] = " 全国 ";
		for(int i = 0; i < proList.size(); i++) {
			String currPro = StringUtils.toString(proList.get(i).get("areaName"));
			if(currPro.equals(selProStr)) {
				// Shifted by one for the leading entry: a match on the second row (i = 1) selects
				// position 2.
				selProIndex = i + 1;
			}
			provinces[i+1] = " " + currPro + " ";
		}
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, provinces);
		spProvience.setAdapter(provinceAdapter);
		// Setting the selection makes the listener below run, which builds the city spinner for
		// that province.
		spProvience.setSelection(selProIndex);
		spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The national entry sends area "0" and gives the city spinner only its " 全部 "
				// entry.
				if(position == 0) {
					paraMap.put("area", "0");
					changeCity(null);
				}else {
					// Any other position sends that province's areaID as area and rebuilds the
					// city spinner from its children.
					paraMap.put("area", ""+proList.get(position-1).get("areaID"));
					changeCity(proList.get(position-1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Removing area makes submit stop with the choose-area toast until a province is
				// selected again.
				paraMap.remove("area");
			}
		});
	}
	List<Map<String,Object>> cityList;
	String[] citys;
	/**
	 * Fills the city spinner with the children of the given province; a null map, from the
	 * national entry, leaves only " 全部 ". Each call replaces the adapter and the listener, and the
	 * listener captures this province for its " 全部 " case.
	 */
	protected void changeCity(final Map<String,Object> map) {

		if(map == null) {
			cityList = new ArrayList<Map<String,Object>>();
		}else {
			
			// Children are the rows whose areaID lies strictly between id*100 and (id+1)*100; for
			// province 11 that is 1101 to 1199.
			cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(""+map.get("areaID"))+1)*100, Integer.parseInt(""+map.get("areaID"))*100);
			// A null result from Db.select is treated as having no children, so the array and the
			// loop below still work.
			if(cityList == null) {
				cityList = new ArrayList<Map<String,Object>>();
			}
		}
		citys = new String[cityList.size()+1];
		citys[0] = " 全部 ";
		// The saved city is looked for anew in each list; where it is missing, " 全部 " is shown.
		selCityIndex = 0;
		for(int i = 0; i < cityList.size(); i++) {
			String currCity = StringUtils.toString(cityList.get(i).get("areaName"));
			if(currCity.equals(selCityStr)) {
				selCityIndex = i + 1;
			}
			citys[i+1] = " " + currCity + " ";
		}
		final ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, citys);
		spCity.setAdapter(cityAdapter);
		spCity.setSelection(selCityIndex);
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// " 全部 " keeps the province itself as the area and empties the district spinner.
				// With no province chosen, area keeps the "0" the province listener set.
				if(position == 0) {
					if(map != null) {
						paraMap.put("area", ""+map.get("areaID"));
					}
					changeDistrict(null);
				}else {
					// A real city becomes the area and its districts are loaded, so area always
					// holds the most specific level the user picked.
					paraMap.put("area", ""+cityList.get(position-1).get("areaID"));
					changeDistrict(cityList.get(position-1));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	List<Map<String,Object>> districtList;
	String[] districts;
	/**
	 * Same scheme one level down: city 1101 gives districts 110101 to 110199, and " 全部 " keeps the
	 * city as the area.
	 */
	protected void changeDistrict(final Map<String,Object> map) {
		
		if(map == null) {
			districtList = new ArrayList<Map<String,Object>>();
		}else {
			
			districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(""+map.get("areaID"))+1)*100, Integer.parseInt(""+map.get("areaID"))*100);
			if(districtList == null) {
				districtList = new ArrayList<Map<String,Object>>();
			}
		}
		districts = new String[districtList.size()+1];
		districts[0] = " 全部 ";
		// The saved district is looked for anew in each list; where it is missing, " 全部 " is shown.
		selDistIndex = 0;
		for(int i = 0; i < districtList.size(); i++) {
			String currDist = StringUtils.toString(districtList.get(i).get("areaName"));
			if(currDist.equals(selDistStr)) {
				selDistIndex = i + 1;
			}
			districts[i+1] = " " + currDist + " ";
		}
		final ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, districts);
		spdistrict.setAdapter(districtAdapter);
		spdistrict.setSelection(selDistIndex);
		spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Under a national selection map is null and area is left as it was; otherwise "
				// 全部 " falls back to the city's id.
				if(position == 0) {
					if(map != null) {
						paraMap.put("area", ""+map.get("areaID"));
					}
				}else {
					paraMap.put("area", ""+districtList.get(position-1).get("areaID"));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	String[] sources;
	/**
	 * Source labels come from a string array resource, and the selected label itself, not its
	 * index, is sent as source. initData selects positions 0 and 1 for "个人" and "经纪人" without
	 * searching the array, so those positions need to hold those labels for a loaded source to
	 * show.
	 */
	private void initSource() {
		
		sources = getResources().getStringArray(R.array.source);
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, sources);
		spSource.setAdapter(sourceAdapter);
		spSource.setSelection(0);
		spSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				paraMap.put("source", sources[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("source");
			}
		});
	}
	String[] decorates;
	/**
	 * The chosen decoration label is sent as fittingstatu. initData finds the saved value by
	 * comparing labels with the server's fittingStatu field, spelled differently from the request
	 * key.
	 */
	private void initDecorate() {
		decorates = getResources().getStringArray(R.array.decorate);
		ArrayAdapter<String> decorateAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, decorates);
		spDecorate.setAdapter(decorateAdapter);
		spDecorate.setSelection(0);
		spDecorate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				paraMap.put("fittingstatu", decorates[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("fittingstatu");
			}
		});
	}
	String[] orientations;
	/**
	 * The chosen orientation label is sent under the key diriection, spelled as the server
	 * expects. initData reselects it by exact label match, and if no label matches the spinner
	 * keeps its current entry.
	 */
	private void initOrientations() {
		orientations = getResources().getStringArray(R.array.orientations);
		ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(this,
				R.layout.online_user_list_item,
				R.id.online_user_list_item_textview, orientations);
		spOrientations.setAdapter(orientationAdapter);
		spOrientations.setSelection(0);
		spOrientations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				paraMap.put("diriection", orientations[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				paraMap.remove("diriection");
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		// Loads the listing with route ershoufang/detail and the id, then copies each field into
		// the form on the main thread. An exception anywhere in the fill stops it at that step
		// with a generic failure toast, and the fields already set stay in place.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
				
			};
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("r", "ershoufang/detail");
				map.put("id", id);
				list.add(map);
				
				Map<String,Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				try {
					
					if(result == null) {
						showToast("网络异常");
					}else {
						// errorCode is compared as text, so either an Integer 0 or the String "0"
						// counts as success.
						if("0".equals(""+result.get("errorCode"))) {
							
							@SuppressWarnings("unchecked")
							Map<String,Object> dataMap = (Map<String, Object>) result.get("results");
							etName.setText(StringUtils.toString(dataMap.get("title")));
							etVillage.setText(StringUtils.toString(dataMap.get("village")));
							etShi.setText(StringUtils.toString(dataMap.get("roomNumber")));
							etTing.setText(StringUtils.toString(dataMap.get("livingNumber")));
							etWei.setText(StringUtils.toString(dataMap.get("toiletNumber")));
							txt_age.setText(StringUtils.toString(dataMap.get("houseAge")));
							// When the first path is an empty string it is dropped and no
							// thumbnail or photos key is set; otherwise the server's photos string
							// is kept for resubmission and the first path is shown as the
							// thumbnail.
							photos = (ArrayList<String>) dataMap.get("photosLocal");
							if(photos!=null && photos.size() > 0) {
								if("".equals(photos.get(0))) {
									photos.remove(0);
								}else {
									// Resubmitting without opening the picker sends this server
									// value; a picker result later replaces it with its own
									// comma-joined paths.
									paraMap.put("photos", StringUtils.toString(dataMap.get("photos")));
									btnPhotos.setTag(photos.get(0));
									loader.DisplayImage(photos.get(0), PublishSecondaryActivity.this, btnPhotos, 1);
								}
							}
							etArea.setText(StringUtils.toString(dataMap.get("square")));
							etRent.setText(StringUtils.toString(dataMap.get("lowestPrice")));
							etDescription.setText(StringUtils.toString(dataMap.get("content")));
							// Every matching label is selected in turn, so with duplicate labels
							// the last one wins.
							for(int i = 0; i < orientations.length; i++) {
								if(orientations[i].equals(""+dataMap.get("diriection"))){
									spOrientations.setSelection(i);
								}
							}
							for(int i = 0; i < decorates.length; i++) {
								if(decorates[i].equals(""+dataMap.get("fittingStatu"))){
									spDecorate.setSelection(i);
								}
							}
							etTheFloor.setText(StringUtils.toString(dataMap.get("floor")));
							etFloors.setText(StringUtils.toString(dataMap.get("floorTotal")));
							// Area ids are turned back into names because the spinners find their
							// selection by name. All three names must be set before initProvience,
							// which starts the province, city and district chain that reads them.
							final Map<String, Object> area1 = Db.selectUnique("select areaName from tbl_area where areaID = ?", ""+dataMap.get("areaMain"));
							if(area1 != null) {
								selProStr = ""+area1.get("areaName");
							}
							final Map<String, Object> area2 = Db.selectUnique("select areaName from tbl_area where areaID = ?", ""+dataMap.get("areaSecond"));
							if(area2 != null) {
								selCityStr = ""+area2.get("areaName");
							}
							final Map<String, Object> area3 = Db.selectUnique("select areaName from tbl_area where areaID = ?", ""+dataMap.get("areaThird"));
							if(area3 != null) {
								selDistStr = ""+area3.get("areaName");
							}
							initProvience();
							btnAddress.setText(""+dataMap.get("address"));
							// Restoring the saved point lets an edited listing pass the address
							// check without reopening the map.
							editLatLng = new LatLng(
									Double.parseDouble(""+dataMap.get("latBaidu")), 
									Double.parseDouble(""+dataMap.get("lngBaidu")));
							@SuppressWarnings("unchecked")
							List<String> livePointLocal = (List<String>)dataMap.get("livePointLocal");
							// Boxes are only ever checked here, never unchecked, and matching is
							// by exact label text.
							if(livePointLocal.contains("暖气")) {
								cb1.setChecked(true);
							}
							if(livePointLocal.contains("天然气")) {
								cb2.setChecked(true);
							}
							if(livePointLocal.contains("宽带")) {
								cb3.setChecked(true);
							}
							if(livePointLocal.contains("有线电视")) {
								cb4.setChecked(true);
							}
							@SuppressWarnings("unchecked")
							List<String> aroundPointLocal = (List<String>)dataMap.get("aroundPointLocal");
							if(aroundPointLocal.contains("公交")) {
								cb5.setChecked(true);
							}
							if(aroundPointLocal.contains("银行")) {
								cb6.setChecked(true);
							}
							if(aroundPointLocal.contains("地铁")) {
								cb7.setChecked(true);
							}
							if(aroundPointLocal.contains("学校")) {
								cb8.setChecked(true);
							}
							if(aroundPointLocal.contains("购物")) {
								cb9.setChecked(true);
							}
							if(aroundPointLocal.contains("饭店")) {
								cb10.setChecked(true);
							}
							if(aroundPointLocal.contains("医院")) {
								cb11.setChecked(true);
							}
							initSex(StringUtils.toString(dataMap.get("contactSex")));
							initSee(StringUtils.toString(dataMap.get("showType")));
							etContactor.setText(StringUtils.toString(dataMap.get("contactName")));
							String source = StringUtils.toString(dataMap.get("source"));
							if(source.equals("个人")) {
								spSource.setSelection(0);
							}else if(source.equals("经纪人")) {
								spSource.setSelection(1);
							}
							etTel.setText(StringUtils.toString(dataMap.get("contactCell")));
							// Keeps the first 10 characters of endTime for the date button; submit
							// sends the button text as endtime.
							btnDate.setText(dataMap.get("endTime").toString().substring(0, 10));
						}else {
							showToast(StringUtils.toString(result.get("errorStr")));
						}
					}
				} catch (Exception e) {
					showToast("请求失败，请重新尝试！");
				}
			}
		};
		task.execute("");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
			
		case R.id.address:	
			showDialog();
			break;
			
		case R.id.photos:
			// Passes the current paths so the picker opens with them; the result comes back to
			// onActivityResult under PHOTOURLS.
			Intent intent = new Intent(PublishSecondaryActivity.this, PhotosActivity.class);
			if(photos!=null) {
				intent.putStringArrayListExtra("photo", photos);
			}
			startActivityForResult(intent, PHOTOURLS);
			break;
		case R.id.getcode:
			// A code is only requested for a non-empty phone that CheckCount.isMobileNO accepts.
			if ((etTel.getText() + "").length() <= 0 || !CheckCount.isMobileNO(etTel.getText() + "")) {
				showToast("请输入正确的手机号码");
				return;
			}
			getCheckCode();
			break;
			
		// Validates the fields in a fixed order and stops at the first failure with a toast,
		// focusing the field where one exists. Each field that passes is copied into paraMap; an
		// empty one has its key removed first so an earlier value does not stay. Spinner keys are
		// only checked for presence, because their listeners already wrote them. Nothing is sent
		// from here: doCheckCode verifies the SMS code, and only on success does doPublish run.
		case R.id.commmit:
			
			if(("" + etName.getText()).length() == 0) {
				paraMap.remove("title");
				showToast("请输入标题");
				etName.requestFocus();
				return;
			}
			paraMap.put("title", ""+etName.getText());
			
			if(("" + etVillage.getText()).length() == 0) {
				paraMap.remove("village");
				showToast("请输入小区名称");
				etVillage.requestFocus();
				return;
			}
			paraMap.put("village", ""+etVillage.getText());
			
			
			if(("" + etShi.getText()).length() == 0) {
				
				paraMap.remove("roomnumber");
				showToast("请输入室");
				etShi.requestFocus();
				return;
			}
			paraMap.put("roomnumber", ""+etShi.getText());
			
			
			if(("" + etTing.getText()).length() == 0) {
				
				paraMap.remove("livingnumber");
				showToast("请输入厅");
				etTing.requestFocus();
				return;
			}
			paraMap.put("livingnumber", ""+etTing.getText());
			
			
			if(("" + etWei.getText()).length() == 0) {
				
				paraMap.remove("toiletnumber");
				showToast("请输入卫");
				etWei.requestFocus();
				return;
			}
			paraMap.put("toiletnumber", ""+etWei.getText());
			
			if(("" + etArea.getText()).length() == 0) {
				
				paraMap.remove("square");
				showToast("请输入面积");
				etArea.requestFocus();
				return;
			}
			paraMap.put("square", ""+etArea.getText());
			
			if(("" + etRent.getText()).length() == 0) {
				
				paraMap.remove("lowestprice");
				showToast("请输入价格");
				etRent.requestFocus();
				return;
			}
			paraMap.put("lowestprice", ""+etRent.getText());
			
			if(("" + etDescription.getText()).length() == 0) {
				
				paraMap.remove("content");
				showToast("请输入描述");
				etDescription.requestFocus();
				return;
			}
			paraMap.put("content", ""+etDescription.getText());
			
			if(("" + etTheFloor.getText()).length() == 0) {
				
				paraMap.remove("floor");
				showToast("请输入楼层数");
				etTheFloor.requestFocus();
				return;
			}
			paraMap.put("floor", ""+etTheFloor.getText());
			
			if(("" + etFloors.getText()).length() == 0) {
				
				paraMap.remove("floortotal");
				showToast("请输入总楼层数");
				etFloors.requestFocus();
				return;
			}else {
				// Both floor fields are parsed as int and an equal total passes: current 6 with
				// total 6 is accepted, while total 5 against current 6 is refused.
				if(Integer.parseInt(""+etFloors.getText()) < Integer.parseInt(etTheFloor.getText()+"")) {
					showToast("总楼数需要大于当前楼数");
					etFloors.requestFocus();
					return;
				}
			}
			paraMap.put("floortotal", ""+etFloors.getText());
			
			// Both the button text and a point are needed, and the point exists only after the map
			// dialog is confirmed or a listing is loaded.
			if(("" + btnAddress.getText()).length() == 0 || editLatLng == null) {
				
				paraMap.remove("address");
				paraMap.remove("lngbaidu");
				paraMap.remove("latbaidu");
				showToast("请输入详细地址");
				return;
			}
			paraMap.put("address", ""+btnAddress.getText());
			// Keeps the first 9 characters of the coordinate text. For example, 116.40387412
			// becomes "116.40387". Text shorter than 9 characters is sent whole.
			String lng = editLatLng.longitude+"", lat = editLatLng.latitude+"";
			paraMap.put("lngbaidu", lng.length() > 9 ? lng.substring(0, 9) : lng);
			paraMap.put("latbaidu", lat.length() > 9 ? lat.substring(0, 9) : lat);
			
			
			if(("" + etContactor.getText()).length() == 0) {
				
				paraMap.remove("contactname");
				showToast("请输入联系人");
				etContactor.requestFocus();
				return;
			}
			paraMap.put("contactname", ""+etContactor.getText());
			
			if(("" + btnDate.getText()).length() == 0) {
				
				paraMap.remove("endtime");
				showToast("请输入截止日期");
				return;
			}
			paraMap.put("endtime", ""+btnDate.getText());
			
			if(("" + etTel.getText()).length() == 0) {
				
				paraMap.remove("contactcell");
				showToast("请输入联系人电话");
				return;
			}
			paraMap.put("contactcell", ""+etTel.getText());
			
			if(!paraMap.containsKey("diriection")) {
				showToast("请选择朝向");
				return;
			}
			if(!paraMap.containsKey("fittingstatu")) {
				showToast("请选择装修状况");
				return;
			}
			if(!paraMap.containsKey("source")) {
				showToast("请选择来源");
				return;
			}
			// The age is checked here but only copied into paraMap after the area check passes.
			if(StringUtils.isEmpty(txt_age.getText().toString())) {
				showToast("请填写房龄");
				return;
			}
			// area is written by the province listener and removed only by its onNothingSelected.
			if(!paraMap.containsKey("area")) {
				showToast("请选择区域");
				return;
			}
			paraMap.put("houseage", txt_age.getText().toString());
			// Each checked label is followed by a comma, so two checked boxes labelled A and B
			// give "A,B,". With none checked the key is removed so an earlier value is not sent.
			StringBuffer livepoint = new StringBuffer();
			if(cb1.isChecked()) {
				livepoint.append(cb1.getText() +",");
			}
			if(cb2.isChecked()) {
				livepoint.append(cb2.getText() +",");
			}
			if(cb3.isChecked()) {
				livepoint.append(cb3.getText() +",");
			}
			if(cb4.isChecked()) {
				livepoint.append(cb4.getText() +",");
			}
			if(livepoint.toString().length() > 0) {
				paraMap.put("livepoint", livepoint.toString());
			}else {
				paraMap.remove("livepoint");
			}
			
			StringBuffer aroundpoint = new StringBuffer();
			if(cb5.isChecked()) {
				aroundpoint.append(cb5.getText() +",");
			}
			if(cb6.isChecked()) {
				aroundpoint.append(cb6.getText() +",");
			}
			if(cb7.isChecked()) {
				aroundpoint.append(cb7.getText() +",");
			}
			if(cb8.isChecked()) {
				aroundpoint.append(cb8.getText() +",");
			}
			if(cb9.isChecked()) {
				aroundpoint.append(cb9.getText() +",");
			}
			if(cb10.isChecked()) {
				aroundpoint.append(cb10.getText() +",");
			}
			if(cb11.isChecked()) {
				aroundpoint.append(cb11.getText() +",");
			}
			if(aroundpoint.toString().length() > 0) {
				paraMap.put("aroundpoint", aroundpoint.toString());
			}else {
				paraMap.remove("aroundpoint");
			}
			// Submit needs one of the two boxes checked, even though initView already put showtype
			// "0" into paraMap.
			if(!allBox.isChecked() && !partBox.isChecked()) {
				showToast("请选择是否全体可见");
				return;
			}
			
			// 进行验证码校验
			doCheckCode();
			break;

		case R.id.enddate:
			// Resetting isShow lets the next onDateSet from this dialog be handled. The picker
			// opens on calendar's date, which is fixed when the activity is created.
			isShow = false;
			dialog = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) ,
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Today's year, month and day, taken once when the activity is constructed; the past-date
	 * check compares against this day, not the moment of picking.
	 */
	private Calendar calendar = Calendar.getInstance();
	private int mYear = calendar.get(Calendar.YEAR);
	private int mMonth = calendar.get(Calendar.MONTH);
	private int mDay = calendar.get(Calendar.DAY_OF_MONTH);
	/**
	 * Lets onDateSet act only on its first call after the dialog opens; onClick resets it each
	 * time the picker is shown.
	 */
	private boolean isShow = false;
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
			
			if(!isShow) {
				isShow = true;
				// Compares year, then month, then day, so only earlier days are refused and today
				// is allowed. The picker's month is zero-based, hence the +1 when writing: month
				// index 5, day 3 of year Y gives "Y-6-3", without zero padding.
				if(year < mYear) {
					showToast("截止日期不能小于当前时间");
				}else if(year == mYear && (month) < mMonth) {
					showToast("截止日期不能小于当前时间");
				}else if(year == mYear && (month) == mMonth && dayOfMonth < mDay) {
					showToast("截止日期不能小于当前时间");
				}else {
					btnDate.setText(year+"-"+(month+1)+"-"+dayOfMonth);
				}
			}
		}
	};
	
	DatePickerDialog dialog;
	/**
	 * Opens a dialog with a search field, a map and confirm and cancel buttons. Taps and searches
	 * only move latLng; confirm copies the field text to btnAddress and latLng to editLatLng, and
	 * cancel just dismisses.
	 */
	private void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(PublishSecondaryActivity.this);

		View view = LayoutInflater.from(PublishSecondaryActivity.this).inflate(R.layout.pop_mapview, null);
		
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		editText = (EditText) view.findViewById(R.id.edit);
		// Prefills the address and marker from the last fix when its address is present and not
		// the text "null". latLng takes that point; editLatLng only on confirm.
		if(mLocationClient != null && mLocationClient.getLastKnownLocation()!=null && (mLocationClient.getLastKnownLocation().getAddress()!=null && !mLocationClient.getLastKnownLocation().getAddress().equals("null"))) {
			editText.setText(mLocationClient.getLastKnownLocation().getAddress().address+"");
			latLng = new LatLng(mLocationClient.getLastKnownLocation().getLatitude(), mLocationClient.getLastKnownLocation().getLongitude());
		}
		btnClick = (Button) view.findViewById(R.id.check);

		// 百度地图处理
		btnClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty field only shows a toast; otherwise the address is geocoded with an
				// empty city, and the answer arrives in onGetGeoCodeResult.
				if (StringUtils.isEmpty(editText.getText().toString())) {
					UIHelper.toast(PublishSecondaryActivity.this, "请输入要查询位置的地址！");
				}else {
					mSearch.geocode(new GeoCodeOption().city("").address(editText.getText() + ""));
				}
			}
		});
		
		MapView mapView = (MapView) view.findViewById(R.id.map);
		mBaiduMap = mapView.getMap();
		// A tap on open map or on a POI moves the marker to that point. The POI handler returns
		// false.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				changeMarker(mapPoi.getPosition());
				return false;
			}
			
			@Override
			public void onMapClick(LatLng point) {
				changeMarker(point);
			}
		});
		// 当前位置
		if(editLatLng != null) {
			changeMarker(editLatLng);
		}
		
		btnOK = (Button)view.findViewById(R.id.sure);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// editLatLng takes latLng as it stands; if nothing has set it yet it is null, and
				// submit then stops with the address toast.
				btnAddress.setText(editText.getText());
				editLatLng = latLng;
				dialog.dismiss();
				
			}
		});
		btnChannel = (Button)view.findViewById(R.id.channel);
		btnChannel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}


	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
		}else {
			changeMarker(result.getLocation());
		}
	}
	
	private void changeMarker(LatLng point) {
		
		// Only latLng follows every click or search; confirm copies it to editLatLng, so a
		// cancelled dialog leaves the submitted point as it was.
		latLng = new LatLng(point.latitude, point.longitude);
		
		// 定位当前位置
		MyLocationData locData;
		// Uses the my-location layer as the marker, with a fixed direction of 100, at the chosen
		// point.
		locData = new MyLocationData.Builder()
			.direction(100).latitude(latLng.latitude).longitude(latLng.longitude).build();

		mBaiduMap.setMyLocationData(locData);
		
		TextView textView = new TextView(getApplicationContext());
		// 为文本框设置背景
		textView.setBackgroundResource(R.drawable.loction_address_bg);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 5, 5, 5);
		textView.setLayoutParams(params);
		
		LatLng ll = new LatLng(Double.valueOf(latLng
				.latitude), Double.valueOf(latLng
				.longitude));

		// Centres the map on the point at zoom 17 and anchors an info window there, built from a
		// TextView with no text and offset 0.
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(ll).zoom(17).build();
		
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);

		mBaiduMap.setMapStatus(mMapStatusUpdate);

		InfoWindow mInfoWindow = new InfoWindow(textView, ll, 0);

		mBaiduMap.showInfoWindow(mInfoWindow);
		
		Log.d("TTLog", "距离---->" + point);
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		
	}

	/**
	 * 对验证码进行校验
	 */
	private void doCheckCode() {

		// An empty code stops here. The submit button is disabled while the request runs and
		// re-enabled in onPostExecute whatever the outcome, so a second submit cannot overlap it.
		if(("" + etCode.getText()).length() == 0) {
			
			showToast("请输入验证码");
			return;
		}
		btnSure.setEnabled(false);
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
				
			};
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String,Object> map = new HashMap<String,Object>();
				
				map.put("r", "system/checkverifycode");
				map.put("telephone", "" + etTel.getText());
				map.put("verifycode", "" + etCode.getText());
				
				list.add(map);
				
				Map<String,Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				btnSure.setEnabled(true);
				if(result == null) {
					showToast("网络异常");
				}else {
					if("0".equals(""+result.get("errorCode"))) {
						
						// Writes the current phone into contactcell again just before publishing.
						paraMap.put("contactcell", "" + etTel.getText());
						// 校验成功，则执行发布
						doPublish();
					}else {
						showToast(""+result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}
	
	/**
	 * 发送验证码
	 */
	private void getCheckCode() {

		// Posts system/sendverifycode with the phone and only reports the outcome in a toast; each
		// tap that passes the phone check sends a new request.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();

			};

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
	 * 发布二手房
	 */
	private void doPublish() {

		// Adds the route to paraMap itself: ershoufang/update plus the id when id is not null,
		// otherwise ershoufang/add. The whole map then goes as one item, and these keys remain in
		// paraMap afterwards.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
				
			};
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				if(id != null) {	
					paraMap.put("r", "ershoufang/update");
					paraMap.put("id", id);
				}else {
					paraMap.put("r", "ershoufang/add");
				}
				list.add(paraMap);
				Log.d("TTLog", "list----->"+list);
				Map<String,Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}
			
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if(result == null) {
					showToast("网络异常");
				}else {
					if("0".equals(""+result.get("errorCode"))) {
						
						// 提示成功
						AlertDialog.Builder builder = new AlertDialog.Builder(PublishSecondaryActivity.this);
						// The success dialog's message depends on whether the listing was edited
						// or added; its button finishes the activity.
						if(id != null) {
							builder.setMessage("恭喜您修改成功！");
						}else {
							builder.setMessage("恭喜您发布成功,请到个人中心查看发布记录");
						}
						builder.setTitle("温馨提示");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.create().show();
					}else {
						showToast(""+result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only PHOTOURLS with RESULT_OK is handled. An empty or missing list clears the thumbnail
		// and the photos key; otherwise the paths are joined with a comma after each, so a and b
		// give "a,b,", and the first one is shown.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case PHOTOURLS:
			if(resultCode == RESULT_OK) {
				ArrayList<String> urls = data.getExtras().getStringArrayList("urls");
				if(urls == null || urls.size() == 0) {
					btnPhotos.setImageBitmap(null);
					paraMap.remove("photos");
					photos = urls;
					return;
				}
				StringBuffer url = new StringBuffer();;
				for(String string : urls) {
					url.append(string + ",");
				}
				photos = urls;
				btnPhotos.setTag(urls.get(0));
				loader.DisplayImage(urls.get(0), this, btnPhotos, 1);
				paraMap.put("photos", url.toString());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Checking one sex box unchecks the other, and checking one visibility box unchecks the
		// other. Both blocks run for every box, whichever box changed; contactsex falls back to
		// "0" only while neither sex box is checked.
		if(isChecked && buttonView == manBox) {
			paraMap.put("contactsex", "1");
			// The nested setChecked(false) calls back into this method with isChecked false; that
			// call only reaches the fallback branch, which changes nothing because the box just
			// checked stays checked.
			womanBox.setChecked(false);
		}else if(isChecked && buttonView == womanBox) {
			paraMap.put("contactsex", "2");
			manBox.setChecked(false);
		}else if(!manBox.isChecked() && !womanBox.isChecked()) {
			paraMap.put("contactsex", "0");
		}
		
		// Unchecking a visibility box leaves showtype unchanged, so with both unchecked the last
		// value remains; submit catches that case by reading the boxes themselves.
		if(isChecked && buttonView == allBox) {
			paraMap.put("showtype", "0");
			partBox.setChecked(false);
		}else if(isChecked && buttonView == partBox) {
			paraMap.put("showtype", "1");
			allBox.setChecked(false);
		}
	}
}
