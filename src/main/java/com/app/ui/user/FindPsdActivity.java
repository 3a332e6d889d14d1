/*
 * Starts password recovery from a phone number. sendMessage asks the server to send a verification
 * code, and on success opens ResetPsdActivity with the number as the "tel" extra. When that screen
 * returns RESULT_OK, this one passes RESULT_OK on to its own caller and closes, so the recovery
 * chain unwinds together.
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
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindPsdActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText etTelephone;
	private ImageButton btnBack;
	private Button btnSend;
	private CustomProgressDialog dg;
	/**
	 * This request code pairs the ResetPsdActivity launch with the check in onActivityResult.
	 */
	private final int REQUESTCODE=1;
	private AsyncTask<String, String, Map<String,Object>> task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_psd);
		
		dg=new CustomProgressDialog(this);
		
		initView();
		initData();
	}

	private void initView(){
		this.btnBack=(ImageButton)findViewById(R.id.button_back);
		this.etTelephone=(EditText)findViewById(R.id.user_tel);
		this.btnSend=(Button)findViewById(R.id.send);
		
		this.btnBack.setOnClickListener(this);
		this.btnSend.setOnClickListener(this);
	}
	
	private void initData(){
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.send:
			// Only emptiness is checked here, without trimming, so a number made of spaces is
			// still sent.
			if((""+etTelephone.getText()).length()==0){
				showToast("请输入手机号");
				break;
			}
			sendMessage(""+etTelephone.getText());
			break;
		default:
			break;
		}
	}

	
	private void sendMessage(final String tel){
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
				// This is the server route for sending a verification code. The phone number is
				// passed exactly as typed.
				map.put("r", "system/sendverifycode");
				map.put("telephone", tel);
				list.add(map);
				
				Map<String,Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if(result==null){
					showToast("网络异常");
				}else{
					// The error code is turned into a string and compared with "0"; any other
					// value, including a missing one, shows the server's errorStr.
					if("0".equals(""+result.get("errorCode"))){
						showToast("短信发送成功，请注意查看");
						startActivityForResult(new Intent(FindPsdActivity.this,ResetPsdActivity.class).putExtra("tel", tel), REQUESTCODE);
					}else{
						showToast(""+result.get("errorStr"));
					}
				}
			}
			
		};
		task.execute("");
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUESTCODE:
			// Any other result code leaves this screen open, so the user can request a new code.
			if(resultCode==RESULT_OK){
				setResult(RESULT_OK);
				finishCurrActivity(this);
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

	

	
}
