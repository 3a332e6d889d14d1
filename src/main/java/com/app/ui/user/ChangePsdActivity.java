/*
 * Changes a password using the old one. onClick validates the three fields in order, and if all
 * pass, doReset sends MD5 digests of the old and new passwords to the server on a background task.
 * The progress dialog starts in onPreExecute and stops in onPostExecute, and the screen closes
 * only when the server returns an error code of zero. The activity also registers itself with
 * ExitApplication.
 */
package com.app.ui.user;

import android.os.AsyncTask;
import android.os.Bundle;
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

public class ChangePsdActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText etOldPsd,etNewPsd,etCheckPsd;
	private Button btnSure;
	private ImageButton btnBack;
	AsyncTask<String, String, Map<String,Object>> task;
	private CustomProgressDialog dg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_psd);
		ExitApplication.getInstance().addActivity(this);
		
		dg=new CustomProgressDialog(this);
		
		initView();
		initData();
	}

	private void initView(){
		this.btnBack=(ImageButton)findViewById(R.id.button_back);
		this.btnBack.setOnClickListener(this);
		
		this.etOldPsd=(EditText)findViewById(R.id.old_psd);
		this.etNewPsd=(EditText)findViewById(R.id.new_psd);
		this.etCheckPsd=(EditText)findViewById(R.id.check_psd);
		
		this.btnSure=(Button)findViewById(R.id.sure);
		this.btnSure.setOnClickListener(this);
	}
	
	private void initData(){
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.sure:
			// Checking stops at the first empty field. Text is trimmed first, so a field of spaces
			// counts as empty; the hint is shown and focus moves to that field.
			if((""+etOldPsd.getText()).trim().length()==0){
				showToast("请输入旧密码");
				etOldPsd.requestFocus();
				break;
			}
			if((""+etNewPsd.getText()).trim().length()==0){
				showToast("输入新密码");
				etNewPsd.requestFocus();
				break;
			}
			if((""+etCheckPsd.getText()).trim().length()==0){
				showToast("确认密码");
				etCheckPsd.requestFocus();
				break;
			}
			// New and confirm values are compared after trimming, so "abc " and "abc" count as
			// equal, while doReset hashes the untrimmed text.
			if(!(""+etNewPsd.getText()).trim().equals((""+etCheckPsd.getText()).trim())){
				showToast("两次输入的密码不同");
				break;
			}
			doReset();
			break;
		default:
			break;
		}
	}

	
	private void doReset(){
		task=new AsyncTask<String, String, Map<String,Object>>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}
			
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				Map<String,Object> map=new HashMap<String, Object>();
				// "r" names the server route. The other two keys carry MD5 digests, so neither
				// password is sent as plain text.
				map.put("r", "user/resetpasswordbyold");
				map.put("oldpassword", EncryptUtils.encodeMD5String(""+etOldPsd.getText()));
				map.put("newpassword", EncryptUtils.encodeMD5String(""+etNewPsd.getText()));
				list.add(map);
				Map<String,Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// A null map is reported as a network error. Otherwise errorCode is turned into a
				// string, so both the number 0 and the text "0" mean success; a missing code
				// becomes "null", which shows errorStr instead.
				if(result==null){
					showToast("网络异常");
				}else{
					if("0".equals(""+result.get("errorCode"))){
						showToast("修改密码成功！");
						finish();
					}else{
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
