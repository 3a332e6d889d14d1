/*
 * Shows one item's details and, below them, the first page of its comments with their likes and
 * nested replies. When type is 2 the item is a new house; any other value takes the other branch.
 * Each onResume reloads the login info and calls loadData. On success, loadData fills the header
 * and then calls loadNewHouseCommentListData. That call fetches comments into mDatas and hands
 * them to initComment, which binds them to the pull-to-refresh list. Both requests run in
 * AsyncTasks that share the task field and read type and newID from the launching intent.
 */
package com.app.ui.aboutme;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.property.PropertyDetailActivity;
import com.app.utils.AppUtils;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.MCircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutMeActivity extends BaseActivity implements
        View.OnClickListener {

    private PullToRefreshListView listView;
    private CustomProgressDialog dg;
    /**
     * Shown in loadData's onPreExecute and stopped first thing in its onPostExecute, so it closes
     * whether the request succeeds, fails or returns null.
     */
    public CustomProgressDialog loadingDg;
    private static final String TAG = "AboutMeActivity";
    private UserInfo info;
    private ImageView newsImageView;
    private TextView infoText,titleText,priceText,statusText;
    /**
     * Sent as a string in every request; opening the new-house detail parses it to an int, so for
     * that case it must be numeric.
     */
    private String newID;
    private CommonAdapter<Map<String, Object>> mAdapter;
    /**
     * Only used in the comment rows, as the fallback for sizing liker avatars when the grid has
     * not been laid out yet.
     */
    private int screenWidth;
    /**
     * Defaults to 1 when the intent has no "type" extra; only the value 2 selects the new-house
     * endpoints, price and sale status.
     */
    private int type = 1;
    /**
     * The shared image loader instance; the comment rows fetch the same instance again when
     * loading liker avatars.
     */
    private ImageLoader loader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        initView();
        // Reads the display width once, in pixels, so initComment can size grid cells before the
        // grid has a measured width.
        screenWidth = getWindow().getWindowManager().getDefaultDisplay()
                .getWidth();
        loadingDg = new CustomProgressDialog(this);
    }

    private void initView() {
        findViewById(R.id.btnLeft).setOnClickListener(this);
        findViewById(R.id.layout_top).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("与我相关");
        // type and newID are read here in onCreate, which always runs before onResume, so both are
        // set before loadData first uses them.
        type = getIntent().getIntExtra("type",1);
        newID = getIntent().getStringExtra("id");
        newsImageView = (ImageView) findViewById(R.id.news_image);
        statusText = (TextView) findViewById(R.id.news_status_text);
        priceText = (TextView) findViewById(R.id.news_price_text);
        infoText = (TextView) findViewById(R.id.news_info_text);
        titleText = (TextView) findViewById(R.id.news_title_text);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume, so a login made on another screen is seen by the like and
        // reply tap checks when the user comes back.
        info = UserInfoUtils.getLoginInfo(this);
        // Reloads both the details and the comments each time the screen returns to the
        // foreground, not only on first creation.
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_top:
                // Type 1 opens the property detail with the id as a string. Any other type opens
                // the new-house detail with the id parsed to an int, which throws
                // NumberFormatException if the id is null or not numeric. Each branch ends in its
                // own break, so control never falls through to the back-button case.
                if (type == 1){
                    //房源
                    Intent intent = new Intent(this, PropertyDetailActivity.class);
                    intent.putExtra("id",newID);
                    startActivity(intent);
                    break;
                }else{
                    //新房
                    Intent intent = new Intent(this, NewHouseDetailActivity.class);
                    intent.putExtra("id",Integer.parseInt(newID));
                    startActivity(intent);
                    break;
                }

            case R.id.btnLeft:
                finish();
                break;
        }
    }

    /**
     * 获取评论列表（type 为 2 时取新房评论，否则取资讯评论）
     */
    AsyncTask<String, String, Map<String, Object>> task;
    /**
     * Backs the comment adapter. It is cleared and refilled only when a non-empty results list
     * arrives, so an empty reply keeps the rows already shown.
     */
    private List<Map<String, Object>> mDatas = new ArrayList<Map<String, Object>>();

    /**
     * Fetches the item's comment list. It runs only from loadData's success path, so comments are
     * never requested unless the detail request succeeded.
     */
    private void loadNewHouseCommentListData() {
        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Map<String, Object> doInBackground(String... params) {
                Map<String, Object> map = null;
                try {
                    List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
                    Map<String, Object> p = new HashMap<>();
                    // Type 2 asks the new-house comment endpoint with a newhouseid key; every
                    // other type asks the news comment endpoint with a newsid key.
                    if (type == 2){
                        p.put("r", "newhouse/getcommentlist");
                        p.put("newhouseid", String.valueOf(newID));
                    }else{
                        p.put("r", "news/getcommentlist");
                        p.put("newsid", String.valueOf(newID));
                    }
                    p.put("isuser", "1");
                    // Fixed paging: the first page with 10 entries, plus flags for user info, all
                    // comments and praise data on each comment.
                    p.put("size", "10");
                    p.put("page", "1");
                    p.put("isall", "1");
                    p.put("ispraise", "1");
                    mlist.add(p);
                    map = JsonUtils.getMapForUrl(Constant.BASEURL,mlist,1);
                } catch (Exception e) {

                }

                // Any exception inside the try leaves map null, which onPostExecute reports with
                // the network-error toast.
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                try {

                    if (result == null) {
                        showToast("网络异常");
                    } else {
                        // Concatenating with an empty string turns a missing errorCode into
                        // "null", so a reply without that key is treated as an error.
                        String error = "" + result.get("errorCode");
                        if ("0".equals(error)) {
                            List<Map<String, Object> > list =  (List<Map<String, Object> >)result.get("results");
                            if (list != null && list.size() > 0){
                                mDatas.clear();
                                mDatas.addAll(list);
                            }

                            // initComment then builds a fresh adapter over mDatas and sets it on
                            // the list again, replacing whatever adapter was set here.
                            listView.setAdapter(mAdapter);
                            initComment();
                        } else {
                            showToast("" + result.get("errorStr"));
                        }

                    }

                } catch (Exception e) {

                }
            }
        };
        // The work runs off the main thread; onPostExecute runs back on the main thread, where it
        // updates views and the shared mDatas list.
        task.execute("");
    }

    /**
     * Fetches the item itself. Type 2 uses the new-house detail endpoint and other types use the
     * news detail endpoint, both keyed by the id.
     */
    private void loadData() {
        task = new AsyncTask<String, String, Map<String, Object>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDg.startProgressDialog();
            }

            @Override
            protected Map<String, Object> doInBackground(String... params) {
                Map<String, Object> map = null;
                try {
                    List<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
                    Map<String, Object> p = new HashMap<>();
                    if (type == 2){
                        p.put("r", "newhouse/detail");
                    }else{
                        p.put("r", "news/getonenewsdetail");
                    }
                    p.put("id", String.valueOf(newID));
                    mlist.add(p);
                    Log.d("TTLog", "map--->"+p);
                    map = JsonUtils.getMapForUrl(Constant.BASEURL,mlist,1);
                } catch (Exception e) {

                }

                return map;
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                loadingDg.stopProgressDialog();
                try {

                    if (result == null) {
                        showToast("网络异常");
                    } else {
                        String error = "" + result.get("errorCode");
                        if ("0".equals(error)) {
                            Map<String, Object> results = (Map<String, Object>)result.get("results");
                            // Prefers contentLabel and falls back to content only when
                            // contentLabel is null. If both are absent the text becomes the string
                            // "null".
                            String mContent = "" + results.get("contentLabel");
                            if (results.get("contentLabel") == null){
                                mContent = "" + results.get("content");
                            }
                            // Type 1 shows firstImage when it is a non-empty value. Other types
                            // show the first entry of photosLocal, but only when photos is
                            // non-empty and photosLocal has at least one entry; otherwise the
                            // image is hidden.
                            if (type == 1){
                                if (results.get("firstImage") != null && results.get("firstImage").toString().length() > 0){
                                    loader.displayImage("" + results.get("firstImage"),newsImageView);
                                    newsImageView.setVisibility(View.VISIBLE);
                                }else{
                                    newsImageView.setVisibility(View.GONE);
                                }

                            }else{
                                List<String> photos =  (List<String>)results.get("photosLocal");
                                if (results.get("photos") != null && results.get("photos").toString().length() > 0){
                                    if (photos.size() > 0){
                                        newsImageView.setVisibility(View.VISIBLE);
                                        loader.displayImage(photos.get(0),newsImageView);
                                    }else{
                                        newsImageView.setVisibility(View.GONE);
                                    }
                                }else{
                                    newsImageView.setVisibility(View.GONE);
                                }

                            }

                            // Caps the summary at 200 characters. For example, a 250-character
                            // body becomes its first 200 characters plus "...", 203 characters in
                            // all; a 200-character body is left unchanged.
                            if (mContent.length() > 200){
                                mContent = mContent.substring(0,200) + "...";
                            }

                            infoText.setText(mContent);
                            titleText.setText("" + results.get("title"));

                            // Price and sale status apply only to type 2 (a new house). Each field
                            // is hidden when its value is absent.
                            if (type == 2){
                                if (results.get("lowestPriceLocal") != null){
                                    priceText.setVisibility(View.VISIBLE);
                                    priceText.setText("均价：" + results.get("lowestPriceLocal"));
                                }else{
                                    priceText.setVisibility(View.GONE);
                                }

                                if (results.get("sellStatus") != null){
                                    statusText.setVisibility(View.VISIBLE);
                                    statusText.setText("" + results.get("sellStatus"));
                                }else{
                                    statusText.setVisibility(View.GONE);
                                }

                            }else{
                                priceText.setVisibility(View.GONE);
                                statusText.setVisibility(View.GONE);
                            }


                            // Comments load only after the header was filled from a successful
                            // reply; an error code or a null result stops the chain here.
                            loadNewHouseCommentListData();

                        } else {
                            showToast("" + result.get("errorStr"));
                        }

                    }

                } catch (Exception e) {

                }
            }
        };
        task.execute("");
    }

    /**
     * Builds the adapter for comment rows. Because rows are recycled, each bind resets the grid,
     * like state, handlers and reply list, so nothing stays from the comment the row showed
     * before.
     */
    private void initComment() {
        mAdapter = new CommonAdapter<Map<String, Object>>(this, mDatas, R.layout.item_pinglun) {

            @Override
            @TargetApi(16)
            public void convert(final ViewHolder helper, Map<String, Object> bean) {
                try {
                    TextView animationTextView = (TextView) helper.getView(R.id.animation);
                    final Map<String, Object> mUserLocal = (Map<String, Object>) bean.get("userLocal");
                    // A comment without userLocal gets an empty name and no avatar update; the
                    // avatar is set only when the user map has entries.
                    String commentername = mUserLocal != null ? StringUtils.toString(mUserLocal.get("username")) : "";
                    helper.setText(R.id.tvTitle, commentername);
                    if (mUserLocal != null && mUserLocal.size() > 0) {
                        String avatar = StringUtils.toString(mUserLocal.get("avatar"));
                        // The avatar field may hold several comma-separated values, and only the
                        // first is used. For example, "a.jpg,b.jpg" becomes "a.jpg".
                        if (!StringUtils.isEmpty(avatar) && avatar.contains(",")) {
                            avatar = avatar.substring(0, avatar.indexOf(","));
                        }
                        helper.setImage(R.id.mHeaderImg, avatar);
                    }
                    helper.setText(R.id.tvDesc, StringUtils.toString(bean.get("content")))
                            .setText(R.id.tvDate, StringUtils.toString(bean.get("lastReplyTime")))
                            .setText(R.id.tv_zancount, StringUtils.toString(bean.get("praiseCount")))
                            .setText(R.id.tv_pingluncount, StringUtils.toString(bean.get("replyCount")));

                    final TextView tv_zancount = (TextView) helper.getView(R.id.tv_zancount);
                    final TextView tv_pingluncount = (TextView) helper.getView(R.id.tv_pingluncount);
                    // The tap only checks login: with no user info, an empty user id or the id
                    // "0", it shows the not-logged-in toast and returns.
                    tv_zancount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (info == null || StringUtils.isEmpty(info.getUserID()) || info.getUserID().equals("0")) {
                                Toast.makeText(AboutMeActivity.this, "您尚未登录！", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    });

                    GridLayout grid_layout = (GridLayout) helper.getView(R.id.grid_layout);
                    // Clears liker avatars left from a recycled row before adding this comment's
                    // likers.
                    grid_layout.removeAllViews();
                    // Each liker cell is a tenth of the grid's width. Before layout the grid
                    // reports 0, so the cell falls back to a tenth of the screen; for example, a
                    // 1080-pixel screen gives 108-pixel cells.
                    int width = grid_layout.getWidth() * 1 / 10;
                    if (width == 0) {
                        width = (screenWidth * 1) / 10;
                    }

                    if (bean.get("praiseList") != null) {
                        List<Map<String, Object>> praiseList = (List<Map<String, Object>>) bean.get("praiseList");
                        for (int i = 0; i < praiseList.size(); i++) {
                            LinearLayout linearLayout = new LinearLayout(mContext);
                            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, width));
                            linearLayout.setGravity(Gravity.CENTER);
                            linearLayout.setPadding(5, 5, 5, 5);
                            MCircleImageView moreuserIval = new MCircleImageView(mContext);
                            moreuserIval.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            moreuserIval.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            // Each praise entry carries its user under userAviate. When that user
                            // has no avatar, the bundled default image is shown instead of a
                            // network load.
                            Map<String, Object> mUserAviate = (Map<String, Object>) praiseList.get(i).get("userAviate");
                            if (mUserAviate.get("avatar") != null) {
                                ImageLoader.getInstance().displayImage("" + mUserAviate.get("avatar"), moreuserIval);
                            } else {
                                moreuserIval.setImageResource(R.drawable.default_img);
                            }
                            linearLayout.addView(moreuserIval);
                            grid_layout.addView(linearLayout);
                        }
                    }
                    // Unboxing throws if isPraise is missing. The catch at the end then logs it,
                    // and the reply list below is left as the recycled row had it.
                    final boolean isPraise = (Boolean) bean.get("isPraise");
                    if (isPraise) {
                        UIHelper.setZan(tv_zancount, true, AboutMeActivity.this);
                    } else {
                        UIHelper.setZan(tv_zancount, false, AboutMeActivity.this);
                    }

                    tv_pingluncount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (info == null || StringUtils.isEmpty(info.getUserID()) || info.getUserID().equals("0")) {
                                Toast.makeText(AboutMeActivity.this, "您尚未登录！", Toast.LENGTH_LONG).show();
                                return;
                            }

                        }
                    });

                    final List<Map<String, Object>> sonTwoList = (List<Map<String, Object>>) bean.get("sonTwo");
                    // The nested reply list is bound and shown only when sonTwo has entries.
                    // Otherwise it is hidden, so a recycled row does not show another comment's
                    // replies.
                    if (sonTwoList != null && sonTwoList.size() > 0) {
                        ListView morelistView = (ListView) helper.getView(R.id.subListView);
                        morelistView.setVisibility(View.VISIBLE);
                        // Each row with replies gets its own small adapter over that comment's
                        // sonTwo entries, showing each reply's author and content.
                        morelistView.setAdapter(new CommonAdapter<Map<String, Object>>(AboutMeActivity.this, sonTwoList, R.layout.item_more_info) {

                            @Override
                            public void convert(ViewHolder helper, Map<String, Object> item) {

                                Map<String, Object> mUserLocal = (Map<String, Object>) item.get("userLocal");
                                String morecommentername = "";
                                if (mUserLocal != null) {
                                    morecommentername = StringUtils.toString(mUserLocal.get("username"));
                                    if (!StringUtils.isEmpty(morecommentername)) {
                                        // A non-empty author name gets a full-width colon so it
                                        // reads as a prefix to the content; an empty name stays
                                        // empty with no colon.
                                        morecommentername += "：";
                                    }
                                }
                                helper.setText(R.id.tv_more_name, morecommentername)
                                        .setText(R.id.tv_more_content, StringUtils.toString(item.get("content")));
                            }
                        });
                        AppUtils.setListViewHeight(morelistView);
                    } else {
                        helper.getView(R.id.subListView).setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // Any failure while binding a row is only logged, and the row keeps whatever
                    // fields were set before the error.
                    Log.e(TAG, "error:" + e.getMessage());
                }
            }
        };
        // Binds the adapter to the pull-to-refresh list; later changes to mDatas appear only after
        // a new adapter is built here.
        listView.setAdapter(mAdapter);
    }
}
