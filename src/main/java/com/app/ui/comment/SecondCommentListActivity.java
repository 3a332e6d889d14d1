/*
 * Shows one parent comment with its paged second-level replies, and lets a logged-in user praise
 * the parent or post a reply to it. onCreate reads the action and ids from the intent, binds the
 * views and an adapter over mDatas, and then calls initData. initData uses the action to pick
 * either the newhouse or the news request family. In each response, elements carrying parentLocal
 * fill the header views, and the other elements become rows in mDatas. pageIndex, mDatas and
 * commentId are shared by the load, praise and reply paths, and each request is tagged so that
 * onDestroy can cancel it.
 */
package com.app.ui.comment;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.MCircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondCommentListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These three tags group the requests so onDestroy can cancel each kind. They must match the tags
     * passed to RequestGet and RequestPost.
     */
    private static final String TAG = "SecondCommentListActivity";
    private static final String TAG_PRASE = "SecondCommentListActivitydoZan";
    private static final String TAG_REPLY = "SecondCommentListActivitydoReply";


    /**
     * Intent action. "HouseMoreComment" selects the newhouse routes and any other non-null value
     * selects the news routes. When it is null, initData sends nothing and the praise and reply
     * parameter maps are left without a route.
     */
    private String mAction;

    /**
     * Login info, assigned only in onCreate. When it is null, onClick refuses the praise and
     * refuses to toggle the reply box.
     */
    private UserInfo info;

    private ListView listView;
    private ImageButton imgBtn;
    private Button btnLoadMore,btnReply;
    private MCircleImageView mHeaderImg;
    private TextView tvTitle,tvName,tvDesc,tvDate;
    private TextView tv_zancount,tv_pingluncount,tvanimation;
    private LinearLayout ll_txt_comment;
    private EditText txt_reply;
    private Animation animation;
    private CommonAdapter commonAdapter;
    /**
     * Backing list shared with commonAdapter, one map per reply. convert calls toString on
     * userName, content and lastReplyTime, so every row must hold all three keys.
     */
    private List<Map<String,Object>> mDatas;
    /**
     * One-based page number sent as "page". Load more increments it before the request, each
     * load's error callback decrements it again, and a successful reply resets it to 1.
     */
    private int pageIndex = 1;
    private int pageSize = 10 ;
    /**
     * Parent comment id and reply target id, taken from intent extras with a default of 0.
     * commentId is sent by the load, praise and reply requests; acceptedId is sent only as
     * accepterid when replying.
     */
    private int commentId=0,acceptedId=0;

    private ImageLoader imageLoader;
    private CustomProgressDialog dg; // 加载进度框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        // The extras are read before initData runs, because the first request's parameters depend
        // on mAction and commentId.
        if(getIntent() !=null){
            mAction = getIntent().getAction();
            commentId   = getIntent().getIntExtra("commentId",0);
            acceptedId   = getIntent().getIntExtra("acceptedId",0);
        }

        // Animation played on the floating +1/-1 label after a praise response.
        animation = AnimationUtils.loadAnimation(this, R.anim.applaud_animation);
        imageLoader = ImageLoader.getInstance();

        // Binds the back button and screen title. tvTitle here is R.id.tv_title, while tvName
        // below is bound to R.id.tvTitle, the parent author's name.
        initHeader();
        mHeaderImg = (MCircleImageView) findViewById(R.id.mHeaderImg);
        tvanimation = (TextView) findViewById(R.id.animation);
        tvName = (TextView) findViewById(R.id.tvTitle);
        tvDesc = (TextView) findViewById(R.id.tvDesc);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tv_zancount = (TextView) findViewById(R.id.tv_zancount);
        tv_pingluncount = (TextView) findViewById(R.id.tv_pingluncount);
        ll_txt_comment = (LinearLayout) findViewById(R.id.ll_txt_comment);
        txt_reply=(EditText) findViewById(R.id.txt_reply);
        btnReply = (Button) findViewById(R.id.btnReply);
        btnReply.setOnClickListener(this);
        tv_pingluncount.setOnClickListener(this);
        tv_zancount.setOnClickListener(this);

        // Read once, so a login made after this screen opens is not seen until the activity is
        // created again.
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance().getApplicationContext());

        listView = (ListView) findViewById(R.id.listView);
        // 添加底载入更多的按钮
        View footer = getLayoutInflater().inflate(R.layout.footer_load_more, null);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views to appear.
        listView.addFooterView(footer);
        //初始化LoadMore控件
        btnLoadMore=(Button) footer.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Requests the next page. If that request fails, onMyError steps pageIndex back so
                // the same page is asked for again next time.
                pageIndex++;
                initData();
            }
        });
        mDatas = new ArrayList<>();
        // Each row shows the user name followed by a full-width colon, then the content and the
        // reply time, all read from the bean map.
        commonAdapter = new CommonAdapter<Map<String,Object>>(this,mDatas,R.layout.item_more_info){
            @Override
            public void convert(ViewHolder holder, Map<String,Object> bean) {
                holder.setText(R.id.tv_more_name,bean.get("userName").toString()+"：")
                        .setText(R.id.tv_more_content,bean.get("content").toString())
                        .setText(R.id.tv_date,bean.get("lastReplyTime").toString());
            }
        };
        listView.setAdapter(commonAdapter);

        // The dialog must exist before initData, because both load methods start it immediately.
        dg=new CustomProgressDialog(SecondCommentListActivity.this);
        initData();
    }
    /**
     * Routes the load to the request family that matches mAction. With a null action no request is
     * sent and the dialog is never started.
     */
    private void initData() {
        if (mAction != null){
            if (mAction.equals("HouseMoreComment"))
                intNewHouseDetailSecondComment();
            else
                initPropertySecondComment();
        }
    }

    private void initHeader() {
        imgBtn = (ImageButton) findViewById(R.id.btnLeft);
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTextColor(getResources().getColor(R.color.white));
        mSetTitle(getString(R.string.more_comment), View.VISIBLE);
        RelativeLayout rl_header = (RelativeLayout) findViewById(R.id.rl_header);
        rl_header.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
    }

    /**
     * The visibility argument applies to the back button, not to the title text.
     */
    private void mSetTitle(String title,int visibility) {
        tvTitle.setText(title);
        imgBtn.setVisibility(visibility);
    }
    /**
     *   获取新盘点详细回复
     *
     */
    private void intNewHouseDetailSecondComment(){
        // Stopped by both onMySuccess and onMyError, so each request both starts and ends the
        // dialog.
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        // "r" names the server route. "page" and "size" page the replies, and newhousecommentid
        // selects the parent comment.
        params.put("r", "newhouse/second");
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(pageSize));
        params.put("newhousecommentid", String.valueOf(commentId));

        // Tagged with TAG so that onDestroy can cancel it along with the news load.
        VolleyRequest.RequestGet(SecondCommentListActivity.this, TAG, null, params, new VolleyInterface(SecondCommentListActivity.this) {

            @Override
            public void onMySuccess(String result) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                // An empty body leaves mDatas and the adapter untouched and only shows a toast.
                if(StringUtils.isEmpty(result)) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            JSONArray jarr = jsonObject.getJSONArray("results");
                            if (jarr != null) {
                                // An empty results array adds nothing, and dataChanged below then
                                // refreshes the list with the unchanged rows.
                                if (jarr.length() > 0) {

                                    // Page 1 replaces earlier rows and restores the footer label,
                                    // while later pages append. For example, page 1 holding the
                                    // parent plus 10 replies leaves 10 rows, and a following page
                                    // 2 with 10 replies makes 20.
                                    if (pageIndex == 1) {
                                        mDatas.clear();
                                        btnLoadMore.setText("加载更多");
                                    }

                                    for (int i=0; i<jarr.length(); i++) {
                                        JSONObject obj = jarr.getJSONObject(i);
                                        // An element with parentLocal describes the parent comment
                                        // itself. It fills the header name, avatar, text, date and
                                        // counts instead of adding a row.
                                        if (obj.has("parentLocal")){
                                            JSONObject parentComment = obj.getJSONObject("parentLocal");
                                            if (parentComment != null){
                                                JSONObject  parentUserLocal = parentComment.getJSONObject("userLocal");
                                                if(parentUserLocal !=null){
                                                    tvName.setText(StringUtils.toString(parentUserLocal.get("username")));
                                                    imageLoader.displayImage(StringUtils.toString(parentUserLocal.get("avatar")),mHeaderImg);
                                                }
                                                tvDesc.setText(StringUtils.toString(parentComment.get("content")));
                                                tvDate.setText(StringUtils.toString(parentComment.get("lastReplyTime")));
                                                tv_zancount.setText(StringUtils.toString(parentComment.get("praiseCount")));
                                                tv_pingluncount.setText(StringUtils.toString(parentComment.get("replyCount")));
                                                // Cast straight to Boolean. A missing key throws
                                                // JSONException and a non-boolean value throws
                                                // ClassCastException, and both land in the catch
                                                // below.
                                                boolean isPraise = (Boolean) parentComment.get("isPraise");
                                                if(isPraise)
                                                    UIHelper.setZan(tv_zancount,true,SecondCommentListActivity.this);
                                                else
                                                    UIHelper.setZan(tv_zancount,false,SecondCommentListActivity.this);
                                            }
                                        }else{
                                            // Stores newHouseCommentID under the key
                                            // newsCommentID, so rows from both request families
                                            // share the same key names.
                                            Map<String,Object> bean = new HashMap<String,Object>();
                                            bean.put("id",StringUtils.toInt(obj.get("id")));
                                            bean.put("newsCommentID",StringUtils.toInt(obj.get("newHouseCommentID")));
                                            bean.put("status",StringUtils.toString(obj.get("status")));
                                            bean.put("userID",StringUtils.toString(obj.get("userID")));
                                            bean.put("accepterID",StringUtils.toString(obj.get("accepterID")));
                                            bean.put("content",StringUtils.toString(obj.get("content")));
                                            bean.put("lastReplyTime",StringUtils.toString(obj.get("lastReplyTime")));
                                            // The author name comes from the nested userLocal
                                            // object. A reply without that object throws and ends
                                            // parsing for the rest of the page.
                                            bean.put("userName",StringUtils.toString(obj.getJSONObject("userLocal").get("username")));
                                            mDatas.add(bean);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (pageIndex == 1)
                                mDatas.clear();
                            else if (pageIndex > 1) {
                                btnLoadMore.setText("已经加载全部");
                            }
                        }
                        // Pushes mDatas to the adapter after every parse that finishes, including
                        // one that adds no rows.
                        commonAdapter.dataChanged(mDatas);
                    } catch (Exception e) {
                        Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onMyError(VolleyError volleyError) {
                // Rolls back the load-more increment. For example, a failed page 3 sets pageIndex
                // to 2, so the next tap asks for page 3 again. Page 1 is never rolled back.
                if (pageIndex > 1)
                    pageIndex--;
                SecondCommentListActivity.this.dg.stopProgressDialog();
                Toast.makeText(SecondCommentListActivity.this, volleyError.getMessage().toString(), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }
    /**
     *   获取物业点详细回复
     *
     */
    private void  initPropertySecondComment(){
        // Uses the same flow as intNewHouseDetailSecondComment, but with the news routes and the
        // newscommentid parameter.
        dg.startProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        params.put("r", "news/second");
        params.put("page", String.valueOf(pageIndex));
        params.put("size", String.valueOf(pageSize));
        params.put("newscommentid", String.valueOf(commentId));

        VolleyRequest.RequestGet(SecondCommentListActivity.this, TAG, null, params, new VolleyInterface(SecondCommentListActivity.this) {

            @Override
            public void onMySuccess(String result) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                if(StringUtils.isEmpty(result)) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            JSONArray jarr = jsonObject.getJSONArray("results");
                            if (jarr != null) {
                                if (jarr.length() > 0) {

                                    // Page 1 replaces the earlier rows, and later pages append to
                                    // them.
                                    if (pageIndex == 1)
                                        mDatas.clear();

                                    for (int i=0; i<jarr.length(); i++) {
                                        JSONObject obj = jarr.getJSONObject(i);
                                        if (obj.has("parentLocal")){
                                            JSONObject parentComment = obj.getJSONObject("parentLocal");
                                            if (parentComment != null){
                                                JSONObject  parentUserLocal = parentComment.getJSONObject("userLocal");
                                                if(parentUserLocal !=null){
                                                    tvName.setText(StringUtils.toString(parentUserLocal.get("username")));
                                                    imageLoader.displayImage(StringUtils.toString(parentUserLocal.get("avatar")),mHeaderImg);
                                                }
                                                tvDesc.setText(StringUtils.toString(parentComment.get("content")));
                                                tvDate.setText(StringUtils.toString(parentComment.get("lastReplyTime")));
                                                tv_zancount.setText(StringUtils.toString(parentComment.get("praiseCount")));
                                                tv_pingluncount.setText(StringUtils.toString(parentComment.get("replyCount")));
                                                boolean isPraise = (Boolean) parentComment.get("isPraise");
                                                if(isPraise)
                                                    UIHelper.setZan(tv_zancount,true,SecondCommentListActivity.this);
                                                else
                                                    UIHelper.setZan(tv_zancount,false,SecondCommentListActivity.this);
                                            }
                                        }else{
                                            Map<String,Object> bean = new HashMap<String,Object>();
                                            bean.put("id",StringUtils.toInt(obj.get("id")));
                                            // Here the id is read from newsCommentID itself, which
                                            // matches the key the newhouse branch fills.
                                            bean.put("newsCommentID",StringUtils.toInt(obj.get("newsCommentID")));
                                            bean.put("status",StringUtils.toString(obj.get("status")));
                                            bean.put("userID",StringUtils.toString(obj.get("userID")));
                                            bean.put("accepterID",StringUtils.toString(obj.get("accepterID")));
                                            bean.put("content",StringUtils.toString(obj.get("content")));
                                            bean.put("lastReplyTime",StringUtils.toString(obj.get("lastReplyTime")));
                                            bean.put("userName",StringUtils.toString(obj.getJSONObject("userLocal").get("username")));
                                            mDatas.add(bean);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (pageIndex == 1)
                                mDatas.clear();
                        }
                        commonAdapter.dataChanged(mDatas);
                    } catch (Exception e) {
                        Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onMyError(VolleyError volleyError) {
                if (pageIndex > 1)
                    pageIndex--;
                SecondCommentListActivity.this.dg.stopProgressDialog();
                Toast.makeText(SecondCommentListActivity.this, volleyError.getMessage().toString(), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * 点赞
     *
     */
    private void doZan(){
        Map<String, String> params = new HashMap<String, String>();
        // Praise targets the parent commentId, and the route family is chosen by mAction just as
        // in initData.
        if (mAction != null) {
            if (mAction.equals("HouseMoreComment")) {
                params.put("r", "newhouse/praisecomment");
                params.put("commentid", String.valueOf(commentId));
            }
            else {
                params.put("r", "news/praisecomment");
                params.put("commentid", String.valueOf(commentId));
            }
        }
        // Tagged with TAG_PRASE so that onDestroy can cancel a praise still in flight.
        VolleyRequest.RequestPost(SecondCommentListActivity.this, TAG_PRASE, null, params, new VolleyInterface(SecondCommentListActivity.this) {

            @Override
            public void onMySuccess(String result) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // When errorStr is "0", the count is drawn un-praised with "-1"; any other
                    // value draws it praised with "+1". The label therefore follows the server's
                    // answer rather than the earlier local state.
                    if (StringUtils.toString(jsonObject.get("errorStr")).equals("0")) {
                        UIHelper.setZan(tv_zancount,false,SecondCommentListActivity.this);
                        tvanimation.setText("-1");
                    }
                    else {
                        UIHelper.setZan(tv_zancount,true,SecondCommentListActivity.this);
                        tvanimation.setText("+1");
                    }
                    // Shows the floating label and animates it. The Handler, created on the main
                    // thread, hides the label again after 1000 ms.
                    tvanimation.setVisibility(View.VISIBLE);
                    tvanimation.startAnimation(animation);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvanimation.setVisibility(View.GONE);
                        }
                    }, 1000);
                    // results carries the updated praise count, which replaces the text in
                    // tv_zancount.
                    tv_zancount.setText(StringUtils.toString(jsonObject.get("results")));
                }catch (Exception e){
                    Toast.makeText(SecondCommentListActivity.this, e.getMessage(),   Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onMyError(VolleyError volleyError) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                Toast.makeText(SecondCommentListActivity.this, volleyError.getMessage().toString(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 评论
     */
    private void doReply(){
        // Sends the reply text to the parent comment, addressed to acceptedId, on the route family
        // chosen by mAction.
        Map<String, String> params = new HashMap<String, String>();
        if (mAction != null) {
            if (mAction.equals("HouseMoreComment")) {
                params.put("r", "newhouse/commentreply");
                params.put("commentid", String.valueOf(commentId));
                params.put("accepterid", String.valueOf(acceptedId));
                params.put("content", txt_reply.getText().toString());
            }
            else {
                params.put("r", "news/commentreply");
                params.put("commentid", String.valueOf(commentId));
                params.put("accepterid", String.valueOf(acceptedId));
                params.put("content", txt_reply.getText().toString());
            }
        }
        // The input is cleared as soon as its text has been copied into params, before the request
        // returns.
        txt_reply.setText("");
        // Tagged with TAG_REPLY so that onDestroy can cancel a reply still in flight.
        VolleyRequest.RequestPost(SecondCommentListActivity.this, TAG_REPLY, null, params, new VolleyInterface(SecondCommentListActivity.this) {

            @Override
            public void onMySuccess(String result) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                try{
                    JSONObject jsonObject = new JSONObject(result);
                    // extraInfo carries the updated reply count shown on tv_pingluncount.
                    tv_pingluncount.setText(StringUtils.toString(jsonObject.get("extraInfo")));
                    // Reloads from page 1, which replaces the list.
                    pageIndex = 1;
                    initData();
                    Toast.makeText(SecondCommentListActivity.this, "评论成功！",   Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Toast.makeText(SecondCommentListActivity.this, e.getMessage(),   Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onMyError(VolleyError volleyError) {
                SecondCommentListActivity.this.dg.stopProgressDialog();
                Toast.makeText(SecondCommentListActivity.this, volleyError.getMessage().toString(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Praising and opening the reply box both need a non-null info. The reply button itself
        // calls doReply without checking info.
        switch (v.getId()) {
            case R.id.btnReply://评论
                doReply();
                break;
            case R.id.tv_zancount://赞
                if(info == null) Toast.makeText(SecondCommentListActivity.this,"您尚未登录！", Toast.LENGTH_LONG).show();
                else doZan();
                break;
            case R.id.tv_pingluncount://展开控制
                if(info == null) Toast.makeText(SecondCommentListActivity.this,"您尚未登录！", Toast.LENGTH_LONG).show();
                else {
                    // Toggles the reply input area between GONE and VISIBLE, one step per tap.
                    if (ll_txt_comment.getVisibility() == View.GONE)
                        ll_txt_comment.setVisibility(View.VISIBLE);
                    else ll_txt_comment.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the reply box is open, back hides it and skips super.onKeyDown, so the first press
        // stays on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && ll_txt_comment.getVisibility() == View.VISIBLE) {
            ll_txt_comment.setVisibility(View.GONE);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        // Runs the base teardown first, then cancels each request tag in turn.
        super.onDestroy();
        // Cancels pending loads, praises and replies, so their callbacks do not run against this
        // screen after it is destroyed. A screen only stopped keeps them, so a load ends and its
        // dialog goes when it returns.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
        ExitApplication.getHttpRequestQueues().cancelAll(TAG_PRASE);
        ExitApplication.getHttpRequestQueues().cancelAll(TAG_REPLY);
    }
}
