/*
 * Shows a paged, pull-to-refresh list of commission houses fetched by the "commisionbuilding/list"
 * request, filtered by an area and ordered by a sort menu. The current query lives in the fields
 * pageIndex, sortStr, isCommission, isDesc and selectedId. Each filter change sets pageIndex back
 * to 1 and calls initData, which replaces mDatas on page 1 and appends to it on later pages. The
 * area comes either from three cascading spinners backed by the local tbl_area table or from a
 * broadcast sent after a location fix. A child area's ID lies strictly between its parent's ID
 * times 100 and that ID plus one times 100. onCreate must run initLocation before
 * setLocationOption; the refresh button starts the location client, and onPause and onStop stop it
 * again.
 */
package com.app.ui.broker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommissionActivity extends BaseActivity {

    private static final String TAG = "CommissionActivity";

    /**
     * Set to this activity in onCreate and used for toasts, adapters, inflaters, queries and
     * requests, so none of those may run before onCreate assigns it.
     */
    private Context context;

    /**
     * Label of the area button: it shows the confirmed area's name, or is reset to "区域" when the
     * first province row is confirmed. It is also handed to the application object in onCreate.
     */
    private TextView tv_mlocation;

    /**
     * Status text for location: a prompt until the refresh button is pressed, then a progress
     * text. It is also handed to the application object in onCreate.
     */
    private TextView tv_location;

    private Button btn_refresh;


    private MoreAdapter moreAdapter;

    private TextView tv_broke_sort;

    private TypeAdapter typeAdapter;

    /**
     * Compared with tbl_area areaName values to preselect the province and city spinner rows; a
     * name with no matching row leaves row 0 selected.
     */
    private String currpro = "山东";
    private String currcity = "临沂";
    private String currdistrict = "不限";

    /**
     * Province spinner labels: index 0 is "全国", and index i+1 holds row i of the reordered
     * province list.
     */
    private String[] provinces;
    private Spinner spProvience;
    String[] citys;
    private Spinner spCity;
    String[] districts;
    private Spinner spdistrict;

    private String selectedProID = "5";
    private String selectedCityID ="505";
    private String selectedDistrictedID = "";

    //page
    private int pageIndex = 1;
    /**
     * Sent as "size" with every request. pageIndex above is the 1-based page sent as "page": it is
     * raised on pull-up and lowered again when that page comes back empty or fails.
     */
    private int pageSize = 10;

    private TextView tvTitle;
    private ImageButton imgBtn;
    private PullToRefreshListView listView;
    /**
     * Rows backing commonAdapter. They are cleared only for page 1 (including an empty or failed
     * page 1); later pages append to them.
     */
    private List<House> mDatas;
    private CommonAdapter commonAdapter;


    private int sortId = 0;
    /**
     * Sort code sent as "order". Empty, "0" and "不限" all mean no ordering, and initData then omits
     * the parameter.
     */
    private String sortStr = "";
    /**
     * 1 for high to low, 0 for low to high; sent as "isdesc" only while isCommission is true.
     */
    private int isDesc = 1;
    private boolean isCommission = false;
    /**
     * Labels of the top sort menu (arrays) and of its sub-menus, reloaded from resources each time
     * the sort button opens the menu. arr1 serves groups 0 and 1, arr2 group 2 and arr3 group 3;
     * group 3's labels are sent as the sort code itself.
     */
    private String[] arrays;
    private String[] arr1;
    private String[] arr2;
    private String[] arr3;
    private RadioButton rdo_sort;
    private LinearLayout ll_broke_location;
    private LinearLayout ll_broke_sort;
    private ListView mlistViewSort;
    /**
     * Sort sub-menu. Its dismiss listener sets it to null, so null means none is built.
     */
    private PopupWindow pop;
    private CustomProgressDialog dg;
    /**
     * Area ID sent as "area"; "" or "0" means no area filter. Written by the area popup's confirm
     * handler and by RefreshBroadCast.
     */
    private String selectedId ="";
    private RefreshBroadCast refreshBroadCast;
    private ExitApplication mapplication;

    /**
     * Filters on the same action string that RefreshBroadCast compares against, so both literals
     * must stay identical. onDestroy unregisters this receiver.
     */
    public void registeReceiver(){
        refreshBroadCast = new RefreshBroadCast();
        IntentFilter filter=new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION");
        registerReceiver( refreshBroadCast, filter );
    }

    /**
     * The back button only finishes the activity, and the title text is fixed.
     */
    private void initHeader(){
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("佣金楼盘");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commission);
        context = this;

        initHeader();

        // The application object holds the shared location client and the current province, city
        // and district names that RefreshBroadCast reads.
        mapplication = ExitApplication.getInstance();
        // Registered before the first request, so a location broadcast that arrives early can
        // already retarget the list.
        registeReceiver();
        ll_broke_location = (LinearLayout) findViewById(R.id.ll_broke_location);
        ll_broke_sort = (LinearLayout) findViewById(R.id.ll_broke_sort);
        tv_broke_sort = (TextView) findViewById(R.id.tv_broke_sort);
        rdo_sort = (RadioButton) findViewById(R.id.rdo_sort);
        rdo_sort.setChecked(false);
        ll_broke_location.setOnClickListener(locationClickListener);
        ll_broke_sort.setOnClickListener(sortClickListener);

        tv_mlocation = (TextView) findViewById(R.id.tv_mlocation);
        tv_location = (TextView) findViewById(R.id.tv_location);

        tv_location.setText("刷新获取当前位置...");

        // The status text changes as soon as the location service is on, even if setLocationOption
        // failed. The client starts only when mLocationInit is true; otherwise a toast tells which
        // check failed.
        btn_refresh = (Button) findViewById(R.id.btn_refresh);
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //定位
                if (UIHelper.isOPen(context)) {
                    tv_location.setText("正在获取位置...");
                    if (mLocationInit) {
                        mapplication.mLocationClient.start();
                    } else {
                        Toast.makeText(CommissionActivity.this, "定位参数设置有误，请联系管理员！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(CommissionActivity.this, "请先开启定位服务！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // BOTH enables pull-down, which reloads page 1, and pull-up, which asks for the next page.
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The clicked position is one more than the mDatas index, so position 1 maps
                    // to mDatas.get(0). A position with no entry throws, and its message is shown
                    // as a toast instead of opening the detail screen.
                    House bean = mDatas.get(position - 1);
                    if (bean != null) {
                        Intent intent = new Intent(context,CommissionDetailActivity.class);
                        // The detail screen receives the house id and its newhouseID under action
                        // "Commission".
                        intent.setAction("Commission");
                        intent.putExtra("id", bean.getId());
                        intent.putExtra("newHouseId", bean.getNewhouseID());
                        startActivity(intent);
                    }
                }catch (Exception e){
                    UIHelper.toast(context,"提示：" +e.getMessage());
                }
            }
        });
        mDatas = new ArrayList<>();
        // Binds one House to one broke_commission_item row. Title, price, type, both commission
        // views and the image are set on every call, so no value is left over from an earlier
        // house.
        commonAdapter = new CommonAdapter<House>(context, mDatas, R.layout.broke_commission_item) {
            @Override
            public void convert(ViewHolder holder, House bean) {
                holder.setText(R.id.tvtitle, bean.getName())
                        .setText(R.id.tvmoney, bean.getPrice())
                        .setText(R.id.tv_type, bean.getType());
                // An empty commission clears tv_jinbi and tv_yongjin, which a recycled row would
                // otherwise keep from the previous house.
                if(!StringUtils.isEmpty(bean.getCommision())){
                    if(!bean.getCommision().equals("详谈")){
                        holder.setText(R.id.tv_jinbi,"金币");
                        holder.setTextWithColor(R.id.tv_yongjin,bean.getCommision(),R.color.tvcolornormal,"详谈",R.color.btn_getvcode);
                    }else{
                        holder.setText(R.id.tv_jinbi,"");
                        holder.setTextWithColor(R.id.tv_yongjin,bean.getCommision() + " 金币",R.color.tvcolornormal,"详谈",R.color.btn_getvcode);
                    }

                }else{
                    holder.setText(R.id.tv_jinbi,"").setText(R.id.tv_yongjin,"");
                }

                // Only the first comma-separated photo is shown: "a.jpg,b.jpg" becomes "a.jpg". A
                // value without a comma, empty included, is passed on unchanged.
                String photos = bean.getPhotos();
                if(!StringUtils.isEmpty(photos)&& photos.contains(",")){
                    photos = photos.substring(0,photos.indexOf(","));
                }
                holder.setCircleImageView(R.id.commissionimg, photos);
            }
        };
        listView.setAdapter(commonAdapter);
        // Pull-down resets to page 1. Pull-up raises pageIndex before the request; if that page
        // comes back empty or fails, initData lowers it again, so the next pull-up asks for the
        // same page.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                if (refreshView.isHeaderShown()) {
                    pageIndex = 1;
                    initData();
                } else {
                    pageIndex++;
                    initData();
                }
            }
        });
        // Created before the first initData, which shows it at once.
        dg = new CustomProgressDialog(context);
        initData();
        // Hands both location labels to the application object, which keeps them as its own
        // fields.
        mapplication.mLocationResult=tv_location;
        mapplication.tv_mlocation = tv_mlocation;
        // initLocation must run first: until it does, the mode and coordinate type that
        // setLocationOption reads are still null and the flags are false.
        initLocation();
        setLocationOption();
    }


    /**
     * 设置相关参数
     */
    private void setLocationOption() {
        try {
            // Applies the options to the shared client. mLocationInit records whether this
            // succeeded and gates the refresh button, so any exception here makes that button show
            // an error toast instead of starting the client.
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(mLocationMode);
            // 设置坐标类型
            option.setCoorType(mCoordType);
            // A scan span of 1000 ms asks for repeated fixes while the client runs; onPause and
            // onStop stop it.
            option.setScanSpan(1000);

            option.setNeedDeviceDirect(mIsNeedDirection);
            option.setIsNeedAddress(mIsNeedAddress);
            option.setAddrType("all");

            option.disableCache(true);
            option.setPriority(2);
            option.setOpenGps(true);

            mapplication.mLocationClient.setLocOption(option);

            mLocationInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLocationInit = false;
        }
    }


    /**
     * Filled by initLocation and read by setLocationOption. mLocationInit becomes true only after
     * the options were applied without an exception.
     */
    private LocationClientOption.LocationMode mLocationMode;
    private boolean mIsNeedAddress;
    private String mCoordType;
    private boolean mIsNeedDirection;
    private boolean mLocationInit;
    private boolean mGeofenceInit;

    private void initLocation() {

        mLocationMode = LocationClientOption.LocationMode.Hight_Accuracy;
        mIsNeedAddress = true;
        mCoordType = "bd09ll";
        mIsNeedDirection = false;
        mGeofenceInit = false;
    }

    /**
     * Builds a new area popup on every click. The spinner picks only write paraMap; the list
     * changes only when the confirm text is tapped.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.area_pop, null);

            spProvience = (Spinner) contentView.findViewById(R.id.provience);
            // The province listener calls changeCity, which uses spCity and spdistrict; both are
            // assigned right after this call, before the popup is shown.
            initProvience(context);

            spCity = (Spinner) contentView.findViewById(R.id.city);
            spdistrict = (Spinner) contentView.findViewById(R.id.district);

            TextView tvCannel = (TextView) contentView.findViewById(R.id.cannel);
            tvCannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mPopupWindow is shared with the sort menu, and its dismiss listener sets it
                    // to null.
                    if (mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }
            });
            TextView tvSure = (TextView) contentView.findViewById(R.id.sure);
            tvSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list reloads only if a spinner has put an "area" entry in paraMap. "0"
                    // (the first province row) drops the filter and resets the label. Other IDs
                    // become selectedId and the label; cancel leaves both as they were.
                    if(paraMap.containsKey("area")){
                        if("0".equals(""+paraMap.get("area"))){
                            paraMap.remove("area");
                            tv_mlocation.setText("区域");
                            selectedId = "0";
                        }else{
                            selectedId = "" + paraMap.get("area");
                            // Looks up the label for the chosen ID in tbl_area; for example, area
                            // 505 shows that row's areaName.
                            Map<String,Object> areaMap = Db.selectUnique("select areaName from tbl_area where areaID = ?",paraMap.get("area"));
                            tv_mlocation.setText(""+areaMap.get("areaName"));
                        }
                        // Confirming any area pick restarts paging at 1.
                        pageIndex = 1;
                        initData();
                    }

                    mPopupWindow.dismiss();
                }
            });

            // Full width and 100 dp tall, dropped below the area button.
            mPopupWindow = new PopupWindow(contentView,
                    RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, 100.0F));
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.update();

            // Setting the field to null on dismiss lets the sort button tell that no popup is
            // open.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupWindow = null;
                }
            });
            mPopupWindow.showAsDropDown(ll_broke_location, 0, 0);
        }
    };

    /**
     * Holds the pending area pick under key "area": the spinner listeners write it, and the
     * confirm handler reads it and may remove it. Being a field, its value outlives each popup.
     */
    private Map<String,Object> paraMap = new HashMap<>();

    /**
     * A tap while a popup is showing only closes it. Otherwise the sort label arrays are reloaded,
     * and the top menu is built and dropped below the sort button.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                arrays = getResources().getStringArray(R.array.sort_arr_arr);
                arr1 = getResources().getStringArray(R.array.sort_arr_commission);
                arr2 = getResources().getStringArray(R.array.sort_arr_price);
                arr3 = getResources().getStringArray(R.array.sort_arr_type);
                getPopupWindowInstance();
                mPopupWindow.showAsDropDown(ll_broke_sort);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops location fixes while the screen is not in front; only the refresh button starts
        // them again.
        mapplication.mLocationClient.stop();
    }


    @Override
    public void onStop() {
        super.onStop();
        mapplication.mLocationClient.stop();
    }

    /**
     * Sends one GET for the current pageIndex, sort and area, then handles the reply. Page 1
     * replaces mDatas and later pages append to it. An empty, malformed or failed reply for a page
     * above 1 lowers pageIndex back. Example: pulling up from page 2 requests page 3; if "results"
     * is empty, pageIndex returns to 2.
     */
    private void initData() {
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("r", "commisionbuilding/list");
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(pageSize));
        // Filters are added only when set, so the server gets no "order" for "0" or "不限" and no
        // "area" for "" or "0".
        if(!StringUtils.isEmpty(sortStr) && !sortStr.equals("0") && !sortStr.equals("不限")){
            params.put("order", sortStr);
        }
        if(!StringUtils.isEmpty(selectedId) && !selectedId.equals("0")){
            params.put("area", selectedId);
        }
        // isdesc goes out with every page while a commission sort is picked.
        if(isCommission){
            params.put("isdesc", isDesc+"");
        }
        Log.d("TTLog", "" + params);
        // The tag "CommissionActivity" is the same one onDestroy cancels.
        VolleyRequest.RequestGet(context, "CommissionActivity", null, params, new VolleyInterface(context) {

            @Override
            public void onMySuccess(String result) {
                dg.stopProgressDialog();
                // An empty body only shows a toast; mDatas and pageIndex stay as they were.
                if (StringUtils.isEmpty(result)) {
                    Toast.makeText(context, "网络异常",
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            // A missing "resultCount" or "results" key throws and lands in the
                            // catch below, which applies the same rollback as an empty page.
                            int resultCount = jsonObject.getInt("resultCount");
                            if (resultCount == 0) {
                                // On page 1 an empty reply clears the list; on a later page it
                                // only undoes the pull-up increment.
                                if (pageIndex == 1) {
                                    mDatas.clear();
                                } else {
                                    pageIndex--;
                                }
                            } else {
                                JSONArray jarr = jsonObject.getJSONArray("results");
                                if (jarr != null && jarr.length() > 0) {
                                    if (pageIndex == 1) {
                                        mDatas.clear();
                                    }
                                    for (int i = 0; i < jarr.length(); i++) {
                                        JSONObject obj = jarr.getJSONObject(i);
                                        House bean = new House();
                                        // id and newhouseID are read as ints and the other fields
                                        // as strings. One bad record sends the whole reply to the
                                        // catch: on page 1 the list is cleared, while on later
                                        // pages any rows already added from this reply remain in
                                        // mDatas.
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
                                    if (pageIndex == 1) {
                                        mDatas.clear();
                                    } else {
                                        pageIndex--;
                                    }
                                }
                            }
                        }
                        // Pushes mDatas to the adapter after every reply that parsed, including
                        // the cleared page-1 case.
                        commonAdapter.dataChanged(mDatas);
                    } catch (Exception e) {
                        if (pageIndex == 1) {
                            mDatas.clear();
                        } else {
                            pageIndex--;
                        }
                        Toast.makeText(context, "请求失败，请重新尝试！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends the pull animation whatever the outcome.
                listView.onRefreshComplete();
            }

            @Override
            public void onMyError(VolleyError volleyError) {
                // On a network error, page 1 keeps the rows already shown. A later page lowers
                // pageIndex so the next pull-up retries it.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                dg.stopProgressDialog();
                listView.onRefreshComplete();
                Toast.makeText(context, String.valueOf(volleyError.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initProvience(Context context) {
        // Province rows are those with areaID below 100. The row at index 4 is moved into slot 0,
        // before the first row. There must be at least five rows or get(4) throws.
        final List<Map<String, Object>> proList = Db.select("select * from tbl_area where areaID < 100");//获取省份
        Map<String,Object> map = proList.get(4);
        proList.remove(4);
        proList.add(0,map);

        // Example: with 34 province rows the spinner gets 35 labels, and a match for currpro at
        // list index 2 selects spinner position 3.
        provinces = new String[proList.size()+1];
        provinces[0] = "全国";
        int selProIndex = 0;
        for (int i = 0; i < proList.size(); i++) {
            String pro = StringUtils.toString(proList.get(i).get("areaName"));
            if (pro.equals(currpro)) {
                selProIndex = i + 1;
            }
            provinces[i + 1] = "" + proList.get(i).get("areaName");
        }

        // 第一步：定义一个ArrayAdapter用来存放上下文，Spinner子项布局及子项所对应的数据
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(context, R.layout.online_user_list_item, R.id.online_user_list_item_textview, provinces);

        // 第二步：为spinner指定一个ArrayAdapter
        spProvience.setAdapter(provinceAdapter);
        spProvience.setSelection(selProIndex);
        // 第三步：为spinner子项添加一个监听器
        spProvience.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position 0 stores "0", which the confirm handler turns into no area filter, and
            // leaves the city spinner with only its "全部" row. Other positions store the row's
            // areaID object as it came from the query, while the city and district listeners store
            // strings; the confirm handler converts both with "" +.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    paraMap.put("area","0");
                    changeCity(null);
                } else {
                    paraMap.put("area", proList.get(position - 1).get("areaID"));
                    changeCity(proList.get(position - 1));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                paraMap.remove("area");
            }
        });

    }

    List<Map<String, Object>> cityList;

    /**
     * Loads the children of the given province, whose IDs lie strictly between areaID*100 and
     * (areaID+1)*100: province 5 gives cities 501 to 599, such as 505. A null map or a null query
     * result leaves only the "全部" row.
     */
    protected void changeCity(final Map<String, Object> map) {

        if (map == null) {
            cityList = new ArrayList<Map<String, Object>>();
        } else {
            cityList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
                    (Integer.parseInt("" + map.get("areaID")) + 1) * 100,
                    Integer.parseInt("" + map.get("areaID")) * 100
            );
            if(cityList==null){
                cityList = new ArrayList<Map<String, Object>>();
            }
        }
        citys = new String[cityList.size()+1];

        citys[0] = "全部";
        int selCityIndex = 0;
        for (int i = 0; i < cityList.size(); i++) {
            String city = StringUtils.toString(cityList.get(i).get("areaName"));
            // currcity preselects its row the same way currpro does for provinces.
            if (city.equals(currcity)) {
                selCityIndex = i + 1;
            }
            citys[i + 1] = "" + cityList.get(i).get("areaName");
        }

        // 第一步：定义一个ArrayAdapter用来存放上下文，Spinner子项布局及子项所对应的数据
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(context, R.layout.online_user_list_item, R.id.online_user_list_item_textview, citys);

        // 第二步：为spinner指定一个ArrayAdapter
        spCity.setAdapter(cityAdapter);
        spCity.setSelection(selCityIndex);
        // 第三步：为spinner子项添加一个监听器
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // City row 0 ("全部") falls back to the province's ID so the filter covers the whole
                // province. With no province, paraMap keeps the "0" stored by the province
                // listener.
                if (position == 0) {
                    if (map != null) {
                        paraMap.put("area", "" + map.get("areaID"));
                    }
                    changeDistrict(null);
                } else {
                    paraMap.put("area", "" + cityList.get(position - 1).get("areaID"));
                    changeDistrict(cityList.get(position - 1));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    List<Map<String, Object>> districtList;

    /**
     * Uses the same ID range rule one level down: city 505 gives districts above 50500 and below
     * 50600. Unlike the other two spinners, no district row is preselected.
     */
    protected void changeDistrict(final Map<String, Object> map) {
        if (map == null) {
            districtList = new ArrayList<Map<String, Object>>();
        } else {
            districtList = Db.select("select * from tbl_area where areaID < ? and areaID > ?",
                    (Integer.parseInt("" + map.get("areaID")) + 1) * 100,
                    Integer.parseInt("" + map.get("areaID")) * 100
            );
            if(districtList==null){
                districtList = new ArrayList<Map<String, Object>>();
            }
        }
        districts = new String[districtList.size()+1];


        districts[0] = "全部";
        for (int i = 0; i < districtList.size(); i++) {
            districts[i + 1] = "" + districtList.get(i).get("areaName");
        }

        // 第一步：定义一个ArrayAdapter用来存放上下文，Spinner子项布局及子项所对应的数据
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(context, R.layout.online_user_list_item, R.id.online_user_list_item_textview, districts);

        // 第二步：为spinner指定一个ArrayAdapter
        spdistrict.setAdapter(districtAdapter);
        // 第三步：为spinner子项添加一个监听器
        spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // District row 0 falls back to the city's ID. With no city, paraMap keeps whatever
                // the city listener stored.
                if (position == 0) {
                    if (map != null) {
                        paraMap.put("area", "" + map.get("areaID"));
                    }
                } else {
                    paraMap.put("area", "" + districtList.get(position - 1).get("areaID"));
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shared by the area popup and the top sort menu. Each one's dismiss listener sets the field
     * to null, and it refers to at most one of them at a time.
     */
    private PopupWindow mPopupWindow;

    /**
     * Builds the top sort menu only when none exists; an existing one is dismissed instead.
     */
    private void getPopupWindowInstance() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        } else {
            initPopuptWindow();
        }
    }


    /**
     * Builds the sub-menu for the clicked row's group when none exists; otherwise dismisses the
     * current one.
     */
    private void getPopInstance(int position) {
        if (pop != null) {
            pop.dismiss();
        } else {
            initPop(position);
        }
    }

    /**
     * Sub-menu listing the options of sort group mark (0 to 3). A pick stores sortStr, closes
     * both menus and reloads from page 1.
     */
    private void initPop(final int mark) {

        // typeAdapter is created anew on each build, so the sub-menu shows only the labels of
        // group mark.
        final View popupWindow = LayoutInflater.from(context).inflate(
                R.layout.popup_choose, null);

        final ListView listView = (ListView) popupWindow
                .findViewById(R.id.listView);

        typeAdapter = new TypeAdapter(context);
        listView.setAdapter(typeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Marks 0 and 1 (commission, high to low and low to high) send the row index plus
                // 10 with isdesc. Mark 2 maps row 0 to "0" (no ordering) and row p to p+2, so row
                // 1 becomes "3". Mark 3 sends the row label itself.
                isCommission = false;
                // isCommission is cleared first, so groups 2 and 3 send no "isdesc".
                switch (mark) {
                    case 0:
                        isDesc = 1;
                        sortStr = position+10+"";
                        isCommission = true;
                        break;
                    case 1:
                        isDesc = 0;
                        sortStr = position+10+"";
                        isCommission = true;
                        break;
                    case 2:
                        if(position != 0){
                            sortStr = (position+2)+"";
                        }else{
                            sortStr = "0";
                        }
                        break;
                    case 3:
                        sortStr = arr3[position];
                        break;
                }
                // moreAdapter exists at this point because the sub-menu is opened only from the
                // top menu that created it. Both menus then close and the list reloads from page
                // 1.
                moreAdapter.notifyDataSetChanged();
                pop.dismiss();
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }

                pageIndex=1;
                initData();
            }
        });
        if (mark == 0 || mark == 1) {
            typeAdapter.setData(arr1);
        } else if (mark == 2) {
            typeAdapter.setData(arr2);

        } else if (mark == 3) {
            typeAdapter.setData(arr3);
        }

        // The width is one and a half quarters of the screen: on a 1080-pixel display quarterWidth
        // is 270, so the popup is 135 + 270 = 405 pixels wide.
        int quarterWidth = getWindowManager().getDefaultDisplay().getWidth()
                / 4;
        pop = new PopupWindow(popupWindow, quarterWidth / 2 + quarterWidth,
                LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.update();
        // Older Android versions dismiss a popup on an outside touch only when it has a
        // background; a transparent one leaves the look unchanged.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        pop.setBackgroundDrawable(dw);
        // Clearing pop on dismiss lets the next top-menu click build a sub-menu for its own row.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pop = null;
            }
        });
    }

    /**
     * Top sort menu listing arrays. Clicking row p opens the sub-menu for group p just left of
     * that row.
     */
    private void initPopuptWindow() {
        final View popupWindow = LayoutInflater.from(context).inflate(
                R.layout.popup_choose, null);

        final ListView listView = (ListView) popupWindow
                .findViewById(R.id.listView);

        moreAdapter = new MoreAdapter(context);
        listView.setAdapter(moreAdapter);
        moreAdapter.setData(arrays);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A sub-menu is built only when none exists, so the group passed to initPop is the
                // row clicked while pop was null.
                if (pop == null) {
                    getPopInstance(position);
                }
                // Places the sub-menu's right edge at the clicked row's left edge, level with its
                // top. A row at x 600 with a 405-pixel popup puts the sub-menu at x 195.
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                if (pop != null) {
                    pop.showAtLocation(ll_broke_location, Gravity.NO_GRAVITY, location[0]
                                    - pop.getWidth(), location[1]); // 设置layout在PopupWindow中显示的位置
                }

            }
        });
        int quarterWidth = getWindowManager().getDefaultDisplay().getWidth()
                / 4;
        // Same width rule as the sub-menu, so both menus are equally wide.
        mPopupWindow = new PopupWindow(popupWindow,
                quarterWidth / 2 + quarterWidth, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();

        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        mPopupWindow.setBackgroundDrawable(dw);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPopupWindow = null;
            }
        });
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregisters the receiver added by registeReceiver and cancels requests under the tag
        // that initData passes.
        unregisterReceiver(refreshBroadCast);
        ExitApplication.getHttpRequestQueues().cancelAll("CommissionActivity");
    }

    // Resolves the located province/city/district to an area id and reloads the list
    public class RefreshBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Each name is trimmed by cutting it at its last suffix, so "山东省" becomes "山东",
                // then matched with LIKE inside its parent's ID range. selectedId moves down one
                // level at each match, but the list reloads only when a district matches;
                // otherwise the partial ID waits for the next initData.
                if("com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION".equals( intent.getAction())){
                    String currPro = ExitApplication.getInstance().currPro;
                    String currCity = ExitApplication.getInstance().currCity;
                    String currDis = ExitApplication.getInstance().currDistrict;
                    if(!StringUtils.isEmpty(currPro)){
                        if(currPro.contains("省")){
                            currPro = currPro.substring(0,currPro.lastIndexOf("省"));
                        }
                        if(currPro.contains("市")){
                            currPro = currPro.substring(0,currPro.lastIndexOf("市"));
                        }
                        Map<String,Object> proMap = Db.selectUnique("select * from tbl_area where areaID < 100 and areaName like ?","%" + currPro+"%");
                        if(proMap!=null){
                            // A province match alone already narrows selectedId to that province.
                            String currProId = proMap.get("areaID").toString();
                            selectedId = currProId;
                            if(!StringUtils.isEmpty(currCity)){
                                if(currCity.contains("市")){
                                    currCity = currCity.substring(0,currCity.lastIndexOf("市"));
                                }
                                // When the trimmed city equals the trimmed province, the city
                                // level is skipped and districts are searched directly under the
                                // province ID.
                                if(!currPro.equals(currCity)){
                                    Map<String,Object> cityMap = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
                                            (Integer.parseInt(currProId) + 1) * 100,
                                            Integer.parseInt(""+ currProId) * 100,
                                            "%" + currCity +"%");

                                    if(cityMap!=null){
                                        String currCityId = cityMap.get("areaID").toString();
                                        selectedId=currCityId;
                                        if(!StringUtils.isEmpty(currDis)){
                                            if(currDis.contains("区")){
                                                currDis= currDis.substring(0,currDis.lastIndexOf("区"));
                                            }
                                            if(currDis.contains("县")){
                                                currDis= currDis.substring(0,currDis.lastIndexOf("县"));
                                            }
                                            Map<String,Object> disMap = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
                                                    (Integer.parseInt(currCityId) + 1) * 100,
                                                    Integer.parseInt(""+ currCityId) * 100,
                                                    "%" + currDis +"%");
                                            if(disMap != null){
                                                // A district match is the only point in this branch
                                                // that resets paging and reloads.
                                                selectedId = disMap.get("areaID").toString();
                                                pageIndex = 1;
                                                initData();
                                            }
                                        }
                                    }
                                }else{
                                    if(!StringUtils.isEmpty(currDis)){
                                        if(currDis.contains("区")){
                                            currDis= currDis.substring(0,currDis.lastIndexOf("区"));
                                        }
                                        if(currDis.contains("县")){
                                            currDis= currDis.substring(0,currDis.lastIndexOf("县"));
                                        }
                                        Map<String,Object> disMap = Db.selectUnique("select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
                                                (Integer.parseInt(currProId) + 1) * 100,
                                                Integer.parseInt(""+ currProId) * 100,
                                                "%" + currDis +"%");
                                        if(disMap != null){
                                            // As in the other branch, only a district match
                                            // reloads the list from page 1.
                                            selectedId = disMap.get("areaID").toString();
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
