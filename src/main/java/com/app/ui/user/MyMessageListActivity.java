/*
 * Shows the logged-in user's server messages in a pull-to-refresh list that loads page by page,
 * and opens a screen chosen by each message's adType. onResume and pull-down reset pageIndex to 1
 * and call initData, which clears and refills mDatas; pull-up increments pageIndex and appends the
 * next page. Tapping a row calls goToView, which starts an activity and, for most types, calls
 * getLook to report the message as read on a background task. Long-pressing asks for confirmation
 * and calls deleteMsg, which reloads from page 1. These paths share mDatas, pageIndex and the
 * progress dialog dg.
 */
package com.app.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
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
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.aboutme.AboutMeActivity;
import com.app.ui.broker.BrokerMainActivity;
import com.app.ui.broker.CommissionActivity;
import com.app.ui.broker.CommissionDetailActivity;
import com.app.ui.buyhouse.BuyHouseActivity;
import com.app.ui.house.HouseDetailActivity;
import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.preferential.PreferentialActivity;
import com.app.ui.preferential.PreferentialDetailActivity;
import com.app.ui.property.PropertyDetailActivity;
import com.app.ui.property.PropertyInformationListActivity;
import com.app.ui.secondary.SecondaryDetailActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.ui.spread.SpreadDetailActivity;
import com.app.ui.spread.SpreadListActivity;
import com.app.ui.uumall.UUMallActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.app.ui.web.WebActivity;
import com.app.utils.DisplayUtil;
import com.app.utils.JsonUtils;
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
 * UU临沂提醒
 */
public class MyMessageListActivity extends BaseActivity {
    /**
     * Passed with every GET and POST request and to cancelAll in onStop, which ties the requests
     * sent here to their cancellation.
     */
    private static final String TAG = "MyMessageListActivity";
    private PullToRefreshListView listView;
    /**
     * One map per message, with string values under the keys filled in initData; the same list
     * instance is given to the adapter and later to dataChanged, so it is cleared and appended in
     * place, never replaced.
     */
    private List<Map<String, String>> mDatas;
    private CommonAdapter commonAdapter;
    /**
     * Read once in onCreate and used only by goToView's login checks; a change of login after
     * onCreate is not picked up by this activity.
     */
    private UserInfo info;
    /**
     * Started at the beginning of initData and deleteMsg and stopped in each of their success and
     * error callbacks.
     */
    private CustomProgressDialog dg;
    private TextView tvTitle;
    private ImageButton imgBtn;
    /**
     * One-based page number sent as "page". Set to 1 by onResume, pull-down and a successful
     * delete, incremented by pull-up, and stepped back by one when a request for a page above 1
     * fails.
     */
    private int pageIndex = 1;
    /**
     * Number of messages asked for per request, sent as "size".
     */
    private int pageSize = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initHeader and findViewById run, since both look up views
        // in it.
        setContentView(R.layout.activity_my_message_list);
        initHeader();
        // The login info is loaded from the application context, so it does not depend on this
        // activity's own state.
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
                .getApplicationContext());
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // BOTH enables pull-down and pull-up; onRefresh tells the two gestures apart with
        // isHeaderShown.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        mDatas = new ArrayList<Map<String, String>>();
        // convert runs for each visible row and binds one message map to the item_my_message
        // views.
        commonAdapter = new CommonAdapter<Map<String, String>>(this, mDatas,
                R.layout.item_my_message) {
            @Override
            public void convert(ViewHolder holder, final Map<String, String> bean) {
                TextView title = (TextView) holder.getView(R.id.tvTitle);
                // setText replaces the whole title, including an unread icon appended during an
                // earlier bind of a recycled row, so it must run before the islook check below
                // appends anything.
                title.setText("UU临沂提醒");
                holder.setText(R.id.tvContent, bean.get("contentLabel"));
                // The click handler captures this row's bean, so a tap always acts on the message
                // currently bound to the row.
                holder.getView(R.id.layout_msg).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                goToView(bean);
                            }
                        });

                // Returning true consumes the long press, so the click handler does not also fire
                // and open the message.
                holder.getView(R.id.layout_msg).setOnLongClickListener(
                        new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View view) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("温馨提示")
                                        .setMessage("您确定要删除该消息吗?")
                                        .setPositiveButton("确定",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface,
                                                                        int i) {
                                                        // Only the positive button deletes; "取消" is given a
                                                        // null listener and simply closes the dialog.
                                                        deleteMsg("" + bean.get("id"));
                                                    }
                                                }).setNegativeButton("取消", null)
                                        .show();
                                return true;
                            }
                        });

                // islook equal to 1 means already seen: the drawables are cleared and no icon is
                // added. Any other integer appends the new_notice icon after the title. The value
                // must be integer text, otherwise parseInt throws while binding.
                if (Integer.parseInt("" + bean.get("islook")) == 1) {
                    title.setCompoundDrawables(null, null, null, null);
                } else {
                    // The single space is a placeholder character; the ImageSpan set on range 0 to
                    // 1 draws the icon in its place.
                    SpannableString spanString = new SpannableString(" ");
                    Drawable d = mContext.getResources().getDrawable(R.drawable.new_notice);
                    // Bounds are left, top, right, bottom: left is moved in by 5dp while right
                    // stays at the intrinsic width, so the icon is shifted and its drawn width
                    // shrinks by those same 5dp.
                    d.setBounds(DisplayUtil.dip2px(mContext, 5),
                            DisplayUtil.dip2px(mContext, 0),
                            d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    // ALIGN_BASELINE lines the bottom of the icon up with the text baseline of the
                    // title.
                    ImageSpan span = new ImageSpan(d,
                            ImageSpan.ALIGN_BASELINE);
                    spanString.setSpan(span, 0, 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title.append(spanString);
                }
            }
        };
        listView.setAdapter(commonAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {// 下拉刷新
                // isHeaderShown is true when the gesture was a pull-down from the top of the list.
                if (refreshView.isHeaderShown()) {
                    pageIndex = 1;
                    initData();
                } else {// 上拉
                    // Asks for the next page. If that request fails, onMyError takes the increment
                    // back, so the next pull-up asks for the same page again.
                    pageIndex++;
                    initData();
                }
            }
        });
        // The dialog is created before onResume runs the first initData, because onResume always
        // follows onCreate.
        dg = new CustomProgressDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading page 1 on every resume refreshes the unread icons after returning from a
        // target screen, and drops any pages loaded beyond the first.
        pageIndex = 1;
        initData();
    }

    /******************* 跳转 ********************************/
    AsyncTask<String, String, Map<String, Object>> task;
    /**
     * 上报消息已查看
     */
    private void getLook(final String newID) {
        // The field keeps only the latest task; each call replaces it, and earlier tasks keep
        // running on their own.
        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Map<String, Object> doInBackground(String... arg0) {
                // Any exception is discarded and null is returned. onPostExecute does nothing with
                // the result, so a read report shows in the list only after the next page-1
                // reload.
                Map<String, Object> map = null;
                try {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    Map<String, Object> params = new HashMap<String, Object>();
                    // "r" selects the server action and "id" carries the message id taken from the
                    // bean.
                    params.put("r", "user/look");
                    params.put("id", String.valueOf(newID));
                    list.add(params);
                    Log.d("TTLog", "" + params);
                    // The blocking network call runs here, on the background thread that
                    // doInBackground provides, so it stays off the UI thread.
                    map = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
                } catch (Exception e) {
                }
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
            }
        };
        // The empty string argument is not read; doInBackground takes newID from the enclosing
        // method instead.
        task.execute("");
    }

    /**
     * 通过adType字段判断跳转事件
     *
     * @param map
     */
    private void goToView(final Map<String, String> map) {
        // adType must be integer text, otherwise parseInt throws before any screen starts. Unknown
        // values fall to default and do nothing. Types 5, 15, 17, 18, 19, 21 and 23 start their
        // screen without calling getLook, so those messages are not reported as read.
        switch (Integer.parseInt("" + map.get("adType"))) {
            // Types 0 and 31 build the same intent: targetType as an int "type" extra and adValue
            // as the "id" extra.
            case 0:// 关于我们  from detail
                Integer targetType = Integer.parseInt("" + map.get("targetType"));
                Intent intent = new Intent(this, AboutMeActivity.class);
                intent.putExtra("type", targetType);
                intent.putExtra("id", map.get("adValue"));
                startActivity(intent);
                // getLook runs after startActivity and is asynchronous, so the read report is sent
                // whether or not the target screen loads.
                getLook("" + map.get("id"));
                break;
            case 1:// 新房详情
                intent = new Intent(this, NewHouseDetailActivity.class);
                // This type passes the id as an int, while the other detail types pass it as a
                // string.
                intent.putExtra("id", Integer.parseInt("" + map.get("adValue")));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 2:// 二手房详情
                intent = new Intent(this, SecondaryDetailActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 3:// 房源详情
                intent = new Intent(this, HouseDetailActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 4:// 商铺优惠详情
                intent = new Intent(this, PreferentialDetailActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 5:// 物业资讯详情
                intent = new Intent(this, PropertyDetailActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                break;
            case 6:// 推广详情
                intent = new Intent(this, SpreadDetailActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            // The list types 11 to 13 pass adValue as the "title" extra rather than as an id.
            case 11:// 新房列表
                intent = new Intent(this, NewHouseListActivity.class);
                intent.putExtra("title", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 12:// 二手房列表
                intent = new Intent(this, SecondaryListActivity.class);
                intent.putExtra("title", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 13:// 房源列表
                intent = new Intent(this, HouseListActivity.class);
                intent.putExtra("title", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 14:// 商铺优惠列表
                intent = new Intent(this, PreferentialActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 15:// 物业资讯列表
                intent = new Intent(this, PropertyInformationListActivity.class);
                startActivity(intent);
                break;
            case 16:// 推广列表
                intent = new Intent(this, SpreadListActivity.class);
                intent.putExtra("id", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 17:// 提交需求
                // The user counts as logged out when info is null, the user id is empty, or the id
                // is "0". In that case LoginActivity opens instead of the target. Types 18, 19,
                // 22, 23 and 24 use the same check.
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, BuyHouseActivity.class);
                    intent.setAction("Add");
                    startActivity(intent);
                }
                break;
            case 18:// 经纪人主页
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, BrokerMainActivity.class);
                    startActivity(intent);
                }
                break;
            case 19:// 开单提成
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, CommissionActivity.class);
                    intent.setAction("fromAdv");
                    startActivity(intent);
                }
                break;
            case 20:// 应用内网页
                // In-app page: the message title becomes the page title and adValue becomes the
                // URL.
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("title", "" + map.get("title"));
                intent.putExtra("url", "" + map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 21:// 交给系统打开链接
                // The system picks the app for the link. Starting it from the application context,
                // which is not an Activity, requires FLAG_ACTIVITY_NEW_TASK.
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing adValue is turned into the text "null" by the concatenation and parsed
                // as that URI.
                Uri content_url = Uri.parse("" + map.get("adValue"));
                intent.setData(content_url);
                getApplicationContext().startActivity(intent);
                break;
            case 22:// 提成详情
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, CommissionDetailActivity.class);
                    intent.setAction("Commission");
                    // adValue must be integer text here; it is parsed only after the login check
                    // passes.
                    intent.putExtra("id", Integer.parseInt("" + map.get("adValue")));
                    Log.e("", "value---> " + map.get("adValue"));
                    startActivity(intent);
                    getLook("" + map.get("id"));
                }
                break;
            case 23:// UU商城
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, UUMallActivity.class);
                    // Started for a result with request code 1, the same code used by type 24.
                    startActivityForResult(intent, 1);
                }
                break;
            case 24:// UU商城详情
                if (info == null || StringUtils.isEmpty(info.getUserID())
                        || info.getUserID().equals("0")) {
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(this, UUMallDetailActivity.class);
                    // uid is parsed before getLook, so a value that does not parse means nothing
                    // is reported or started.
                    int uid = Integer.parseInt("" + map.get("adValue"));
                    intent.setAction("fromList");
                    intent.putExtra("uid", uid);
                    getLook("" + map.get("id"));
                    startActivityForResult(intent, 1);
                }
                break;
            case 30://进入信息详情页
                // Type 30 opens a detail screen and passes the message's own title and content
                // text instead of loading a target by id.
                intent = new Intent(this, MyMessageWebDetailActivity.class);
                intent.putExtra("title", map.get("title").toString());
                intent.putExtra("content", map.get("content").toString());
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 31://关于我们  from List
                targetType = Integer.parseInt("" + map.get("targetType"));
                intent = new Intent(this, AboutMeActivity.class);
                intent.putExtra("type", targetType);
                intent.putExtra("id", map.get("adValue"));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            case 32://兑换
                intent = new Intent(this, UUMallDetailActivity.class);
                // Both adValue and reviceLogId must be integer text; either one failing to parse
                // stops the case before startActivity.
                int mid = Integer.parseInt("" + map.get("adValue"));
                intent.setAction("fromMessage");
                intent.putExtra("uid", mid);
                intent.putExtra("rid", Integer.parseInt("" + map.get("reviceLogId")));
                startActivity(intent);
                getLook("" + map.get("id"));
                break;
            default:
                break;
        }
    }


    /**
     * ***************************header Start
     * ***********************************************
     */
    private void initHeader() {
        // The header views come from the layout set in onCreate, so initHeader must run after
        // setContentView.
        RelativeLayout rl_header = (RelativeLayout) findViewById(R.id.rl_header);
        rl_header.setBackgroundColor(this.getResources().getColor(
                R.color.btn_getvcode));
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setBackgroundResource(R.drawable.back_btn_bg_normal);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is set before finish, so a caller that started this screen for a
                // result gets OK when this button is used.
                setResult(RESULT_OK);
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        // Visibility VISIBLE here applies to the back button, not to the title.
        mSetTitle(getString(R.string.user_my_msg_list), View.VISIBLE);
    }

    /**
     * Uses both tvTitle and imgBtn, so it can only be called after initHeader has assigned them.
     */
    private void mSetTitle(String title, int v) {
        tvTitle.setText(title);
        imgBtn.setVisibility(v);
    }
    /**
     * ***************************header End
     * ***********************************************
     */

    /**
     * 请求数据
     */
    private void initData() {
        // The dialog shows on every load, including pull-to-refresh loads, which also show the
        // list's own refresh indicator.
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        // Example of paging: starting fresh, two pull-ups send page 2 and then page 3, each with
        // size 30. If page 3 fails, onMyError sets pageIndex back to 2, and the next pull-up asks
        // for page 3 again.
        params.put("r", "user/messagelist");
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(pageSize));
        VolleyRequest.RequestGet(this, TAG, null, params,
                new VolleyInterface(this) {
                    @Override
                    public void onMySuccess(String result) {
                        dg.stopProgressDialog();
                        // An empty response leaves mDatas and pageIndex as they are; only the
                        // toast appears, and the refresh indicator is still stopped below.
                        if (StringUtils.isEmpty(result)) {
                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject != null) {
                                    // getJSONArray throws if "results" is absent or is not an
                                    // array. That happens before the clear below, so the current
                                    // rows stay and the failure toast shows.
                                    JSONArray jarr = jsonObject.getJSONArray("results");
                                    // Only page 1 clears the list. Later pages append. An empty
                                    // page 1 (the last message deleted) leaves the list empty.
                                    if (pageIndex == 1) {
                                        mDatas.clear();
                                    }
                                    if (jarr != null && jarr.length() > 0) {
                                        for (int i = 0; i < jarr.length(); i++) {
                                            JSONObject obj = jarr.getJSONObject(i);
                                            Map<String, String> bean = new HashMap<String, String>();
                                            // obj.get throws JSONException for any absent key.
                                            // That jumps to the catch after earlier items of this
                                            // page were already added to mDatas, and skips
                                            // dataChanged.
                                            bean.put("id", StringUtils.toString(obj.get("id")));
                                            bean.put("status", StringUtils.toString(obj.get("status")));
                                            bean.put("userID", StringUtils.toString(obj.get("userID")));
                                            bean.put("type", StringUtils.toString(obj.get("type")));
                                            bean.put("targetType", StringUtils.toString(obj.get("targetType")));
                                            bean.put("targetID", StringUtils.toString(obj.get("targetID")));
                                            bean.put("content", StringUtils.toString(obj.get("content")));
                                            bean.put("contentLabel", StringUtils.toString(obj.get("contentLabel")));
                                            bean.put("createTime", StringUtils.toString(obj.get("createTime")));
                                            bean.put("adType", StringUtils.toString(obj.get("adType")));
                                            bean.put("adValue", StringUtils.toString(obj.get("adValue")));
                                            bean.put("title", StringUtils.toString(obj.get("title")));
                                            bean.put("islook", StringUtils.toString(obj.get("islook")));
                                            bean.put("reviceLogId",StringUtils.toString(obj.get("reviceLogId")));
                                            mDatas.add(bean);
                                        }
                                    }
                                }
                                // Runs after every parsed response, including an empty page, so
                                // the adapter sees the cleared list when page 1 comes back empty.
                                commonAdapter.dataChanged(mDatas);
                            } catch (Exception e) {
                                Toast.makeText(context, "请求失败，请重新尝试！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Reached after the empty-response branch, a parsed page and a parse
                        // failure alike, so the pull indicator always stops on success.
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onMyError(VolleyError volleyError) {
                        // Takes back the pull-up increment so the failed page is asked for again;
                        // page 1 stays at 1.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        dg.stopProgressDialog();
                        listView.onRefreshComplete();
                        // getMessage can return null, which String.valueOf shows as the text
                        // "null".
                        Toast.makeText(MyMessageListActivity.this,
                                String.valueOf(volleyError.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }


    /**
     * Sends a single message id in the "ids" parameter as a POST request.
     */
    private void deleteMsg(final String msgId) {
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ids", msgId);
        params.put("r", "user/deletemessage");
        Log.d("TTLog", "" + params);
        VolleyRequest.RequestPost(this, TAG, null, params,
                new VolleyInterface(this) {
                    @Override
                    public void onMySuccess(String result) {
                        // The dialog is stopped before the reload; initData then starts it again
                        // for the page-1 request.
                        dg.stopProgressDialog();
                        if (StringUtils.isEmpty(result)) {
                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            try {
                                Toast.makeText(context, "删除成功",
                                        Toast.LENGTH_SHORT).show();
                                // Any non-empty response counts as a deletion; the body is not
                                // parsed. The reload starts again from page 1, which replaces the list.
                                pageIndex = 1;
                                initData();
                            } catch (Exception e) {
                                Toast.makeText(context, "请求失败，请重新尝试！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onMyError(VolleyError volleyError) {
                        // On failure nothing is reloaded, so the row stays in the list and
                        // pageIndex is unchanged.
                        dg.stopProgressDialog();
                        Toast.makeText(MyMessageListActivity.this,
                                String.valueOf(volleyError.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passes the same TAG that initData, deleteMsg and the request helpers use, so loads and
        // deletions still in flight when the screen stops are cancelled and their callbacks do not
        // run against a stopped activity.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
