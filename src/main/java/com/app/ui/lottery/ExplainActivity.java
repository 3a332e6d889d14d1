/*
 * Loads the gift list through the "yyygift/list" request and shows it in a pull-to-refresh list.
 * It keeps the same load and reload pattern as the exchange records screen: initData runs an
 * AsyncTask, shows a progress dialog for first loads, then fills or extends the adapter and resets
 * the refresh indicator.
 */
package com.app.ui.lottery;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExplainActivity extends BaseActivity implements View.OnClickListener{

    private CustomProgressDialog progressDialog;
    private ImageButton btnBack;
    private PullToRefreshListView listView;
    private ExplainAdapter adapter;
    /**
     * Local page counter. The request sends no page number, so this value never changes what the
     * server returns.
     */
    int page;
    AsyncTask<String,String,Map<String,Object>> task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_explain);

        progressDialog = new CustomProgressDialog(this);
        initView();
        initData(false);
    }
    private void initView() {
        btnBack = (ImageButton)findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);

        listView = (PullToRefreshListView)findViewById(R.id.listView);
        // Only the pull-down gesture is enabled, which triggers a reload of the whole list.
        listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        adapter = new ExplainAdapter(this);
        listView.setAdapter(adapter);
        // Follows the header/footer split of the paged screen. initData(true) would append the
        // same server list again, since no page is sent.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (refreshView.isHeaderShown()) {
                    initData(false);
                } else {
                    initData(true);
                }
            }
        });
    }

    private void initData(final boolean more) {
        // pageNum only updates the local page counter after a successful load.
        final int pageNum = more?page + 1:1;

        task = new AsyncTask<String,String,Map<String,Object>>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
               if (!more)
                    progressDialog.startProgressDialog();
            }
            @Override
            protected Map<String, Object> doInBackground(String... params) {

                List<Map<String,Object>> list  = new ArrayList<>();
                Map<String,Object> map = new HashMap<>();
                // The request carries only the route, with no size, page or filter parameters.
                map.put("r","yyygift/list");
                list.add(map);
                Map<String,Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list,1);
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                // Logs the raw response, or "null" when no response came back, at error level.
                Log.e("result",""+result);
                progressDialog.stopProgressDialog();
                if (result == null) {
                    showToast("网络异常");
                } else if ("0".equals("" + result.get("errorCode"))) {
                    List<Map<String,Object>> dataList = (List<Map<String, Object>>) result.get("results");
                    if(more){
                        adapter.addData(dataList);
                        page = pageNum;
                    }else{
                        adapter.setData(dataList);
                        page = 1;
                    }
                }else{
                    showToast(result.get("errorStr")+"");
                }
                // Called on success, error and no-response alike, so the pull-down header always
                // closes.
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
    protected void onDestroy() {
        super.onDestroy();
    }
}
