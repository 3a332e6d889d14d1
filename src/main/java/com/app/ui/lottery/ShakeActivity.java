/*
 * Runs a shake-to-draw lottery screen. A hard accelerometer shake or the lottery button posts
 * SENSOR_SHAKE to the handler, which animates the prize image and calls getScore. getScore
 * requests a draw and shows its result in an AlertDialog, and getUserInfo then refreshes and saves
 * the user's gold. When the screen opens, initData loads the gold amount shown in tvGold. The
 * sensor listener is registered in onResume and removed in onPause and for each draw. It comes
 * back when the result dialog closes or when no dialog is shown. All requests share the task
 * field, which onDestroy cancels if that request is still running.
 */
package com.app.ui.lottery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class ShakeActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private Button btnExplain;
	private Button btnLottery;
	private Button btnRecord;
	private TextView tvGold;
	private SensorManager sensorManager;
	/**
	 * Message code shared by the sensor and the lottery button; it only has to match the case in
	 * handleMessage.
	 */
	private static final int SENSOR_SHAKE=15;
	private CustomProgressDialog dg;
	private TextView tvTopGold;
	private Vibrator vibrator;
	/**
	 * Plays the shake animation during a draw; the animation is cleared when a successful result
	 * arrives.
	 */
	private ImageView prize;
	/**
	 * Reacts only to the x axis: a reading beyond 13 in either direction counts as a shake. For
	 * example, -14.2 or 13.5 triggers it and 12.9 does not. Each hit vibrates for 200 ms and posts
	 * SENSOR_SHAKE.
	 */
	private SensorEventListener sensorEventListener=new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {			
			float x=event.values[SensorManager.DATA_X];
			int medumValue=13;
			if (Math.abs(x)>medumValue) {
				vibrator.vibrate(200);
				Message msg=new Message();
				msg.what=SENSOR_SHAKE;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * Created on the main thread, so sensor callbacks and button clicks both end up here on that
	 * thread, where views can be changed and AsyncTasks started.
	 */
	@SuppressLint("HandlerLeak") Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SENSOR_SHAKE:
				// Unregistering first stops further sensor events from the same shake from firing
				// extra draw requests. The listener comes back when the result dialog closes, when
				// the draw shows no result dialog, or on onResume. The lottery button also comes
				// through here, so it disables the sensor the same way.
				sensorManager.unregisterListener(sensorEventListener);
				Animation shake=AnimationUtils.loadAnimation(ShakeActivity.this, R.anim.shake);
				// With fill-after off, the image returns to its starting pose once the animation
				// ends.
				shake.setFillAfter(false);
				prize.startAnimation(shake);
				getScore();
	            break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_activity);
		dg=new CustomProgressDialog(this);
		initView();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// sensorManager is set in initView during onCreate, so it is normally present here; the
		// check guards the case where the service lookup returned null.
		if(sensorManager!=null){
	        sensorManager.registerListener(sensorEventListener, 
	        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
	        		SensorManager.SENSOR_DELAY_NORMAL);
	        }
	}
	private void initView() {
		btnBack=(ImageButton)findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		tvTopGold=(TextView)findViewById(R.id.top_gold);
		// Shows the gold stored with the login; getUserInfo replaces it after each successful
		// draw.
		tvTopGold.setText(""+UserInfoUtils.getLoginInfo(this).getGold());
		btnExplain=(Button)findViewById(R.id.explain);
		btnExplain.setOnClickListener(this);
		btnLottery=(Button)findViewById(R.id.lottery);
		btnLottery.setOnClickListener(this);
		btnRecord=(Button)findViewById(R.id.record);
		btnRecord.setOnClickListener(this);
		tvGold=(TextView)findViewById(R.id.gold);
		prize=(ImageView)findViewById(R.id.img_shake);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Shared by initData, getScore and getUserInfo; each new request overwrites it, so it refers
	 * only to the latest one.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	
	/**
	 * 获取摇一摇的积分
	 */
	private void initData() {
		// Loads the setting named by settingname and shows its results value, followed by the gold
		// label, in tvGold.
		task=new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				
				Map<String,Object> map=new HashMap<String, Object>();
				map.put("r", "setting/detail");
				map.put("settingname", "摇一摇");
				list.add(map);
				Map<String, Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				try {
					if(result==null){
						ShakeActivity.this.showToast("网络异常");
					}else{
						if("0".equals(""+result.get("errorCode"))){
							tvGold.setText(result.get("results")+"金币");
						}else{
							String msg=StringUtils.toString(result.get("errorStr"));
							// An error with an empty errorStr shows no toast at all.
							if (!StringUtils.isEmpty(msg)) {
								showToast(msg);
							}							
						}
					}
				} catch (Exception e) {
					ShakeActivity.this.showToast("请求失败，请重新尝试！");
				}
			}
		};
		task.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			// Leaving returns RESULT_OK to the caller; the hardware back key in onKeyDown does the
			// same.
			setResult(RESULT_OK);
			finishCurrActivity(this);
			break;
		case R.id.record:
			startActivity(new Intent(this, PrizeRecordActivity.class));
			break;
		case R.id.explain:
			startActivity(new Intent(this, ExplainActivity.class));
			break;
		case R.id.lottery:
			// The button sends the same message as a shake, so both paths share the unregistering,
			// the animation and the draw.
			Message msg = new Message();
			msg.what =SENSOR_SHAKE;
			handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(sensorManager!=null){
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
	
	/**
	 * 摇一摇开始
	 */
	private void getScore(){
		// Draw request; unlike the other two requests, it passes 2 as the last argument of
		// getMapForUrl.
		task=new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				
				Map<String,Object> map=new HashMap<String, Object>();
				map.put("r", "yyygift/lottery");
				list.add(map);
				Map<String, Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@SuppressWarnings("unchecked")
			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				// Set only once a result dialog is visible; from then on, the dialog's buttons and
				// cancel listener re-register the sensor instead of the check at the end.
				boolean shown = false;
				try {
					if(result==null){
						showToast("");
					}else{
						if("0".equals(""+result.get("errorCode"))){
							// results is read as a map holding title, titleLocal and isRedeemAble.
							Map<String,Object> map=(Map<String, Object>) result.get("results");
							prize.clearAnimation();
							AlertDialog.Builder builder=new AlertDialog.Builder(ShakeActivity.this);
							builder.setTitle(map.get("title")+"");
							builder.setMessage(map.get("titleLocal")+"");
							// The redeem button appears only when isRedeemAble reads "true" as
							// text; it turns shaking back on and opens the exchange records
							// screen.
							if ("true".equals(""+map.get("isRedeemAble"))) {
								builder.setPositiveButton("前往兑换", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(sensorManager!=null){
									        sensorManager.registerListener(sensorEventListener, 
									        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
									        		SensorManager.SENSOR_DELAY_NORMAL);
									        }
										startActivity(new Intent(ShakeActivity.this, ExchangeRecordActivity.class));
									}
								});
							}
							// Closing with the confirm button only turns shaking back on.
							builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(sensorManager!=null){
								        sensorManager.registerListener(sensorEventListener, 
								        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
								        		SensorManager.SENSOR_DELAY_NORMAL);
								        }
								}
							});
							// The back key or a tap outside closes the dialog without a button, so
							// shaking comes back here too.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									if(sensorManager!=null){
								        sensorManager.registerListener(sensorEventListener, 
								        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
								        		SensorManager.SENSOR_DELAY_NORMAL);
								        }
								}
							});
							builder.create().show();
							shown = true;
							//重新获取用户信息
							getUserInfo();
						}else{
							String msg=StringUtils.toString(result.get("errorStr"));
							if (!StringUtils.isEmpty(msg)) {
								showToast(msg);
							}							
						}
					}
				} catch (Exception e) {
					// Exceptions in this block, such as a failed cast of results, leave shown
					// false, so the check below still re-registers the sensor.
					ShakeActivity.this.showToast("系统异常，请稍后重新尝试！");
				}
				// A failed draw shows no result dialog whose buttons could turn shaking back on.
				if(!shown&&sensorManager!=null){
			        sensorManager.registerListener(sensorEventListener, 
			        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
			        		SensorManager.SENSOR_DELAY_NORMAL);
			        }
			}
		};
		task.execute("");	
	}
	 /**
     * 获取用户信息
     */
    private void getUserInfo() {
		task=new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				Map<String,Object> map=new HashMap<String, Object>();
				map.put("r", "user/getmyinfo");
				list.add(map);
				Map<String, Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result==null) {
					Toast.makeText(ShakeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				} else {
					if ("0".equals(""+result.get("errorCode"))) {
						Map<String, Object> dataMap=(Map<String, Object>) result.get("results");
						// Stores the raw results map globally and saves a UserInfo that carries
						// only id, telephone and gold, then updates the top gold label.
						Constant.userInfo=dataMap;
						UserInfo info=new UserInfo();
						info.setUserID(""+dataMap.get("id"));
						info.setTelephone(""+dataMap.get("telephone"));
						info.setGold(""+dataMap.get("gold"));
						UserInfoUtils.saveLoginInfo(ShakeActivity.this, info);
						tvTopGold.setText(""+dataMap.get("gold"));
					} else {
						// A failed refresh only shows errorStr and leaves the gold label as it
						// was.
						Toast.makeText(ShakeActivity.this, ""+result.get("errorStr"), Toast.LENGTH_SHORT).show();;
					}
				}
			}
		};
		task.execute("");	
	}
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Only the task last stored in the field is cancelled; a draw's prize dialog then no
    	// longer opens on the closed screen.
    	if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
    		task.cancel(true);
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with RESULT_OK like the back button, and the key is then still
		// passed on to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			setResult(RESULT_OK);
			finishCurrActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
