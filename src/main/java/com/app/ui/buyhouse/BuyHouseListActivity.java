/*
 * Shows a paged, pull-to-refresh list of the user's intended-purchase records fetched from the
 * server, lets the user delete records in an edit mode, and opens BuyHouseActivity for a tapped
 * record. onCreate wires the header, then the list and adapter, then loads page 1. Pulling down
 * resets pageIndex to 1 and reloads; pulling up increments it and appends the next page. The
 * isEditing flag, toggled by the right header button, decides in convert whether each row shows
 * its arrow or its delete button. mDatas is the one list shared by the adapter, the item click
 * handler, the page loader and the delete callback.
 */
package com.app.ui.buyhouse;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.BuyHouseAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.utils.DialogHelp;
import com.app.utils.StringUtils;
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
 * 功能：意向购房
 */
public class BuyHouseListActivity extends BaseActivity {
    /**
     * Tag for list requests; onDestroy cancels every request queued under it.
     */
    private static final String TAG = "BuyHouseListActivity";
    /**
     * Separate tag for delete requests so onDestroy can cancel them apart from list loads.
     */
    private static final String TAG_DELETE = "BuyHouseActivityDelete";
    private ImageButton imgBtn;
    private TextView tvTitle;
    private Button btnRight;
    private PullToRefreshListView listView;//下拉刷新
    private CustomProgressDialog dg;
    private BuyHouseAdapter commonAdapter;
    private List<Map<String, String>> mDatas;//数据集合
    /**
     * Page number sent with the next list request: 1 after a pull-down, one higher after each
     * pull-up, and stepped back by one when a later-page load fails.
     */
    private int pageIndex = 1;// 当前页
    private int pageSize = 20;//每页多少条数据
    /**
     * Read by convert each time a row is bound, so changing it only takes effect once the adapter
     * is told to redraw.
     */
    private boolean isEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_house_list);
        // Created before initData runs, because initData starts this dialog at once.
        dg = new CustomProgressDialog(this);
        initHeader();
        // Must run before initData, whose callback uses commonAdapter and listView.
        initView();
        initData();
    }

    private void initView() {
        // views
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        //设置刷新
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        // The same list instance is handed to the adapter; loads and deletes change it in place
        // and then call dataChanged.
        mDatas = new ArrayList<>();
        commonAdapter = new BuyHouseAdapter<Map<String, String>>(this, mDatas, R.layout.item_buy_house) {
            @Override
            public void convert(ViewHolder holder, Map<String, String> bean, final int position) {
                // The row's id is captured here so the delete callback below sends this row's
                // record; every bean built by initData carries an "id".
                final String hid = bean.get("id").toString();
                if (isEditing) {
                    holder.getView(R.id.tvArrow).setVisibility(View.GONE);
                    holder.getView(R.id.del).setVisibility(View.VISIBLE);
                    // A listener is set on each bind, replacing the one from the row's previous
                    // use when views are recycled.
                    holder.getView(R.id.del).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelp.getConfirmDialog(BuyHouseListActivity.this,
                                    "确定要删除吗？", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The progress dialog is stopped in both the success
                                            // and error callbacks.
                                            dg.startProgressDialog();
                                            Map<String, String> params = new HashMap<>();
                                            params.put("r", "buyhousing/delete");
                                            // Only this one row's id is sent in the ids parameter.
                                            params.put("ids", hid);
                                            VolleyRequest.RequestPost(BuyHouseListActivity.this, TAG_DELETE, null, params, new VolleyInterface(BuyHouseListActivity.this) {
                                                @Override
                                                public void onMySuccess(String result) {
                                                    dg.stopProgressDialog();
                                                    if (StringUtils.isEmpty(result)) {
                                                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(result);
                                                            if (jsonObject != null) {
                                                                // Any response that parses as a JSON object counts
                                                                // as success; the row is removed by the position
                                                                // captured when it was bound, then the adapter is
                                                                // refreshed.
                                                                mDatas.remove(position);
                                                                commonAdapter.dataChanged(mDatas);
                                                                DialogHelp.getMessageDialog(context, "删除成功", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                    }
                                                                }).show();
                                                            }
                                                        } catch (Exception e) {
                                                            // A reply that is not valid JSON leaves the list
                                                            // unchanged.
                                                            Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onMyError(VolleyError volleyError) {
                                                    dg.stopProgressDialog();
                                                    // String.valueOf turns a null error message into the
                                                    // text "null" instead of passing null to makeText.
                                                    Toast.makeText(BuyHouseListActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }).create().show();
                        }
                    });

                } else {
                    holder.getView(R.id.tvArrow).setVisibility(View.VISIBLE);
                    holder.getView(R.id.del).setVisibility(View.GONE);
                }
                holder.setText(R.id.tv_title, bean.get("title").toString());
            }
        };
        listView.setAdapter(commonAdapter);
        //item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are offset by one because PullToRefreshListView puts its loading
                // header at position 0 of the inner list; tapping the first record gives position
                // 1, which maps to mDatas index 0.
                Map<String, String> bean = mDatas.get(position - 1);
                Intent intent = new Intent(BuyHouseListActivity.this, BuyHouseActivity.class);
                // The "Edit" action with currIndex and hid tells BuyHouseActivity which existing
                // record to open.
                intent.setAction("Edit");
                intent.putExtra("currIndex", position - 1);
                intent.putExtra("hid", bean.get("id").toString());
                startActivity(intent);
            }
        });
        //刷新监听器
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The header is shown for a pull-down and the footer for a pull-up, which is how
                // the two refresh directions are told apart.
                if (refreshView.isHeaderShown()) {
                    //下拉刷新
                    pageIndex = 1;
                    initData();
                } else {
                    //加载更多
                    pageIndex++;
                    initData();
                }
            }
        });
    }

    /**
     * Requests page pageIndex of size pageSize; page 1 replaces the list and later pages append to
     * it, so with size 20, page 2 adds records 21 to 40 after the first 20.
     */
    private void initData() {
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("r", "buyhousing/list");
        params.put("page", pageIndex + "");//当前页
        params.put("size", pageSize + "");//每页多少条数据
        VolleyRequest.RequestGet(this, TAG, null, params, new VolleyInterface(this) {
            @Override
            public void onMySuccess(String result) {
                dg.stopProgressDialog();
                if (StringUtils.isEmpty(result)) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            JSONArray jarr = jsonObject.getJSONArray("results");
                            // A missing results array makes getJSONArray throw, which lands in the
                            // catch below and leaves the list as it was.
                            if (jarr != null && jarr.length() > 0) {
                                if (pageIndex == 1) {
                                    // The list is cleared only once the first page has arrived, so
                                    // on a pull-down the old rows stay visible until the new ones
                                    // replace them.
                                    mDatas.clear();
                                }
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject obj = jarr.getJSONObject(i);
                                    Map<String, String> bean = new HashMap<>();
                                    // The server's intentHouse field becomes the row title that
                                    // convert displays.
                                    bean.put("title", StringUtils.toString(obj.get("intentHouse")));
                                    bean.put("id", StringUtils.toString(obj.get("id")));
                                    mDatas.add(bean);
                                }
                            } else {
                                // An empty first page empties the list; an empty later page leaves
                                // it as it was.
                                if (pageIndex == 1) {
                                    mDatas.clear();
                                }
                            }
                        }
                        commonAdapter.dataChanged(mDatas);
                    } catch (Exception e) {
                        Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends the pull-to-refresh animation on every success-path outcome, including
                // empty or unparseable replies.
                listView.onRefreshComplete();
            }

            @Override
            public void onMyError(VolleyError volleyError) {
                // Stepping back means the next pull-up asks for the same page again instead of
                // skipping it; page 1 is never decremented.
                if (pageIndex > 1) pageIndex--;//进行重置
                dg.stopProgressDialog();
                // The refresh indicator is closed before the toast appears.
                listView.onRefreshComplete();//先关闭再提示
                Toast.makeText(context, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initHeader() {
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrActivity(BuyHouseListActivity.this);
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_buyhouse_record));
        btnRight = (Button) findViewById(R.id.btnRight);
        // The label names the action the next tap performs: 编辑 enters edit mode and 完成 leaves it.
        btnRight.setText("编辑");
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditing) {
                    btnRight.setText("编辑");
                    // Both branches redraw the list so every row switches between its arrow and
                    // its delete button.
                    commonAdapter.dataChanged(mDatas);
                    isEditing = false;
                } else {
                    btnRight.setText("完成");
                    commonAdapter.dataChanged(mDatas);
                    isEditing = true;
                }
            }
        });
    }


    /**
     * Results from started activities are ignored, so the list is not reloaded here after an edit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Volley does not deliver responses for cancelled requests, so callbacks cannot touch the
        // dialog or list after the activity closes.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
        // Deletes are queued under their own tag, so both tags must be cancelled.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG_DELETE);
    }
}
