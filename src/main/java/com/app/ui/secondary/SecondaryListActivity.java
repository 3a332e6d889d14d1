/*
 * Shows a paged list of second-hand house listings fetched from the server, and lets the user
 * narrow it with filter popups opened from a row of radio tabs. Filter handlers write keys into
 * the shared paraMap and then call initData(false), which adds paging and title keys to the same
 * map and reloads page 1; pulling up calls initData(true) to append the following page. The area
 * tab builds three chained spinners from the local tbl_area table. The publish button checks
 * login, fetches a reward setting and shows a notice dialog before opening the publish screen.
 * Dismiss listeners set the popup fields back to null, and the checks that open or reuse a popup
 * rely on that.
 */
package com.app.ui.secondary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.app.adapter.SecondaryListAdapter;
import com.app.adapter.TypeAdapter;
import com.app.constant.Constant;
import com.app.ui.user.LoginActivity;
import com.app.utils.Db;
import com.app.utils.DisplayUtil;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二手房出售列表
 */
@SuppressLint("SetJavaScriptEnabled")
public class SecondaryListActivity  extends BaseActivity implements
				View.OnClickListener, RadioGroup.OnCheckedChangeListener,
				AdapterView.OnItemClickListener {

	/**
	 * 控件
	 */
	private ImageButton btnBack;
	private EditText etTitle;
	private ImageButton btnSearch;
	private RadioButton btnArea;
	private RadioButton btnType;
	private RadioButton btnPrice;
	private TextView tvCount;
	/**
	 * Pull-to-refresh list in BOTH mode: pulling the header reloads page 1, and pulling the footer
	 * loads the next page.
	 */
	private PullToRefreshListView listView;
	private SecondaryListAdapter adapter;
	private RadioGroup group;
	private PopupWindow mPopupWindow;
	private TypeAdapter typeAdapter;
	private SecondPriceAdapter priceAdapter;
	private MoreAdapter moreAdapter;
	private Button btnPublish;
	
	/**
	 * 对话框
	 */
	private CustomProgressDialog dg;
	/**
	 * Holds the notice request started by showPopWindow; onStop cancels it.
	 */
	private AsyncTask<String,String,Map<String, Object>> mTask;
	private PopupWindow pop;
	/**
	 * Mark values passed to initPopuptWindow and initPop to pick which option list and click
	 * handler a popup gets.
	 */
	private final int TYPES = 1;
	private final int PRICES = 2;
	private final int MORES = 3;
	private final int SORTS = 4;
	private final int DIRECTIONS = 5;
	private final int DECORATIONS = 7;
	private final int SQUARES = 8;
	private final int SOURCE = 9;
	private final int CHARACTERISTIC = 10;
	private final int HOUSEAGE = 11;
	/**
	 * The index doubles as the room count: picking position 3 ("三居") sends roomnumber=3.
	 */
	private String[] apartments = new String[]{"不限","一居","两居","三居","四居","五居","五居以上"};
	/**
	 * Display labels for the price popup; the click handler maps each index to yuan bounds itself
	 * rather than parsing these strings.
	 */
	private String[] prices = new String[]{"不限","10","10-20","20-30","30-40","40-50","50-80","80-100","100"};
	/**
	 * Labels of the more menu. initPop overwrites a slot with the chosen option so the menu shows
	 * the current choice, and puts back a default label when "不限" is picked.
	 */
	private String[] mores = new String[]{"排序","朝向","装修状况","面积","来源","特色","房龄"};
	private String[] sorts = new String[]{"默认排序","发布时间","总价由高到低","总价由低到高","面积由大到小","面积由小到大"};
	private String [] diriection = new String[]{"不限","东","南","西","北","东南","西南","东北","西北"};
	private String [] areas = new String[]{"不限","50平米以下","50-70平米","70-90平米","90-110平米","110-130平米","130-150平米","150-200平米","200-300平米","300平米以上"};
	private String [] decorations = new String[]{"不限","毛坯","简单装修","中等装修","精装修","豪华装修"};
	private String [] source = new String[]{"不限","个人","经纪人"};
	private String [] characteristics = new String[]{"不限", "急售", "南北通透", "学区房", "黄金楼层", "拎包入住", "精装修", "带车库", "房产证过5年"};
	private String [] houseage = new String[]{"不限", "2年以下", "2-5年", "5-10年", "10年以上"};
	private String tipsGold = null;
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	private String[] provinces;
	private String[] citys;
	private String[] districts;
	/** The area the popup's spinners show; it becomes the "area" filter only on 确定. */
	private String selectedAredID;
	/**
	 * Request parameters shared by every request in this class. Filter handlers add or remove
	 * filter keys, initData writes r, title, size and page, and showPopWindow writes r and its own
	 * setting key, so a later list request sends whatever keys are still present.
	 */
	private Map<String, Object> paraMap = new HashMap<String, Object>();
	private String title;
	private Intent resultIntent;
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Last page number loaded successfully; it is 1 after a fresh load and rises only when an
	 * append succeeds.
	 */
	int page;
	/**
	 * Reads the optional "title" extra as the first search text, which initView puts in the search
	 * box, then starts the first fresh load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secondary_activity);
		resultIntent = getIntent();
		if(resultIntent!=null){
			title = resultIntent.getStringExtra("title");
		}
		dg = new CustomProgressDialog(this);
		initView();
		initData(false);
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		etTitle = (EditText)findViewById(R.id.tv_title);
		etTitle.setText(title);
		btnSearch = (ImageButton) findViewById(R.id.search);
		btnSearch.setOnClickListener(this);
		btnArea = (RadioButton) findViewById(R.id.area);
		btnType = (RadioButton) findViewById(R.id.type);
		btnPrice = (RadioButton) findViewById(R.id.price);
		tvCount = (TextView) findViewById(R.id.count);
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new SecondaryListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A shown header means the user pulled down, so the list restarts from page 1;
				// otherwise the footer was pulled and the next page is appended.
				if(refreshView.isHeaderShown()){
				    initData(false);
				}else{
					initData(true);
				}
			}
		});
	
		// Checking a tab opens its filter popup in onCheckedChanged; the dismiss listeners uncheck
		// the group again.
		group = (RadioGroup) findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);
		
		btnPublish = (Button) findViewById(R.id.btn_right);
		btnPublish.setOnClickListener(this);
	}

	/**
	 * Loads one page of 10 listings. With more=false it requests page 1 with a total count and
	 * replaces the list; with more=true it requests page+1 and appends. Example: page is 3, a
	 * footer pull requests page 4, and page becomes 4 only if that reply succeeds, so after a
	 * failure the next pull asks for page 4 again.
	 */
	private void initData(final boolean more) {
		int pageNo = 1;
		if(more){
			pageNo = page+1;
		}
		// Copied to a final local so the task sends and records the same page even if page changes
		// before the reply arrives.
		final int requestPage = pageNo;
		// The search text is read on the UI thread when the request is created, not inside
		// doInBackground.
		final String title = etTitle.getText().toString();
		task=new AsyncTask<String, String, Map<String, Object>>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Appends run under the footer spinner, so the blocking progress dialog is
					// shown only for fresh loads.
					if(!more){
					    dg.startProgressDialog();
					}
				}

				@Override
				protected Map<String, Object> doInBackground(String... para) {
					List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
					// Routes the call to the listing endpoint; any filter keys already in paraMap
					// are sent along with it.
					paraMap.put("r", "ershoufang/list");
					paraMap.put("title", title);
					paraMap.put("size", "10");
					paraMap.put("page", requestPage);
					// Asks the server for the total count in extraInfo, which onPostExecute reads
					// only on fresh loads.
					if(!more){
						paraMap.put("iscountall", "1");
					}
					list.add(paraMap);
					// The map goes to JsonUtils.getMapForUrl inside a one-element list; a null
					// result is treated below as a network failure.
					Map<String, Object> result = JsonUtils
							.getMapForUrl(Constant.BASEURL, list, 1);
					return result;
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					super.onPostExecute(result);
					dg.stopProgressDialog();
					try {
						if (result == null) {
							showToast("网络异常");
						} else if ("0".equals(result.get("errorCode")+"")) {
							if(!more){
								Map<String,Object> dataMap = (Map<String,Object>)result.get("extraInfo");
								tvCount.setText("共有二手房房源"+dataMap.get("countRow")+"个");
							}
							List<Map<String, Object>> dataList = (List<Map<String, Object>>) result.get("results");
							// Only a successful reply updates page, which keeps it in step with
							// what the adapter holds.
							if(more){
								adapter.addData(dataList);
								page = requestPage;
							}else{
								adapter.setData(dataList);
								page = 1;
							}
						} else {
							showToast(result.get("errorStr")+"");
						}
					} catch (Exception e) {
					}finally{
						// Runs on success and failure alike so the pull indicator stops; a fresh
						// load also scrolls back to the first row. Exceptions thrown while reading
						// the reply are caught and dropped above.
						if(!more){
						 	listView.getRefreshableView().smoothScrollToPosition(0);
						}
						listView.onRefreshComplete();
					}
				}

			};
		task.execute("");
	}

	/**
	 * Back closes the screen, and search reloads page 1 with the typed title. Publish opens the
	 * login screen first when no login info is stored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.btn_right:
			if(UserInfoUtils.getLoginInfo(this)==null){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
				showPopWindow();
			}
			break;
		case R.id.search:
			initData(false);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 弹出二手房通告...
	 */
	private void showPopWindow(){
		// Fetches the publish reward setting, then shows a notice dialog whose confirm button
		// opens PublishSecondaryActivity.
		dg.startProgressDialog();
		
		mTask = new AsyncTask<String,String,Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... para) {
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
				paraMap.put("r", "setting/detail");
				// TAG_TIPS names the setting to read; onStop also uses it as the log tag.
				paraMap.put(TAG_TIPS, "发布二手房");
				list.add(paraMap);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else if ("0".equals(result.get("errorCode")+"")) {
					// results is cast to String and shown as the number of gold coins awarded for
					// publishing.
					String mtips = (String) result.get("results");
					//弹出提示信息金币奖励,,调到发布二手房
					AlertDialog.Builder builder = new AlertDialog.Builder(SecondaryListActivity.this);
					final AlertDialog alertDialog = builder.create();
					View view = LayoutInflater.from(SecondaryListActivity.this).inflate(R.layout.house_notice, null);
					TextView tvmtips = (TextView) view.findViewById(R.id.mtips);
					tvmtips.setText("您发布此条信息将获得"+mtips+"金币奖励\n请勿重复发布同一房源信息，如有发现后果自负");
					WebView webView = (WebView) view.findViewById(R.id.webview);
					// 启用JavaScript
					webView.getSettings().setJavaScriptEnabled(true);
					webView.loadUrl("http://admin.example/appView/houseDisclaimer.php");
					
					Button btnSure = (Button) view.findViewById(R.id.sure);
					btnSure.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
							// The dialog is dismissed before the publish screen starts, so it is
							// gone when the user comes back to this screen.
							startActivity(new Intent(SecondaryListActivity.this,PublishSecondaryActivity.class));
						}
					});
					alertDialog.setView(view);
					alertDialog.show();
				} else {
					showToast(result.get("errorStr")+"");
				}
				listView.onRefreshComplete();
			}

		};
		mTask.execute("");
	}

	/**
	 * Each tab check opens its popup below the checked button. checkedId -1 comes from
	 * group.check(-1) in a dismiss listener and only closes a popup that is still open.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		@SuppressWarnings("deprecation")
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		switch (checkedId) {
		case -1:
			if (null != mPopupWindow) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.type:
			getPopupWindowInstance(TYPES);
			mPopupWindow.showAsDropDown(findViewById(checkedId), -quarterWidth / 4, 0);
			break;
		case R.id.more:
			getPopupWindowInstance(MORES);
			mPopupWindow.showAsDropDown(findViewById(checkedId));
			break;
		case R.id.price:
			getPopupWindowInstance(PRICES);
			mPopupWindow.showAsDropDown(findViewById(checkedId), -quarterWidth / 4, 0);
			break;
		case R.id.area:
			//展示区域的popWindow
			View contentView = LayoutInflater.from(this).inflate(R.layout.area_pop,null);//界面加载布局
			spProvience=(Spinner)contentView.findViewById(R.id.provience);
			// Fills the province spinner; its selection listener cascades into changeCity and then
			// changeDistrict.
			initProvience(SecondaryListActivity.this);
			
			spCity=(Spinner)contentView.findViewById(R.id.city);
			
			spdistrict=(Spinner)contentView.findViewById(R.id.district);
			
			TextView tvCannel=(TextView)contentView.findViewById(R.id.cannel);//取消的地方
			tvCannel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//隐藏popWindow
					if(mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
					}
					
				}
			});
			
			TextView tvSure=(TextView)contentView.findViewById(R.id.sure);//确定的地方
			tvSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//如果包含area,先获取到对应的areaName然后在放入btnArea的背后
					// The spinners only hold their choice in selectedAredID; it becomes the
					// area filter here.
					if(selectedAredID != null){
						// The spinner choice takes effect only here. When selectedAredID is null
						// nothing is applied and the list is not reloaded; the popup just closes.
						if("0".equals(selectedAredID)){
							paraMap.remove("area");
							btnArea.setText("区域");
						}else{
							paraMap.put("area", selectedAredID);
							// The tab label shows the name stored for the chosen ID, for example a
							// city name when a city was picked.
							Map<String, Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?", selectedAredID);
							btnArea.setText(areaMap.get("areaName")+"");
						}
						initData(false);

                    }
					
					//隐藏弹出区域选择框
					mPopupWindow.dismiss();
				}
			});
			
			
			// Full screen width and 100 dp tall, converted to pixels by DisplayUtil.dip2px.
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(this, 100));
	
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Clearing the check makes a later tap on the same tab a real change, so
					// onCheckedChanged fires and the popup can open again.
					group.check(-1);
					mPopupWindow = null;
				}
			});
			mPopupWindow.showAsDropDown(findViewById(checkedId), 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化省的spinner
	 */
	private void initProvience(Context context) {
		  // Rows with areaID below 100 are taken as provinces. The spinner gets "全国" at index 0,
		  // so list row i sits at spinner position i+1.
		  final List<Map<String,Object>> proList = Db.select("select * from tbl_area where areaID < 100");
		  provinces = new String[proList.size()+1];
		  provinces[0]="全国";
		  for (int i = 0; i <proList.size(); i++){
			  provinces[i+1]=proList.get(i).get("areaName")+"";
		}
		  
		ArrayAdapter<String> provinceAdapter=new ArrayAdapter<String>(context,
					R.layout.online_user_list_item, R.id.online_user_list_item_textview,provinces);
			spProvience.setAdapter(provinceAdapter);

			// 设置事件监听 选中时显示对应的城市
			spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (position==0){
						// "0" marks a nationwide choice. On confirm it removes the area from
						// paraMap instead of being sent as a filter.
						selectedAredID = "0";
						changeCity(null);
					}else{
					// Subtracting one skips the leading "全国" entry.
					selectedAredID = proList.get(position-1).get("areaID")+"";
					changeCity(proList.get(position-1));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With nothing selected, 确定 applies no area change.
					selectedAredID = null;
				}
			});
	}
	private List<Map<String,Object>> cityList;
	/**
	 * 当选择某一省份后改变城市下拉框的内容
	 * @param map
	 */
	protected void changeCity(final Map<String, Object> map) {
		// The query takes rows whose areaID lies strictly between ID*100 and (ID+1)*100. Example:
		// province 12 gives IDs 1201 to 1299, and city 1205 gives 120501 to 120599 in
		// changeDistrict.
		if(map!=null){
			cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(map.get("areaID")+"")+1)*100,Integer.parseInt(map.get("areaID")+"")*100);
			if(cityList==null){
				cityList=new ArrayList<Map<String,Object>>();
			}
		}else{
			// With no province chosen the city spinner holds only "全部".
			cityList=new ArrayList<Map<String,Object>>();
		}
		
		// Index 0 is "全部", so cityList row i sits at spinner position i+1.
		citys = new String[cityList.size() + 1];
		citys[0] = "全部";
		for (int i = 0; i < cityList.size(); i++) {
			citys[i + 1] = cityList.get(i).get("areaName") + "";
		}
			ArrayAdapter<String> cityAdapter=new ArrayAdapter<String>(SecondaryListActivity.this,
					R.layout.online_user_list_item, R.id.online_user_list_item_textview,citys);
			spCity.setAdapter(cityAdapter);
			
			//设置事件监听
			spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					   if(position==0){
						   if(map!=null){
							   // "全部" at city level sets the area back to the province's own ID,
							   // so the filter covers the whole province. With no province chosen,
							   // selectedAredID keeps the "0" written by the province spinner.
							   selectedAredID = map.get("areaID")+"";
						   }
						   changeDistrict(null);
					   }else{
							// Picking a city narrows the area to that city and rebuilds the
							// district spinner from it.
							selectedAredID = cityList.get(position-1).get("areaID")+"";
							changeDistrict(cityList.get(position-1));
					   }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
    }
	
	private List<Map<String,Object>> districtList;
	/**
	 * 当选择某一具体城市
	 * @param map
	 */
	protected void changeDistrict(final Map<String, Object> map) {
		if(map!=null){
			// The same range query one level down: from city ID*100 to (ID+1)*100, both ends
			// excluded.
			districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?", (Integer.parseInt(map.get("areaID")+"")+1)*100,Integer.parseInt(map.get("areaID")+"")*100);
			if(districtList==null){
				districtList=new ArrayList<Map<String,Object>>();
			}
		}else{
			districtList=new ArrayList<Map<String,Object>>();
		}
		
		districts = new String[districtList.size() + 1];
		districts[0] = "全部";
		for (int i = 0; i < districtList.size(); i++) {
			districts[i + 1] = districtList.get(i).get("areaName") + "";
		}
			ArrayAdapter<String> districtAdapter=new ArrayAdapter<String>(SecondaryListActivity.this,
					R.layout.online_user_list_item, R.id.online_user_list_item_textview,districts);
			spdistrict.setAdapter(districtAdapter);
			//设置事件
			spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				    if (position == 0) {
						if(map!=null){
							// "全部" at district level falls back to the city's own ID; with no city
							// chosen the earlier value stays.
							selectedAredID = map.get("areaID")+"";
						}
					}else{
						selectedAredID = districtList.get(position-1).get("areaID")+"";
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
	}

	/**
	 * If a popup exists it is dismissed and its listener nulls the field; otherwise a new one is
	 * built for mark.
	 */
	private void getPopupWindowInstance(int mark) {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow(mark);
		}
	}

	/**
	 * Builds the narrow option popup for the type, price or more tab. For type and price, the
	 * click handler writes paraMap, updates the tab label, closes the popup and reloads page 1.
	 */
	@SuppressWarnings("deprecation")
	private void initPopuptWindow(int mark) {
		@SuppressWarnings("deprecation")
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popup_choose, null);
		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);
		if(mark == TYPES){
			typeAdapter = new TypeAdapter(this);
			listView.setAdapter(typeAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is "不限", which drops the filter and restores the tab's default
					// label.
					if(position==0){
						paraMap.remove("roomnumber");
						btnType.setText("户型");
					}else{
						paraMap.put("roomnumber", position);
						btnType.setText(apartments[position]);
					}
					mPopupWindow.dismiss();
					 initData(false);
				}
			});
			typeAdapter.setData(apartments);
		}else if(mark == PRICES){
			priceAdapter = new SecondPriceAdapter(this);
			listView.setAdapter(priceAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Prices are sent in yuan, while the labels count in units of 10,000 yuan.
					// Example: position 3 sends lowestpricebeg=200000 and lowestpriceend=300000.
					if (position == 0) {
						btnPrice.setText("总价");
						paraMap.remove("lowestpricebeg");
						paraMap.remove("lowestpriceend");
					}else if(position==1){
						paraMap.put("lowestpriceend", "100000");
						paraMap.remove("lowestpricebeg");
						btnPrice.setText("10万元一下/套");
					}else if(position==2){
						paraMap.put("lowestpricebeg", "100000");
						paraMap.put("lowestpriceend", "200000");
						btnPrice.setText("10-20万元/套");
					}else if(position==3){
						paraMap.put("lowestpricebeg", "200000");
						paraMap.put("lowestpriceend", "300000");
						btnPrice.setText("20-30万元/套");
					}else if(position==4){
						paraMap.put("lowestpricebeg", "300000");
						paraMap.put("lowestpriceend", "400000");
						btnPrice.setText("30-40万元/套");
					}else if(position==5){
						paraMap.put("lowestpricebeg", "400000");
						paraMap.put("lowestpriceend", "500000");
						btnPrice.setText("40-50万元/套");
					}else if(position>=6&&position<7){
						paraMap.put("lowestpricebeg", "500000");
						paraMap.put("lowestpriceend", "800000");
						btnPrice.setText("50-80万元/套");
					}else if(position==7){
						paraMap.put("lowestpricebeg", "800000");
						paraMap.put("lowestpriceend", "1000000");
						btnPrice.setText("80-100万元/套");
					}else{
						paraMap.put("lowestpricebeg", "1000000");
						paraMap.remove("lowestpriceend");
						btnPrice.setText("100万元以上/套");
					}
					mPopupWindow.dismiss();
				    initData(false);
				}
			});
			priceAdapter.setData(prices);
		}else if(mark == MORES){
			moreAdapter = new MoreAdapter(this);
			listView.setAdapter(moreAdapter);
			moreAdapter.setData(mores);
			// Clicks on the more list go to this activity's onItemClick, which opens a
			// second-level popup.
			listView.setOnItemClickListener(this);
		}
		@SuppressWarnings("deprecation")
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		// quarterWidth is already a quarter of the screen, so the popup is 3/8 of the screen
		// width. On a 1080 px screen that is 270 / 2 + 270 = 405 px.
		mPopupWindow = new PopupWindow(popupWindow, quarterWidth / 2 + quarterWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT,true);

		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// A background drawable lets outside touches dismiss a PopupWindow on older platform
		// versions; the transparent color keeps the layout's own look.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				 group.check(-1);
				 mPopupWindow = null;
			}
		});
	}

	/**
	 * Maps the tapped more-menu row (0 to 6) to its sub-menu mark and shows that sub-popup to the
	 * left of the row. When a sub-popup already exists it is shown again without being rebuilt.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		if(pop == null){
			if(position==0){
				getPopInstance(SORTS);
			}else if(position==1){
				getPopInstance(DIRECTIONS);
			}else if(position==2){
				getPopInstance(DECORATIONS);
			}else if(position==3){
				getPopInstance(SQUARES);
			}else if(position==4){
				getPopInstance(SOURCE);
			}else if(position==5){
				getPopInstance(CHARACTERISTIC);
			}else if(position==6){
				getPopInstance(HOUSEAGE);
			}
		}
		 // x is the row's left edge minus the popup width, so the sub-popup opens beside the
		 // narrow more menu. R.id.price only serves as the parent view that showAtLocation needs.
		 int[] location = new int[2] ;   
		 view.getLocationOnScreen(location);
		 if(pop!=null){
			 pop.showAtLocation((View) findViewById(R.id.price), Gravity.NO_GRAVITY, location[0]-pop.getWidth(), location[1]);
		 }
	}
	private  void getPopInstance(int mark) {
		if (null != pop) {
			pop.dismiss();
		} else {
			initPop(mark);
		}
	}

	/**
	 * Builds the second-level popup for one more-menu entry. mark is captured so a single click
	 * handler knows which filter to write, and the popup replaces the typeAdapter field that the
	 * type popup also uses.
	 */
	@SuppressWarnings("deprecation")
	private void initPop(final int mark) {
		@SuppressWarnings("deprecation")
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popup_choose, null);
		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);
		typeAdapter = new TypeAdapter(this);
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    switch(mark){
			     case SORTS:
			    	 // Sort order is sent as the option index; for example, position 2 ("总价由高到低")
			    	 // sends order=2.
			    	 if (position == 0) {
							paraMap.remove("order");
			    		    mores[0] = "默认排序";
						} else {
							paraMap.put("order", position);
			    		    mores[0] = sorts[position] + "";;
					    }
			    	 break;
			     case DIRECTIONS:
			    	 if (position == 0) {
							paraMap.remove("diriection");
			    		    mores[1] = "朝向";
						} else {
							// The direction, decoration, source and characteristic filters send
							// the option text itself, not its index.
							paraMap.put("diriection", diriection[position]);
			    		    mores[1] = diriection[position] + "";;
					    }
			    	 break;
			     case DECORATIONS:
			    	 if (position == 0) {
						paraMap.remove("fittingstatu");
			    		mores[2] = "装修状况";
			    	 } else {
			    		 paraMap.put("fittingstatu", decorations[position]);
			    		 mores[2] = decorations[position] + "";;
			    	 }
			    	 break;
			     case SQUARES:
			    	 if (position == 0) {
			    		paraMap.remove("squarebeg");
			    		paraMap.remove("squareend");
			    		mores[3] = "面积";
			    		// Leaves early so the label stays "面积" instead of becoming areas[0].
			    		break;
			    	 } else if (position == 1) {
			    		 paraMap.put("squareend", "50");
			    		 paraMap.remove("squarebeg");
			    	 } else if (position == 2) {
						 paraMap.put("squarebeg", "50");
			    		 paraMap.put("squareend", "70");
			    	 } else if (position == 3) {
						 paraMap.put("squarebeg", "70");
			    		 paraMap.put("squareend", "90");
			    	 } else if (position == 4) {
						 paraMap.put("squarebeg", "90");
			    		 paraMap.put("squareend", "110");
			    	 } else if (position == 5) {
						 paraMap.put("squarebeg", "110");
			    		 paraMap.put("squareend", "130");
			    	 } else if (position == 6) {
						 paraMap.put("squarebeg", "130");
			    		 paraMap.put("squareend", "150");
			    	 } else if (position == 7) {
						 paraMap.put("squarebeg", "150");
			    		 paraMap.put("squareend", "200");
			    	 }else if (position == 8) {
						 paraMap.put("squarebeg", "200");
			    		 paraMap.put("squareend", "300");
			    	 } else if (position == 9) {
						 paraMap.put("squarebeg", "300");
			    		 paraMap.remove("squareend");
			    	 }
			    	 // Example: position 3 sends squarebeg=70 and squareend=90 and labels the slot
			    	 // "70-90平米".
			    	 mores[3] = areas[position];
			    	 break;
			     case SOURCE:
			    	 if (position == 0) {
							paraMap.remove("source");
							 mores[4] = "来源";
						} else {
							 paraMap.put("source", source[position]);
							 mores[4] = source[position] + "";;
					   }
			    	 break;
			     case CHARACTERISTIC:
			    	 if (position == 0) {
							paraMap.remove("characteristic");
							 mores[5] = "特色";
						} else {
							paraMap.put("characteristic", characteristics[position]);
							 mores[5] = characteristics[position] + "";;
								
					  }
			    	 break;
			     case HOUSEAGE:
			    	 if (position == 0) {
							paraMap.remove("houseage");
							 mores[6] = "房龄";
						} else {
							// House age is sent as the option index, from 1 for "2年以下" to 4 for
							// "10年以上".
							paraMap.put("houseage", position);
							 mores[6] = houseage[position] + "";;
					  }
			    	 break;
			    }
				
				// moreAdapter shows the mores array, so this redraws the first-level menu with the
				// new label.
				moreAdapter.notifyDataSetChanged();
				pop.dismiss();
			    initData(false);
			}
		});
		switch (mark) {
		case SORTS:
			typeAdapter.setData(sorts);
			break;
		case DIRECTIONS:
			typeAdapter.setData(diriection);
			break;
		case DECORATIONS:
			typeAdapter.setData(decorations);
			break;
		case SQUARES:
			typeAdapter.setData(areas);
			break;
		case SOURCE:
			typeAdapter.setData(source);
			break;
		case CHARACTERISTIC:
			typeAdapter.setData(characteristics);
			break;
		case HOUSEAGE:
			typeAdapter.setData(houseage);
			break;
		}

		@SuppressWarnings("deprecation")
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		// Same 3/8-of-screen width as the first-level popup; focus is set on the next line, not
		// through the constructor.
		pop = new PopupWindow(popupWindow, quarterWidth / 2 + quarterWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.update();
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		pop.setBackgroundDrawable(dw);
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Nulling pop lets onItemClick build a fresh sub-popup next time.
				pop = null;
			}
		});
	}

	/**
	 * Cancels only the notice request held in mTask. The catch also handles mTask still being null
	 * when no notice was requested.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			mTask.cancel(true);
		} catch (Exception e) {
			Log.e(TAG_TIPS, e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Used both as the setting-name key in the notice request and as the log tag.
	 */
	private static final String TAG_TIPS = "settingname";

}
