/*
 * Shows a paged, pull-to-refresh list of the users that the logged-in user recommended, plus a
 * total count. onCreate builds the views and a CommonAdapter over the shared mDatas list, then
 * calls initData for page 1. A pull-down resets pageIndex to 1 and a pull-up increments it, and
 * each pull calls initData again. The success callback fills mDatas from the JSON reply and
 * refreshes the adapter. The error callback steps the page back so that a later pull asks for the
 * same page again. onStop cancels any request still queued under TAG.
 */
package com.app.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * 我的推荐用户
 *
 */
public class MyRecommendUserActivity extends BaseActivity {

    /**
     * Used as the request tag in initData and in onStop's cancelAll, so stopping the screen drops
     * only its own pending requests from the shared queue.
     */
    private static final String TAG = MyRecommendUserActivity.class.getSimpleName();

    private TextView tv_total,tvTitle;

    private PullToRefreshListView listView;

    //通用adapter
    private CommonAdapter commonAdapter;
    //推荐用户数据源
    private List<Map<String,String>> mDatas;

    private UserInfo info;
    //分页加载：当前页码与每页条数
    private int pageIndex = 1;
    /**
     * pageIndex is 1-based and pageSize is fixed at 30 rows per request; page 1 replaces the list
     * contents, later pages append to it.
     */
    private int pageSize = 30;

    private ImageButton imgBtn;


    /**
     * Started at the beginning of every initData call and stopped in both callbacks, so it must
     * exist before the first initData.
     */
    private CustomProgressDialog dg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend_user);
        initHeader();
        info= UserInfoUtils.getLoginInfo(ExitApplication.getInstance().getApplicationContext());
        tv_total= (TextView) findViewById(R.id.tv_total);
        listView= (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH enables pull-down and pull-up; onRefresh tells them apart with isHeaderShown.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        mDatas=new ArrayList<Map<String, String>>();
        // The keys read here (phone, username, createTime) must match the keys that onMySuccess
        // puts into each row map.
        commonAdapter=new CommonAdapter<Map<String,String>>(this,mDatas,R.layout.item_my_recommend_toregist){
            @Override
            public void convert(ViewHolder holder, Map<String,String> bean) {
                holder.setText(R.id.tv_phone,bean.get("phone")).setText(R.id.tv_name,bean.get("username")).
                        setText(R.id.tv_date,bean.get("createTime"));
            }
        };

        listView.setAdapter(commonAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A visible header means pull-down, so paging restarts at 1 and the success
                // handler clears the old rows. Otherwise the pull-up fetches the next page, e.g.
                // after page 2 it requests page 3.
                if (refreshView.isHeaderShown()) {
                    pageIndex=1;
                    initData();
                } else {
                    pageIndex++;
                    initData();
                }

            }
        });

        // Created before the first initData call, because initData starts this dialog immediately.
        dg = new CustomProgressDialog(this);
        initData();
    }

    private void initHeader(){
        RelativeLayout header_wrapper = (RelativeLayout) findViewById(R.id.rl_header);
        header_wrapper.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setBackgroundResource(R.drawable.back_btn_bg_normal);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        tvTitle= (TextView) findViewById(R.id.tv_title);
        mSetTitle(getString(R.string.user_my_recommend_user),View.VISIBLE);
    }

    /**
     * Sets the header title and the visibility of the back button together.
     */
    private void mSetTitle(String title,int visibility) {
        this.tvTitle.setText(title);
        this.imgBtn.setVisibility(visibility);
    }
    /**
     * Sends a GET with the route and paging parameters. The reply's extraInfo.count fills
     * tv_total, and its results array supplies the rows for mDatas.
     */
    private void initData()
    {
        dg.startProgressDialog();
        Map<String,String> params=new HashMap<>();
        params.put("r","user/recommendedlist");
        params.put("page",String.valueOf(pageIndex));
        params.put("size",String.valueOf(pageSize));
        params.put("iscountall","1");


        VolleyRequest.RequestGet(this,TAG,null, params, new VolleyInterface(this) {
            @Override
            public void onMySuccess(String result) {
                dg.stopProgressDialog();
                // An empty reply only shows a network-error toast; mDatas and the adapter are left
                // unchanged.
                if(StringUtils.isEmpty(result))
                {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }else{
                    try{
                        JSONObject jsonObject= new JSONObject(result);
                        if(jsonObject!=null)
                        {
                            // getJSONObject and getJSONArray throw when a key is missing. The
                            // catch below then shows the failure toast and skips the adapter
                            // refresh.
                            JSONObject extra=jsonObject.getJSONObject("extraInfo");
                            tv_total.setText("当前共有"+StringUtils.toString(extra.get("count"))+"人");

                            JSONArray jarr=jsonObject.getJSONArray("results");
                            if (jarr!=null&&jarr.length()>0) {

                                // Clearing happens only when the new page has rows, so an empty
                                // first page leaves the earlier rows on screen.
                                if(pageIndex==1)
                                {
                                    mDatas.clear();
                                }
                                for(int i=0;i<jarr.length();i++)
                                {
                                    JSONObject obj=jarr.getJSONObject(i);
                                    Map<String, String> bean=new HashMap<String, String>();
                                    // The server field telephone is stored under the key phone,
                                    // which is the key the adapter reads.
                                    bean.put("phone", StringUtils.toString(obj.get("telephone")));
                                    bean.put("username", StringUtils.toString(obj.get("username")));
                                    bean.put("createTime", StringUtils.toString(obj.get("createTime")));
                                    mDatas.add(bean);
                                }
                            }
                        }
                        // Runs after every parse that does not throw, even when no rows were
                        // added.
                        commonAdapter.dataChanged(mDatas);
                    }catch (Exception e){
                        Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on every success path, including after a caught exception, so the pull
                // indicator always resets.
                listView.onRefreshComplete();
            }

            @Override
            public void onMyError(VolleyError volleyError) {
                // Undoes the increment from a failed pull-up, e.g. a failed page 3 leaves
                // pageIndex at 2 so the next pull-up asks for 3 again. The check keeps the value
                // from dropping below 1.
                if(pageIndex>1)
                    pageIndex--;
                dg.stopProgressDialog();
                listView.onRefreshComplete();
                Toast.makeText(MyRecommendUserActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }



    @Override
    public void onStop() {
        super.onStop();
        //请求全部取消，或者可以自己的TAG
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
