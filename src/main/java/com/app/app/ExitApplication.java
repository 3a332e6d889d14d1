/*
 * Application class that sets up process-wide services in onCreate, in a fixed order: the API
 * server addresses into Constant, the Volley request queue, the Universal Image Loader, the Baidu
 * map SDK, and a Baidu location client with its listener. Static getters give the rest of the app
 * the instance and the queue. Each location fix is handled on the main thread: it stores the
 * province, city and district, writes them into text views a screen has registered, stops the
 * client and sends a broadcast. The class also keeps weak references to open screens, and reads
 * and writes the chosen server in preferences.
 */
package com.app.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.app.bean.APIServer;
import com.app.constant.Constant;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：保存全局的请求队列、定位客户端、接口服务器设置和打开的界面。
 */
public class ExitApplication extends Application {

	/** 定位成功后发送的广播（佣金楼盘界面据此按当前位置筛选） **/
	public static final String ACTION_UPDATE_LOCATION = "com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION";

	/** 系统属性：测试/联调时指定的服务器，如 http://127.0.0.1:8080 **/
	public static final String PROPERTY_SERVER = "app.server";

	/** 服务器设置保存的文件 **/
	private static final String PREFS_SERVER = "apiserver";

	/**
	 * Set at the start of onCreate; getInstance returns null before the application is created.
	 */
	private static ExitApplication instance;

	/**
	 * Static, so any code can reach the queue through getHttpRequestQueues without a context.
	 */
	private static RequestQueue requestQueue;

	/** 打开的界面，退出时一起关闭 **/
	private final List<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();

	/** 百度定位 **/
	public LocationClient mLocationClient;

	/** 定位到的省、市、区县（百度返回的名称，如"山东省"、"临沂市"、"兰山区"） **/
	public String currPro;
	/**
	 * Null until the first successful fix; each later fix overwrites them, even with empty values.
	 */
	public String currCity;
	public String currDistrict;

	/** 显示定位地址和所在区域的控件，由佣金楼盘界面设置 **/
	public TextView mLocationResult;
	/**
	 * Null unless a screen has set them; every fix checks for null before writing.
	 */
	public TextView tv_mlocation;

	/**
	 * Used to move location callbacks onto the main thread, where the text views can be touched.
	 */
	private Handler mainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Created before the location listener is registered, because the listener posts through
		// it.
		mainHandler = new Handler(Looper.getMainLooper());

		// Runs first, so Constant holds the right addresses before any request is built.
		initServer();

		requestQueue = Volley.newRequestQueue(getApplicationContext());

		initImageLoader(getApplicationContext());

		// The publish screens show a Baidu MapView, which needs the SDK set up first.
		SDKInitializer.initialize(getApplicationContext());

		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	public static ExitApplication getInstance() {
		return instance;
	}

	public static RequestQueue getHttpRequestQueues() {
		return requestQueue;
	}

	/**
	 * 系统属性 app.server 设置时先把它保存为服务器，然后把保存的服务器用到 Constant 上；
	 * 没有保存过服务器时用 Constant 中的正式地址。
	 */
	private void initServer() {
		String server = System.getProperty(PROPERTY_SERVER);
		if (!TextUtils.isEmpty(server)) {
			while (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			APIServer bean = new APIServer();
			bean.setCheckedId(3);
			bean.setBaseUrl(server + "/index.php?");
			bean.setMbaseUrl(server + "/index.php");
			// Saved before the read below, so the property's server is applied now and also
			// persists to later launches without the property.
			saveServer(bean);
		}
		APIServer saved = getAPI(this);
		// Both addresses must be present; a saved record with either one empty falls back to the
		// defaults.
		if (saved != null && !TextUtils.isEmpty(saved.getBaseUrl())
				&& !TextUtils.isEmpty(saved.getMbaseUrl())) {
			Constant.BASEURL = saved.getBaseUrl();
			Constant.MBASEURL = saved.getMbaseUrl();
		} else {
			Constant.BASEURL = Constant.DEFAULT_BASEURL;
			Constant.MBASEURL = Constant.DEFAULT_MBASEURL;
		}
	}

	/**
	 * 读取保存的接口服务器，没有保存过时返回 null。
	 */
	public APIServer getAPI(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_SERVER, Context.MODE_PRIVATE);
		// The presence of the "checkedId" key marks a saved record; a missing address key reads as
		// null.
		if (!sp.contains("checkedId")) {
			return null;
		}
		APIServer bean = new APIServer();
		bean.setCheckedId(sp.getInt("checkedId", 0));
		bean.setBaseUrl(sp.getString("baseUrl", null));
		bean.setMbaseUrl(sp.getString("mbaseUrl", null));
		return bean;
	}

	/**
	 * 保存接口服务器，下次启动应用时生效。
	 */
	public void saveServer(APIServer bean) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_SERVER, Context.MODE_PRIVATE).edit();
		editor.putInt("checkedId", bean.getCheckedId());
		editor.putString("baseUrl", bean.getBaseUrl());
		editor.putString("mbaseUrl", bean.getMbaseUrl());
		// commit writes synchronously, so initServer reads the new value straight back.
		editor.commit();
	}

	private void initImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options).build();
		// Initialized once for the whole process; the adapters' ImageLoader.getInstance calls
		// depend on this.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 当前版本名（manifest 中的 versionName）
	 */
	public String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to an empty string if the app's own package cannot be found.
			return "";
		}
	}

	/**
	 * 记录打开的界面
	 */
	public void addActivity(Activity activity) {
		// Drops entries whose screen is gone, so the list only holds live screens.
		for (int i = activityList.size() - 1; i >= 0; i--) {
			// The loop runs backwards so that removing an entry by index does not skip the next
			// one.
			Activity a = activityList.get(i).get();
			// An earlier entry for the same screen is also dropped, so a screen added twice is
			// listed once, at the end.
			if (a == null || a.isFinishing() || a == activity) {
				activityList.remove(i);
			}
		}
		// Weak references let a destroyed screen be garbage collected even if its entry is never
		// removed.
		activityList.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 是否有可用的网络
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network or it is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 定位结果：保存省市区，把地址写到界面上，并通知佣金楼盘界面。
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(final BDLocation location) {
			if (location == null) {
				return;
			}
			// Handled directly on the main thread; from any other thread it is posted, because
			// onLocation writes to views.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				onLocation(location);
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						onLocation(location);
					}
				});
			}
		}
	}

	private void onLocation(BDLocation location) {
		String address = location.getAddrStr();
		// A fix counts when it has a province or an address. Otherwise the result view shows the
		// failure text and the stored values are kept.
		boolean located = !TextUtils.isEmpty(location.getProvince())
				|| !TextUtils.isEmpty(address);
		if (!located) {
			if (mLocationResult != null) {
				mLocationResult.setText("定位失败，请刷新重试");
			}
			return;
		}
		currPro = location.getProvince();
		currCity = location.getCity();
		currDistrict = location.getDistrict();
		if (mLocationResult != null) {
			// With no address, the parts are joined with no separator; for example "山东省", "临沂市"
			// and "兰山区" give "山东省临沂市兰山区".
			mLocationResult.setText(TextUtils.isEmpty(address)
					? join(currPro, currCity, currDistrict) : address);
		}
		if (tv_mlocation != null) {
			// Shows the most specific non-empty name: the district, else the city, else the
			// province.
			String area = !TextUtils.isEmpty(currDistrict) ? currDistrict
					: (!TextUtils.isEmpty(currCity) ? currCity : currPro);
			tv_mlocation.setText(area);
		}
		// One fix per refresh: the refresh button starts the client again.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
		// Sent after the fields are set, so receivers that read currCity or currDistrict see the
		// new values.
		sendBroadcast(new Intent(ACTION_UPDATE_LOCATION));
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			// Null or empty parts are skipped.
			if (!TextUtils.isEmpty(p)) {
				sb.append(p);
			}
		}
		return sb.toString();
	}

}
