/*
 * Shows a paged, pull-to-refresh list of properties with their commissions, fetched from the
 * server, and lets the user narrow it by area and reorder it by sort popups. Every filter path
 * works the same way: it writes pageIndex, sortStr, selectedId, isCommission or isDesc, then calls
 * initData, which reads those fields to build the request. The area pickers fill cascading
 * spinners from the local tbl_area table. A location broadcast can also set the area
 * automatically. onCreateView must run before any of this, since it sets mActivity, dg, listView
 * and commonAdapter, which the requests and callbacks rely on.
 */
package com.app.ui.broker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.adapter.CommonAdapter;
import com.app.adapter.MoreAdapter;
import com.app.adapter.TypeAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.bean.House;
import com.app.utils.Db;
import com.app.utils.DisplayUtil;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.view.CustomProgressDialog;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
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
 * 楼盘页面
 *
 */
public class CommissionFragment extends Fragment{
	private static final String TAG = "CommissionFragment";
	static CommissionFragment myFragment =null;
	private Activity mActivity;
	
	// 筛选
	private LinearLayout ll_broke_location;
	private LinearLayout ll_broke_sort;
	private TextView tv_broke_sort;
	private RadioButton rdo_sort;
	private ExitApplication mapplication;
	private PopupWindow mPopupWindow;

	//区域筛选
	private Spinner spProvience;
	private Spinner spCity;
	private Spinner spdistrict;
	private LocationClientOption.LocationMode mLocationMode;
    private String mCoordType;
	private TextView tv_location;
	private Button btn_refresh;
	
	private PullToRefreshListView listView;
	
	
	private CustomProgressDialog dg;
	private CommonAdapter commonAdapter;
	private List<House> mDatas;
	
	/**
	 * currpro and currcity are matched against area names to preselect the province and city
	 * spinners each time the area popup opens.
	 */
	private String currpro = "山东";
	private String currcity = "临沂";
	private String currdistrict = "不限";
	private String selectedProID = "5";
	private String selectedCityID = "505";
	private String selectedDistrictedID = "";
	
	/**
	 * One-based page number sent as "page". Pull-up increments it before loading, and an empty or
	 * failed later page decrements it again, so it never goes below 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private MoreAdapter moreAdapter;
	private TypeAdapter typeAdapter;
	private int sortId = 0;		//排序类别
	/**
	 * Sent as "order" unless it is empty, "0" or the no-limit label. Set only by the sort popups
	 * in initPop.
	 */
	private String sortStr = "";
	private PopupWindow pop;
	private String[] arrays;
	private String[] arr1;
	private String[] arr2;
	private String[] arr3;
	/**
	 * Area id sent as "area". An empty value or "0" sends no area filter.
	 */
	private String selectedId = "";
	/**
	 * Holds only the pending "area" picked in the spinners. It is copied into selectedId only when
	 * the area popup is confirmed.
	 */
	private Map<String, Object> paraMap = new HashMap<String, Object>();
	private boolean mLocationInit;
    private boolean mGeofenceInit;
	private  boolean mIsNeedAddress;
    private  boolean mIsNeedDirection;
	private ListView mlistViewSort;
	private CommissionAdapter adapter;
	/**
	 * True only after a commission sort (initPop mark 0 or 1) is picked. It decides whether
	 * initData sends isdesc.
	 */
	private boolean isCommission = false;
	/**
	 * Fallback width for the commission grid while a row has not been laid out yet.
	 */
	private int screenWidth;
	private TextView tv_mlocation;
	List<Map<String,Object>> cityList;
	String[] citys;
	String[] districts;
	List<Map<String,Object>> districtList;
	String provinces[];
	/**
	 * The action string here must match the one RefreshBroadCast checks exactly. The receiver is
	 * unregistered in onDestroy.
	 */
	public void registeReceiver() {
		refreshBroadCast = new RefreshBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION");
		mActivity.registerReceiver(refreshBroadCast, filter);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflaterFather,
			ViewGroup containerFather, Bundle savedInstanceStateFather) {
		
		View view = inflaterFather.inflate(R.layout.fragment_commission, containerFather,false);
		mActivity = getActivity();
		mapplication = ExitApplication.getInstance();
		// The receiver reads tv_mlocation, which is assigned further down. Broadcasts are
		// delivered on the main thread, so none can arrive before this method returns.
		registeReceiver();
	
		ll_broke_location = (LinearLayout) view.findViewById(R.id.ll_broke_location);
		ll_broke_sort = (LinearLayout) view.findViewById(R.id.ll_broke_sort);
		
		tv_broke_sort = (TextView) view.findViewById(R.id.tv_broke_sort);	
		rdo_sort = (RadioButton) view.findViewById(R.id.rdo_sort);
		rdo_sort.setChecked(false);
		//筛选
		
		ll_broke_location.setOnClickListener(locationClickListener);
		ll_broke_sort.setOnClickListener(sortClickListener);

		tv_mlocation = (TextView) view.findViewById(R.id.tv_mlocation);

		tv_location = (TextView) view.findViewById(R.id.tv_location);
		tv_location.setText("刷新获取当前位置...");
		btn_refresh = (Button) view.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLocationInit is set by setLocationOption, which runs at the end of
				// onCreateView. Until it succeeds, the button only shows a toast.
				if(UIHelper.isOPen(getActivity())){
					tv_location.setText("正在获取位置...");
					if (mLocationInit) {
						mapplication.mLocationClient.start();
					} else {
						Toast.makeText(getActivity(), "定位参数设置有误，请联系管理员！", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "请先开启定位服务！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		//init view
		listView = (PullToRefreshListView)view.findViewById(R.id.listView);
		
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		listView.setMode(Mode.BOTH);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// List positions include the refresh header row, so position 1 maps to mDatas
					// index 0. A position outside mDatas throws and ends in the toast below.
					House bean = mDatas.get(position - 1);
					if (null != bean) {
						Intent intent = new Intent (mActivity, CommissionDetailActivity.class);
						intent.setAction("Commission");
						intent.putExtra("id", bean.getId());
						intent.putExtra("newHouseId",bean.getNewhouseID());
						startActivity(intent);
					}
				}catch (Exception e) {
					UIHelper.toast(getActivity(),"提示：" + e.getMessage());
				}
			}
		});
		mDatas = new ArrayList<House>();
		commonAdapter = new CommonAdapter<House>(mActivity, mDatas, R.layout.broke_commission_item) {
			@Override
			public void convert(ViewHolder holder, House bean) {
				holder.setText(R.id.tvtitle,bean.getName())
						.setText(R.id.tvmoney, bean.getPrice())
						.setText(R.id.tv_type,bean.getType());

				// If the commission is exactly the literal also passed to setTextWithColor, the
				// unit text is appended to it and the separate unit view is blanked. Any other
				// value shows the unit in its own view.
				if(!StringUtils.isEmpty(bean.getCommision())){
					if(!bean.getCommision().equals("详谈")){
						holder.setText(R.id.tv_jinbi,"金币");
						holder.setTextWithColor(R.id.tv_yongjin,bean.getCommision(),R.color.tvcolornormal,"详谈",R.color.btn_getvcode);
					}else{
						holder.setText(R.id.tv_jinbi,"");
						holder.setTextWithColor(R.id.tv_yongjin,bean.getCommision()+" 金币",R.color.tvcolornormal,"详谈",R.color.btn_getvcode);
					}

				}else{
					// A recycled row would otherwise keep the previous house's commission.
					holder.setText(R.id.tv_jinbi,"").setText(R.id.tv_yongjin,"");
				}

				LinearLayout view = holder.getView(R.id.layout);
				GridLayout gridLayout = holder.getView(R.id.grid_layout);

				// Rows are recycled, so the cells from a previous house must be cleared before
				// this house's cells are added.
				gridLayout.removeAllViews();
				// Type and commission are parallel comma-separated lists. With type "A,B" and
				// commission "3000", the loop builds "A:3000" and "B:0", because a missing
				// commission becomes "0".
				String[] typeList = bean.getType().split(",");
				String[] commision = bean.getCommision().split(",");
				for(int i=0; i<typeList.length; i++){
					int width = gridLayout.getWidth();
					// getWidth is 0 before the grid is laid out. On a 1080 px screen the fallback
					// is 720, so each cell is 720/2-10 = 350 px and two cells fit on a line.
					if(width==0){
						width = 	screenWidth*2/3;
					}
					LinearLayout linearLayout = new LinearLayout(getActivity());
					LinearLayout.LayoutParams params = new
							LinearLayout.LayoutParams(width/2-10, LinearLayout.LayoutParams.WRAP_CONTENT);
					linearLayout.setLayoutParams(params);

					TextView textView = new TextView(getActivity());
					textView.setTextSize(13);
					String price;
					if(commision.length>i){
						price = commision[i];
					}else{
						price = "0";
					}

					textView.setText(Html.fromHtml(typeList[i]+":<font color=#0099ff>" +price + "佣金"+"</font>"));
					linearLayout.addView(textView);

					gridLayout.addView(linearLayout);
				}

				// Only the first photo is shown. "a.jpg,b.jpg" becomes "a.jpg", and a value
				// without a comma is used as is.
				String photos = bean.getPhotos();
				if(!StringUtils.isEmpty(photos) && photos.contains(",")){
					photos = photos.substring(0 ,photos.indexOf(","));
				}

				holder.setCircleImageView(R.id.commissionimg,photos);

			}
        };
		listView.setAdapter(commonAdapter);
		
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A visible header means pull-down, so the list restarts at page 1. Otherwise this
				// is pull-up, which requests the next page and appends it.
				if (refreshView.isHeaderShown()) {
					pageIndex = 1;
					initData();
				} else {
					pageIndex++;
					initData();
				}
			}
		});
		
		dg = new CustomProgressDialog(mActivity);
		// Hands these two views to the application object so the location callbacks can write text
		// into them.
		mapplication.mLocationResult = tv_location;
		mapplication.tv_mlocation = tv_mlocation;

		screenWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();


		// initData needs dg and listView, both created above. initLocation must run before
		// setLocationOption, which reads the mode, coordinate type and flags that initLocation
		// fills in.
		initData();
		initLocation();
		setLocationOption();

		return view;
	}
	/**
	 * Builds the location client options from the fields set by initLocation, asking for a fix
	 * every 1000 ms. Only when no exception is thrown does mLocationInit become true, which is
	 * what lets the refresh button start the client.
	 */
	private void setLocationOption() {
		try {
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(mLocationMode);
			option.setCoorType(mCoordType);
			option.setScanSpan(1000);
			option.setNeedDeviceDirect(mIsNeedDirection);
			option.setIsNeedAddress(mIsNeedAddress);
			option.setAddrType("all");
			option.disableCache(true);
			option.setPriority(2);
			option.setOpenGps(true);
			mapplication.mLocationClient.setLocOption(option);
			mLocationInit = true;
		}catch (Exception e) {
			e.printStackTrace();
			mLocationInit = false;
		}
	}
	
	/**
	 * Sets only default fields. The client itself is configured later by setLocationOption.
	 */
	private void initLocation(){
		/**
		 * 获取默认的定位参数配置
		 */
		mLocationMode = LocationMode.Hight_Accuracy;
		mIsNeedAddress = true;
		mCoordType = "bd09ll";
		mIsNeedDirection = false;
		mGeofenceInit = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Location updates are stopped whenever the fragment leaves the foreground. They restart
		// only from the refresh button.
		mapplication.mLocationClient.stop();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mapplication.mLocationClient.stop();
	}
	
	/**
	 * Sends one GET for the current page with the current sort, area and commission flags, then
	 * merges the result into mDatas. Page 1 replaces the list and later pages append. An empty
	 * page rolls pageIndex back, so the next pull-up asks for the same page again.
	 */
	private void initData(){
		dg.startProgressDialog();
		Map<String,String> params = new HashMap<String,String>();
		params.put("r", "commisionbuilding/list");
		params.put("page", String.valueOf(pageIndex));
		params.put("size",String.valueOf(pageSize));
		
		if (!StringUtils.isEmpty(sortStr) && !sortStr.equals("0") && ! sortStr.equals("不限")){
			params.put("order", sortStr);
		}

		if(!StringUtils.isEmpty(selectedId) && !selectedId.equals("0") ){
			params.put("area", selectedId);
		}
		// isdesc goes out with every page while a commission sort is picked. Picking a price or
		// type sort clears the flag, so those requests omit it.
		if(isCommission){
			params.put("isdesc", isDesc+"");
		}
		Log.d("TTLog",""+params);

		// The tag matches the cancelAll call in onDestroy, so requests still pending when the
		// fragment is destroyed are dropped.
		VolleyRequest.RequestGet(mActivity, "CommissionFragment", null, params, new VolleyInterface(mActivity) {
			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if (StringUtils.isEmpty(result)) {
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject != null) {
							// A zero count on page 1 empties the list. On a later page it undoes
							// the pull-up increment.
							int resultCount = jsonObject.getInt("resultCount");
							if (resultCount == 0) {
								if(pageIndex == 1){
									mDatas.clear();
		                        }else{
		                        	pageIndex --;
		                        }
							} else {
								JSONArray jarr = jsonObject.getJSONArray("results");
								if (jarr != null && jarr.length() > 0) {
		                            // mDatas is cleared only once new rows have arrived, so a
		                            // refresh keeps showing the old rows until they are replaced.
		                            if(pageIndex == 1){
			                            mDatas.clear();
			                        }
		                            
									for (int i = 0; i < jarr.length(); i++) {
										JSONObject obj = jarr.getJSONObject(i);
										House bean = new House();
										// getInt throws when id or newhouseID is missing or not
										// numeric, which sends the whole response to the catch
										// block below.
										bean.setId(obj.getInt("id"));
										bean.setName(StringUtils.toString(obj.get("name")));
										bean.setPrice(StringUtils.toString(obj.get("price")));
										bean.setType(StringUtils.toString(obj.get("type")));
										bean.setCommision(StringUtils.toString(obj.get("commision")));
										bean.setPhotos(StringUtils.toString(obj.get("photos")));
										bean.setCreateTime(StringUtils.toString(obj.get("createTime")));
										bean.setNewhouseID(obj.getInt("newhouseID"));
										mDatas.add(bean);
									}
                                    
		                        } else {
		                        	if(pageIndex == 1){
			                            mDatas.clear();
			                        }else{
			                        	pageIndex --;
			                        }
                            }
								
					
							}
						}
                        // Runs after the zero-count branch too, so a cleared page 1 shows an empty
                        // list.
                        commonAdapter.dataChanged(mDatas);
					} catch (Exception e) {
						if(pageIndex == 1){
                            mDatas.clear();
                        }else{
                        	pageIndex --;
                        }
						Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
					}
				}
				// Ends the pull animation on every success path, including an empty result and a
				// parse failure.
				listView.onRefreshComplete();
			}
			@Override
			public void onMyError(VolleyError volleyError) {
				// Only pages above 1 are rolled back, which keeps pageIndex at least 1.
				if(pageIndex>1){
					pageIndex--;
				}
				dg.stopProgressDialog();
				listView.onRefreshComplete();
				Toast.makeText(mActivity, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Builds a fresh popup and spinners on every tap. initProvience fills the province spinner,
	 * and its listener fills the city and district spinners in cascade.
	 */
	private View.OnClickListener locationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View popView = LayoutInflater.from(mActivity).inflate(R.layout.area_pop,null);
			spProvience = (Spinner) popView.findViewById(R.id.provience);
			initProvience(mActivity);
			spCity = (Spinner) popView.findViewById(R.id.city);
			spdistrict = (Spinner) popView.findViewById(R.id.district);
			TextView tvCannel = (TextView) popView.findViewById(R.id.cannel);
			tvCannel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			});

			TextView tvSure = (TextView) popView.findViewById(R.id.sure);
			tvSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only when a spinner has stored an "area". "0" comes from the first,
					// whole-country entry, so it clears the filter and restores the default label.
					if(paraMap.containsKey("area")){

							if("0".equals(paraMap.get("area") + "")){
								paraMap.remove("area");
								tv_mlocation.setText("区域");
								selectedId = "0";
							}else{
								// The chosen id becomes the filter; the label comes from the local
								// area table, looked up by it. Cancel leaves both as they were.
								selectedId = paraMap.get("area") + "";
								Map<String,Object> areaMap = Db.selectUnique(
										"select areaName from tbl_area where areaID = ?",paraMap.get("area"));

								tv_mlocation.setText(areaMap.get("areaName")+"");
							}

						pageIndex = 1;
						initData();
					}
					mPopupWindow.dismiss();
				}
			});
			// The height is 100 dp converted to pixels, and the width is the full width.
			mPopupWindow = new PopupWindow(popView,ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(mActivity,100));

			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.update();

			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Clearing the field on dismiss is what lets sortClickListener and
					// getPopupWindowInstance tell that no popup is open.
					mPopupWindow = null;
				}
			});

			mPopupWindow.showAsDropDown(ll_broke_location, 0, 0);
		}
	};

	/**
	 * Tapping again closes an open popup. Otherwise it reloads the four string arrays first,
	 * because initPopuptWindow reads arrays and initPop reads arr1 to arr3.
	 */
	private View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				
				View popView = LayoutInflater.from(mActivity).inflate(R.layout.commission_sort_view, null);
				arrays = getResources().getStringArray(R.array.sort_arr_arr);
				arr1= getResources().getStringArray(R.array.sort_arr_commission);
				arr2 = getResources().getStringArray(R.array.sort_arr_price);
				arr3 = getResources().getStringArray(R.array.sort_arr_type);
				getPopupWindowInstance();

				mPopupWindow.showAsDropDown(ll_broke_sort);
			}
		}
	};



	/**
	 * Builds the second-level sort popup for the tapped first-level row when none exists. If one
	 * exists, it is dismissed instead.
	 */
	private void getPopInstance(int position){
		if (pop!=null){
			pop.dismiss();
		}else {
			initPop(position);
		}

	}

	/**
	 * Sent as isdesc while isCommission is true. It is 1 after first-level row 0 and 0 after row
	 * 1.
	 */
	private int isDesc = 1;
	/**
	 * mark is the row tapped in the first-level menu and picks both the options and how sortStr is
	 * formed. Rows 0 and 1 send position+10, so position 2 gives "12". Row 2 sends position+2, so
	 * position 1 gives "3", while position 0 gives "0", which initData leaves out. Row 3 sends the
	 * option label itself.
	 */
	private void initPop(int mark){
		View	popupWindow = LayoutInflater.from(
				getActivity()).inflate(R.layout.popup_choose, null);
		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);

		typeAdapter = new TypeAdapter(getActivity());
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Reset first so that only marks 0 and 1 leave isCommission set.
				isCommission = false;
				switch (mark) {
					case 0:
						isDesc = 1;
						sortStr = position+10+"";
						isCommission = true;
						break;
					case 1:
						isCommission = true;
						isDesc = 0;
						sortStr = position+10+"";
						break;
					case 2:
						if(position!=0){
							sortStr = position+2+"";
						}else{
							sortStr = "0";
						}
						break;
					case 3:
						sortStr = arr3[position];
						break;
				}
				moreAdapter.notifyDataSetChanged();
				pop.dismiss();
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}

				// Any new sort restarts at page 1 so the list is rebuilt in the new order.
				pageIndex = 1;
				initData();
			}

		});
		if (mark == 0||mark==1) {
			typeAdapter.setData(arr1);
		}else if (mark == 2) {
			typeAdapter.setData(arr2);
		}else if (mark == 3) {
			typeAdapter.setData(arr3);
		}

		// The popup is a quarter plus an eighth of the screen wide. On a 1080 px screen that is
		// 270/2 + 270 = 405 px.
		int quarterWidth = getActivity().getWindowManager()
				.getDefaultDisplay().getWidth() / 4;
		pop = new PopupWindow(popupWindow, (quarterWidth / 2 + quarterWidth),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.update();
		ColorDrawable dw = new ColorDrawable(
				Color.TRANSPARENT);
		pop.setBackgroundDrawable(dw);

		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				pop = null;
			}
		});

	}

	/**
	 * Creates the first-level sort popup only when none exists. If one exists, it is dismissed
	 * instead.
	 */
	private void getPopupWindowInstance() {
		if(mPopupWindow!=null) {
			mPopupWindow.dismiss();
		}else {
			initPopuptWindow();
		}
	}


	private	void initPopuptWindow() {
		View	popupWindow = LayoutInflater.from(
				getActivity()).inflate(R.layout.popup_choose, null);

		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);

		moreAdapter = new MoreAdapter(getActivity());
		listView.setAdapter(moreAdapter);
		moreAdapter.setData(arrays);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The second-level popup is placed so its right edge meets the left edge of the
				// tapped row, at the row's screen y.
				if (pop == null) {
					getPopInstance(position);
				}
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				if (pop!=null) {
					pop.showAtLocation(ll_broke_location, Gravity.NO_GRAVITY, location[0]
							- pop.getWidth(), location[1]);
				}
			}

		});

		int quarterWidth = getActivity().getWindowManager()
				.getDefaultDisplay().getWidth() / 4;
		mPopupWindow = new PopupWindow(popupWindow, (quarterWidth / 2 + quarterWidth),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		ColorDrawable dw = new ColorDrawable(
				Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mPopupWindow = null;
			}
		});

	}

	/**
	 * Provinces are the rows with areaID below 100. The spinner gets an extra first entry for the
	 * whole country, so spinner index i maps to proList index i-1.
	 */
	private void initProvience(Context context){
		List<Map<String,Object>> proList = Db.select("select * from tbl_area where areaID < 100");
		// The row at index 4 moves to index 0, before the first row. At least five rows are
		// required.
		Map<String,Object> map = proList.get(4);
		proList.remove(4);
		proList.add(0,map);

		provinces = new String[proList.size()+1];
		provinces[0] = "全国";
		int selProIndex = 0;
		for(int i=0;i<proList.size();i++){
			String pro = StringUtils.toString(proList.get(i).get("areaName"));
			if(pro.equals(currpro)){
				// The +1 skips the whole-country entry, so a province at list index 0 is
				// preselected as spinner index 1.
				selProIndex = i+1;
			}
			provinces[i+1] = proList.get(i).get("areaName") + "";
		}
		ArrayAdapter<String> provAdapter = new ArrayAdapter<String>(
				context,R.layout.online_user_list_item,R.id.online_user_list_item_textview,provinces);
		spProvience.setAdapter(provAdapter);
		spProvience.setSelection(selProIndex);
		spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0){
					// "0" marks the whole-country choice, which the confirm button turns into no
					// area filter.
					paraMap.put("area","0");
					changeCity(null);
				}else{
					paraMap.put("area",proList.get(position- 1).get("areaID"));
					changeCity(proList.get(position-1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the pending area when nothing is selected.
				paraMap.remove("area");
			}
		});
	}

	/**
	 * Child areas of an id n have ids strictly between n*100 and (n+1)*100. For province 5 that is
	 * 501 to 599. A null map, from the whole-country entry, leaves only the "all" entry.
	 */
	protected void changeCity(Map<String,Object> map) {
		if(map==null){
			cityList = new  ArrayList<Map<String,Object>>();
		}else{
			cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
					(Integer.parseInt(map.get("areaID") + "") + 1) * 100,
					Integer.parseInt(map.get("areaID")+"") * 100);
			if (cityList==null){
				cityList = new  ArrayList<Map<String,Object>>();
			}
		}

		citys = new String[cityList.size()+1];
		citys[0] = "全部";
		int selCityIndex = 0;
		for(int i=0;i<cityList.size();i++){
			String city = StringUtils.toString(cityList.get(i).get("areaName"));
			if(city.equals(currcity)){
				selCityIndex = i+1;
			}
			citys[i+1] = cityList.get(i).get("areaName") + "";
		}
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
				mActivity,R.layout.online_user_list_item,R.id.online_user_list_item_textview,citys);
		spCity.setAdapter(cityAdapter);
		spCity.setSelection(selCityIndex);
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// "All" under a province keeps the province id as the pending area. Under the
				// whole-country entry it leaves "0" in place.
				if(position == 0){
					if (map!=null) {
						paraMap.put("area",map.get("areaID")+"");
					}

					changeDistrict(null);
				}else{
					paraMap.put("area",cityList.get(position- 1).get("areaID")+"");

					changeDistrict(cityList.get(position - 1));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Same id-range lookup one level down. For city 505, the districts are 50501 to 50599. Unlike
	 * changeCity, nothing is preselected here.
	 */
	protected void changeDistrict(Map<String,Object> map) {
		if(map==null){
			districtList = new  ArrayList<Map<String,Object>>();
		}else{
			districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
					(Integer.parseInt(map.get("areaID")+"") + 1) * 100,
					Integer.parseInt(map.get("areaID")+"") * 100);
			if (districtList==null){
				districtList = new  ArrayList<Map<String,Object>>();
			}
		}
		districts = new String[districtList.size()+1];
		districts[0] = "全部";
		for(int i=0;i<districtList.size();i++){
			districts[i+1] = districtList.get(i).get("areaName") + "";
		}
		ArrayAdapter<String> districtdapter = new ArrayAdapter<String>(
				mActivity,R.layout.online_user_list_item,R.id.online_user_list_item_textview,districts);
		spdistrict.setAdapter(districtdapter);
		spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0){
					// "All" keeps the parent city's id as the pending area.
					if (map!=null)
						paraMap.put("area",map.get("areaID")+"");
				}else{
					paraMap.put("area",districtList.get(position - 1).get("areaID")+"");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(refreshBroadCast);
		ExitApplication.getHttpRequestQueues().cancelAll("CommissionFragment");
	}
	private RefreshBroadCast refreshBroadCast;
	/**
	 * Turns the place names held by the application into an area id. It strips administrative
	 * suffixes, then matches names with LIKE inside each parent's id range, going from province to
	 * city to district. A reload happens only when a district is matched.
	 */
	public class RefreshBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION".equals(action)) {
					String preLocation = tv_mlocation.getText().toString();
					String currpro = ExitApplication.getInstance().currPro;
					String currcity = ExitApplication.getInstance().currCity;
					String currdistrict = ExitApplication.getInstance().currDistrict;
					// Without a province name, nothing changes.
					if(StringUtils.isEmpty(currpro)){
						return;
					}
					// Cuts at the last occurrence of the suffix. A name like "X省" becomes "X", and
					// any text after the suffix is dropped as well.
					if(currpro.contains("省")){
						currpro = currpro.substring(0,currpro.lastIndexOf("省"));
					}
					if(currpro.contains("市")){
						currpro = currpro.substring(0,currpro.lastIndexOf("市"));
					}
					Map<String,Object> pro = Db.selectUnique("select * from tbl_area where areaID < 100 and areaName like ?","%" + currpro + "%");
					if(pro!=null){
						String proID = pro.get("areaID").toString();
						// selectedId keeps the province or city id even when no district is found.
						// That id is then used by the next initData.
						selectedId = proID;
						if(!StringUtils.isEmpty(currcity)){
							if(currcity.contains("市")){
								currcity = currcity.substring(0,currcity.lastIndexOf("市"));
							}
							// When the province and city names are the same after stripping, the
							// district is searched directly in the province's id range, skipping
							// the city level.
							if(currpro.equals(currcity)){
								if(!StringUtils.isEmpty(currdistrict)){
									if(currdistrict.contains("区")){
										currdistrict = currdistrict.substring(0,currdistrict.lastIndexOf("区"));
									}
									if(currdistrict.contains("县")){
										currdistrict = currdistrict.substring(0,currdistrict.lastIndexOf("县"));
									}
									pro = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
											(Integer.parseInt(proID)+1)*100,Integer.parseInt(proID)*100,"%" + currdistrict + "%");
									if(pro!=null){
										String districtID = pro.get("areaID").toString();
										selectedId = districtID;
										pageIndex = 1;
										initData();
									}
								}
							}else{
								pro = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
										(Integer.parseInt(proID)+1)*100,Integer.parseInt(proID+"")*100,"%" + currcity + "%");
								if(pro!=null){
									String cityID = pro.get("areaID").toString();
									selectedId = cityID;
									if(!StringUtils.isEmpty(currdistrict)){
										if(currdistrict.contains("区")){
											currdistrict = currdistrict.substring(0,currdistrict.lastIndexOf("区"));
										}
										if(currdistrict.contains("县")){
											currdistrict = currdistrict.substring(0,currdistrict.lastIndexOf("县"));
										}
										pro = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
												(Integer.parseInt(cityID)+1)*100,Integer.parseInt(cityID)*100,"%" + currdistrict + "%");
										if(pro!=null){
											String districtID = pro.get("areaID").toString();
											selectedId = districtID;
											pageIndex = 1;
											initData();
										}
									}
								}
							}
						}
					}
				}
			}catch (Exception e){
					
			}
		}
	}

}
