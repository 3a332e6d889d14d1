/*
 * Registration screen taking a phone number, a password, an SMS verification code and an optional
 * referrer phone. Requesting a code and registering each run as an AsyncTask posting to
 * Constant.BASEURL, with the route in key "r". A successful code request disables the code button
 * and starts a 60-second countdown that restores it. A successful registration returns the entered
 * phone and the plain password under "count" and "psd" with RESULT_OK, then finishes.
 */
package com.app.ui.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.app.activity.BaseActivity;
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
 * 注册
 * 
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private Button btnLogin, btnGetChekCode, btnRegist;

	private EditText etRecommend, etUsertel, etPsd, etCheckCode;
	
	
	private CustomProgressDialog dg;
	
	/**
	 * Holds whichever AsyncTask was started last; both getTheCheckCode and doRegist overwrite it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_activity);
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
    	btnLogin=(Button)findViewById(R.id.btn_login);
    	etRecommend=(EditText)findViewById(R.id.recommend);
    	etUsertel=(EditText)findViewById(R.id.user_tel);
    	etPsd=(EditText)findViewById(R.id.the_psd);
    	etCheckCode=(EditText)findViewById(R.id.checkcode);
    	btnGetChekCode=(Button)findViewById(R.id.getcheckcode);
    	btnRegist=(Button)findViewById(R.id.regist);
    	
    	//设置监听
    	btnBack.setOnClickListener(this);
    	btnLogin.setOnClickListener(this);
    	btnGetChekCode.setOnClickListener(this);
    	btnRegist.setOnClickListener(this);
    	
    }
    private void initData()
    {
    	
    }
    

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.regist:
			// Trimming makes whitespace-only input count as empty. The referrer field is never
			// checked, so registering without a referrer is allowed.
			if(("" + etUsertel.getText()).trim().length() < 1)   //用户名or手机号码为空
			{
				showToast("请输入您的手机号");
			}else if(("" + etPsd.getText()).trim().length() < 1)   //密码为空
			{
				showToast("请输入密码");
			}else if(("" + etCheckCode.getText()).trim().length() < 1)   //验证码为空
			{
				showToast("请输入验证码");
			}else{     // 推荐人为空也可以
				doRegist();
			}
			break;
		case R.id.getcheckcode:
			// A code can be requested once a phone number is entered; the password and code fields
			// are not needed yet.
			if(("" + etUsertel.getText()).trim().length() < 1)   //用户名or手机号码为空
			{
				showToast("请输入您的手机号");
			}else{
				getTheCheckCode();
			}
			break;

		default:
			break;
		}
	}
	
	
	/*********************************************该功能需要网络连接，故开始子线程******************************************/
	/**
	 * 获取验证码
	 */
	private void getTheCheckCode()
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
				map.put("r", "system/sendverifycode");
				map.put("telephone", (""+etUsertel.getText()).trim());
				list.add(map);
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
					if("0".equals(""+result.get("errorCode")))   //操作成功
					{
						showToast("短信发送成功，请注意查看");
						// Disabling the button blocks repeated SMS requests until MyCount's
						// onFinish makes it clickable again.
						btnGetChekCode.setClickable(false);
						// 60000 ms in total with a tick every 1000 ms, so the label counts down
						// roughly once per second.
						MyCount mc = new MyCount(60000, 1000);
						mc.start();
					}else{  //操作失败
						showToast(""+result.get("errorStr"));
					}
				}
			}
		};
		task.execute("");
	}
	
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
 
		@Override
		public void onFinish() {
			// 如果计时器正常结束，则执行此代码
			btnGetChekCode.setText("获取验证码");
			btnGetChekCode.setClickable(true);
		}
 
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 59400 ms left shows "59秒".
			btnGetChekCode.setText( millisUntilFinished / 1000 + "秒");
		}
	}

	
	/**
	 * 注册
	 */
	private void doRegist()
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
				map.put("r", "user/register");
                map.put("telephone", (""+etUsertel.getText()).trim());
                // Only the MD5 of the untrimmed password is sent, while the phone, code and
                // referrer are trimmed.
                map.put("password", EncryptUtils.encodeMD5String(""+etPsd.getText()));
                map.put("verifycode", (""+etCheckCode.getText()).trim());
                // A blank referrer is sent as an empty string rather than left out.
                map.put("referrerTelephone", (""+etRecommend.getText()).trim());
				list.add(map);
				Map<String, Object> result_data = JsonUtils.getMapForUrl(Constant.BASEURL, list,2);
				return result_data;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				Log.e("result", ""+result);
				if(result==null)
				{
					showToast("网络异常");
				}else{
					if("0".equals(""+result.get("errorCode")))   //操作成功
					{
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						// Returns the untrimmed text the user typed, including the plain password
						// rather than its hash.
						bundle.putString("count", ""+etUsertel.getText());
						bundle.putString("psd", ""+etPsd.getText());
						intent.putExtras(bundle);
						setResult(RESULT_OK,intent);
						finishCurrActivity(RegistActivity.this);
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
