/*
 * Edits the user's nickname. The field is pre-filled from the "name" intent extra, and Save
 * validates the text before acting. An unchanged name just closes the screen; otherwise the new
 * name is posted on a background AsyncTask. On success the reply's results map replaces
 * Constant.userInfo, and the new name goes back to the caller under "name" with RESULT_OK.
 */
package com.app.ui.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改昵称界面
 * 
 */
public class NicknameEditActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton btnBack;
	private Button btnSave;

	private EditText editText;
	private String name;
	
	
	private CustomProgressDialog dg;
	
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_edit);
		name=getIntent().getStringExtra("name");
		dg=new CustomProgressDialog(this);
		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
    private void initView()
    {
    	btnBack=(ImageButton)findViewById(R.id.button_back);
    	btnBack.setOnClickListener(this);
    	
    	btnSave=(Button)findViewById(R.id.btn_right);
    	btnSave.setOnClickListener(this);
    	
    	editText=(EditText)findViewById(R.id.nickname);
    	
    }
    
    private void initData()
    {
    	editText.setText(StringUtils.toString(name));
    }
    

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.btn_right:
			// Prefixing "" turns the Editable into a String. Checks run in order: empty, then 10
			// or more characters (so "abcdefghij" is rejected and 9 characters is the maximum),
			// then equal to the original name.
			if((""+editText.getText()).length()==0)   //空昵称
			{
				showToast("昵称不能为空");
			}else if((""+editText.getText()).length()>=10){
				showToast("昵称长度不要超过十个字");
			}else if((""+editText.getText()).equals(name)){  //昵称无变化
				finishCurrActivity(this);
				
			}else{
				doChange();
			}
			break;
		default:
			break;
		}
	}
	
	
	/*********************************************该功能需要网络连接，故开始子线程******************************************/
	/**
	 * 修改昵称
	 */
	private void doChange()
	{
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
				Map<String, Object> map=new HashMap<String, Object>();
				map.put("r", "user/updateusername");
				// The field is read at send time, so the text posted is what the box holds when
				// the task runs.
				map.put("username", ""+editText.getText());
				list.add(map);
				// A null result is treated as a network failure in onPostExecute.
				Map<String, Object> result_data = JsonUtils.getMapForUrl(Constant.BASEURL, list,2);
				return result_data;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if(result==null)
				{
					showToast("网络异常");
				}else{
					// Comparing against the string "0" succeeds whether the server sends 0 as a
					// number or as text. A missing errorCode becomes "null" and counts as a
					// failure.
					if("0".equals(""+result.get("errorCode")))   //操作成功
					{
						showToast("昵称修改成功");
						// Replaces the global user info map with the map the server returned.
						Constant.userInfo=(Map<String, Object>) (result.get("results"));
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("name", ""+editText.getText());
						intent.putExtras(bundle);
						setResult(RESULT_OK,intent);
						finishCurrActivity(NicknameEditActivity.this);
					}else{  //操作失败
						showToast(""+result.get("errorStr"));
					}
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
