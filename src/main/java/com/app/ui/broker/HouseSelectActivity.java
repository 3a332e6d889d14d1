/*
 * Shows buildings from the server page by page in a pull-to-refresh list, filtered by an area
 * picked in a popup, and returns the chosen building and house type to the caller. onCreate builds
 * the row adapter and calls initData for page 1. Pulling down reloads page 1 and pulling up loads
 * the next page, both through initData. The popup's three chained spinners are filled from the
 * local tbl_area table and write the deepest picked areaID into paraMap; confirming copies it to
 * selectedId and reloads. A row's button opens a dialog of house types, and tapping one puts
 * extras on the launching intent, sets RESULT_OK and finishes.
 */
package com.app.ui.broker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.bean.House;
import com.app.utils.Db;
import com.app.utils.DisplayUtil;
import com.app.utils.MyUtils;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择楼盘
 *
 */
public class HouseSelectActivity extends BaseActivity{
	private static final String TAG="HouseSelectActivity";
	/**
	 * This activity, used for adapters, dialogs, toasts and the area popup.
	 */
	private Context context;
	private PullToRefreshListView listView;
	private CustomProgressDialog dg;
	private TextView tv_location;//页面第一个显示定位成功的textview
	private TextView tv_mlocation;// 页面第二个显示定位成功的textview
	private LinearLayout ll_broke_sort;
	private LinearLayout ll_broke_location;
	private Button btn_refresh; //刷新按钮
	/**
	 * A new window is made on each location click and set to null when it is dismissed.
	 */
	private PopupWindow mPopupWindow;
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	private CommonAdapter commonAdapter;
	/**
	 * Page number sent to the server, starting at 1. It goes back to 1 on pull-down and on area
	 * confirm, goes up on pull-up, and goes back down when a later page fails.
	 */
	private int pageIndex = 1;
	// 每页显示条数10条
	private int pageSize = 10;
	// 用于存储商圈信息
	private Map<String, Object> paraMap = new HashMap<String, Object>();
	/** The area confirmed in the popup; empty lists every area. */
	private String selectedId = "";
	
    private List<House> mDatas;
	private AlertDialog.Builder builder;
	/**
	 * The intent that started this activity, reused as the result intent, so extras build up on it
	 * across picks.
	 */
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_select);
		context = this;
		initHeader();
		intent=getIntent();
		ll_broke_location=(LinearLayout) findViewById(R.id.ll_broke_location);
		ll_broke_sort=(LinearLayout) findViewById(R.id.ll_broke_sort);
		ll_broke_location.setOnClickListener(locationClickListener);
		ll_broke_sort.setOnClickListener(sortClickListener);
		
		
		tv_mlocation = (TextView) findViewById(R.id.tv_mlocation);
		tv_location = (TextView) findViewById(R.id.tv_location);
		btn_refresh=(Button) findViewById(R.id.btn_refresh);
		listView=(PullToRefreshListView) findViewById(R.id.listView);
		listView.setMode(Mode.BOTH);// 设置可上拉刷新和下拉刷新
		// Empty on purpose: a building is picked through the button in each row, not by tapping
		// the row.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					                  int position, long id) {
				
			}
		});
		
        mDatas=new ArrayList<House>();
        commonAdapter=new CommonAdapter<House>(context, mDatas, R.layout.broke_commission_item_select) {
			
			@Override
			public void convert(ViewHolder holder, final House bean) {
				holder.setText(R.id.tvtitle, bean.getName())
				      .setText(R.id.tvmoney, bean.getPrice())
				      .setText(R.id.tv_type, bean.getType())
				      .setTextWithColor(R.id.tv_yongjin, bean.getCommision(), R.color.tvcolornormal,"详谈", R.color.commisioncolor);
				String photos=bean.getPhotos();
				// 只取第一张图片
				if(!StringUtils.isEmpty(photos) && photos.contains(",")){
					photos=photos.substring(0, photos.indexOf(","));
				}
				 holder.setImage(R.id.commissionimg, photos);
				Button btnSelect=(Button) holder.getView(R.id.btnSelect);
				final House model = bean;
				btnSelect.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// These extras are written before a type is chosen. If the dialog is
						// closed without a choice they stay on the intent, and a later pick
						// overwrites them.
						intent.putExtra("hid", model.getId());
						intent.putExtra("newhouseid", model.getNewhouseID());
						intent.putExtra("housename", model.getName());
						final List<String> list_type=MyUtils.splitHouseType(model.getType());
						ListView   myListView=new ListView(context);
						myListView.setAdapter(new ArrayAdapter<>(context, R.layout.text_choose_housetype, list_type));
						myListView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// position indexes list_type directly because this plain ListView
								// has no header rows.
								intent.putExtra("chooseType", list_type.get(position));
								setResult(RESULT_OK,intent);
								finishCurrActivity(HouseSelectActivity.this);
							}
						});
						builder = new AlertDialog.Builder(context)
						.setTitle("请选择楼盘类型").setView(myListView);
						builder.show();
					}
				});
			}
		};
		listView.setAdapter(commonAdapter);

		// 给listview设置刷新监听事件
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// isHeaderShown is true for a pull-down, which reloads page 1 and replaces the
				// list; otherwise the next page is fetched and appended.
				if (refreshView.isHeaderShown()) {// 下拉刷新
					pageIndex = 1;
					initData();
				} else {// 上拉加载
					pageIndex++;
					initData();
				}
			}
		});
		// Must be created before initData below, because initData starts this dialog straight
		// away.
		dg=new CustomProgressDialog(context);
		initData();
	}
	
	private void initHeader(){
		ImageButton btnLeft=(ImageButton) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  finishCurrActivity(HouseSelectActivity.this);
			}
		});
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.title_select_house);
	}
	/**
	 * Sends a GET with route r, page, size and, only when an area is confirmed, area. On success
	 * it parses "results" into House beans. Both callbacks stop the progress dialog and end the
	 * pull indicator.
	 */
	private void initData() {
		dg.startProgressDialog();
		Map<String, String>params=new HashMap<>();
		        params.put("r", "commisionbuilding/list");
				params.put("page", String.valueOf(pageIndex));
				params.put("size", String.valueOf(pageSize));
				// The area confirmed in the popup; with none, every area is listed.
				if (!StringUtils.isEmpty(selectedId)) {
					params.put("area", selectedId);
				}
			// TAG marks this request, so cancelAll(TAG) in onDestroy can drop it.
			VolleyRequest.RequestGet(context, TAG, null, params, new VolleyInterface(context) {
				@Override
				public void onMySuccess(String result) {
					dg.stopProgressDialog();
					// An empty body only shows a toast; the list keeps its rows.
					if (StringUtils.isEmpty(result)){
						Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					}else{
						try {
							JSONObject jsonObject=new JSONObject(result);
							if(jsonObject!=null){
								// A missing "results" key, or a bad field in any row, throws into
								// the catch below, which only shows a toast.
								JSONArray jarr = jsonObject.getJSONArray("results");
								// Only page 1 replaces the list, also when it is empty (an area
								// without buildings); later pages append.
								if(pageIndex ==1){
									mDatas.clear();
								}
								if(jarr!= null && jarr.length()>0){
									for(int i=0;i<jarr.length();i++){
										JSONObject obj=jarr.getJSONObject(i);
										House bean=new House();
										// getInt throws if id or newhouseID is missing or not
										// numeric; the other fields are read as strings.
										bean.setId(obj.getInt("id"));
										bean.setNewhouseID(obj.getInt("newhouseID"));
										bean.setName(StringUtils.toString(obj.get("name")));
										bean.setPrice(StringUtils.toString(obj.get("price")));
										bean.setType(StringUtils.toString(obj.get("type")));
										bean.setCommision(StringUtils.toString(obj.get("commision")));
										bean.setPhotos(StringUtils.toString(obj.get("photos")));
										bean.setCreateTime(StringUtils.toString(obj.get("createTime")));
										mDatas.add(bean);
									}
									
								}		
						
							}	
							// Runs for every page, so appended rows and a cleared page 1 both
							// reach the adapter.
							commonAdapter.dataChanged(mDatas);
						} catch (Exception e) {
							Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
						}
					}
					// Ends the pull indicator on every success path, including empty and failed
					// parses.
					listView.onRefreshComplete();
				}
				
				@Override
				public void onMyError(VolleyError volleyError) {
					// Undoes the pull-up increment so the next pull-up asks for the same page
					// again: a failure on page 3 sets pageIndex to 2, and the next pull-up
					// requests 3 again. Page 1 is never lowered.
					if(pageIndex>1){
						pageIndex--;
					}
					dg.stopProgressDialog();
					listView.onRefreshComplete();
					String message = volleyError.getMessage();
					// getMessage can be null, so a generic network text is shown instead.
					Toast.makeText(context, message != null ? message : "网络异常", Toast.LENGTH_SHORT).show();
				}
			});
	}

	/**
	 * 点击事件监听：位置点击
	 */
	private OnClickListener locationClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// 1.为PopupWindow加载布局
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.area_pop, null);
			spProvience = (Spinner) contentView
					.findViewById(R.id.provience);
			// 加载省会列表
			initProvience(context);
			spCity = (Spinner) contentView.findViewById(R.id.city);
			spdistrict = (Spinner) contentView
					.findViewById(R.id.district);

			TextView tvCannel = (TextView) contentView
					.findViewById(R.id.cannel);
			tvCannel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss(); // 不在显示
					}

				}
			});
			TextView tvSure = (TextView) contentView
					.findViewById(R.id.sure);
			tvSure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// "area" exists only once a province selection has fired; without it, confirm
					// only closes the popup.
					if (paraMap.containsKey("area")) {
						// "0" is the 全国 entry. It clears the filter, resets the label to 区域 and
						// empties selectedId, so initData sends no area.
						if ("0".equals(""+paraMap.get("area"))) {
							paraMap.remove("area");
							tv_mlocation.setText("区域");
							selectedId = "";
						} else {
							selectedId = "" + paraMap.get("area");
							Map<String, Object> map;
							// The label shows the name stored in tbl_area for the chosen areaID.
							map = Db.selectUnique("select areaName from tbl_area where areaID = ?",
									paraMap.get("area"));

							tv_mlocation.setText(""+map.get("areaName"));
						}
						// Starts again from page 1 so the new area's list replaces the old one.
						pageIndex = 1;
						initData();
					}
					// 无论怎样都关闭
					mPopupWindow.dismiss();

				}
			});

			// 2.创建PopupWindow
			mPopupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
					DisplayUtil.dip2px(context, 100));
			// 设置一些属性
			mPopupWindow.setFocusable(true); // 加上这个popupwindow中的ListView才可以接收点击事件
			mPopupWindow.setOutsideTouchable(true); // 允许popupwindow消失
			mPopupWindow.update(); // 执行更新操作
			mPopupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					// Drops the window so the next location click builds a fresh one.
					mPopupWindow = null;
				}
			});
			// 3.在指定的位置显示
			mPopupWindow.showAsDropDown(ll_broke_location, 0, 0); // 在哪个控件下面显示
		}
	};
	
	/**
	 * The sort bar has no action yet.
	 */
	private OnClickListener sortClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			
		}
	};
	private String[] provinces; // 省会列表
	private String[] citys;
	private String[] districts;
	// 初始化加载省会
		private void initProvience(Context context) {
			// Rows with areaID below 100 are the top level. Each child level uses ids strictly
			// between parent*100 and (parent+1)*100.
			final List<Map<String, Object>> proList = Db
					.select("select * from tbl_area where areaID < 100");

			// Moves the fifth row to the top, before the first. This requires at least five rows;
			// otherwise get(4) throws.
			Map<String, Object> map = proList.get(4);
			proList.remove(4);
			proList.add(0, map);
			// 初始化
			provinces = new String[proList.size() + 1];
			provinces[0] = "全国";
			for (int i = 0; i < proList.size(); i++) {
				provinces[i + 1] = ""
						+ proList.get(i).get("areaName");
			}
			// 适配器
			 ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.online_user_list_item,
					R.id.online_user_list_item_textview, provinces);
			spProvience.setAdapter(adapter);
			// 添加选中监听器
			spProvience
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (position == 0) {
								paraMap.put("area", "0");
								// Passing null leaves only 全部 in the city spinner, so "area" stays
								// "0".
								changeCity(null);
							} else {
								paraMap.put("area", "" + proList.get(position - 1).get("areaID"));
								changeCity(proList.get(position - 1));
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							// Clearing "area" makes confirm close the popup without reloading.
							paraMap.remove("area");
						}
					});
		}
		List<Map<String, Object>> cityList;

		/**
		 * Loads the children of the chosen province, or none when map is null, and rebinds spCity
		 * with 全部 followed by their names. The listener keeps map so that 全部 falls back to the
		 * province's id.
		 */
		protected void changeCity(final Map<String, Object> map) {
			if (map == null) {
				cityList = new ArrayList<Map<String, Object>>();
			} else {
				// For province 11 this selects ids 1101 to 1199, since the bounds are 1200 and
				// 1100, both excluded.
				cityList = Db
						.select("select * from tbl_area where areaID < ? and areaID > ?",
								(Integer.parseInt("" + map.get("areaID")) + 1) * 100,
								Integer.parseInt("" + map.get("areaID")) * 100);
				// A null result is treated as no cities, so the spinner still gets its 全部 entry.
				if (cityList == null) {
					cityList = new ArrayList<Map<String, Object>>();
				}
			}

			citys = new String[cityList.size() + 1];
			citys[0] = "全部";
			for (int i = 0; i < cityList.size(); i++) {
				citys[i + 1] = "" + cityList.get(i).get("areaName");
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.online_user_list_item,
					R.id.online_user_list_item_textview, citys);
			spCity.setAdapter(adapter);
			// 添加选中监听器
			spCity.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) {
						// With no province (全国), map is null and the "0" from the province
						// listener stays.
						if (map != null) {
							paraMap.put("area", "" + map.get("areaID"));
						}
						// Choosing 全部 or a new city resets the district spinner, so a district
						// from an earlier city is never kept.
						changeDistrict(null);
					} else {
						paraMap.put("area", "" + cityList.get(position - 1).get("areaID"));
						changeDistrict(cityList.get(position - 1));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}

		List<Map<String, Object>> districtList;

		/**
		 * The same pattern one level down: for city 1101 the query bounds are 110200 and 110100,
		 * so it selects ids 110101 to 110199.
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
			districts[0] = "全部";
			for (int i = 0; i < districtList.size(); i++) {
				districts[i + 1] = ""
						+ districtList.get(i).get("areaName");
			}
			// 适配器
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					R.layout.online_user_list_item,
					R.id.online_user_list_item_textview, districts);
			spdistrict.setAdapter(adapter);
			// 添加选中监听器
			spdistrict.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (position == 0) {
						// 全部 keeps the city's id, so the most specific real choice is the one
						// sent.
						if (map != null) {
							paraMap.put("area", "" + map.get("areaID"));
						}
					} else {
						paraMap.put("area", "" + districtList.get(position - 1).get("areaID"));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // 取消本页面的网络请求
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
	}
}
