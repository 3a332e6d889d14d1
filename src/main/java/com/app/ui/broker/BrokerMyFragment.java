/*
 * Shows the logged-in broker's profile page. Name and avatar come from the locally stored login
 * info when the view is built. On every resume it fetches the "agent/detail" record with a GET
 * request, merges its fields into that same UserInfo, saves it back and fills the status,
 * commission, recommendation, deal and phone views. The progress dialog is created in onCreateView
 * and started and stopped in initMInfo, so onCreateView must run before onResume. Requests carry
 * the tag "BrokerMyFragment" so onStop can cancel any still pending, and the four row layouts
 * route clicks to onClick, which opens the matching detail activity.
 */
package com.app.ui.broker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.MCircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *经纪人我的
 */
public class BrokerMyFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared instance handed out by getInstance; it is created once and then reused for every
     * later call.
     */
    static BrokerMyFragment myFragment;
    private static final String TAG = "BrokerMyFragment";
    private LinearLayout ll_my_commission_my;
    private LinearLayout ll_my_commission_recommend;
    private LinearLayout ll_my_commission_dealcount;
    private LinearLayout ll_my_commission_house;
    private TextView tv_commission;  //我的佣金
    private TextView tv_recommendcount;//推荐客户
    private TextView tv_dealcount;//成交量
    private TextView tv_commissionStr;  //我的佣金元
    private TextView tv_recommendcountStr; //推荐
    private TextView tv_dealcountStr; //成交量
    /**
     * Tick marker, made visible only when the fetched status is 0.
     */
    private TextView tv_mystatus_img; //0对勾
    private TextView tv_mystatus;  //我的状态
    private MCircleImageView mCircleImageView;
    private TextView tvName; //姓名
    private TextView tvPhone; //手机号
    private ImageLoader imageLoader;
    private Activity mActivity;
    /**
     * Login info read in onCreateView and reused by initMInfo and onClick; initMInfo updates it in
     * place and persists it.
     */
    private UserInfo info;
    /**
     * Created in onCreateView; initMInfo starts it, so it must be set before the first resume.
     */
    private CustomProgressDialog dg;

	/**
	 * 静态得到初建自己
	 * @return
	 */
    public static BrokerMyFragment getInstance(){
        // Lazy creation: the first call builds the fragment and later calls return the same
        // object, so its fields carry over between uses.
        if (myFragment==null){
            myFragment = new BrokerMyFragment();
        }
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_myinfo,container,false);

        mCircleImageView = (MCircleImageView) view.findViewById(R.id.mCircleImageView);
        imageLoader = ImageLoader.getInstance();
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvPhone = (TextView) view.findViewById(R.id.tvPhone);

        tv_mystatus_img =  (TextView) view.findViewById(R.id.tv_mystatus_img);
        tv_mystatus =  (TextView) view.findViewById(R.id.tv_mystatus);

        tv_commission =  (TextView) view.findViewById(R.id.tv_commission);

        tv_recommendcount =  (TextView) view.findViewById(R.id.tv_recommendcount);

        tv_dealcount = (TextView) view.findViewById(R.id.tv_dealcount);

        tv_commissionStr =  (TextView) view.findViewById(R.id.tv_commissionStr);

        tv_recommendcountStr =  (TextView) view.findViewById(R.id.tv_recommendcountStr);

        tv_dealcountStr = (TextView) view.findViewById(R.id.tv_dealcountStr);

        ll_my_commission_my = (LinearLayout) view.findViewById(R.id.ll_my_commission_my);
        ll_my_commission_recommend = (LinearLayout) view.findViewById(R.id.ll_my_commission_recommend);
        ll_my_commission_dealcount = (LinearLayout) view.findViewById(R.id.ll_my_commission_dealcount);
        ll_my_commission_house = (LinearLayout) view.findViewById(R.id.ll_my_commission_house);

        // All four rows share this fragment as their listener; onClick tells them apart by view
        // id.
        ll_my_commission_my.setOnClickListener(this);
        ll_my_commission_recommend.setOnClickListener(this);
        ll_my_commission_dealcount.setOnClickListener(this);
        ll_my_commission_house.setOnClickListener(this);

        //获取当前acitvity
        mActivity = getActivity();
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
                .getApplicationContext());
        // With no cached login info, the name and avatar keep whatever the layout defines.
        if (info != null) {

            tvName.setText(info.getBrokeName());//名字
            // An empty header URL goes straight to the default face drawable. Otherwise the loader
            // also falls back to that drawable for empty or failed loads, and caches the image in
            // memory and on disk.
            if (!StringUtils.isEmpty(info.getHeaderImg())) {
                imageLoader.displayImage(info.getHeaderImg(), mCircleImageView, new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.widget_dface)
                        .showImageOnFail(R.drawable.widget_dface)
                        .cacheInMemory(true).cacheOnDisc(true).build());
            } else {
                this.mCircleImageView.setImageResource(R.drawable.widget_dface);
            }
        }
        // Built here so that initMInfo, which runs from onResume after this method, can start it.
        dg = new CustomProgressDialog(mActivity);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the figures refresh each time the page comes back into view.
        initMInfo();
    }

    private void initMInfo() {
        // The dialog stays up until either the success or the error callback stops it.
        dg.startProgressDialog();
        //拼接参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("r", "agent/detail");
        // The "r" entry selects the server route, and userid comes from the cached login info. The
        // request below uses the same tag string that onStop cancels.
        params.put("userid", info.getUserID());

        // 传递请求Api和参数
        VolleyRequest.RequestGet(mActivity, "BrokerMyFragment", null,
                params, new VolleyInterface(mActivity) {
                    @Override
                    public void onMySuccess(String result) {

                        // Stopped before parsing, so a parse failure still dismisses the dialog.
                        dg.stopProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null) {

                                //如果等于0  则代表未认证
                                int resultCount = jsonObject.getInt("resultCount");
                                // A resultCount of 0 means there is no broker record and only the
                                // uncertified label is set; any other count reads the "results"
                                // object.
                                if(resultCount!=0){

                                    // getJSONObject throws if the key is missing, which lands in
                                    // the catch below and shows a toast.
                                    JSONObject obj = jsonObject.getJSONObject("results");
                                    if (obj != null) {
                                        //用户电话
                                        info.setPhone(StringUtils.toString(obj
                                                .get("telephone")));

                                        // The three area fields are copied as strings onto the
                                        // cached info, along with the phone and the two card image
                                        // fields.
                                        info.setAreaMain(StringUtils.toString(obj
                                                .get("areaMain")));
                                        info.setAreaSecond(StringUtils.toString(obj
                                                .get("areaSecond")));

                                        info.setAreaThird(StringUtils.toString(obj
                                                .get("areaThird")));
                                        //用户身份证
                                        info.setIdcardImg(StringUtils.toString(obj
                                                .get("iCard")));
                                        //用户证件
                                        info.setCardImg(StringUtils.toString(obj
                                                .get("businessCard")));
                                        //用户佣金
                                        info.setCommision(""
                                                + StringUtils.toInt(obj.get("commision")));
                                        // 用户推荐次数
                                        info.setRecommendCount(""
                                                + StringUtils.toInt(obj.get("recommendCount")));
                                        //用户成交次数
                                        info.setDealCount(""
                                                + StringUtils.toInt(obj.get("dealCount")));
                                        //名称
                                        info.setBrokeName(StringUtils.toString(obj
                                                .getString("userName")));
                                        // The server's user name overrides the name that
                                        // onCreateView showed from the cached info.
                                        tvName.setText(info.getBrokeName());
                                        //用户状态
                                        int status = obj.getInt("status");
                                        // Stored on the info before it is saved, so the status
                                        // persists with the rest.
                                        info.setStatus(status);
                                        // Status 0 shows the broker label with the tick, and 3
                                        // shows the review-rejected label. Any other value shows
                                        // the under-review label; in both of those cases the tick
                                        // is hidden.
                                        if(status==0){
                                            tv_mystatus.setText("经纪人");
                                            tv_mystatus_img.setVisibility(View.VISIBLE);
                                        }else if(status==3){
                                            tv_mystatus.setText("认证审核不通过");
                                            tv_mystatus_img.setVisibility(View.GONE);
                                        }else{
                                            tv_mystatus.setText("认证审核中");
                                            tv_mystatus_img.setVisibility(View.GONE);
                                        }
                                        // Saves the whole updated info, including phone, areas and
                                        // card images, as the cached login info that later screens
                                        // and launches read.
                                        UserInfoUtils.saveLoginInfo(mActivity, info);

                                        // The three counters were converted with StringUtils.toInt
                                        // and stored as decimal strings, which are shown here as
                                        // is.
                                        tv_commission.setText(info.getCommision());
                                        // Each unit label is made visible only when its value is
                                        // non-empty, and nothing here hides it again.
                                        if(!StringUtils.isEmpty(info.getCommision())){
                                            tv_commissionStr.setVisibility(View.VISIBLE);
                                        }
                                        tv_recommendcount.setText(info.getRecommendCount());
                                        if(!StringUtils.isEmpty(info.getRecommendCount())){
                                            tv_recommendcountStr.setVisibility(View.VISIBLE);
                                        }
                                        tv_dealcount.setText(info.getDealCount());
                                        if(!StringUtils.isEmpty(info.getDealCount())){
                                            tv_dealcountStr.setVisibility(View.VISIBLE);
                                        }
                                        // The phone is shown only after a successful fetch, not
                                        // from the cached info in onCreateView.
                                        tvPhone.setText(info.getPhone());
                                    }
                                }else{
                                    // For an unverified broker only the status text changes; the
                                    // counters and tick keep whatever they showed before.
                                    tv_mystatus.setText("未认证");
                                }
                            }
                        } catch (Exception e) {

                            // Any parse error or missing key ends here; String.valueOf prints a
                            // null message as "null".
                            Toast.makeText(mActivity 	, "提示：" + String.valueOf(e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onMyError(VolleyError volleyError) {
                        // On a network failure the dialog is dismissed and Volley's message is
                        // shown, while the cached values stay on screen.
                        dg.stopProgressDialog();
                        Toast.makeText(getActivity(),
                                String.valueOf(volleyError.getMessage()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    @Override
    public void onClick(View v) {

        Intent intent = null;
        // Each row maps to its own activity; only the commission row passes the cached commission
        // string as the "mycommission" extra.
        switch (v.getId()){
            case R.id.ll_my_commission_my:
                 intent = new Intent(getActivity(),MyCommissionActivity.class);
                intent.putExtra("mycommission",info.getCommision());
                break;
            case R.id.ll_my_commission_recommend:
                 intent = new Intent(getActivity(),MyRecommendActivity.class);
                break;
            case R.id.ll_my_commission_dealcount:
                 intent = new Intent(getActivity(),MyDealCountActivity.class);
                break;
            case R.id.ll_my_commission_house:
                 intent = new Intent(getActivity(),MyCommissionHouseActivity.class);
                break;
        }
        // Started through the host activity, with the intent chosen by the switch.
        getActivity().startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests still queued under this fragment's tag, so Volley does not deliver
        // their callbacks after the page stops.
        ExitApplication.getHttpRequestQueues().cancelAll(
                "BrokerMyFragment");
    }
}
