/*
 * Shows one of three house lists for the user in a pull-to-refresh list, with the adapter and the
 * request parameters both chosen from the static title and type read from the launching intent.
 * onCreate reads the intent, initView builds the adapter matching title, and initData runs an
 * AsyncTask that sends a paged request through JsonUtils.getMapForUrl and, on success, replaces or
 * appends rows. Pulling down reloads page one and pulling up asks for page + 1. The edit toggle
 * forwards its state to the same adapter chosen by title.
 */
package com.app.ui.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.activity.BaseActivity;
import com.app.adapter.HouseAdapter;
import com.app.adapter.NewHouseAdapter;
import com.app.adapter.SecondaryListAdapter;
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

public class MyListActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private ImageButton btnBack;
    private TextView tvTitle;
    private ToggleButton btnEdit;
    private PullToRefreshListView listView;
    private HouseAdapter adapter;
    private SecondaryListAdapter secondaryListAdapter;
    private NewHouseAdapter newHouseAdapter;
    private CustomProgressDialog dg;
    /**
     * Holds the latest load so onDestroy can cancel it; each initData call overwrites it, so only
     * the newest task is tracked.
     */
    AsyncTask<String, String, Map<String, Object>> task;
    /**
     * True only when the intent action is "MyHouse"; it is passed to the second-hand and rental
     * adapters when they are built.
     */
    private boolean isSelect;
    /**
     * Static, so every instance shares them; onCreate sets both before initView and initData read
     * them. If title matches none of the three list titles, no adapter is created or filled.
     */
    public static String title;
    public static String type;
    private String mAction;
    /**
     * Last page loaded successfully; it starts at 0, a fresh load sets it to 1 and a load-more
     * sets it to the page it asked for.
     */
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_list_activity);
        dg = new CustomProgressDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            mAction = intent.getAction();
            if ("MyHouse".equals(mAction)) {
                isSelect = true;
            }
        }
        // Must run before initView, which shows title and picks the adapter from it.
        title = getIntent().getStringExtra("title");
        type = getIntent().getStringExtra("type");
        initView();
        initData(false);
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);

        btnEdit = (ToggleButton) findViewById(R.id.btn_edit);
        btnEdit.setOnCheckedChangeListener(this);
        btnEdit.setChecked(false);

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH allows pull-down and pull-up; the refresh listener tells them apart by
        // isHeaderShown.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        if ("我的新房".equals(title)) {
            newHouseAdapter = new NewHouseAdapter(this);
            listView.setAdapter(newHouseAdapter);
        } else if ("我的二手房".equals(title)) {
            secondaryListAdapter = new SecondaryListAdapter(this, isSelect);
            listView.setAdapter(secondaryListAdapter);
        } else if ("我的租房".equals(title)) {
            adapter = new HouseAdapter(this, isSelect);
            listView.setAdapter(adapter);
        }

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Header shown means a pull-down, so page one is reloaded; otherwise it was a
                // pull-up and the next page is fetched.
                if (refreshView.isHeaderShown()) {
                    initData(false);
                } else {
                    initData(true);
                }
            }

        });
    }

    /**
     * With more false, p is 1 and the rows are replaced; with more true, p is page + 1. For
     * example, after pages 1 and 2 have loaded, p is 3, but page becomes 3 only when that response
     * succeeds with a results list, so a failed load-more asks for page 3 again next time.
     */
    public void initData(final boolean more) {
        final int p;
        if (more) {
        	p = page + 1;
        }else {
        	p = 1;
        }
        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Only a fresh load shows the dialog, while a load-more relies on the list's own
                // pull indicator; onPostExecute stops the dialog in both cases.
                if (!more) {
                    dg.startProgressDialog();
                }
            }

            @Override
            protected Map<String, Object> doInBackground(String... arg0) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                Map<String, Object> map = new HashMap<String, Object>();

                // Type "房产" asks for user/belongme with type 1 to 3, and "收藏" asks for
                // user/mycollection with actiontype 2 and targettype 1 to 3, numbered in the same
                // order as the three titles. Any other type sends no r key.
                if ("房产".equals(type)) {
                    map.put("r", "user/belongme");
                    if ("我的新房".equals(title)) {
                        map.put("type", "1");
                    } else if ("我的二手房".equals(title)) {
                        map.put("type", "2");
                    } else if ("我的租房".equals(title)) {
                        map.put("type", "3");
                    }

                } else if ("收藏".equals(type)) {
                    map.put("r", "user/mycollection");
                    map.put("actiontype", "2");

                    if ("我的新房".equals(title)) {
                        map.put("targettype", "1");
                    } else if ("我的二手房".equals(title)) {
                        map.put("targettype", "2");
                    } else if ("我的租房".equals(title)) {
                        map.put("targettype", "3");
                    }
                }


                // The page size is fixed at 10; p was fixed before the task started, so pulls made
                // while it runs cannot change which page this request asks for.
                map.put("size", "10");
                map.put("page", p);
                list.add(map);

                Map<String, Object> result = JsonUtils.getMapForUrl(
                        Constant.BASEURL, list, 1);
                return result;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                dg.stopProgressDialog();
                if (result != null) {
                    // Joining with an empty string turns a numeric 0 or a string "0" alike into
                    // "0", while a missing errorCode becomes "null" and is treated as a failure.
                    if ("0".equals("" + result.get("errorCode"))) {

                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) result
                                .get("results");
                        // A success without a results list leaves both the adapter and page
                        // unchanged.
                        if (dataList != null) {
                            if (more) {
                                if ("我的新房".equals(title)) {
                                    newHouseAdapter.addData(dataList);
                                } else if ("我的二手房".equals(title)) {
                                    secondaryListAdapter.addData(dataList);
                                } else if ("我的租房".equals(title)) {
                                    adapter.addData(dataList);
                                }
                                page = p;
                            } else {
                                if ("我的新房".equals(title)) {
                                    newHouseAdapter.setData(dataList);
                                } else if ("我的二手房".equals(title)) {
                                    secondaryListAdapter.setData(dataList);
                                } else if ("我的租房".equals(title)) {
                                    adapter.setData(dataList);
                                }
                                page = 1;
                            }
                        }
                    } else {
                        showToast(result.get("errorStr") + "");
                    }
                }
                // Runs for every outcome, including a null result, so the pull indicator always
                // finishes.
                listView.onRefreshComplete();
            }

        };
        // The argument is ignored by doInBackground, which reads title, type and p directly.
        task.execute("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finishCurrActivity(this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards the edit toggle to the adapter built in initView; these title checks must stay
        // in step with the ones in initView and onPostExecute.
        if ("我的新房".equals(title)) {
            newHouseAdapter.changeState(isChecked);
        } else if ("我的二手房".equals(title)) {
            secondaryListAdapter.changeState(isChecked);
        } else if ("我的租房".equals(title)) {
            adapter.changeState(isChecked);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no adapter update
        // arrives after the screen is destroyed. A screen only stopped keeps its load, so the
        // dialog and the pull indicator end when it returns.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

}
