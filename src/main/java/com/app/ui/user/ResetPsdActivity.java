/*
 * Resets a password using a phone number, an SMS code, a new password and its confirmation. The
 * phone field is pre-filled from the "tel" intent extra, and the activity registers itself with
 * ExitApplication. The confirm button checks the fields in order and then posts the reset on an
 * AsyncTask, with the new password MD5-hashed. Leaving through the on-screen back button asks for
 * confirmation first, and the hardware back key opens the same dialog.
 */
package com.app.ui.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.app.activity.BaseActivity;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.utils.EncryptUtils;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 重置密码
 * 
 */
public class ResetPsdActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private Button btnSure;

	private EditText etTel, etCheckCode, etNewPsd, etCheckPsd;

	private CustomProgressDialog dg;

	AsyncTask<String, String, Map<String, Object>> task;
	private String telString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_activity);
		// Adds this activity to the list kept by the ExitApplication instance.
		ExitApplication.getInstance().addActivity(this);
		dg = new CustomProgressDialog(this);
		telString = getIntent().getStringExtra("tel");
		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		etTel = (EditText) findViewById(R.id.tel);
		etCheckCode = (EditText) findViewById(R.id.checkcode);
		etNewPsd = (EditText) findViewById(R.id.new_psd);
		etCheckPsd = (EditText) findViewById(R.id.check_psd);
		btnSure = (Button) findViewById(R.id.sure);
		btnSure.setOnClickListener(this);

	}

	private void initData() {
		// Shows the phone number passed in by the caller; it can still be edited before sending.
		etTel.setText(telString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("您还未重置密码，是否离开？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishCurrActivity(ResetPsdActivity.this);
						}
					});
			builder.create().show();
			break;
		case R.id.sure:
			// Fields are checked as code, new password, then confirmation, and focus moves to the
			// first empty one. The phone field is not validated here.
			if (("" + etCheckCode.getText()).trim().length() == 0) {
				showToast("请输入验证码");
				etCheckCode.requestFocus();
			} else if (("" + etNewPsd.getText()).trim().length() == 0) {
				showToast("输入新密码");
				etNewPsd.requestFocus();
			} else if (("" + etCheckPsd.getText()).trim().length() == 0) {
				showToast("确认密码");
				etCheckPsd.requestFocus();
			} else if (!(("" + etNewPsd.getText()).trim())
					.equals(("" + etCheckPsd.getText()).trim())) {
				showToast("两次输入的密码不同");
			} else {
				doReset();
			}
			break;

		default:
			break;
		}
	}

	/******************************************** 该功能需要网络连接，故开始子线程 ******************************************/
	/**
	 * 重置密码
	 */
	private void doReset() {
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
				map.put("r", "user/resetpassword");
				// Phone and code are sent exactly as typed, without trimming.
				map.put("telephone", "" + etTel.getText());
				map.put("verifycode", "" + etCheckCode.getText());
				map.put("newpassword",
						EncryptUtils.encodeMD5String("" + etNewPsd.getText()));
				list.add(map);
				Map<String, Object> result_data = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result_data;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else {
					// Success is decided by errorCode turned into a string and compared with "0";
					// any other value shows the server's errorStr.
					if ("0".equals("" + result.get("errorCode"))) { // 操作成功
						showToast("重置密码成功，去登录吧！");
						// RESULT_OK is set with no extras, so the caller only learns that the
						// reset succeeded.
						setResult(RESULT_OK);
						finishCurrActivity(ResetPsdActivity.this);
					} else { // 操作失败
						showToast("" + result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the hardware back key with the same confirmation dialog as the header back
		// button; the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("您还未重置密码，是否离开？");
			builder.setNegativeButton("取消", null);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishCurrActivity(ResetPsdActivity.this);
						}
					});
			builder.create().show();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
