/*
 * Shows a three-step progress indicator for the current user's broker verification and enables the
 * apply button only when the server's status allows it. onCreateView binds the views, draws step
 * 1, disables the button and posts a request for a promo image. onResume reloads the saved login
 * info and, for a logged-in user, requests the agent detail. That reply copies the detail fields
 * and status into the shared UserInfo, saves it back through UserInfoUtils, and redraws the steps
 * and button from the status. When the fragment was opened with the "mid" argument "isfirst" and
 * the status is 0, it notifies the host activity through OnMClickListener, so the host must
 * implement that interface.
 */
package com.app.ui.broker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationFragment extends Fragment {
    /**
     * Root of the inflated layout; setProgressBg looks up the three step labels from it, so it
     * must be set before that method runs.
     */
    private View view;
    private Button broke_btn_authen;
    /**
     * Nine segments of the step indicator, three per step: in each group the first and third take
     * a background colour and the middle one takes a rounded background drawable.
     */
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9;
    /**
     * Labels under steps 1 to 3; they are bound inside setProgressBg rather than in onCreateView.
     */
    private TextView tv_text1, tv_text2, tv_text3;
    /**
     * Login info read from UserInfoUtils; it is replaced on every onResume, then updated in place
     * by the detail reply before being saved back.
     */
    private UserInfo info;
    private Activity mActivity;
    private CustomProgressDialog dg;
    private NetworkImageView mImageView;
    private ImageLoader mImageLoader;
    /**
     * Host activity cast in onAttach; it is notified when the detail reply reports status 0 on a
     * first opening.
     */
    private OnMClickListener mClickListener;
    /**
     * Value of the "mid" argument; only "isfirst" lets a status 0 reply notify the host, and it
     * stays null when the fragment is created without arguments.
     */
    private String mid;
    static AuthenticationFragment myFragment;
    /**
     * Volley tag of the agent detail request, which is the one cancelled in onStop; TAG_PIC tags
     * the image request.
     */
    private static final String TAG = "Authentication";
    private static final String TAG_PIC = "AuthenticationPIC";

    /**
     * Resets all nine segments and three labels to grey, then highlights steps 1 through index
     * cumulatively. For example, index 2 runs setProgress1 and setProgress2 and leaves tv7 to tv9
     * and tv_text3 grey; any index outside 1 to 3 leaves every step grey. It also binds the
     * tv_text fields, so it has to run before any setProgressN call.
     */
    private void setProgressBg(int index) {
        tv_text1 = (TextView) view.findViewById(R.id.tv_text1);
        tv_text2 = (TextView) view.findViewById(R.id.tv_text2);
        tv_text3 = (TextView) view.findViewById(R.id.tv_text3);
        tv1.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv3.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv4.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv6.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv7.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv9.setBackgroundColor(getResources().getColor(R.color.Grey));
        tv2.setBackgroundResource(R.drawable.gray_radius_bg);
        tv5.setBackgroundResource(R.drawable.gray_radius_bg);
        tv8.setBackgroundResource(R.drawable.gray_radius_bg);
        tv_text1.setTextColor(getResources().getColor(R.color.Grey));
        tv_text2.setTextColor(getResources().getColor(R.color.Grey));
        tv_text3.setTextColor(getResources().getColor(R.color.Grey));
        if (index == 1) {
            setProgress1();
        } else if (index == 2) {
            setProgress1();
            setProgress2();
        } else if (index == 3) {
            setProgress1();
            setProgress2();
            setProgress3();
        }
    }

    /**
     * Highlights step 1: bars tv1 and tv3 and label tv_text1 take the btn_getvcode colour, and the
     * middle tv2 gets the blue rounded drawable.
     */
    private void setProgress1() {
        tv1.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv3.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv2.setBackgroundResource(R.drawable.blue_radius_bg);
        tv_text1.setTextColor(getResources().getColor(R.color.btn_getvcode));
    }

    /**
     * Same pattern for step 2, using tv4 to tv6 and tv_text2.
     */
    private void setProgress2() {
        tv4.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv6.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv5.setBackgroundResource(R.drawable.blue_radius_bg);
        tv_text2.setTextColor(getResources().getColor(R.color.btn_getvcode));
    }

    /**
     * Same pattern for step 3, using tv7 to tv9 and tv_text3.
     */
    private void setProgress3() {
        tv7.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv9.setBackgroundColor(getResources().getColor(R.color.btn_getvcode));
        tv8.setBackgroundResource(R.drawable.blue_radius_bg);
        tv_text3.setTextColor(getResources().getColor(R.color.btn_getvcode));
    }

    /**
     * Because of this cast, a host activity that does not implement OnMClickListener fails with
     * ClassCastException when the fragment attaches.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mClickListener = (OnMClickListener) activity;
    }

    /**
     * Builds the view and starts the image request; the agent detail is requested later in
     * onResume, which runs after this on every start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_authentication, container,
                false);

        // Arguments are optional: BrokerMainActivity passes them on its first load but not when
        // the first tab is reselected, so mid can remain null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mid = bundle.getString("mid");
        }
        tv1 = (TextView) view.findViewById(R.id.tv1);
        tv2 = (TextView) view.findViewById(R.id.tv2);
        tv3 = (TextView) view.findViewById(R.id.tv3);
        tv4 = (TextView) view.findViewById(R.id.tv4);
        tv5 = (TextView) view.findViewById(R.id.tv5);
        tv6 = (TextView) view.findViewById(R.id.tv6);
        tv7 = (TextView) view.findViewById(R.id.tv7);
        tv8 = (TextView) view.findViewById(R.id.tv8);
        tv9 = (TextView) view.findViewById(R.id.tv9);
        // Both this button and the image below open the rules screen.
        Button btnOpen = (Button) view.findViewById(R.id.btnSeeRule);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        BrokeAuthenRulesActivity.class);
                startActivity(intent);
            }
        });

        // Step 1 is drawn until the detail reply says otherwise; tv1 to tv9 must be bound above
        // before this call.
        setProgressBg(1);

        // Used by the apply button's click check; onResume reads it again before making the detail
        // request.
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
                .getApplicationContext());

        broke_btn_authen = (Button) view.findViewById(R.id.broke_btn_authen);
        broke_btn_authen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info != null) {
                    startActivity(new Intent(getActivity(),
                            BrokeAuthenActivity.class));
                } else {
                    UIHelper.toast(getActivity(), "请先登录！");
                }
            }
        });

        // mActivity and dg must be set before getPic runs below, because that method uses both.
        mActivity = getActivity();
        dg = new CustomProgressDialog(mActivity);
        // The button starts disabled and grey; only the detail reply or its failure paths enable
        // it.
        broke_btn_authen.setEnabled(false);
        broke_btn_authen.setBackgroundResource(R.drawable.gray_btn_bg);

        // BitmapCache does not override sizeOf, so LruCache counts each entry as 1 and this value
        // caps the cache at 1,000,000 bitmaps rather than bytes.
        int maxCacheSize = 1000 * 1000;
        mImageView = (NetworkImageView) view.findViewById(R.id.mImageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        BrokeAuthenRulesActivity.class);
                startActivity(intent);
            }
        });
        // Images go through the app-wide Volley queue from ExitApplication; a new in-memory
        // BitmapCache is created each time the view is built.
        mImageLoader = new ImageLoader(
                ExitApplication.getHttpRequestQueues(), new BitmapCache(maxCacheSize));
        getPic();
        return view;
    }

    /**
     * Posts r=setting/getagentpic and shows the first string of the reply's "results" array in
     * mImageView. An empty string shows default_img, while an empty array or a parse error leaves
     * the image unchanged and only logs. The progress dialog is closed on both success and error.
     */
    private void getPic() {
        dg.startProgressDialog();
        Map<String, String> request = new HashMap<String, String>();
        request.put("r", "setting/getagentpic");
        VolleyRequest.RequestPost(mActivity, TAG_PIC, null, request,
                new VolleyInterface(mActivity) {
                    @Override
                    public void onMySuccess(String result) {
                        dg.stopProgressDialog();
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            if (jsonObj != null) {
                                JSONArray jArray = jsonObj.getJSONArray("results");
                                if (jArray != null && jArray.length() > 0) {
                                    String s = jArray.getString(0);
                                    if (!StringUtils.isEmpty(s)) {
                                        // NetworkImageView fetches the URL through mImageLoader,
                                        // so repeated loads can be served from BitmapCache.
                                        mImageView.setImageUrl(s, mImageLoader);
                                    } else {
                                        mImageView.setImageResource(R.drawable.default_img);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error:" + e.getMessage());
                        }

                    }

                    @Override
                    public void onMyError(VolleyError error) {
                        dg.stopProgressDialog();
                        UIHelper.toast(getActivity(), error.getMessage()
                                .toString());
                    }
                });
    }

    /**
     * Requests the agent detail for the saved user ID with r=agent/detail and maps the reply onto
     * the button and the step indicator. Status 0 draws all three steps and keeps the button
     * disabled; status 3 draws step 1 and enables the button; any other status draws two steps and
     * disables it. Requires info to be non-null, which onResume checks before calling.
     */
    private void initMInfo() {
        dg.startProgressDialog();
        Map<String, String> request = new HashMap<String, String>();
        request.put("r", "agent/detail");
        request.put("userid", info.getUserID());
        VolleyRequest.RequestGet(mActivity, TAG, null, request,
                new VolleyInterface(mActivity) {
                    @Override
                    public void onMySuccess(String result) {
                        dg.stopProgressDialog();
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            if (jsonObj != null) {
                                JSONObject jObject = jsonObj
                                        .getJSONObject("results");
                                if (jObject != null) {
                                    info.setAreaMain(StringUtils
                                            .toString(jObject.get("areaMain")));
                                    info.setAreaSecond(StringUtils
                                            .toString(jObject.get("areaSecond")));
                                    info.setAreaThird(StringUtils
                                            .toString(jObject.get("areaThird")));
                                    info.setIdcardImg(StringUtils
                                            .toString(jObject.get("iCard")));
                                    info.setCardImg(StringUtils
                                            .toString(jObject.get("businessCard")));
                                    info.setCommision(StringUtils
                                            .toString(jObject.get("commision")));
                                    info.setRecommendCount(StringUtils
                                            .toString(jObject
                                                    .get("recommendCount")));
                                    info.setDealCount(StringUtils
                                            .toString(jObject.get("dealCount")));

                                    // The status is saved with the other fields so that
                                    // BrokerMainActivity can read it from UserInfoUtils when it
                                    // gates its third and fourth tabs.
                                    int status = jObject.getInt("status");
                                    info.setStatus(status);
                                    UserInfoUtils.saveLoginInfo(mActivity, info);
                                    if (status == 0) {
                                        setProgressBg(3);
                                        broke_btn_authen.setEnabled(false);
                                        broke_btn_authen
                                                .setBackgroundResource(R.drawable.gray_btn_bg);
                                        // Checking isEmpty first keeps a null mid from reaching
                                        // equals; with mid "isfirst" the host switches to its
                                        // second tab.
                                        if (!StringUtils.isEmpty(mid)
                                                && mid.equals("isfirst")) {
                                            mClickListener.OnMClick(true);
                                        }
                                    } else if (status == 3) {
                                        setProgressBg(1);
                                        broke_btn_authen.setEnabled(true);
                                        broke_btn_authen
                                                .setBackgroundResource(R.drawable.blue_btn_bg);
                                    } else {
                                        setProgressBg(2);

                                        broke_btn_authen.setEnabled(false);
                                        broke_btn_authen
                                                .setBackgroundResource(R.drawable.gray_btn_bg);
                                    }
                                } else {
                                    broke_btn_authen.setEnabled(true);
                                    broke_btn_authen
                                            .setBackgroundResource(R.drawable.blue_btn_bg);
                                }
                            } else {

                                broke_btn_authen.setEnabled(true);
                                broke_btn_authen
                                        .setBackgroundResource(R.drawable.blue_btn_bg);
                            }

                        } catch (Exception ex) {
                            // A reply that cannot be parsed, or that lacks "status" (getInt
                            // throws), is recorded as status -1 and leaves the button enabled.
                            info.setStatus(-1);
                            UserInfoUtils.saveLoginInfo(mActivity, info);
                            Log.e(TAG, "error:" + ex.getMessage());

                            broke_btn_authen.setEnabled(true);
                            broke_btn_authen
                                    .setBackgroundResource(R.drawable.blue_btn_bg);
                        }
                    }

                    @Override
                    public void onMyError(VolleyError error) {
                        // A network error enables the button but leaves the saved status
                        // untouched.
                        dg.stopProgressDialog();
                        UIHelper.toast(getActivity(), error.getMessage()
                                .toString());
                        broke_btn_authen.setEnabled(true);
                        broke_btn_authen
                                .setBackgroundResource(R.drawable.blue_btn_bg);

                    }
                });
    }

    /**
     * Runs on each return to the fragment, so the detail is requested again and the indicator
     * refreshed, for example after the apply screen closes. A user ID that is empty or "0" is
     * treated as logged out, and no request is made.
     */
    @Override
    public void onResume() {
        super.onResume();
        info = UserInfoUtils.getLoginInfo(ExitApplication.getInstance()
                .getApplicationContext());
        if (info != null && !StringUtils.isEmpty(info.getUserID())
                && !info.getUserID().equals("0")) {
            initMInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops pending detail requests so that their replies do not reach the views after the
        // fragment stops.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
    }

    /**
     * Callback the host implements; this fragment calls it only with true.
     */
    public interface OnMClickListener {
        public void OnMClick(boolean isApproved);
    }

    /**
     * Adapts LruCache to Volley's ImageLoader.ImageCache, keying bitmaps by the string that
     * ImageLoader passes; get and put update the LRU order, and the least recently used entry is
     * evicted once maxSize is exceeded.
     */
    public class BitmapCache extends LruCache<String, Bitmap> implements
            ImageLoader.ImageCache {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

    }
}
