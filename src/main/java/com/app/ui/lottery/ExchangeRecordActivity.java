/*
 * Shows the current user's exchange records in a pull-to-refresh list that loads pages from the
 * server. onCreate reads an optional "id" extra, fills the gold balance from the stored login info
 * and loads page 1. Pulling down reloads page 1 and pulling up asks for the page after the field
 * page. Each request runs in an AsyncTask and is applied to the shared adapter in onPostExecute.
 */
package com.app.ui.lottery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.adapter.ExchangeRecordAdapter;
import com.app.constant.Constant;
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
 * Both the back button and the list's refresh gestures are handled by this activity.
 */
public class ExchangeRecordActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView> {

    private CustomProgressDialog progressDialog;
    private ImageButton btnBack;
    private PullToRefreshListView listView;
    private ExchangeRecordAdapter adapter;
    private TextView tvGold;
    /**
     * Highest page applied to the adapter so far. It changes only after a successful response, so
     * a failed load-more asks for the same page again.
     */
    int page;
    /**
     * Optional id from the launching intent. When present it is sent as the yyyresultid filter.
     */
    private String id;
    /**
     * Holds the most recently started request. Each call to initData replaces it.
     */
    AsyncTask<String,String,Map<String,Object>> task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_record);

        progressDialog = new CustomProgressDialog(this);
        id = getIntent().getStringExtra("id");
        initView();
        initData(false);
    }
    private void initView() {
        btnBack = (ImageButton)findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);

        tvGold = (TextView)findViewById(R.id.gold);
        // The balance is read once here from the saved login info and is not refreshed by later
        // loads.
        tvGold.setText(""+ UserInfoUtils.getLoginInfo(this).getGold());
        listView = (PullToRefreshListView)findViewById(R.id.listView);
        // BOTH enables the header (reload) and footer (load more) gestures that onRefresh tells
        // apart.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new ExchangeRecordAdapter(this);
        listView.setAdapter(adapter);
    }

    public void initData(final boolean more) {
        // Example: with page 3, a load-more asks for page 4, while a reload always asks for page
        // 1.
        final int pageNum = more?page + 1:1;
        task = new AsyncTask<String,String,Map<String,Object>>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The blocking dialog is shown only for first-page loads, so paging relies on the
                // list's own footer indicator.
                if (!more)
                    progressDialog.startProgressDialog();
            }
            @Override
            protected Map<String, Object> doInBackground(String... params) {

                List<Map<String,Object>> list  = new ArrayList<>();
                Map<String,Object> map = new HashMap<>();
                map.put("r","user/redeemrecord");
                // Page size sent to the server is 10 records.
                map.put("size","10");
                map.put("page",pageNum);
                if (id!=null){
                    map.put("yyyresultid",id);
                }else {
                    map.remove("yyyresultid");
                }
                list.add(map);
                Map<String,Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list,1);
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                progressDialog.stopProgressDialog();
                if(result == null) {
                    showToast("网络异常");
                }else  if("0".equals(""+result.get("errorCode"))){
                    List<Map<String,Object>> dataList = (List<Map<String, Object>>) result.get("results");
                    if(more){
                        // Appends for load-more and replaces for reload. page then records which
                        // page the adapter now holds.
                        adapter.addData(dataList);
                        page = pageNum;
                    }else{
                        adapter.setData(dataList);
                        page = 1;
                    }
                }else{
                    showToast(result.get("errorStr")+"");
                }
                // Runs on every outcome so the refresh header or footer is always reset.
                listView.onRefreshComplete();
            }
        };
        task.execute("");
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finishCurrActivity(this);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The header shows for a pull-down (reload) and the footer for a pull-up (next page).
        if (refreshView.isHeaderShown()) {
            initData(false);
        } else {
            initData(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
