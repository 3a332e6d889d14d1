/*
 * Signs a user in by phone number and password, and also leads to registration and password
 * recovery. doLogin hashes the password with MD5 and posts it on a background task. On success it
 * saves the returned profile through UserInfoUtils, refreshes MyFragment and returns RESULT_OK to
 * the caller. Registration first shows a disclaimer page in a dialog, and RegistActivity's result
 * fills both fields and logs in at once. A tap sequence on two title views opens
 * APIChangeActivity.
 */
package com.app.ui.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.APIChangeActivity;
import com.app.utils.EncryptUtils;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	
	private EditText etUsername,etPsd;
	private CheckBox cbFindPsd;
	private Button btnRegist;
	private Button btnLogin;
	private ImageButton btnBack;
	private TextView tv_left ; //左左右右左右右左
	private TextView tv_right;
	private final int REGIST=1;
	private final int FINDPSD=2;
	
	/**
	 * This is the target tap sequence, where 左 stands for a tap on tv_left and 右 for a tap on
	 * tv_right.
	 */
	private String clickedstr="左左右右左右右左";
	/**
	 * Grows by one character per tap, and nothing in this class clears it. A match can therefore
	 * only come from the first eight taps, made in exactly that order.
	 */
	private String clickedmstr="";
	AsyncTask<String, String, Map<String,Object>> task;
	private CustomProgressDialog dg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		dg=new CustomProgressDialog(this);
		
		initView();
		initData();
	}

	private void initView(){
		tv_left=(TextView) findViewById(R.id.tv_left);
		tv_right=(TextView) findViewById(R.id.tv_right);
		tv_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickedmstr+="左";
				// The match is checked only on left taps, which is enough because the target
				// sequence ends with 左.
				if(clickedmstr.equals(clickedstr)){
					// Result code 1212 is handled in onActivityResult by closing this screen.
					startActivityForResult(new Intent(LoginActivity.this,APIChangeActivity.class), 1212);
				}
			}
		});
		
		tv_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickedmstr+="右";
			}
		});
		
		this.btnBack=(ImageButton)findViewById(R.id.button_back);
		this.etUsername=(EditText)findViewById(R.id.login_username);
		this.etPsd=(EditText)findViewById(R.id.login_psd);
		this.cbFindPsd=(CheckBox)findViewById(R.id.find_psd);
		this.btnRegist=(Button)findViewById(R.id.regist);
		this.btnLogin=(Button)findViewById(R.id.login);
		
		this.btnBack.setOnClickListener(this);
		this.cbFindPsd.setOnCheckedChangeListener(this);
		this.btnRegist.setOnClickListener(this);
		this.btnLogin.setOnClickListener(this);
	}
	
	private void initData(){
		
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This runs on any change of the checkbox, checked or unchecked, so each toggle opens the
		// recovery screen.
		startActivityForResult(new Intent(LoginActivity.this,FindPsdActivity.class),FINDPSD);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.regist:
			// The disclaimer dialog's WebView loads the terms page. Only the dialog's confirm
			// button goes on to RegistActivity.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			final AlertDialog alertDialog=builder.create();  
			View noticeView=LayoutInflater.from(this).inflate(R.layout.house_notice, null);
			WebView webView=(WebView) noticeView.findViewById(R.id.webview);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl("http://admin.estate-portal.example/appView/houseDisclaimer.php");
			Button btnSure=(Button) noticeView.findViewById(R.id.sure);
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					startActivityForResult(new Intent(LoginActivity.this,RegistActivity.class),REGIST);
				}
			});
			alertDialog.setView(noticeView);
			alertDialog.show();
			break;
		case R.id.login:
			// Blank fields, after trimming, are rejected before any request is made, and the
			// account is checked before the password.
			if((""+etUsername.getText()).trim().length()<1){
				showToast("请输入您的帐号");
			}else if((""+etPsd.getText()).trim().length()<1){
				showToast("请输入您的密码");
			}else{
				doLogin();
			}
			break;
		default:
			break;
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REGIST:
			if(resultCode==RESULT_OK){
				// Reads the new account from the "count" extra and its password from "psd". These
				// fill the fields, and doLogin then reads them back.
				Bundle bundle=data.getExtras();
				String count=bundle.getString("count");
				String psd=bundle.getString("psd");
				
				etUsername.setText(count);
				etPsd.setText(psd);
				
				doLogin();	
			}
			break;
		// Returning from APIChangeActivity closes the login screen, whatever the result code.
		case 1212:
			finish();
			finish();
			break;
		default:
			break;
		}
	}
	
	
	private void doLogin(){
		// The values are trimmed and captured as finals here on the UI thread, so doInBackground
		// never reads the views.
		final String userName=etUsername.getText().toString().trim();
		final String pwd=etPsd.getText().toString().trim();
		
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
				map.put("r", "user/login");
				map.put("telephone", userName);
				map.put("password",EncryptUtils.encodeMD5String(pwd));
			    list.add(map);
			    
				Map<String,Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// The try covers the cast and lookups on the response. A missing or non-map
				// "results" therefore shows the exception message as a toast instead of ending the
				// app.
				try {
					if(result==null){
						showToast("网络异常");
					}else{
						if("0".equals(""+result.get("errorCode"))){
							Map<String,Object> map=(Map<String,Object>)result.get("results");
							UserInfo userInfo=new UserInfo();
							// Copying with ""+value turns a missing key into the text "null",
							// while gold, name and avatar go through StringUtils.toString instead.
							userInfo.setUserID(""+map.get("userID"));
							userInfo.setTelephone(""+map.get("telephone"));
							userInfo.setGold(StringUtils.toString(map.get("gold")));
							userInfo.setTime(""+map.get("time"));
							userInfo.setCheckCode(""+map.get("checkCode"));
							userInfo.setName(StringUtils.toString(map.get("username")));
							userInfo.setHeaderImg(StringUtils.toString(map.get("avatar")));
							
							UserInfoUtils.saveLoginInfo(LoginActivity.this, userInfo);
							
							// Asks the MyFragment instance to reload its data once the login has
							// been saved, before this screen returns RESULT_OK.
							MyFragment.getInstance().initData();
							
							setResult(RESULT_OK);
							finish();
						}else{
							showToast(""+result.get("errorStr"));
						}
					}
				} catch (Exception e) {
					showToast("提示："+e.getMessage());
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
