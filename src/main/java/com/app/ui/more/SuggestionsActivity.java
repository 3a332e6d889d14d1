/*
 * Collects feedback text and a contact, checks them, and posts them to the feedback/add route in a
 * background task. The progress dialog spans the request; success toasts thanks and closes the
 * screen, while a null result or server error shows a message and keeps the input for another try.
 */
package com.app.ui.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.app.activity.BaseActivity;
import com.app.commons.CheckUtils;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuggestionsActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private Button btnCommit;
	private EditText etContent, etContact;
	private CustomProgressDialog dg;
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestions);
		dg = new CustomProgressDialog(this);
		initView();
		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		etContent = (EditText) findViewById(R.id.content);
		etContact = (EditText) findViewById(R.id.contact);
		btnCommit = (Button) findViewById(R.id.commit);
		btnBack.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	}

	private void initData() {

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.commit:
			// Only an empty field is rejected; text made of spaces passes.
			if (("" + etContent.getText()).length() == 0) {
				showToast("请填写您的意见吧！");
				etContent.requestFocus();
				return;
			}
			// The contact must pass either the email check or the mobile number check; failing
			// both keeps focus on the contact field.
			if(!CheckUtils.isEmail(""+etContact.getText())&&!CheckUtils.isMobileNO(""+etContact.getText())){
				showToast("请填写正确的联系方式！");
				etContact.requestFocus();
				return;
			}
			doPost();
			break;
		}
	}

	private void doPost() {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "feedback/add");
				// Marks the feedback as coming from the app channel.
				map.put("channelid", "app");
				map.put("content", "" + etContent.getText());
				map.put("contact", "" + etContact.getText());
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null result is treated as a network failure.
				if (result == null) {
					showToast("网络异常");
					return;
				}
				String errcode = "" + result.get("errorCode");
				if ("0".equals(errcode)) {
					showToast("您的意见已经提交，我们将尽快处理，谢谢！");
					finishCurrActivity(SuggestionsActivity.this);
				} else {
					// Any errorCode other than 0 shows the server's errorStr as it is and leaves
					// the screen open.
					showToast("" + result.get("errorStr"));
				}
			}

		};
		task.execute("");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
}
