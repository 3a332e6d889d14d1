/*
 * Shows the logged-in user's nickname and phone from stored login info and routes the screen's
 * actions. The nickname row opens NicknameEditActivity with request code 1, and the name it
 * returns replaces the label in onActivityResult. The change-password row opens ChangePsdActivity.
 * Exit sends a user/logout request in an AsyncTask; when the server returns error code 0, the
 * stored user info is cleared and the screen closes.
 */
package com.app.ui.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录后的个人资料修改
 */
public class UserEditActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private LinearLayout layout;
	private TextView tvNickname;
	private TextView phone;
	private TextView tvExit;
	private TextView tvChange;
	
	private CustomProgressDialog dg;
	/**
	 * Holds the most recent logout task.
	 */
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_edit);
		dg=new CustomProgressDialog(this);
		
		initView();
		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		
		layout = (LinearLayout) findViewById(R.id.user_nickname);
		layout.setOnClickListener(this);
		tvNickname=(TextView) findViewById(R.id.nickname);
		
		phone=(TextView) findViewById(R.id.phone);
		
		tvChange=(TextView) findViewById(R.id.change_psd);
		tvChange.setOnClickListener(this);
		
		tvExit=(TextView) findViewById(R.id.exit);
		tvExit.setOnClickListener(this);
	}
	
	private void initData(){
		UserInfo userInfo = UserInfoUtils.getLoginInfo(this);
		//未登录
		if (userInfo == null || StringUtils.isEmpty(userInfo.getUserID()) || userInfo.getUserID().equals("0")) {
			return;
		}
		
		// StringUtils.toString is used for both fields so that missing values do not reach setText
		// directly.
		tvNickname.setText(StringUtils.toString(userInfo.getName()));
		phone.setText(StringUtils.toString(userInfo.getTelephone()));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(UserEditActivity.this);
			break;
		case R.id.user_nickname:
			// The current name passed to the editor comes from the shared Constant.userInfo map
			// under "username", not from the UserInfo record read in initData. Request code 1 is
			// matched in onActivityResult.
			startActivityForResult(new Intent(this, NicknameEditActivity.class).putExtra("name", Constant.userInfo.get("username")+""), 1);
			break;
		case R.id.change_psd:
			startActivity(new Intent(this, ChangePsdActivity.class));
			break;
		case R.id.exit:
			logout();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only an OK result carries the edited name, read from the "name" extra.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				tvNickname.setText(bundle.getString("name"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void logout() {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog stays up until the server answers or the request fails; onPostExecute
				// stops it first on every path.
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "user/logout");
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				try {
					if (result == null) {
						showToast("网络异常");
					} else if ("0".equals(result.get("errorCode") + "")) {
						UserInfoUtils.clearUserInfo(UserEditActivity.this);
						finishCurrActivity(UserEditActivity.this);
					} else {
						showToast(result.get("errorStr") + "");
					}
				} catch (Exception e) {
					showToast("提示：" + e.getMessage());
				} 
			}
		};
		task.execute("");
	}

}
