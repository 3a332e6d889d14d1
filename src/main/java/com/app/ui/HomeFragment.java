/*
 * Home screen with a search box, eight shortcut buttons, an auto-scrolling banner pager filled
 * from the server, a five-item news list and a QR-scan button. onCreateView builds the views,
 * starts the news request and adds the toolbar; onResume reloads the login info and the banner
 * list. The banner result builds one page and one indicator dot per banner, then starts the
 * auto-scroll thread. That thread, the page-change listener and the touch listener share the index
 * in what and the isContinue flag. onStop cancels the pending request and ends the thread, and
 * onActivityResult routes login and scan results.
 */
package com.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.adapter.AdvAdapter;
import com.app.adapter.PropertyAdapter;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.broker.BrokerMainActivity;
import com.app.ui.buyhouse.BuyHouseActivity;
import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.preferential.PreferentialActivity;
import com.app.ui.property.PropertyInformationListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.ui.user.LoginActivity;
import com.app.ui.uumall.UUMallActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.app.utils.AppUtils;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomListView;
import com.app.zxing.CaptureActivity;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 首页
 * 
 */
public class HomeFragment extends Fragment implements OnClickListener {

	/**
	 * Log tag for banner, scan and parse errors.
	 */
	private static final String TAG = "HomeFragment";

	/**
	 * Message code that tells myHandler to end the list's refresh state once the news request
	 * returns.
	 */
	private static final int LOAD_NEW_INFO = 5;

	private CustomListView listView;// 滚动消息
	private ScrollView scroll;
	private EditText etSearch;// 搜索框
	private ImageButton btnSearch;// 搜索按钮
	private LinearLayout tools;// 快捷按钮
	private Button btnMore;// 更多新房
	private PropertyAdapter adapter;// 资讯适配器

	private TextView tvnum;// 轮播图滑动数目
	private List<Map<String, Object>> advList;// 广告list
	private ImageView[] imageViews = null;// 轮播点图片
	private ImageView imageView = null;
	private ViewPager advPager = null;// 轮播图
	/**
	 * Atomic because the auto-scroll thread advances it while onPageSelected on the UI thread
	 * resets it to the page the user picks.
	 */
	private AtomicInteger what = new AtomicInteger(0);// 轮播图自动滚动
	/**
	 * Written by the pager's touch listener and read by the auto-scroll loop, so scrolling pauses
	 * while a finger is on the banner.
	 */
	private boolean isContinue = true;// 轮播图自动滚动
	/**
	 * Login info reread in onResume, so the shortcut buttons that need a user see a login made in
	 * another screen.
	 */
	private UserInfo info;

	/**
	 * Request code for LoginActivity and UUMallActivity; a RESULT_OK from either reaches
	 * mCallback.
	 */
	private final int LOGIN = 1;

	int page;

	/**
	 * Implemented by the host activity and called after a LOGIN request returns RESULT_OK.
	 */
	public interface OnBackClickListener {
		public void onBackClicked();
	}

	private OnBackClickListener mCallback; // Used to forward events to the Activity

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnBackClickListener; any other host fails at attach
		// time with a ClassCastException.
		try {
			mCallback = (OnBackClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	static HomeFragment homeFragmet;

	/**
	 * Hands out one shared static instance, created on the first call and reused afterwards.
	 */
	public static HomeFragment getInstance() {
		if (homeFragmet == null) {
			homeFragmet = new HomeFragment();
		}
		return homeFragmet;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the activity in onCreate and unregistered in onDestroy, so each fragment
		// lifetime registers the receiver exactly once.
		receiver = new myReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ImagerChooseChanger");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads the stored login each time the screen returns, then reloads banners; because of
		// this, initViewPager runs again on every resume.
		info = UserInfoUtils.getLoginInfo(getActivity().getApplicationContext());
		getAdvList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.home_fragment, null);
		scroll = (ScrollView) view.findViewById(R.id.scroll);
		etSearch = (EditText) view.findViewById(R.id.home_edit);
		btnSearch = (ImageButton) view.findViewById(R.id.home_search);
		btnSearch.setOnClickListener(this);
		tools = (LinearLayout) view.findViewById(R.id.tools);
		advPager = (ViewPager) view.findViewById(R.id.adv_pager);
		tvnum = (TextView) view.findViewById(R.id.number);
		listView = (CustomListView) view.findViewById(R.id.listView);
		btnMore = (Button) view.findViewById(R.id.more);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewHouseListActivity.class));
			}
		});
		adapter = new PropertyAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.hiddenFooterView();
		view.findViewById(R.id.swipe_btn).setOnClickListener(this);
		// The news list is requested once per view creation, with a fixed page of 1 and size of 5.
		loadingData(false);
		initToolBar();
		return view;
	}

	// 工具栏按钮图标
	private int[] imgs = { R.drawable.icon1, R.drawable.icon2, R.drawable.icon3, R.drawable.icon4, R.drawable.icon5,
			R.drawable.icon6, R.drawable.icon7, R.drawable.icon8, };
	/**
	 * Parallel to tvIds and btnnames: index i pairs one button id with its label view and its
	 * text.
	 */
	private int[] btnIds = { R.id.menu_btn_1, R.id.menu_btn_2, R.id.menu_btn_3, R.id.menu_btn_4, R.id.menu_btn_5,
			R.id.menu_btn_6, R.id.menu_btn_7, R.id.menu_btn_8, };
	private int[] tvIds = { R.id.text_tab1, R.id.text_tab2, R.id.text_tab3, R.id.text_tab4, R.id.text_tab5,
			R.id.text_tab6, R.id.text_tab7, R.id.text_tab8, };
	private String[] btnnames = { "新房", "二手房", "租房", "我要买房", "专属优惠", "房产资讯", "全民经纪人", "UU商城", };

	/**
	 * Inflates the shortcut grid, labels each of the eight cells from btnnames and routes its
	 * click to onClick by view id, then adds the grid to the tools container.
	 */
	private void initToolBar() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_key, null);
		for (int i = 0; i < btnIds.length; i++) {
			TextView tv = (TextView) view.findViewById(tvIds[i]);
			tv.setText(btnnames[i]);
			ImageView btn = (ImageView) view.findViewById(btnIds[i]);
			// Only the image is null-checked; the label view is expected to exist for every index.
			if (btn != null) {
				btn.setOnClickListener(this);
			}
		}
		tools.addView(view);
	}

	private void getAdvList() {
		// Stored in task so onStop can cancel it if it is still running.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "headerimage/list");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// Concatenating with "" turns a numeric 0 or a string "0" into "0", and a missing
				// code into "null", which counts as failure.
				if (result != null && "0".equals("" + result.get("errorCode"))) {
					try {
						// A resource id of 0 removes the pager's placeholder background once real
						// banners have arrived.
						advPager.setBackgroundResource(0);
						advList = (List<Map<String, Object>>) result.get("results");
						// An empty or missing list leaves the old pages in place and starts no
						// thread; with 5 banners the counter starts as "1/5".
						if (advList != null && advList.size() > 0) {
							tvnum.setText(1 + "/" + advList.size());
							initViewPager();
						}
					} catch (Exception e) {
						Log.e(TAG, "轮播图：" + e.getMessage());
					}
				}
			}
		};
		task.execute("");
	}

	/**
	 * Builds a page per banner, tagged with its data map for AdvAdapter, and a dot per banner in
	 * viewGroup. If that group is not found, nothing is bound and no thread starts.
	 */
	private void initViewPager() {
		try {
			// Looks the pager up again in the activity's view tree rather than using the copy from
			// onCreateView.
			advPager = (ViewPager) getActivity().findViewById(R.id.adv_pager);
			if (advList != null && advList.size() > 0) {
				List<View> advPics = new ArrayList<View>();
				for (Map<String, Object> map : advList) {
					ImageView imageView = new ImageView(getActivity());
					imageView.setTag(map);
					imageView.setScaleType(ScaleType.CENTER_CROP);
					advPics.add(imageView);
				}
				ViewGroup group = (ViewGroup) getActivity().findViewById(R.id.viewGroup);
				if (group != null) {
					group.removeAllViews();
					// imageViews gets one dot per banner; whatOption and onPageSelected use its
					// length as the banner count.
					imageViews = new ImageView[advPics.size()];
					for (int i = 0; i < advPics.size(); i++) {
						imageView = new ImageView(getActivity());
						// Dots are 20 by 20 pixels with 20 pixels of side padding; the first dot
						// starts focused to match page 0.
						imageView.setLayoutParams(new LayoutParams(20, 20));
						imageView.setPadding(20, 0, 20, 0);
						imageViews[i] = imageView;
						if (i == 0) {
							imageViews[i].setBackgroundResource(R.drawable.banner_dian_focus);
						} else {
							imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
						}
						group.addView(imageViews[i]);
					}
					// 设置适配器
					advPager.setAdapter(new AdvAdapter(getActivity(), advPics, advList));
					advPager.setOnPageChangeListener(new GuidePageChangeListener());
					advPager.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// DOWN falls through to MOVE, so both pause the loop, while UP and any
							// other action resume it.
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								isContinue = false;
							case MotionEvent.ACTION_MOVE:
								isContinue = false;
								break;
							case MotionEvent.ACTION_UP:
								isContinue = true;
								break;
							default:
								isContinue = true;
								break;
							}
							// Returning false leaves the touch to the pager, so swiping still
							// works.
							return false;
						}
					});
					// initViewPager runs again on every onResume, so the loop is started only if it
					// is not already running (onStop ends it and clears thread).
					if (thread == null) {
						thread = new Thread(autoScroll);
						thread.start();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "轮播图error:" + e.getMessage());
		}
	}

	/**
	 * Auto-scroll loop: while isContinue is true it sleeps 4 seconds, advances the index from the
	 * page shown, then posts it. initViewPager starts it on a new thread, and it ends when onStop
	 * interrupts that thread.
	 */
	private final Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			// Sends the index as the message code so the pager is moved by viewHandler and not
			// from this thread.
			while (!Thread.currentThread().isInterrupted()) {
				if (isContinue) {
					whatOption();
					viewHandler.sendEmptyMessage(what.get());
				}
			}
		}
	};

	Thread thread;

	/**
	 * Waits 4 seconds, then moves what to the next banner index and wraps it to 0. With 3 banners,
	 * what goes 0, 1, 2, then 3 is above 2 and 3 - 3 gives 0. Needs imageViews to be set first,
	 * which initViewPager does before starting the thread.
	 */
	private void whatOption() {
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			// onStop interrupted the thread: keep the flag set so the loop ends.
			Thread.currentThread().interrupt();
			return;
		}
		// A swipe can reset what to the current page in onPageSelected, so the next step counts on
		// from the page shown.
		what.incrementAndGet();
		if (what.get() > imageViews.length - 1) {
			what.getAndAdd(-imageViews.length);
		}
	}

	@SuppressLint("HandlerLeak")
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			advPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	private final class GuidePageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * With 4 banners and position 2, the counter reads "3/4", what becomes 2, dot 2 is focused
		 * and dots 0, 1 and 3 are blurred.
		 */
		@Override
		public void onPageSelected(int position) {
			tvnum.setText(position + 1 + "/" + imageViews.length);
			what.getAndSet(position);
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position].setBackgroundResource(R.drawable.banner_dian_focus);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.banner_dian_blur);
				}
			}
		}
	}

	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_search:
			Intent intent = new Intent(getActivity(), NewHouseListActivity.class);
			// The search text goes to the new-house list as its "title" extra.
			intent.putExtra("title", "" + etSearch.getText());
			startActivity(intent);
			break;
		case R.id.swipe_btn:
			// Checks the stored login at click time; a logged-out user is sent to login with the
			// LOGIN code, and a logged-in one opens the scanner with request code 1000.
			if (UserInfoUtils.getLoginInfo(getActivity()) == null) {
				Intent in = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(in, LOGIN);
			} else {
				Intent in = new Intent(getActivity(), CaptureActivity.class);
				startActivityForResult(in, 1000);
			}
			break;
		case R.id.menu_btn_1:
			startActivity(new Intent(getActivity(), NewHouseListActivity.class));
			break;
		case R.id.menu_btn_2:
			startActivity(new Intent(getActivity(), SecondaryListActivity.class));
			break;
		case R.id.menu_btn_3:
			startActivity(new Intent(getActivity(), HouseListActivity.class));
			break;
		case R.id.menu_btn_4:
			if (info != null && !StringUtils.isEmpty(info.getUserID()) && !info.getUserID().equals("0")) {
				Intent in = new Intent(getActivity(), BuyHouseActivity.class);
				// The "Add" action is passed to BuyHouseActivity on this path.
				in.setAction("Add");
				startActivity(in);
			} else {
				Intent in = new Intent(getActivity(), LoginActivity.class);
				startActivity(in);
			}
			break;
		case R.id.menu_btn_5:
			startActivity(new Intent(getActivity(), PreferentialActivity.class));
			break;
		case R.id.menu_btn_6:
			startActivity(new Intent(getActivity(), PropertyInformationListActivity.class));
			break;
		case R.id.menu_btn_7:
			if (info != null && !StringUtils.isEmpty(info.getUserID()) && !info.getUserID().equals("0")) {
				Intent it = new Intent(getActivity(), BrokerMainActivity.class);
				startActivity(it);
			} else {
				Intent in = new Intent(getActivity(), LoginActivity.class);
				startActivity(in);
			}
			break;
		case R.id.menu_btn_8:
			if (info != null && !StringUtils.isEmpty(info.getUserID()) && !info.getUserID().equals("0")) {
				Intent it = new Intent(getActivity(), UUMallActivity.class);
				// Started with the LOGIN code, so a RESULT_OK from the mall screen also triggers
				// mCallback.
				startActivityForResult(it, LOGIN);
			} else {
				Intent in = new Intent(getActivity(), LoginActivity.class);
				startActivity(in);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by the banner, news and QR requests; each call replaces the reference, so onStop
	 * cancels only the most recently started one.
	 */
	AsyncTask<String, String, Map<String, Object>> task;

	@SuppressWarnings("unchecked")
	private void loadingData(final boolean more) {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "news/getnewslist");
				map.put("page", "" + 1);
				map.put("size", "5");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				if (result == null) {
					UIHelper.toast(getActivity(), "网咯异常");
				} else {
					// The same "" + errorCode check as the banner request; on failure the server's
					// errorStr is shown as a toast.
					if ("0".equals("" + result.get("errorCode"))) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("results");

						adapter.setData(list);
						// The list sits inside a ScrollView, so its height is set to fit all rows,
						// and the scroll then returns to the top.
						AppUtils.setListViewHeight(listView);
						scroll.smoothScrollTo(0, 0);
					} else {
						UIHelper.toast(getActivity(), "" + result.get("errorStr"));
					}
				}
				// Sent on success and failure alike, so the list's refresh and load indicators
				// always stop.
				myHandler.sendEmptyMessage(LOAD_NEW_INFO);
				listView.onLoadComplete();
			}
		};
		task.execute("");
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_NEW_INFO:
				listView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LOGIN results go back to the host activity; 1000 is the scan request started from
		// swipe_btn.
		switch (requestCode) {
		case LOGIN:
			if (resultCode == Activity.RESULT_OK) {
				mCallback.onBackClicked();
			}
			break;
		case 1000:
			if (resultCode == Activity.RESULT_OK) {
				String temp = data.getStringExtra("results");
				// Text with this prefix is a mall code read as "prefix?id,mallid,rand": splitting
				// on "?" and then on "," gives three parts for checkQRCode.
				if (temp.startsWith("http://qr.house-portal.example")) {
					String[] info = temp.split("[?]");
					if (info != null && info.length > 1) {
						info = info[1].split(",");
					}
					// If there is no "?" the array keeps one element, and any count other than
					// three after the comma split also falls through, so such codes are dropped
					// without a message.
					if (info != null && info.length == 3) {
						checkQRCode(info[0], info[1], info[2]);
					}

				} else {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					// NEW_TASK lets the browser or other viewer start as its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri content_url = Uri.parse(temp);
					intent.setData(content_url);
					// Text that no app opens (not a link) is ignored, as an unknown code of this host is.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "扫码：" + e.getMessage());
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (task != null && task.getStatus() != Status.FINISHED) {
			task.cancel(true);
		}
		// Ends the banner loop; onResume loads the banners again and initViewPager starts a new one.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * Asks the server to validate the scanned id, mall id and random code; on success it opens the
	 * mall detail screen with the "fromCode" action.
	 */
	private void checkQRCode(final String codeId, final String mallId, final String rand) {
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mall/checkqrcode");
				map.put("id", codeId);
				map.put("mallid", mallId);
				map.put("randcode", rand);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				if (result == null) {
					UIHelper.toast(getActivity(), "网络异常");
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						Intent intent = new Intent(getActivity(), UUMallDetailActivity.class);
						// The mall id from the scanned text is parsed as an int and sent as the
						// "uid" extra.
						int mid = Integer.parseInt(mallId);
						intent.setAction("fromCode");
						intent.putExtra("uid", mid);
						startActivity(intent);
					} else {
						UIHelper.toast(getActivity(), "" + result.get("errorStr"));
					}
				}

			}
		};
		task.execute("");
	}

	/**
	 * On the "ImagerChooseChanger" broadcast, redraws the news rows from the adapter's current
	 * data without reloading them.
	 */
	class myReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}

	}

	private myReceiver receiver = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate on the same activity.
		getActivity().unregisterReceiver(receiver);
	}
}
