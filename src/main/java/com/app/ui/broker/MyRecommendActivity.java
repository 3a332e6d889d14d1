/*
 * Shows the logged-in user's recommendation records as a paged, pull-to-refresh list that can be
 * filtered by deal status. The spinner position and the page counter are the shared state. Every
 * load, whether from onCreate, a pull gesture or a filter change, goes through initData, whose
 * callback fills the shared row list that the list adapter draws from. Pulling down reloads page
 * 1, while pulling up asks for the next page and appends its rows. A failed page request rolls the
 * counter back so the same page is asked for again.
 */
package com.app.ui.broker;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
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
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRecommendActivity extends BaseActivity {
    private static final String TAG = "MyRecommendActivity";

    private ImageButton imgBtn;
    private TextView tvTitle;

    private UserInfo info;

    private CustomProgressDialog dg;

    private PullToRefreshListView listView;

    private CommonAdapter commonAdapter;

    /**
     * Row maps with the keys "phone", "status" and "createTime". The adapter holds this same list,
     * so each change to it is followed by dataChanged.
     */
    private List<Map<String,String>> mDatas;

    /**
     * One-based page number sent as "page". It goes back to 1 on pull-down or a filter change and
     * goes up by one on pull-up.
     */
    private int pageIndex=1;

    private int pageSize=10;

    private Spinner mSpinnerStatus;
    private ArrayAdapter<String> adapter;

    /**
     * Position 0 means no filter. A server status s sits at index s + 1, so one array serves both
     * as spinner labels and as the row label table.
     */
    private String[] status={"全部","待审", "电访", "到访", "成交","有效", "无效"};
    /**
     * Spinner position. It is sent as the server status minus one, and 0 sends no status filter.
     */
    private int selectedStatus;

    /**
     * Stays true until the first response, success or error, arrives. Until then spinner
     * selections do not reload, so the selection callback the spinner fires on its first layout
     * adds no second request beside the one from onCreate.
     */
    private boolean isfirst=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend);
        initHeader();
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance().getApplicationContext());
        mSpinnerStatus=(Spinner)findViewById(R.id.mSpinnerStatus);
        adapter=new ArrayAdapter<String>(MyRecommendActivity.this,android.R.layout.simple_spinner_item,status);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerStatus.setAdapter(adapter);

        listView=(PullToRefreshListView) findViewById(R.id.listView);
        // BOTH turns on both gestures: the header for refresh and the footer for loading more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        mDatas=new ArrayList<Map<String,String>>();
        commonAdapter=new CommonAdapter<Map<String,String>>(MyRecommendActivity.this, mDatas, R.layout.item_my_recommend) {

            @Override
            public void convert(ViewHolder holder, Map<String, String> bean) {
                try {
                    holder.setText(R.id.tv_phone,bean.get("phone"))
                    .setText(R.id.tv_createdTime,bean.get("createTime"));

                    // A status of "2" gives index 3, the fourth label, which is the same label the
                    // spinner shows for the filter that sends dealstatus 2.
                    int mstatus= StringUtils.toInt(bean.get("status"));
                    holder.setText(R.id.tv_name,status[mstatus+1]);
                }catch (Exception e){
                    holder.setText(R.id.tv_name,"");
                }
            }
        };

        listView.setAdapter(commonAdapter);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The header shows on a pull-down, so this branch restarts from page 1 and the
                // success path then clears the old rows.
                if (refreshView.isHeaderShown()) {//下拉刷新
                    pageIndex = 1;
                    initData();
                } else {//上拉加载
                    // Pull-up moves to the next page. If the request fails, onMyError takes the
                    // counter back down.
                    pageIndex++;
                    initData();
                }
            }
        });

        dg=new CustomProgressDialog(MyRecommendActivity.this);

        mSpinnerStatus.setSelection(0); //默认显示
        mSpinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Before the first response, a selection is ignored entirely and
                    // selectedStatus is not updated.
                    if(!isfirst){
                        selectedStatus=position;
                        pageIndex=1;
                        initData();
                    }
                }catch (Exception e){
                    selectedStatus=0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedStatus=0;
            }
        });

        // First load: page 1 with no status filter, since selectedStatus is still 0.
        initData();
    }

    private void initHeader() {
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrActivity(MyRecommendActivity.this);
            }
        });

        tvTitle = (TextView) findViewById(R.id.tv_title);
        mSetTitle(getString(R.string.broke_my_icon2_text), View.VISIBLE);
    }

    private void mSetTitle(String title, int visibility) {
        tvTitle.setText(title);
        imgBtn.setVisibility(visibility);
    }

    /**
     * Builds the query from the current page, size and filter, then sends a GET tagged with TAG so
     * onDestroy can cancel it. The callbacks merge the result into mDatas and always end the pull
     * animation.
     */
    private void initData(){
        dg.startProgressDialog();
        Map<String,String> params=new HashMap<String, String>();
        params.put("r","agent/recommendlist");
        params.put("page",String.valueOf(pageIndex));
        params.put("size",String.valueOf(pageSize));
        // For example, spinner position 3 sends dealstatus 2, and position 0 sends no dealstatus
        // at all.
        if(selectedStatus!=0){
            params.put("dealstatus",String.valueOf(selectedStatus-1));
        }
        VolleyRequest.RequestGet(MyRecommendActivity.this,
                TAG, null, params, new VolleyInterface(MyRecommendActivity.this) {
            @Override
            public void onMySuccess(String result) {
                dg.stopProgressDialog();
                isfirst=false;
                if(StringUtils.isEmpty(result)){
                    Toast.makeText(context,"网络异常",Toast.LENGTH_SHORT).show();
                }else {
                    try{
                        JSONObject jsonObject=new JSONObject(result);
                        if(jsonObject!=null){
                            JSONArray jarr=jsonObject.getJSONArray("results");
                            if(jarr!=null && jarr.length()>0){
                                // Page 1 replaces the list and later pages append, so rows from
                                // earlier pages stay visible below the new ones.
                                if(pageIndex==1){
                                    mDatas.clear();
                                }
                                for(int i=0;i<jarr.length();i++){
                                    JSONObject obj=jarr.getJSONObject(i);
                                    Map<String,String> bean=new HashMap<String, String>();
                                    bean.put("phone", StringUtils.toString(obj.get("telephone")));
                                    bean.put("status", StringUtils.toString(obj.get("dealStatus")));
                                    bean.put("createTime", StringUtils.toString(obj.get("createTime")));
                                    mDatas.add(bean);
                                }
                            }else {
                                if(pageIndex==1){
                                    mDatas.clear();
                                }
                            }
                        }else {
                            if(pageIndex==1){
                                mDatas.clear();
                            }
                        }
                        // Runs for every parsed response, including an empty page 1, so a cleared
                        // list is also redrawn.
                        commonAdapter.dataChanged(mDatas);
                    }catch (Exception e){
                        Toast.makeText(context,"请求失败，请重新尝试！",Toast.LENGTH_SHORT).show();
                    }
                }

                // Without this call the pull header or footer stays in its loading state after the
                // response.
                listView.onRefreshComplete();

            }

            @Override
            public void onMyError(VolleyError volleyError) {
                isfirst=false;
                // The counter is only lowered past page 1, so the next pull-up asks again for the
                // page that failed. For example, page 3 failing resets the counter to 2.
                if(pageIndex>1){
                    pageIndex--;
                }
                dg.stopProgressDialog();
                listView.onRefreshComplete();

                Toast.makeText(MyRecommendActivity.this,volleyError.getMessage().toString(),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending requests queued under TAG so their callbacks do not run against this
        // closed screen.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
    }
}
