/*
 * Main tabbed screen: a radio group of three tabs ("my", home, more) drives a pager that holds one
 * fragment per tab. onCreate starts the push service, binds views, builds the pager, copies the
 * bundled SQLite database in the background if it is missing, and asks the server for the latest
 * version. When the installed version is older, the main layout is swapped for an update panel.
 * The "my" tab opens only for a logged-in user; otherwise it starts LoginActivity, and
 * onActivityResult either shows that tab or restores the tab checked before.
 */
package com.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.adapter.MyFragmentPagerAdapter;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.more.MoreFragment;
import com.app.ui.user.LoginActivity;
import com.app.ui.user.MyFragment;
import com.app.utils.AppUtils;
import com.app.utils.BackstageUpdate;
import com.app.utils.FileUtils;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.IndexViewPager;
import com.baidu.android.pushservice.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.ymlinyi360.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主/首页
 * 
 */
public class HomeActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
		MyFragment.OnButtonClickListener, HomeFragment.OnBackClickListener {
	private RadioButton btnMy;
	private RadioButton btnHome;
	private RadioButton btnMore;
	private RadioGroup group;

	private Context mContext;

	MoreFragment moreFragment;
	HomeFragment homeFragmet;
	MyFragment myFragment;
	private IndexViewPager mPager;
	private ArrayList<Fragment> fragmentsList;
	private MyFragmentPagerAdapter adapter;

	/**
	 * Request code used to match the login result in onActivityResult.
	 */
	private final int LOGIN = 1;
	/**
	 * Id of the tab last actually shown, starting at -1. The "my" tab sets it only after a login
	 * check passes, so a cancelled login can restore the previous tab.
	 */
	private int lastCheckID = -1;
	private String DB_PATH;
	private String DB;
	AsyncTask<String, Void, Boolean> task;

	/** 按钮 立即更新 */
	private Button btn_update;

	/** 描述文字 */
	private TextView tvMsg;

	/** 检测到新版本时的描述 */
	private WebView tvDesc;

	private BackstageUpdate mUpdateManager;

	private RelativeLayout ll_main;

	private ScrollView mScrollView;

	private TextView tvInfo;

	private CustomProgressDialog dg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		mContext = this;
		// If push setup throws, the inner catch only shows a toast and the finally block still
		// runs the rest of setup. Any exception from that setup reaches the outer catch and is
		// only logged. dg must exist before compareVersion, because the update task's onPreExecute
		// shows it.
		try {
			dg = new CustomProgressDialog(mContext);
			try {
				PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
			} catch (Exception e) {
				UIHelper.toast(mContext, "百度推送初始化失败");
			} finally {
				// initView must run before initPagerView, which uses mPager, group and the radio
				// buttons it assigns.
				initView();
				initPagerView();
				initDatabase(); // 初始化数据库
				compareVersion(AppUtils.getVersion(this));

				// 友盟统计
				MobclickAgent.setDebugMode(false);
				MobclickAgent.openActivityDurationTrack(false);
				MobclickAgent.updateOnlineConfig(this);
			}
		} catch (Exception e) {
			Log.e("HomeActivity", "error:" + e.getMessage());
		}

	}

	private void initPagerView() {
		// The order of insertion fixes the page indices: 0 is "my", 1 is home and 2 is more.
		// onCheckedChanged, onActivityResult and the callbacks all rely on these indices.
		fragmentsList = new ArrayList<Fragment>();
		myFragment = MyFragment.getInstance();
		fragmentsList.add(myFragment);
		homeFragmet = HomeFragment.getInstance();
		fragmentsList.add(homeFragmet);
		moreFragment = MoreFragment.getInstance();
		fragmentsList.add(moreFragment);
		adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(1);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		group.setOnCheckedChangeListener(this);
		// Checking home fires onCheckedChanged, which sets lastCheckID to the home tab and keeps
		// page 1.
		btnHome.setChecked(true);
	}

	private void initView() {
		ll_main = (RelativeLayout) findViewById(R.id.ll_main);
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		btn_update = (Button) findViewById(R.id.btn_update);
		tvMsg = (TextView) findViewById(R.id.tvMsg);
		tvDesc = (WebView) findViewById(R.id.tvDesc);
		group = (RadioGroup) findViewById(R.id.radio_group);
		btnMy = (RadioButton) findViewById(R.id.radio_my);
		btnHome = (RadioButton) findViewById(R.id.radio_home);
		btnMore = (RadioButton) findViewById(R.id.radio_more);
		group.setOnCheckedChangeListener(this);
		mPager = (IndexViewPager) findViewById(R.id.home_pager);
		mPager.setScanScroll(false);
		tvInfo = (TextView) findViewById(R.id.prize_text); // 中奖信息
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page start and end are paired under the name "HOME" here and in onPause. Their
		// exceptions are swallowed so analytics cannot break the lifecycle.
		try {
			MobclickAgent.onPageStart("HOME");
			MobclickAgent.onResume(mContext);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			MobclickAgent.onPageEnd("HOME");
			MobclickAgent.onPause(mContext);
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化数据库
	 */
	@SuppressLint("SdCardPath")
	private void initDatabase() {
		DB_PATH = "/data/data/com.ymlinyi360.android/databases/";
		DB = DB_PATH + "linyi.db";
		// Creates the databases folder first so that the background copy has a place to write the
		// file.
		File f = new File(DB_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}

		loadingData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Null until initPagerView has run.
		if (moreFragment != null) {
			moreFragment.initData();
		}
	}

	/**
	 * 加载Sqlite数据库
	 */
	private void loadingData() {

		task = new AsyncTask<String, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(String... param) {

				// Copies only when the database file is absent, so an existing database is never
				// overwritten. A failed copy is only printed, and the task's null result is
				// unused.
				File f = new File(DB);
				if (!f.exists()) {
					try {
						FileUtils.copyDataBase(HomeActivity.this, DB_PATH);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		};

		task.execute("");
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_home:
			lastCheckID = checkedId;
			mPager.setCurrentItem(1);
			break;
		case R.id.radio_my:
			// Without login info, the pager and lastCheckID stay unchanged while LoginActivity
			// opens. The outcome is handled in onActivityResult.
			if (UserInfoUtils.getLoginInfo(HomeActivity.this) != null) {
				lastCheckID = checkedId;
				mPager.setCurrentItem(0);
				myFragment.initData();
			} else {
				Intent i = new Intent(HomeActivity.this, LoginActivity.class);
				startActivityForResult(i, LOGIN);
			}
			break;
		case R.id.radio_more:
			lastCheckID = checkedId;
			mPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		switch (requestCode) {
		case LOGIN:
			if (resultCode == RESULT_OK) {
				// On success, marks the "my" tab and shows page 0.
				lastCheckID = btnMy.getId();
				group.check(lastCheckID);
				mPager.setCurrentItem(0);
			} else {
				// On a cancelled or failed login, re-checks home or more if it was the last tab
				// shown. If lastCheckID matches neither, no tab is re-checked.
				if (btnHome.getId() == lastCheckID) {
					btnHome.setChecked(true);
				} else if (btnMore.getId() == lastCheckID) {
					btnMore.setChecked(true);
				}
			}
			break;
		}
	}

	/**
	 * 页面切换监听
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int number) {
			// Page changes have no effect, because every index falls to default and returns.
			switch (number) {
			default:
				return;
			}
		}
	}

	AsyncTask<String, String, Map<String, Object>> updateTask;

	/**
	 * 检测更新
	 * 
	 */
	private void compareVersion(final String versionNum) {
		updateTask = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				 dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... arg) {
				List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
				Map<String, Object> param = new HashMap<String, Object>();
				// The request carries a single parameter, r=setting/versionupdate, sent to
				// Constant.BASEURL.
				param.put("r", "setting/versionupdate");
				params.add(param);

				Map<String, Object> datas = JsonUtils.getMapForUrl(Constant.BASEURL, params, 1);
				return datas;
			}

			@Override
			protected void onPostExecute(Map<String, Object> datas) {
				super.onPostExecute(datas);
				dg.stopProgressDialog();
				if (null != datas) {
					try {
						// Reads results.android from the response. A missing key or wrong type
						// throws into the catch below, which shows the main layout. A null
						// response changes neither layout's visibility.
						final Map<String, Object> version = (Map<String, Object>) ((Map<String, Object>) datas
								.get("results")).get("android");
						final String versionID = StringUtils.toString(version.get("ver"));
						String description = StringUtils.toString(version.get("description"));

						// A result above 0 means the server version is newer. For example,
						// installed "1.9" against server "1.10" returns 1.
						if (compareVersion(versionNum, versionID) > 0) {
							ll_main.setVisibility(View.GONE);
							mScrollView.setVisibility(View.VISIBLE);
							tvMsg.setText("发现新版本 " + versionID + "，请立即更新");
							tvDesc.loadData(description, "text/html; charset=UTF-8", null);

							btn_update.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Builds the updater only on click, from the server's ver and
									// url. Literal backslash-n sequences in descInfo become real
									// line breaks.
									mUpdateManager = new BackstageUpdate(HomeActivity.this, ""
											+ version.get("ver"), "" + version.get("url"));
									Log.d("TTLog", "url---->" + version.get("url"));
									String desString = ("" + version.get("descInfo")).replace("\\n",
											"\n");
									mUpdateManager.setUpdateMsg(desString);
									mUpdateManager.checkUpdateInfo(true);
								}
							});

							// The info text is shown only when present and not an empty string.
							if ((version.get("info") != null) && (!(version.get("info").equals("")))) {
								tvInfo.setText(version.get("info") + "");
							}
						} else {
							ll_main.setVisibility(View.VISIBLE);
							mScrollView.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						ll_main.setVisibility(View.VISIBLE);
						mScrollView.setVisibility(View.GONE);
					}
				}
			}
		};
		updateTask.execute("");
	}

	/**
	 * 比较两个版本号
	 * 
	 * @param v1 旧版本号
	 * @param v2 新版本号
	 * @return 1：有新版本，-1：旧版本号更高，0：相同
	 */
	public static int compareVersion(String v1, String v2) {
		// 避免空指针

		if ((null != v1) && (null != v2)) {
			// Splits on literal dots. A segment with more characters counts as larger; same-length
			// segments compare as strings. Example: "9" against "10" gives diff -1, so the result
			// is 1. "2.0" against "1.9" gives diff > 0 on "2" against "1", so the result is -1.
			String[] version1Array = v1.split("[.]");
			String[] version2Array = v2.split("[.]");
			int result = 0;
			// 循环判断每位的大小：按数字比较，位数多的更大（10 高于 9），位数相同时逐字比较
			for (int i = 0; i < version1Array.length && i < version2Array.length; i++) {
				int diff = version1Array[i].length() != version2Array[i].length()
						? version1Array[i].length() - version2Array[i].length() : version1Array[i].compareTo(version2Array[i]);
				if (diff > 0) {
					result = -1;
					break;
				}
				if (diff < 0) {
					result = 1;
					break;
				}
			}

			// 前面各位相同时，位数多的版本号更高
			if (result == 0 && version1Array.length != version2Array.length) {
				if (version1Array.length < version2Array.length) {
					return 1;
				}
				result = -1;
			}
			return result;
		} else {
			// 默认不更新
			return 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation. Confirming finishes the activity, then kills the process
			// and exits the VM, and cancelling only dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setMessage("您确定退出应用？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HomeActivity.this.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});

			builder.setNegativeButton("取消", null);
			builder.create().show();
		}
		return false;
	}

	@Override
	public void onMainButtonClicked() {
		UserInfo user = UserInfoUtils.getLoginInfo(HomeActivity.this);
		// A missing user, an empty id or the id "0" counts as logged out, so the screen returns to
		// the home tab and page 1.
		if ((user == null) || (StringUtils.isEmpty(user.getUserID()))
				|| (user.getUserID().equals("0"))) {
			btnHome.setChecked(true);
			mPager.setCurrentItem(1);
		}
	}

	@Override
	public void onBackClicked() {
		// Checking the "my" tab fires onCheckedChanged, which runs the login check and may start
		// LoginActivity. The pager is still moved to page 0 afterwards.
		btnMy.setChecked(true);
		mPager.setCurrentItem(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
