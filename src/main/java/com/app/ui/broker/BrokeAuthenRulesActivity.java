/*
 * Shows the broker rules screen. onCreate binds three text views and the header, then shows a
 * progress dialog and sends a GET for r=agent/rule under the Volley tag TAG. The reply's "results"
 * object supplies corerule, oop and onlineLook for the three views, and onDestroy cancels the
 * request by the same tag.
 */
package com.app.ui.broker;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BrokeAuthenRulesActivity extends BaseActivity {
    /**
     * Volley tag shared by the rules request and the cancelAll call in onDestroy, so both must use
     * this constant.
     */
    private static final String TAG = "BrokeAuthenRulesActivity";
    private TextView tvcorerule;
    private TextView tvoop;
    private TextView tvonlineLook;
    private CustomProgressDialog dg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_broke_authen_rules);
        tvcorerule = (TextView) findViewById(R.id.tvcorerule);
        tvoop = (TextView) findViewById(R.id.tvoop);
        tvonlineLook = (TextView) findViewById(R.id.tvonlineLook);

        initHeader();

        dg = new CustomProgressDialog(this);
        // The dialog is closed in both callbacks, so it does not outlive a finished request.
        dg.startProgressDialog();

        Map<String, String> request = new HashMap<String, String>();
        request.put("r", "agent/rule");
        VolleyRequest.RequestGet(this, TAG, null, request,
                new VolleyInterface(this) {
                    @Override
                    public void onMySuccess(String result) {
                        dg.stopProgressDialog();
                        // A malformed reply or a missing key throws JSONException and ends in a
                        // toast with the exception message; views filled before the failing key
                        // keep their new text, and the rest stay as the layout left them.
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            if (jsonObj != null) {
                                JSONObject jObject = jsonObj
                                        .getJSONObject("results");
                                if (jObject != null) {
                                    tvcorerule.setText(StringUtils.toString(jObject
                                            .get("corerule")));
                                    tvoop.setText(StringUtils.toString(jObject
                                            .get("oop")));
                                    tvonlineLook
                                            .setText(StringUtils.toString(jObject
                                                    .get("onlineLook")));
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(BrokeAuthenRulesActivity.this,
                                    "提示：" + e.getMessage().toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onMyError(VolleyError error) {
                        // A network failure only shows the error message; the text views are not
                        // changed.
                        dg.stopProgressDialog();
                        Toast.makeText(BrokeAuthenRulesActivity.this,
                                error.getMessage().toString(),
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * The back button closes the screen, and the title comes from R.string.title_broke_rules.
     */
    private void initHeader() {
        ImageButton btnLeft = (ImageButton) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrokeAuthenRulesActivity.this.finish();
            }
        });
        TextView tvName = (TextView) findViewById(R.id.tv_title);
        tvName.setText(R.string.title_broke_rules);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A response arriving after the screen closes is not delivered, because Volley cancels
        // requests by tag.
        ExitApplication.getHttpRequestQueues().cancelAll(TAG);
    }
}
