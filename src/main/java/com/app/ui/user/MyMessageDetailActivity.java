/*
 * Loads one record for the logged-in user's message screen with a single tagged Volley GET sent
 * from onCreate, and shows a progress dialog until either callback runs. On success the JSON body
 * fills the two text views. An empty body or unparsable JSON shows a toast instead, and a network
 * error shows its message in a toast. onDestroy cancels the request by the same tag.
 */
package com.app.ui.user;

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
import com.app.result.UserInfo;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyMessageDetailActivity extends BaseActivity {

	/**
	 * Serves as both the request tag and the cancelAll key, so the two always match.
	 */
	private static final String TAG = "MyMessageDetailActivity";
	private TextView tvHeaderTitle;
	private ImageButton imgBtn;
	private TextView tvTitle,tvContent;
	private Map<String, String> bean;
	private UserInfo info;
	private CustomProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_message_detail);
		initHeader();

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvContent = (TextView) findViewById(R.id.tvContent);
		info = UserInfoUtils
				.getLoginInfo(ExitApplication.getInstance()
						.getApplicationContext());

		dg = new CustomProgressDialog(this);
		initData();
	}

	private void initHeader() {
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvHeaderTitle = (TextView) findViewById(R.id.tv_title);
		mSetTitle(getString(R.string.user_my_recommend_user), View.VISIBLE);

	}

	/**
	 * Sets the header text and the back button's visibility in one step.
	 */
	private void mSetTitle(String strTitle, int viewStatus) {
		tvHeaderTitle.setText(strTitle);
		imgBtn.setVisibility(viewStatus);
	}

	private void initData() {
		// Both callbacks stop the dialog, so every result path closes it.
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "agent/recommendlist");
		params.put("", "");
		// Tagged with TAG so onDestroy can cancel it through the shared request queue.
		VolleyRequest.RequestGet(this, TAG, null, params,
				new VolleyInterface(this) {
					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						// An empty body shows the network toast and returns before any parsing.
						if (StringUtils.isEmpty(result)) {
							Toast toast = Toast.makeText(context, "网络异常",
									Toast.LENGTH_SHORT);
							toast.show();
							return;
						}
						// A malformed body or a missing "telephone" key throws a JSONException,
						// which the catch turns into the retry toast.
						try {
							JSONObject jsonObject = new JSONObject(
									result);
							if (jsonObject != null) {
								tvTitle.setText(StringUtils.toString(jsonObject.get("telephone")));
								tvContent.setText(StringUtils.toString(jsonObject.get("telephone")));
							}
						} catch (Exception e) {

							Toast toast = Toast.makeText(context, "请求失败，请重新尝试！",
									Toast.LENGTH_SHORT);
							toast.show();
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						// String.valueOf turns a null error message into the text "null" rather
						// than throwing.
						Toast.makeText(MyMessageDetailActivity.this,
								String.valueOf(volleyError.getMessage()),
								Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests with this tag, so Volley delivers no callback to the views of a
		// destroyed screen. The only load is sent from onCreate, so a screen only stopped keeps it.
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
	}
}
