/*
 * Shows a slideshow of ad pictures fetched from the server, then opens HomeActivity. initData runs
 * an AsyncTask that requests the picture list, adds one ImageView per address to the ViewFlipper
 * and starts a Timer that turns a page every 4 seconds. The timer task, the fling-driven handler
 * and backward flings all share the page counter. When the last page has shown for a tick, or the
 * list is missing or empty, HomeActivity starts and this activity finishes. onStop cancels the
 * timer and onRestart recreates it once loading has finished.
 */
package com.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.app.activity.BaseActivity;
import com.app.constant.Constant;
import com.app.utils.ImageLoader;
import com.app.utils.JsonUtils;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FlipGuideActivity extends BaseActivity implements
		GestureDetector.OnGestureListener {
	private ViewFlipper flipper;
	private GestureDetector detector;
	private Timer timer;
	/**
	 * Stays null until a successful request sets it; both page-turning paths treat null as a
	 * reason to go home.
	 */
	private List<String> pic = null;
	private TextView tvpage;
	private ImageLoader loader;
	private CustomProgressDialog dg;
	/**
	 * False from ACTION_DOWN until ACTION_UP, so the handler does not turn pages during a touch;
	 * the timer task ignores it.
	 */
	private boolean isContinue = true;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pic == null) {
				Intent i = new Intent(FlipGuideActivity.this, HomeActivity.class);
				startActivity(i);
				finish();
			} else {
				// One loop only: a fling's message replaces the turn already waiting.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 4000);
				if (isContinue == true) {
					// With 3 pictures: page goes 2, then 3, then a turn at page 3 opens
					// HomeActivity and sets page to 4, after which neither branch matches. Forward
					// turns here also need page <= num.
					if (page == pic.size()) {
						page++;
						Intent i = new Intent(FlipGuideActivity.this,
								HomeActivity.class);
						startActivity(i);
						finish();
					} else if (page <= num && page < pic.size()) {
						flipper.showNext();
						page++;
						tvpage.setText(page + "/" + pic.size());
					}
				}
			}
		}
	};
	private MyTimerTask timerTask = new MyTimerTask();

	/**
	 * Runs on the Timer thread, so flipping and text updates are posted to the UI thread. With 3
	 * pictures the ticks show 2/3 and 3/3, the third tick opens HomeActivity and raises page to 4,
	 * and later ticks match neither branch.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					if (pic == null || page == pic.size()) {
						page++;
						Intent i = new Intent(FlipGuideActivity.this,
								HomeActivity.class);
						startActivity(i);
						finish();
					} else if (page < pic.size()) {
						flipper.showNext();
						page++;
						tvpage.setText(page + "/" + pic.size());
					}
				}
			});
		}
	}

	/**
	 * Counts messages the ImageLoader posts to mHandler.
	 */
	int num = 0;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			num++;
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flipper);
		dg = new CustomProgressDialog(this);
		loader = new ImageLoader(this, mHandler);
		detector = new GestureDetector(this);
		flipper = new ViewFlipper(this);
		initView();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop cancelled the timer: once the pictures have loaded, turning goes on from here.
		if (timer == null && task.getStatus() == AsyncTask.Status.FINISHED) {
			timer = new Timer();
			timerTask = new MyTimerTask();
			timer.schedule(timerTask, 4000, 4000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the turning loop that a fling started.
		handler.removeMessages(0);
	}

	private void initView() {
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		tvpage = (TextView) findViewById(R.id.page);
	}

	AsyncTask<String, String, Map<String, Object>> task;

	private void initData() {
		task = new AsyncTask<String, String,Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "setting/getadpic");
				list.add(map);
				// Sends the single parameter r=setting/getadpic to Constant.BASEURL.
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				if (result!=null) {
					// Appending "" turns the value into a string, so a numeric 0 and the string
					// "0" both match.
					if ("0".equals(result.get("errorCode") + "")) {
						pic = (List<String>) result.get("results");
						// Returning here skips the timer setup, so no tick runs after finishing.
						if (pic == null || pic.size() == 0) {
							Intent i = new Intent(FlipGuideActivity.this,
									HomeActivity.class);
							startActivity(i);
							finish();
							return;
						}
						tvpage.setText(1 + "/" + pic.size());
						for (String string : pic) {
							ImageView imageView = new ImageView(
									FlipGuideActivity.this);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setTag(string);
							com.nostra13.universalimageloader.core.ImageLoader
									.getInstance().displayImage(string,
											imageView);
							flipper.addView(imageView);
						}
					} else {
						showToast(result.get("errorStr") + "");
						Intent i = new Intent(FlipGuideActivity.this,
								HomeActivity.class);
						startActivity(i);
						finish();
					}
				}
				// A null result leaves pic null, so the first tick after 4 seconds opens
				// HomeActivity.
				if (timerTask == null) {
					timerTask = new MyTimerTask();
				}
				if (timer == null) {
					timer = new Timer();
				}
				// A fresh task is always built because a java.util.TimerTask cannot be scheduled
				// twice.
				timerTask = new MyTimerTask();
				timer.schedule(timerTask, 4000, 4000);
			}
		}.execute("");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch state is recorded first, then every event goes to the detector, which calls
		// onFling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isContinue = false;
			break;
		case MotionEvent.ACTION_UP:
			isContinue = true;
		default:
			break;
		}
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Position of the picture on screen, counted from 1, and shown as page/total.
	 */
	int page = 1;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A drag of more than 100 px to the left turns forward through handler; one of more than
		// 100 px to the right goes back.
		if (e1.getX() - e2.getX() > 100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_out));
			handler.obtainMessage(0).sendToTarget();
		} else if (e1.getX() - e2.getX() < -100) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_down_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_down_out));
			// Page 1 has no earlier picture, so a backward fling there only changes the
			// animations.
			if (page != 1) {
				flipper.showPrevious();
				page--;
				tvpage.setText(page + "/" + pic.size());
			}
		}
		// The fling is always reported as not consumed.
		return false;
	}
}
