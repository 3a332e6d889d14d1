/*
 * Builds the settings screen: image quality radio buttons, a push notification switch with start
 * and end hours, the cache size with a clear action, a version check, and links to other screens.
 * On every resume initData fills the views from local preferences, then either uploads the local
 * settings on the first run or downloads the server's saved settings. Every change of the push
 * switch, and every pause, uploads the current image quality, switch state and hour range in a
 * separate background task. The version check and the settings download share the task field,
 * which onStop cancels if still running.
 */
package com.app.ui.more;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.app.adapter.TimeAdapter;
import com.app.constant.Constant;
import com.app.ui.tools.ToolsActivity;
import com.app.utils.AppUtils;
import com.app.utils.BackstageUpdate;
import com.app.utils.ImageLoader;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Set on the first getInstance call and returned on every later call, so the same fragment and
	 * its fields are reused.
	 */
	static MoreFragment moreFragment;
	private RadioGroup group;
	private Button btnStart, btnEnd;
	private ToggleButton tbMsg;
	private ImageLoader loader;
	private LinearLayout llUpdate, llClean, llDisclaimer, llSuggestions, llRecommended, llAbout, tools;
	/**
	 * Inflated once in onCreateView and reused afterwards; initData relies on it being null to
	 * skip work before the widgets exist.
	 */
	private View view;
	private TextView tvVersion, tvSize;
	private PopupWindow mPopupWindow;
	private ImageButton btnPushNotice;
	private BackstageUpdate mUpdateManager;
	/**
	 * Message code the cache-clearing thread posts to myHandler once clearCache returns.
	 */
	static final int DOWNSUCCESS = 1;
	Map<String, Object> paraMap = new HashMap<String, Object>();
	/**
	 * Hour choices shown in the time popup; the item listener parses these as ints to compare
	 * start against end.
	 */
	private String[] time = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",
			"19", "20", "21", "22", "23", "24" };
	/**
	 * Holds whichever of the settings download or the version check started last, so onStop can
	 * cancel it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;

	public static MoreFragment getInstance() {
		if (moreFragment == null) {
			moreFragment = new MoreFragment();
		}
		return moreFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader supplies the cache size shown in tvSize and performs the cache clear.
		loader = new ImageLoader(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating only when view is null keeps the same view tree and listeners across repeated
		// onCreateView calls.
		if (view == null) {
			view = inflater.inflate(R.layout.more_fragment, null);
			initView();
		}
		return view;
	}

	private void initView() {
		group = (RadioGroup) view.findViewById(R.id.pic_group);
		// The listener is attached before initData runs, so the group.check calls there also fire
		// onCheckedChanged whenever the checked button changes, rewriting the preference and
		// broadcasting.
		group.setOnCheckedChangeListener(this);
		btnPushNotice = (ImageButton) view.findViewById(R.id.push_fail);
		tbMsg = (ToggleButton) view.findViewById(R.id.msg_lock);
		tbMsg.setOnCheckedChangeListener(this);
		btnStart = (Button) view.findViewById(R.id.starttime);
		btnEnd = (Button) view.findViewById(R.id.endtime);
		btnStart.setOnClickListener(this);
		btnEnd.setOnClickListener(this);
		tvVersion = (TextView) view.findViewById(R.id.tv_version);
		tvSize = (TextView) view.findViewById(R.id.size);
		llUpdate = (LinearLayout) view.findViewById(R.id.checkupdate);
		llClean = (LinearLayout) view.findViewById(R.id.cleancash);
		llDisclaimer = (LinearLayout) view.findViewById(R.id.disclaimer);
		llSuggestions = (LinearLayout) view.findViewById(R.id.suggestions);
		llRecommended = (LinearLayout) view.findViewById(R.id.recommended);
		llAbout = (LinearLayout) view.findViewById(R.id.about);
		tools = (LinearLayout) view.findViewById(R.id.tools);
		llUpdate.setOnClickListener(this);
		llClean.setOnClickListener(this);
		llDisclaimer.setOnClickListener(this);
		llSuggestions.setOnClickListener(this);
		llRecommended.setOnClickListener(this);
		llAbout.setOnClickListener(this);
		tools.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume so the push registration state, quality choice and cache size are
		// shown afresh.
		initData();
	}

	public void initData() {
		// view is null until onCreateView has run, and initData is public, so this guard keeps it
		// from touching unbound widgets.
		if (view != null) {
			tvVersion.setText( "当前版本："+AppUtils.getVersion(getActivity()));
			String imagequality = UserInfoUtils.getPreferencesData(getActivity(), "imagequality");
			// Maps the stored quality to a button: null or "3" gives big, "1" gives none, any
			// other value, e.g. "2", gives small.
			if (imagequality != null && !"3".equals(imagequality)) {
				if ("1".equals(imagequality)) {
					group.check(R.id.none);
				} else {
					group.check(R.id.small);
				}
			} else {
				group.check(R.id.big);
			}
			// Cache size from the loader with an M suffix, e.g. a value of 12 shows as 12M.
			tvSize.setText(loader.getMemory() + "M");
			// 判断百度push
			if (UserInfoUtils.getBaiduPush(getActivity()) == null) {
				// No stored push registration: show the warning button and skip settings sync
				// entirely.
				btnPushNotice.setVisibility(View.VISIBLE);
			} else {
				btnPushNotice.setVisibility(View.GONE);
				/** 获取设置文件对象 */
				SharedPreferences preferences = getActivity().getSharedPreferences("setting", android.content.Context.MODE_PRIVATE);
				// The first flag defaults to true, so on the first resume with a registration the
				// local settings are uploaded and the flag is committed as false; later resumes
				// download the server's settings instead.
				boolean first = preferences.getBoolean("first", true);
				if (first) {
					saveSetting();
					preferences.edit().putBoolean("first", false).commit();
				} else {
					setSettingDetails();
				}
			}
		}
	}

	private void setSettingDetails() {
		// Downloads the device's saved push settings and applies them to the hour buttons and
		// switch on the main thread.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// Route parameter naming the server action; each request in this class sends one
				// such map.
				map.put("r", "device/detail");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				if (result != null) {
					String errcode = result.get("errorCode") + "";
					// Only errorCode 0 is applied; a null result or any other code leaves the
					// views unchanged.
					if ("0".equals(errcode)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> dataMap = (Map<String, Object>) result.get("results");
						// Missing hours fall back to the full range 0 to 24.
						btnStart.setText(dataMap.get("pushHourStart") == null ? "0" : dataMap.get("pushHourStart") + "");
						btnEnd.setText(dataMap.get("pushHourEnd") == null ? "24" : dataMap.get("pushHourEnd") + "");
						// Server value "1" checks the switch, any other value unchecks it;
						// setChecked fires onCheckedChanged only when the state changes, which
						// uploads the settings again.
						if (dataMap.get("isPushAllowed") != null) {
							if ("1".equals(dataMap.get("isPushAllowed") + "")) {
								tbMsg.setChecked(true);
							} else {
								tbMsg.setChecked(false);
							}
						} else {
							// With no server value the local preference decides: null or "1"
							// checks the switch, any other value unchecks it.
							String ispushallowed = UserInfoUtils.getPreferencesData(getActivity(), "ispushallowed");
							if (ispushallowed != null && !"1".equals(ispushallowed)) {
								tbMsg.setChecked(false);
							} else {
								tbMsg.setChecked(true);
							}
						}
					} else if ("3".equals(errcode + "")) {
					}
				}
			}

		};
		task.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tools:
			startActivity(new Intent(getActivity(), ToolsActivity.class));
			break;
		case R.id.starttime:
			// Mark 0 builds the popup for the start hour, mark 1 for the end hour; the mark
			// decides which button a chosen item updates.
			getPopupWindowInstance(0);
			mPopupWindow.showAsDropDown(v);
			break;
		case R.id.endtime:
			getPopupWindowInstance(1);
			mPopupWindow.showAsDropDown(v);
			break;
		case R.id.checkupdate:
			compareVersion(AppUtils.getVersion(getActivity()));
			break;
		case R.id.cleancash:
			// Custom confirmation dialog; only the confirm button starts the cache clear, and both
			// buttons dismiss it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final AlertDialog alertDialog = builder.create();
			View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.clean_cash, null);
			Button btnSure = (Button) alertView.findViewById(R.id.sure);
			Button btnCannel = (Button) alertView.findViewById(R.id.cannel);
			btnSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// myThread is used only as a Runnable, so each confirmation starts a new
					// thread that runs its cache-clearing body.
					new Thread(myThread).start();
					alertDialog.dismiss();
				}
			});
			btnCannel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			alertDialog.setView(alertView);
			alertDialog.show();
			break;
		case R.id.disclaimer:
			startActivity(new Intent(getActivity(), DisclaimerActivity.class));
			break;
		case R.id.suggestions:
			startActivity(new Intent(getActivity(), SuggestionsActivity.class));
			break;
		case R.id.recommended:
			startActivity(new Intent(getActivity(), RecommendedActivity.class));
			break;
		case R.id.about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		}
	}

	/**
	 * When a popup already exists it is dismissed and no new one is built; otherwise a popup for
	 * the given mark is created.
	 */
	private void getPopupWindowInstance(int mark) {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
			return;
		} else {
			initPopuptWindow(mark);
		}
	}

	@SuppressWarnings("deprecation")
	private void initPopuptWindow(final int mark) {
		// 获取LayoutInflater实例
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		// 时间选择弹窗的布局
		View popupWindow = layoutInflater.inflate(R.layout.popup_choose, null);
		// 这里获得listview以及adapter
		ListView listView = (ListView) popupWindow.findViewById(R.id.listView);
		TimeAdapter timeAdapter = new TimeAdapter(getActivity());
		listView.setAdapter(timeAdapter);
		timeAdapter.setData(time);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mark == 0) {
					// Start must be strictly below the current end, e.g. with end 24 picking 24 is
					// rejected with a toast and the popup stays open.
					if (Integer.parseInt(time[position]) >= Integer.parseInt(btnEnd.getText() + "")) {
						Toast.makeText(getActivity(), "开始时间不能大于等于结束时间", Toast.LENGTH_SHORT).show();
					} else {
						btnStart.setText(time[position]);
						mPopupWindow.dismiss();
					}
				} else {
					// End must be strictly above the current start, e.g. with start 8 picking 8 or
					// less is rejected.
					if (Integer.parseInt(time[position]) <= Integer.parseInt(btnStart.getText() + "")) {
						Toast.makeText(getActivity(), "结束时间不能小于等于开始时间", Toast.LENGTH_SHORT).show();
					} else {
						btnEnd.setText(time[position]);
						mPopupWindow.dismiss();
					}

				}
			}
		});

		// Popup width is a quarter of the screen, e.g. 270 px on a 1080 px wide display.
		int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		mPopupWindow = new PopupWindow(popupWindow, mScreenWidth / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take touches and back presses; with outside touch enabled,
		// tapping elsewhere dismisses it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();

		// A background drawable is set so outside touches and back can dismiss the popup on
		// platforms that require one.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clearing the field on dismiss lets the next button click build a fresh popup
				// with the right mark.
				mPopupWindow = null;
			}
		});

	}

	/**
	 * Clears the loader's cache off the main thread, then reports to myHandler.
	 */
	private Thread myThread = new Thread(new Runnable() {
		@Override
		public void run() {
			loader.clearCache();
			Message msg = new Message();
			msg.what = DOWNSUCCESS;
			myHandler.sendMessage(msg);
		}
	});

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNSUCCESS:
				Toast.makeText(getActivity(), "缓存清除成功", Toast.LENGTH_SHORT).show();
				tvSize.setText(loader.getMemory() + "M");
				break;
			}
		}

	};

	/**
	 * 比较版本
	 */
	private void compareVersion(final String versionNum) {
		// Fetches the latest version info; if the server's ver is newer than versionNum it hands
		// the url and description to BackstageUpdate, otherwise it toasts that the app is current.
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(String... param) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "setting/versionupdate");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// Only errorCode 0 is handled; a null result or other code ends silently.
				if (result != null && "0".equals(result.get("errorCode") + "")) {
					Map<String, Object> dataMap = (Map<String, Object>) result.get("results");
					Map<String, Object> android = (Map<String, Object>) dataMap.get("android");
					String versionID = android.get("ver") + "";
					// Turns literal backslash-n sequences in descInfo into real line breaks for
					// the update message.
					String description = (android.get("descInfo") + "").replace("\\n", "\n");
					if (compareVersion(versionNum, versionID) > 0) {
						mUpdateManager = new BackstageUpdate(getActivity(), android.get("ver") + "", android.get("url") + "");
						mUpdateManager.setUpdateMsg(description);
						mUpdateManager.checkUpdateInfo(false);
					} else {
						Toast.makeText(getActivity(), "当前是最新版本", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		task.execute("");
	}

	/**
	 * Compares dot-separated versions part by part and returns 1 when versionNew is newer, -1 when
	 * versionOld is newer, 0 when equal or either is null. For example 1.9 against 1.10: first
	 * parts match, then 9 is shorter than 10, so diff is -1 and the result is 1. When all shared
	 * parts match the longer version wins, so 1.2 against 1.2.1 returns 1.
	 */
	public static int compareVersion(String versionOld, String versionNew) {
		if (versionOld == null || versionNew == null) {
			return 0;
		}
		String[] versionOldArray = versionOld.split("[.]");
		String[] versionNewArray = versionNew.split("[.]");

		int x = 0;
		boolean isCompare = false;
		while (x < versionOldArray.length && x < versionNewArray.length) {
			// 每位按数字比较：位数多的更大（10 高于 9），位数相同时逐字比较
			int diff = versionOldArray[x].length() != versionNewArray[x].length()
					? versionOldArray[x].length() - versionNewArray[x].length() : versionOldArray[x].compareTo(versionNewArray[x]);
			if (diff > 0) {
				isCompare = true;
				// x is reused as the result once a difference is found, so the loop stops here.
				x = -1;
				break;
			}
			if (diff < 0) {
				isCompare = true;
				x = 1;
				break;
			}
			x++;
		}

		// All shared parts were equal: the part count decides.
		if (!isCompare) {
			if (versionOldArray.length == versionNewArray.length) {
				x = 0;
			} else if (versionOldArray.length < versionNewArray.length) {
				x = 1;
			}else {
				x = -1;
			}
				
		}
		return x;

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The broadcast carries no extras; receivers read the new value from the imagequality
		// preference.
		Intent intent = new Intent();
		intent.setAction("ImagerChooseChanger");
		switch (checkedId) {
		case R.id.none:
			// Stored codes are 1 none, 2 small, 3 big, matching the mapping in initData.
			UserInfoUtils.setPreferencesData(getActivity(), "imagequality", "1");
			break;
		case R.id.small:
			UserInfoUtils.setPreferencesData(getActivity(), "imagequality", "2");
			break;
		case R.id.big:
			UserInfoUtils.setPreferencesData(getActivity(), "imagequality", "3");
			break;
		}
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires for the push switch only, the one CompoundButton given this listener, including
		// programmatic setChecked calls.
		saveSetting();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uploads on each pause so hour changes, which have no listener of their own, reach the
		// server.
		saveSetting();
	}

	/**
	 * Sends the settings. The save is not kept in task, so onStop, which cancels task, does not
	 * cancel the save that onPause has just started.
	 */
	private void saveSetting() {
		// Quality is read now on the calling thread; the switch and hour texts are read later
		// inside doInBackground.
		final String type = UserInfoUtils.getPreferencesData(getActivity(), "imagequality");
		new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected Map<String, Object> doInBackground(String... param) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "device/setup");
				map.put("imagequality", type);
				// Push flag is sent as "1" for allowed and "2" for not allowed.
				map.put("ispushallowed", tbMsg.isChecked() ? "1" : "2");
				map.put("pushhourstart", btnStart.getText() + "");
				map.put("pushhourend", btnEnd.getText() + "");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);

			}
		}.execute("");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels only the task in the shared field if it is pending or running, with interruption
		// allowed.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}
}
