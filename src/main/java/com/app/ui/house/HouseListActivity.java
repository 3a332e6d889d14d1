/*
 * Shows a paged, filterable list of rental listings (whole and shared) fetched from the server,
 * and lets a logged-in user start publishing one. All filters live in the shared paraMap. The tab
 * popups (area, layout, rent, more), the "more" sub-lists and the two checkboxes each write or
 * remove keys there and then call initData(false), which sends the whole map and replaces the list
 * from page 1. Pull-down also reloads page 1, while pull-up calls initData(true) to append the
 * next page. At most one tab dropdown (mPopupWindow) and one sub-list (pop) are held at a time,
 * and their dismiss listeners null the fields.
 */
package com.app.ui.house;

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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.app.adapter.HouseAdapter;
import com.app.adapter.MoreAdapter;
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
 * @category 房产信息的包括整租，合租
 */
@SuppressWarnings("ALL")
public class HouseListActivity extends BaseActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag used only when cancelling the publish-notice request fails in onStop.
     */
    private static final String TAG_TIPS = "settingnamehouse";
    private ImageButton btnBack;
    private String title;
    private EditText etTitle;
    private ImageButton btnSearch;
    private RadioButton btnArea;
    private RadioButton btnType;
    private RadioButton btnPrice;
    private TextView tvCount;
    private CheckBox cbFull;
    private CheckBox cbPart;
    private PullToRefreshListView listView;
    private HouseAdapter adapter;
    /**
     * Every request parameter, filters included, accumulates in this one map. Both the list
     * request and the publish-notice request write their route into "r" just before sending, so
     * each call reaches its own endpoint.
     */
    private Map<String, Object> paraMap = new HashMap<String, Object>();
    /** The area the popup's spinners show; it becomes the "area" filter only on 确定. */
    private String selectedAredID;
    private RadioGroup group;
    private Button btnPublish;
    WindowManager.LayoutParams lp;

    /**
     * Popup kind marks passed to initPopuptWindow and initPop; they are only compared with == and
     * in a switch, so only their distinctness matters.
     */
    private final int TYPES = 1;
    private final int PRICES = 2;
    private final int MORES = 3;
    private final int SORTS = 4;
    private final int DIRECTIONS = 5;
    private final int DECORATIONS = 7;
    private final int SHARERTYPE = 8;
    private final int SOURCE = 9;
    /**
     * Orientation choices: index 0 means no filter, and any other entry is sent verbatim as
     * "diriection".
     */
    private String[] diriection = new String[]{"不限", "东", "南",
            "西", "北", "东南", "西南", "东北", "西北"};
    /**
     * Display labels for the rent popup only; the bounds actually sent are hardcoded per position
     * in the price click handler, not parsed from these strings.
     */
    private String[] prices = new String[]{"不限", "300", "300-500",
            "500-1000", "1000-1500", "1500-2000", "2000-3000", "3000"};
    /**
     * Row labels of the "more" dropdown; initPop overwrites entries 0 to 4 with the chosen value
     * so each row shows its current selection.
     */
    private String[] mores = new String[]{"排序", "朝向", "装修状况", "合租类型",
            "来源"};

    /**
     * Sort labels; the chosen index itself is sent as "order", and index 0 removes it.
     */
    private String[] sorts = new String[]{"默认排序", "按发布时间",
            "租金由低到高", "租金由高到低", "面积由小到大", "面积由大到小"};

    /**
     * Layout labels; the chosen index is sent as "roomnumber", e.g. 两居 at index 2 sends 2.
     */
    private String[] apartments = new String[]{"不限", "一居", "两居",
            "三居", "四居", "五居", "五居以上"};

    /**
     * Decoration, share type and source choices are, like diriection, sent as their label text,
     * and index 0 removes the matching key.
     */
    private String[] decorations = new String[]{"不限", "毛坯", "简单装修",
            "中等装修", "精装修", "豪华装修"};

    private String[] sharertype = new String[]{"不限", "主卧", "次卧", "隔间",
            "床位", "其他"};

    private String[] source = new String[]{"不限", "个人", "经纪人"};
    /**
     * mPopupWindow is the tab dropdown, pop the sub-list opened from a "more" row; each is set to
     * null by its own dismiss listener.
     */
    private PopupWindow mPopupWindow, pop;
    private TypeAdapter typeAdapter;
    private PriceAdapter priceAdapter;
    private MoreAdapter moreAdapter;
    /**
     * The list request currently being built; a new one replaces it on every initData call.
     */
    AsyncTask<String, String, Map<String, Object>> task;
    /**
     * Last page number successfully loaded. It is advanced only in onPostExecute, so a failed
     * load-more requests the same page again next time.
     */
    int page;

    /**
     * Progress dialog shared by the list request and the publish-notice request.
     */
    private CustomProgressDialog dg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.house_list);
        dg = new CustomProgressDialog(this);
        title = getIntent().getStringExtra("title");
        initView();
        initData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        etTitle = (EditText) findViewById(R.id.tv_title);
        etTitle.setText(title);
        btnSearch = (ImageButton) findViewById(R.id.search);
        btnSearch.setOnClickListener(this);
        btnArea = (RadioButton) findViewById(R.id.area);
        btnType = (RadioButton) findViewById(R.id.type);
        btnPrice = (RadioButton) findViewById(R.id.price);
        tvCount = (TextView) findViewById(R.id.count);
        cbFull = (CheckBox) findViewById(R.id.full);
        cbPart = (CheckBox) findViewById(R.id.part);
        cbFull.setOnCheckedChangeListener(this);
        cbPart.setOnCheckedChangeListener(this);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH enables pull-down (header) and pull-up (footer); the refresh listener tells them
        // apart with isHeaderShown.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new HouseAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A visible header means a pull-down, which reloads page 1 together with the total
                // count; otherwise the footer was pulled and the next page is appended.
                if (refreshView.isHeaderShown()) {
                    initData(false);
                } else {
                    initData(true);
                }
            }
        });
        group = (RadioGroup) findViewById(R.id.group);
        group.setOnCheckedChangeListener(this);
        btnPublish = (Button) findViewById(R.id.btn_right);
        btnPublish.setOnClickListener(this);
    }

    /**
     * Loads one page of listings with the current filters. more=false restarts at page 1, asks for
     * the total count and replaces the adapter data; more=true requests page+1 and appends.
     * Example: after pages 1 and 2 have loaded (page=2), a pull-up requests page 3 and sets page
     * to 3 only if the server answers errorCode 0.
     */
    private void initData(final boolean more) {
        final int pageNo = more ? page + 1 : 1;
        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The blocking progress dialog is shown only for full reloads; load-more relies on
                // the list footer indicator.
                if (!more)
                    dg.startProgressDialog();
            }

            @Override
            protected Map<String, Object> doInBackground(String... params) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

                paraMap.put("r", "zufang/list");
                // The search box text is read at send time, so every reload, including one
                // triggered by a filter change, also applies the typed title.
                paraMap.put("title", "" + etTitle.getText());
                paraMap.put("size", "10");
                paraMap.put("page", pageNo);
                // The count flag is added on full reloads, matching onPostExecute, which reads
                // countRow from extraInfo only when more is false.
                if(!more)
                paraMap.put("iscountall", "1");
                list.add(paraMap);
                Map<String, Object> result = JsonUtils.getMapForUrl(
                        Constant.BASEURL, list, 1);
                Log.d("TTLog", "para---->" + paraMap);
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                dg.stopProgressDialog();

                try {
                    // A null result is treated as a network failure; the return still passes
                    // through finally, so the pull indicator is cleared.
                    if (result == null) {
                        showToast("网络异常");
                        return;
                    }
                    // errorCode is turned into a string before the comparison, so a numeric 0 and
                    // the string "0" both count as success; any other code shows the server's
                    // errorStr.
                    if ("0".equals("" + result.get("errorCode"))) {

                        if (!more) {
                            Map<String, Object> dataMap = (Map<String, Object>) result
                                    .get("extraInfo");
                            tvCount.setText("共有租房房源" + dataMap.get("countRow")
                                    + "个");
                        }

                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
                                .get("results");
                        if (more) {
                            // page moves forward only here, after the new rows have been handed to
                            // the adapter.
                            adapter.addData(dataList);
                            page = pageNo;

                        } else {
                            adapter.setData(dataList);
                            page = 1;
                        }

                    } else {
                        showToast("" + result.get("errorStr"));
                    }
                } catch (Exception e) {
                } finally {
                    // Runs on every outcome, including a null result and exceptions swallowed by
                    // the empty catch, so the pull-to-refresh header or footer never stays
                    // spinning.
                    listView.onRefreshComplete();
                    // Only a freshly loaded first page scrolls to the top; appended pages keep the
                    // reader's position.
                    if (!more)
                        listView.getRefreshableView().smoothScrollToPosition(0);
                }
            }
        };
        task.execute("");
    }

    @Override
    public void onClick(View v) {
        // Search reloads page 1 with the edited title. The publish button needs saved login info:
        // without it the login screen opens and nothing else happens.
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.search:
                initData(false);
                break;
            case R.id.btn_right:
                if (UserInfoUtils.getLoginInfo(this) == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    showPopWindow();
                }

                break;

            default:
                break;
        }
    }

    /**
     * The publish-notice request, kept in a field so onStop can cancel it.
     */
    private AsyncTask<String, String, Map<String, Object>> mTask;

    /**
     * Fetches the "发布租房" setting from the server, whose results value is the coin reward, and
     * shows it in a custom dialog together with a disclaimer web page. Only the dialog's confirm
     * button goes on to PublishHouseActivity.
     */
    private void showPopWindow() {
        dg.startProgressDialog();

        mTask = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dg.startProgressDialog();
            }

            @Override
            protected Map<String, Object> doInBackground(String... params) {

                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // Reuses paraMap and overwrites "r" with the setting route; the next initData
                // writes "zufang/list" back before sending.
                paraMap.put("r", "setting/detail");
                paraMap.put("settingname", "发布租房");
                list.add(paraMap);
                Map<String, Object> result = JsonUtils.getMapForUrl(
                        Constant.BASEURL, list, 1);

                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                dg.stopProgressDialog();

                try {
                    if (result == null) {
                        showToast("网络异常");
                        return;
                    }

                    if ("0".equals("" + result.get("errorCode"))) {
                        // results is cast to String here, so the reward amount is expected as a
                        // plain string and inserted into the notice text.
                        String mtips = (String) result.get("results");
                        AlertDialog.Builder builder = new AlertDialog.Builder(HouseListActivity.this);
                        // The dialog is created before its view is inflated so the confirm
                        // listener can capture it as a final local and dismiss it before starting
                        // the publish screen.
                        final AlertDialog alertDialog = builder.create();
                        View view = LayoutInflater.from(HouseListActivity.this).inflate(R.layout.house_notice, null);
                        TextView tvmtips = (TextView) view.findViewById(R.id.mtips);
                        tvmtips.setText("您发布此条信息将获得" + mtips + "金币奖励\n请勿重复发布同一房源信息，如有发现后果自负");
                        WebView webView = (WebView) view.findViewById(R.id.webview);
                        webView.getSettings().setJavaScriptEnabled(true);
                        webView.loadUrl("http://admin.app.example/appView/houseDisclaimer.php");
                        Button btnSure = (Button) view.findViewById(R.id.sure);
                        btnSure.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                startActivity(new Intent(HouseListActivity.this, PublishHouseActivity.class));
                            }
                        });
                        alertDialog.setView(view);
                        alertDialog.show();
                    } else {
                        showToast("" + result.get("errorStr"));
                    }
                } catch (Exception e) {
                }
            }
        };
        mTask.execute("");
    }

    /**
     * Opens the dropdown for the checked filter tab. checkedId -1 comes from the popups' dismiss
     * listeners calling group.check(-1). Unchecking the tab is what lets the same tab be tapped
     * again, since a RadioGroup reports only changes.
     */
    @Override
    public void onCheckedChanged(final RadioGroup group, int checkedId) {

        // Dropdown sizing example: on a 1080 px wide display quarterWidth is 270, the list popups
        // are 270/2 + 270 = 405 px wide, and the type and price dropdowns are shifted 270/4 = 67
        // px left of their tab.
        int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
        switch (checkedId) {
            case -1:
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                break;
            case R.id.price:
                getPopupWindowInstance(PRICES);
                mPopupWindow.showAsDropDown(
                        findViewById(checkedId), -quarterWidth / 4, 0);
                break;
            case R.id.type:
                getPopupWindowInstance(TYPES);
                mPopupWindow.showAsDropDown(
                        findViewById(checkedId), -quarterWidth / 4, 0);
                break;
            case R.id.more:
                getPopupWindowInstance(MORES);
                // The more dropdown opens at the default anchor position with no offset.
                mPopupWindow.showAsDropDown(findViewById(checkedId));
                break;
            case R.id.area:
                // The area popup is rebuilt from area_pop on each open, with three cascading
                // spinners backed by the local tbl_area table.
                View contentView = LayoutInflater.from(HouseListActivity.this)
                        .inflate(R.layout.area_pop, null);
                spProvience = (Spinner) contentView
                        .findViewById(R.id.provience);
                // initProvience needs spProvience bound first. spCity and spdistrict are bound
                // just after, before the spinner selection callbacks that call changeCity run
                // after layout.
                initProvience(this);
                spCity = (Spinner) contentView.findViewById(R.id.city);
                spdistrict = (Spinner) contentView.findViewById(R.id.district);
                TextView tvCannel = (TextView) contentView
                        .findViewById(R.id.cannel);
                tvCannel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel closes without touching paraMap, so the previous area filter
                        // stays in effect.
                        if (mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }
                });
                TextView tvSure = (TextView) contentView.findViewById(R.id.sure);
                tvSure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The spinners only hold their choice in selectedAredID, set once a
                        // province has been selected; here it becomes the area filter. Without a
                        // selection, the popup just closes and no reload happens.
                        if (selectedAredID != null) {
                            // "0" comes from the 全国 entry of the province spinner; it clears the
                            // area filter and restores the tab's default label.
                            if ("0".equals(selectedAredID)) {
                                paraMap.remove("area");
                                btnArea.setText("区域");
                            } else {
                                paraMap.put("area", selectedAredID);
                                // For a real area, the tab label is looked up by ID in tbl_area,
                                // so it shows the province, city or district chosen last.
                                Map<String, Object> areaMap = Db
                                        .selectUnique(
                                                "select areaName from tbl_area where areaID = ?",
                                                selectedAredID);
                                btnArea.setText("" + areaMap.get("areaName"));
                            }

                            initData(false);
                        }
                        mPopupWindow.dismiss();
                    }
                });

                // Full screen width and 100 dp high; setFocusable lets the spinners take input.
                mPopupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT,
                        DisplayUtil.dip2px(this, 100));
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                mPopupWindow.update();

                // A background drawable is set because PopupWindow needs one to close on outside
                // touches and the back key on older platform versions.
                ColorDrawable background = new ColorDrawable();
                mPopupWindow.setBackgroundDrawable(background);
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // Resets the tab group so the area tab can be reopened, and clears the
                        // field so the -1 case and getPopupWindowInstance see no open dropdown.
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
     * Province spinner labels: index 0 is 全国, and index i maps to proList entry i-1.
     */
    String[] provinces;
    private Spinner spProvience;

    /**
     * Provinces are the tbl_area rows with areaID below 100, and the spinner gets a 全国 entry in
     * front, so position p maps to proList entry p-1. Each selection records the province ID in
     * selectedAredID and rebuilds the city spinner.
     */
    private void initProvience(Context context) {
        final List<Map<String, Object>> proList = Db.select("select * from tbl_area where areaID < 100");
        provinces = new String[proList.size() + 1];
        provinces[0] = "全国";
        for (int i = 0; i < proList.size(); i++) {
            provinces[i + 1] = "" + proList.get(i).get("areaName");
        }
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
                context, R.layout.online_user_list_item,
                R.id.online_user_list_item_textview, provinces);
        spProvience.setAdapter(provinceAdapter);
        spProvience
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (position == 0) {
                            // "0" stands for nationwide: the sure button turns it into removing
                            // the area filter, and changeCity(null) empties the city list down to
                            // its 全部 entry.
                            selectedAredID = "0";
                            changeCity(null);
                        } else {
                            selectedAredID = ""
                                    + proList.get(position - 1).get("areaID");
                            changeCity(proList.get(position - 1));
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectedAredID = null;
                    }
                });
    }

    /**
     * City labels and rows; cityList is a field because the city listener reads it by position
     * after this method returns.
     */
    String[] citys;
    List<Map<String, Object>> cityList;
    private Spinner spCity;

    /**
     * Cities are the areas whose ID lies strictly between the province ID times 100 and the next
     * province ID times 100; for province 11 the query is 1100 < areaID < 1200. A null map (全国)
     * gives an empty list, leaving only 全部. Selecting a city narrows selectedAredID to that city
     * and rebuilds the district spinner the same way.
     */
    protected void changeCity(final Map<String, Object> map) {

        if (map == null) {
            cityList = new ArrayList<Map<String, Object>>();
        } else {
            cityList = Db.select(
                    "select * from tbl_area where areaID < ? and areaID > ?",
                    (Integer.parseInt("" + map.get("areaID")) + 1) * 100,
                    Integer.parseInt("" + map.get("areaID")) * 100);
            // A null from Db.select is replaced with an empty list, so the label array below has
            // at least the 全部 entry.
            if (cityList == null) {
                cityList = new ArrayList<Map<String, Object>>();
            }
        }

        citys = new String[cityList.size() + 1];
        citys[0] = "全部";
        for (int i = 0; i < cityList.size(); i++) {
            citys[i + 1] = "" + cityList.get(i).get("areaName");
        }
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
                R.layout.online_user_list_item,
                R.id.online_user_list_item_textview, citys);
        spCity.setAdapter(cityAdapter);
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (position == 0) {
                    // 全部 falls back to the parent province ID, so choosing 全部 after a specific
                    // city widens the filter again; with no province (map null) the earlier "0"
                    // stays.
                    if (map != null)
                        selectedAredID = "" + map.get("areaID");
                    changeDistrict(null);
                } else {
                    selectedAredID = "" + cityList.get(position - 1).get("areaID");
                    changeDistrict(cityList.get(position - 1));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Cancels the publish-notice request when the screen stops. mTask is null until the publish
     * flow has run once, and the resulting exception is caught and logged.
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

    String[] districts;
    List<Map<String, Object>> districtList;
    private Spinner spdistrict;

    /**
     * Same range rule one level down: for city 1101 the query is 110100 < areaID < 110200. Its
     * listener only updates selectedAredID, since no level lies below districts.
     */
    protected void changeDistrict(final Map<String, Object> map) {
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
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this,
                R.layout.online_user_list_item,
                R.id.online_user_list_item_textview, districts);
        spdistrict.setAdapter(districtAdapter);
        spdistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                if (position == 0) {
                    // 全部 keeps the city's ID, as the city spinner's 全部 keeps the province's.
                    if (map != null)
                        selectedAredID = "" + map.get("areaID");
                } else {
                    selectedAredID = ""
                            + districtList.get(position - 1).get("areaID");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * If a tab dropdown is held, it is dismissed instead of building a new one, and its dismiss
     * listener clears the field and unchecks the tab. Otherwise a new dropdown is built for mark
     * and stored in mPopupWindow.
     */
    private void getPopupWindowInstance(int mark) {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        } else {
            initPopuptWindow(mark);
        }
    }

    /**
     * Builds the popup_choose list for one tab. TYPES and PRICES write paraMap directly and
     * reload, while MORES shows the mores rows and routes their clicks to this activity's
     * onItemClick, which opens a second-level list.
     */
    private void initPopuptWindow(final int mark) {
        final View popupWindow = LayoutInflater.from(this).inflate(
                R.layout.popup_choose, null);
        ListView listView = (ListView) popupWindow.findViewById(R.id.listView);
        if (mark == TYPES) {
            typeAdapter = new TypeAdapter(this);
            listView.setAdapter(typeAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Index 0 不限 removes the layout filter; otherwise the index itself is the
                    // value sent, e.g. 三居 at index 3 sends 3 and 五居以上 at index 6 sends 6.
                    if (position == 0) {
                        paraMap.remove("roomnumber");
                        btnType.setText("户型");
                    } else {
                        paraMap.put("roomnumber", position);
                        btnType.setText(apartments[position]);
                    }

                    mPopupWindow.dismiss();
                    initData(false);
                }
            });
            typeAdapter.setData(apartments);
        } else if (mark == PRICES) {
            priceAdapter = new PriceAdapter(this);
            listView.setAdapter(priceAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Each rent band maps to begin/end bounds, and open-ended bands remove the
                    // missing bound. Example: 300-500 sends begin 300 and end 500; picking index 1
                    // afterwards sends end 300 and removes begin.
                    if (position == 0) {
                        btnPrice.setText("租金");
                        paraMap.remove("rentpricebeg");
                        paraMap.remove("rentpriceend");
                    } else if (position == 1) {
                        paraMap.put("rentpriceend", "300");
                        paraMap.remove("rentpricebeg");
                        btnPrice.setText("300元/月一下");
                    } else if (position == 2) {
                        paraMap.put("rentpricebeg", "300");
                        paraMap.put("rentpriceend", "500");
                        btnPrice.setText("300-500元/月");
                    } else if (position == 3) {
                        paraMap.put("rentpricebeg", "500");
                        paraMap.put("rentpriceend", "1000");
                        btnPrice.setText("500-1000元/月");
                    } else if (position == 4) {
                        paraMap.put("rentpricebeg", "1000");
                        paraMap.put("rentpriceend", "1500");
                        btnPrice.setText("1000-1500元/月");
                    } else if (position == 5) {
                        paraMap.put("rentpricebeg", "1500");
                        paraMap.put("rentpriceend", "2000");
                        btnPrice.setText("1500-2000元/月");
                    } else if (position == 6) {
                        paraMap.put("rentpricebeg", "2000");
                        paraMap.put("rentpriceend", "3000");
                        btnPrice.setText("2000-3000元/月");
                    } else {
                        // Reached only by the last entry, index 7, the open top band with just a
                        // lower bound of 3000.
                        paraMap.put("rentpricebeg", "3000");
                        paraMap.remove("rentpriceend");

                        btnPrice.setText("3000元/月以上");
                    }

                    mPopupWindow.dismiss();
                    initData(false);
                }
            });
            priceAdapter.setData(prices);
        } else if (mark == MORES) {
            moreAdapter = new MoreAdapter(this);
            listView.setAdapter(moreAdapter);
            moreAdapter.setData(mores);
            // Clicks on the more rows go to the activity's own onItemClick.
            listView.setOnItemClickListener(this);
        }
        int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
        // Width is one and a half quarters of the screen; the final true makes the window
        // focusable so it takes touches ahead of the list below.
        mPopupWindow = new PopupWindow(popupWindow, quarterWidth / 2
                + quarterWidth, LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();

        ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
        mPopupWindow.setBackgroundDrawable(background);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                group.check(-1);
                mPopupWindow = null;
            }
        });
    }

    /**
     * Opens the second-level list for the tapped "more" row: 0 sort, 1 orientation, 2 decoration,
     * 3 share type, 4 source. The share-type row opens nothing while the whole-rent box is
     * checked. The sub-list is placed with its right edge at the row's left edge: x is the row's
     * screen x minus the pop width, at the same y.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        if (pop == null) {
            if (position == 0) {
                getPopInstance(SORTS);
            } else if (position == 1) {
                getPopInstance(DIRECTIONS);
            } else if (position == 2) {
                getPopInstance(DECORATIONS);
            } else if (position == 3) {
                if (!cbFull.isChecked())
                    getPopInstance(SHARERTYPE);
            } else if (position == 4) {
                getPopInstance(SOURCE);
            }
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The price tab view only supplies the window token; the position comes from the absolute
        // screen coordinates.
        if (pop != null)
            pop.showAtLocation((View) findViewById(R.id.price), Gravity.NO_GRAVITY,
                    location[0] - pop.getWidth(), location[1]);
    }

    /**
     * Same toggle as getPopupWindowInstance, applied to the second-level pop.
     */
    private void getPopInstance(int mark) {
        if (pop != null) {
            pop.dismiss();
        } else {
            initPop(mark);
        }
    }

    /**
     * Builds the second-level list for mark. A click writes or removes the matching paraMap key,
     * copies the chosen label into mores so the more row shows it, refreshes moreAdapter, closes
     * the sub-list and reloads page 1.
     */
    private void initPop(final int mark) {
        final View popupWindow = LayoutInflater.from(this).inflate(
                R.layout.popup_choose, null);
        ListView listView = (ListView) popupWindow.findViewById(R.id.listView);

        typeAdapter = new TypeAdapter(this);
        listView.setAdapter(typeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (mark) {
                    case SORTS:
                        if (position == 0) {
                            paraMap.remove("order");
                            mores[0] = "默认排序";
                        } else {
                            // Sort sends the index itself, e.g. 租金由低到高 at index 2 sends order 2,
                            // whereas the other sub-lists send their label text.
                            paraMap.put("order", position);
                            mores[0] = "" + sorts[position];
                        }
                        break;
                    // The DIRECTIONS mark carries the orientation list (diriection), which matches
                    // mores[1] "朝向".
                    case DIRECTIONS:
                        if (position == 0) {
                            paraMap.remove("diriection");
                            mores[1] = "朝向";
                        } else {
                            paraMap.put("diriection", diriection[position]);
                            mores[1] = "" + diriection[position];
                        }
                        break;
                    case DECORATIONS:
                        if (position == 0) {
                            paraMap.remove("fittingstatu");
                            mores[2] = "装修状况";
                        } else {
                            paraMap.put("fittingstatu", decorations[position]);
                            mores[2] = "" + decorations[position];
                        }
                        break;
                    case SHARERTYPE:
                        if (position == 0) {
                            paraMap.remove("sharertype");
                            mores[3] = "合租类型";
                        } else {
                            paraMap.put("sharertype", sharertype[position]);
                            mores[3] = "" + sharertype[position];
                        }
                        break;
                    case SOURCE:
                        if (position == 0) {
                            paraMap.remove("source");
                            mores[4] = "来源";
                        } else {
                            paraMap.put("source", source[position]);
                            mores[4] = "" + source[position];
                        }
                        break;

                    default:
                        break;
                }
                // moreAdapter is set here because this sub-list can only be opened from a row of
                // the more dropdown, which is built with MORES.
                moreAdapter.notifyDataSetChanged();

                pop.dismiss();
                initData(false);
            }
        });
        if (mark == SORTS) {
            typeAdapter.setData(sorts);
        } else if (mark == DIRECTIONS) {
            typeAdapter.setData(diriection);
        } else if (mark == DECORATIONS) {
            typeAdapter.setData(decorations);
        } else if (mark == SHARERTYPE) {
            typeAdapter.setData(sharertype);
        } else if (mark == SOURCE) {
            typeAdapter.setData(source);
        }
        int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
        pop = new PopupWindow(popupWindow, quarterWidth / 2 + quarterWidth,
                LayoutParams.WRAP_CONTENT, true);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.update();

        ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
        pop.setBackgroundDrawable(background);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // Clearing the field makes the next row tap build a new sub-list; the tab group is
                // left unchanged.
                pop = null;
            }
        });
    }

    /**
     * The two boxes work as an exclusive pair for "type": whole rent sends 1, shared rent sends 2,
     * and checking one unchecks the other. The key is removed only when both boxes are unchecked,
     * so unchecking the box that lost the pair keeps the new value. Every change reloads page 1.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && buttonView == cbFull) {
            paraMap.put("type", "1");
            cbPart.setChecked(false);
        } else if (isChecked && buttonView == cbPart) {
            paraMap.put("type", "2");
            cbFull.setChecked(false);
        } else if (!cbFull.isChecked() && !cbPart.isChecked()) {
            paraMap.remove("type");
        }
        initData(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
