/*
 * Shows the signed-in user's profile screen: avatar, name, gold count and badge counts, plus a
 * list whose header holds shortcut icons and a three-way tab group. The "viewed" tab fills the
 * list page by page with exchange records from the server. The other two tabs swap in a fixed menu
 * of labels that open list screens. onResume checks the login and otherwise asks the host activity
 * to go back to the main page, then reloads the profile, which in turn reloads the first record
 * page. Changing the avatar chains activity results: gallery (2) or camera (1) leads to crop (0),
 * then upload, then a server update. Every background request stores itself in the shared task
 * field, which onStop cancels.
 */
package com.app.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseDialog;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.ask.AskListActivity;
import com.app.ui.buyhouse.BuyHouseListActivity;
import com.app.ui.lottery.PrizeExchangeActivity;
import com.app.ui.lottery.ShakeActivity;
import com.app.ui.spread.SpreadListActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.app.utils.AppUtils;
import com.app.utils.DialogHelp;
import com.app.utils.FileUtil;
import com.app.utils.ImageUtils;
import com.app.utils.JsonUtils;
import com.app.utils.QiniuUpload;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.MCircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener , RadioGroup.OnCheckedChangeListener {
	private CustomProgressDialog progressDialog;
	private MCircleImageView mCircleImageView;
	private TextView tvName;
	private TextView tvCorn;
	private TextView tv_msgcount,tv_tuijian;
	private RelativeLayout rl_message,rl_recommend;
	private LinearLayout btnEdit;
	private LinearLayout btnRecord;
	private ImageView imCheck;
	private ImageView imShake;
	private ImageView imSpread;
	private ImageView imQuestionnaire;
	private LayoutInflater inflater;
	private List<Map<String, Object>> mDatas;
	private CommonAdapter commonAdapter;
	private ListView mlistView;
	private RadioGroup group;
	private View viewHeader;
	private Activity mActivity;
	/**
	 * Labels for the favourite tab. The click handler reads them at position-1 because the list
	 * header takes position 0.
	 */
	private String[] favStrings = { "我的新房","我的二手房" ,"我的租房"};
	/**
	 * Labels for the publish tab. The item at list position 3 (the third label) opens
	 * BuyHouseListActivity instead of MyListActivity.
	 */
	private String[] publishStrings = { "我的二手房" ,"我的租房","我要买房"};
	private MyAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Holds only the most recently started AsyncTask. Each request starter overwrites it, so
	 * onStop can cancel only that latest one.
	 */
	AsyncTask<String, String, Map<String, Object>> task ;

	/**
	 * Used both as the crop output size in startActionCrop and as the thumbnail bounds in
	 * uploadImg.
	 */
	private static final int CROP_WIDTH = 200;				//剪切尺寸
	private static final int CROP_HEIGHT = 200;
	private Uri origUri;
	private Uri cropUri;
	
	
	/**
	 * Set by getUploadTempFile before the crop starts, and read by uploadImg after the crop
	 * returns with request code 0.
	 */
	private String protraitPath;
	private Bitmap protraitBitmap;
	private String theLarge;
	private File protraitFile;
	/**
	 * Holds the URL passed back by the upload callback; updateMyPhotoInfo sends it as the avatar
	 * parameter.
	 */
	private String hasUploadPath="";
	private QiniuUpload upload;
	
	private Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
	
	private View footer;
	private Button btnLoadMore;
	/**
	 * One-based record page. A load-more click raises it before the request, and a failed or empty
	 * page steps it back so the next click asks for the same page again. Refreshes reset it to 1.
	 */
	private int pageIndex=1;
	/**
	 * Sent as the request's page size and also used as the last-page test: a page of 1 record when
	 * 2 were asked for marks the list as fully loaded.
	 */
	private int pageSize=2;
	private static final String TAG_GETMALLRECORD = "TAG_GETMALLRECORD";
	/**
	 * Makes the version reward query run on the first successful onResume of this instance only.
	 */
	private boolean isInit = false;
	private TextView spreadText;
	private TextView questionText;
	private File upFile;
	/**
	 * Timestamp file name chosen in handleCameraPicture. onActivityResult case 1 rebuilds the same
	 * path from the external storage root to find the photo.
	 */
	private String mcamerafilename="";
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/uulinyi/Portrait/";
	private static final String IMAGE_FILE_LOCATION = "file://"
	 + Environment.getExternalStorageDirectory().getPath() + "/temp.jpg";
	static MyFragment myFragment;
	
	/**
	 * Lazily creates one static instance and returns that same object on every later call.
	 */
	public static MyFragment getInstance(){
		if(myFragment==null){
			myFragment = new MyFragment();
		}
		return myFragment;
	}
	 
	/**
	 * The host activity must implement this; onResume calls it when no user is signed in.
	 */
	public interface OnButtonClickListener{
		void onMainButtonClicked();
	}
	/**
	 * Assigned in onAttach and used from a posted Runnable in onResume.
	 */
	private OnButtonClickListener mCallback;

	/*
	 * 利用它来加载用户退出后自动跳转到主界面
	 */
	@Override
	public void onAttach (Activity  activity ){
		super.onAttach(activity);
		try {
			// A host that does not implement the callback makes the attach fail at once with a
			// ClassCastException instead of failing later in onResume.
			mCallback = (OnButtonClickListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Wires every clickable view to this fragment's onClick. The avatar, name, gold and badge
		// views live in the fragment layout, while the shortcut icons, tabs and unread counters
		// live in the list header.
		View view = inflater.inflate(R.layout.my_fragment, null);
		
		mActivity = getActivity();
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		upload = new QiniuUpload(mActivity);//七牛上传对象
		
		// The header is inflated on its own so it can be added to the list and scroll with the
		// records.
		viewHeader = layoutInflater.inflate(R.layout.item_myframe_header, null);
		
		
		imageLoader = ImageLoader.getInstance();
		
		progressDialog = new CustomProgressDialog(getActivity());
		
		mCircleImageView = (MCircleImageView) view.findViewById(R.id.mCircleImageView);
		mCircleImageView.setOnClickListener(this);
		
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvCorn = (TextView) view.findViewById(R.id.corn);
		tvCorn.setOnClickListener(this);
		tv_msgcount = (TextView) view.findViewById(R.id.tv_msgcount);
		tv_tuijian = (TextView) view.findViewById(R.id.tv_tuijian);
		rl_message = (RelativeLayout) view.findViewById(R.id.rl_message);
		rl_recommend = (RelativeLayout) view.findViewById(R.id.rl_recommend);
		rl_message.setOnClickListener(this);
		rl_recommend.setOnClickListener(this);
		btnEdit = (LinearLayout) view.findViewById(R.id.edit);
		btnEdit.setOnClickListener(this);
		btnRecord = (LinearLayout) view.findViewById(R.id.record);
		btnRecord.setOnClickListener(this);
		
		imCheck = (ImageView) viewHeader.findViewById(R.id.check);
		imCheck.setOnClickListener(this);
		imShake = (ImageView) viewHeader.findViewById(R.id.shake);
		imShake.setOnClickListener(this);
		imSpread = (ImageView) viewHeader.findViewById(R.id.spread);
		imSpread.setOnClickListener(this);
		imQuestionnaire = (ImageView) viewHeader.findViewById(R.id.questionnaire);
		imQuestionnaire.setOnClickListener(this);
		
		group = (RadioGroup) viewHeader.findViewById(R.id.group);
		// The tab is checked before the listener is attached, so this initial check triggers no
		// load. The first record load comes from getUserInfo(true) in onResume.
		group.check(R.id.viewed);
		group.setOnCheckedChangeListener(this);
		
		mlistView = (ListView) view.findViewById(R.id.mlistView);
		// The header is added before initMallView calls setAdapter; on older platforms a ListView
		// accepts headers only before its adapter is set.
		mlistView.addHeaderView(viewHeader);
		
		// The load-more footer is inflated once and reused: initMallView attaches it and
		// initMyFavorOrHouse detaches it.
		footer = getActivity().getLayoutInflater().inflate(R.layout.footer_load_more, null);
		
		spreadText=(TextView) viewHeader.findViewById(R.id.spread_num_text);
		questionText=(TextView) viewHeader.findViewById(R.id.question_num_text);
		
		initMallView();
		
		return view;
	}

	/**
	 * 初始化我的兑换
	 */
	private void initMallView() {		
		// Checking the count keeps the footer from being added twice when the user returns to the
		// viewed tab and this method runs again.
		if (mlistView.getFooterViewsCount() == 0) {
			mlistView.addFooterView(footer);
		}
		// The button stays disabled from the click until initMallRecord's success callback enables
		// it again, so no second page request starts while one is in flight.
		btnLoadMore = ((Button) footer.findViewById(R.id.btnLoadMore));
		btnLoadMore.setText("");
		btnLoadMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				btnLoadMore.setText("正在加载更多...");
				btnLoadMore.setEnabled(false);

				pageIndex++;
				initMallRecord();
			}
		});
		
		mDatas = new ArrayList<Map<String, Object>>();
		// A fresh list and adapter are made on every call, so switching back to the viewed tab
		// shows an empty list until initMallRecord fills it.
		commonAdapter = new CommonAdapter<Map<String, Object>>(getActivity(),mDatas, R.layout.item_uumall) {
			@Override
			public void convert(ViewHolder holder,final Map<String, Object> bean) {
				// Reads the keys that initMallRecord puts into each record map; createTime is
				// shown in the stock field.
				holder.setText(R.id.tvtitle, bean.get("title").toString())
						.setText(R.id.tvdesc,bean.get("description").toString())
						.setText(R.id.tv_stock, bean.get("createTime").toString());

				TextView tvjifen = ((TextView)holder.getView(R.id.tv_jinbi_icon));
				tvjifen.setVisibility(View.GONE);
				
				TextView tv_jinbi = ((TextView)holder.getView(R.id.tv_jinbi));
				tv_jinbi.setTextSize(16);
				// Status 1 shows as exchanged, 0 as not yet exchanged, -2 as expired, and any
				// other value as blank. initMallRecord also sets -2 itself when the closing time
				// has already passed.
				final int status = StringUtils.toInt(bean.get("status"));
				if(status == 1){
					tv_jinbi.setText("已换购");
				}
				else if(status == -2){
					tv_jinbi.setText("已过期");
				}
				else if(status == 0){
					tv_jinbi.setText("未换购");
				}
				else{
					tv_jinbi.setText("");
				}
				tv_jinbi.setTextColor(getResources().getColor(R.color.subtitle_color));
				
				// The photos value may hold several comma-separated entries, and only the first is
				// shown. For example, "a.jpg,b.jpg" becomes "a.jpg"; a value without a comma is
				// used whole.
				String photos = bean.get("photos").toString();
				if(!StringUtils.isEmpty(photos) && photos.contains(",")){
					photos = photos.substring(0,photos.indexOf(","));
				}
				holder.setImage(R.id.mImageView, photos);
				
				LinearLayout lltv = ((LinearLayout)holder.getView(R.id.tv_layout));
				
				lltv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						itemOnClickToView(bean);
					}
				});
				
				lltv.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// A record can be deleted only when it is already exchanged (1) or expired
						// (-2); any other status just shows a notice.
						if(status == 1 || status == -2){
							itemOnLongClick(bean);
						}else{
							Toast.makeText(getActivity(), "该换购码尚不能删除", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
			}
		};
		mlistView.setAdapter(commonAdapter);
	}
	
	/**
	 * Opens the detail screen with action "fromMy". A missing or non-numeric id or mallID throws
	 * during parsing, and the exception message is shown as a toast instead of opening the screen.
	 */
	private void itemOnClickToView(Map<String, Object> bean){
		  if(bean != null){
			  try {
					Intent intent=new Intent(getActivity(), UUMallDetailActivity.class);
					intent.setAction("fromMy");
					
					int recordId = Integer.parseInt(bean.get("id").toString());
					int mallId = Integer.parseInt(bean.get("mallID").toString());
					intent.putExtra("uid", mallId);//查询对应的商城信息列表，使用mallID进行查询
					intent.putExtra("rid", recordId);//查询对应的兑换记录列表，使用id进行查询
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "提示："+e.getMessage(), Toast.LENGTH_LONG).show();
				}
		  }
	}
	
	/**
	 * Asks for confirmation; only the dialog's click listener starts the delete.
	 */
	private void itemOnLongClick(final Map<String, Object> bean){
		BaseDialog.showDialog(getActivity(), "您确定删除该换购码吗？", null,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// String concatenation turns the stored Integer id into the text form deleteMall
				// sends as a request parameter.
				deleteMall("" + bean.get("id"));
			}
		});
	}
	
	/**
	 * GETs one page of exchange records using the current pageIndex and pageSize. The tag lets
	 * onStop cancel the request, and the callbacks adjust pageIndex, the footer button and mDatas.
	 */
	private void initMallRecord()
	{
		Map<String, String> params = new HashMap<String, String>() ;
		params.put("r", "mall/exchangerecord");
		params.put("page", String.valueOf(pageIndex));
		params.put("size", String.valueOf(pageSize));
		VolleyRequest.RequestGet(getActivity(), TAG_GETMALLRECORD , null, params, new VolleyInterface(getActivity()) {
			@Override
			public void onMySuccess(String result) {
				btnLoadMore.setEnabled(true);
				// An empty body rolls back a load-more page, so the next click asks for the same
				// page again.
				if(StringUtils.isEmpty(result))
				{
					if (pageIndex > 1) {
						--pageIndex;
					}
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject != null){
						// A response without a results array throws here and is handled by the
						// catch below.
						JSONArray jarr = jsonObject.getJSONArray("results");
						// A load of page 1 replaces the list, even an empty one; later pages append to it.
						if(pageIndex == 1){
							mDatas.clear();
						}
						if (jarr != null && jarr.length() > 0) {
							// pageSize is the page size sent in the request. A page shorter than
							// that is taken as the last one, so the button reads "all loaded".
							if(jarr.length() < pageSize){
								btnLoadMore.setText("已加载全部");
							}else{
								btnLoadMore.setText("加载更多");
							}
							
							// Flattens each record into one map, merging the nested mallLocal
							// object's fields with the record's own id, status, code, mallID and
							// createTime.
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject obj = jarr.getJSONObject(i);
								Map<String, Object> bean = new HashMap<String, Object>();
								bean.put("id", obj.getInt("id"));
								bean.put("status", obj.getInt("status"));
								// getJSONObject throws when mallLocal is absent, so such a record
								// ends this parse in the catch block.
								JSONObject mallLocal= obj.getJSONObject("mallLocal");
								if(mallLocal != null) {
									bean.put("title", StringUtils.toString(mallLocal.get("title")));
									bean.put("address", StringUtils.toString(mallLocal.get("address")));
									bean.put("stock", StringUtils.toString(mallLocal.get("stock")));
									bean.put("goldRMB", StringUtils.toString(mallLocal.get("goldRMB")));
									bean.put("description", StringUtils.toString(mallLocal.get("description")));
									bean.put("photos", StringUtils.toString(mallLocal.get("photos")));
									
									// The closing time is parsed as "yyyy-MM-dd HH:mm:ss". A time
									// even one millisecond before now gives a negative difference
									// and overrides the server status with -2.
									String closingTime = StringUtils.toString(mallLocal.get("closingTime"));
									if(!StringUtils.isEmpty(closingTime)){
										SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date closingT = formater.parse(closingTime);
								        Date now = new Date();
								        
								        if((closingT.getTime() - now.getTime()) < 0){
								        	bean.put("status", -2);//待兑换失效
								        }
									}
								}
								bean.put("code", StringUtils.toString(obj.get("code")));
								bean.put("mallID", StringUtils.toInt(obj.get("mallID")));
								bean.put("createTime", StringUtils.toString(obj.get("createTime")));
								
								mDatas.add(bean);
							}
							
						}else{
							// An empty later page means the previous page was the last, so
							// pageIndex steps back and the button reports that everything is
							// loaded.
							if (pageIndex > 1) {
								--pageIndex;
								btnLoadMore.setText("已加载全部");
							} else {
								btnLoadMore.setText("已加载全部");
							}
						}
					}
				} catch (Exception e) {
					--pageIndex;
					Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();;
				}finally{
					// Only a first-page load decides whether the footer button is shown: it is
					// hidden when the list is empty. The adapter is refreshed on every outcome,
					// including a cleared list.
					if (pageIndex == 1) {
						if(mDatas.size()==0){
							btnLoadMore.setVisibility(View.GONE);
						}else{
							btnLoadMore.setVisibility(View.VISIBLE);
						}
					}
					commonAdapter.dataChanged(mDatas);
				}
			};

			@Override
			public void onMyError(VolleyError volleyError) {
				// A failed load-more keeps pageIndex on the last page that loaded, so a retry asks
				// for the same page.
				if (pageIndex > 1) {
					--pageIndex;
				}
				String message = volleyError.getMessage();
				Toast.makeText(context, message != null ? message : "网络异常", Toast.LENGTH_LONG).show();
			};
		}); 
	}
	
	/**
	 * Shows one of the fixed label menus in place of the exchange records. The footer is removed
	 * because these menus do not page.
	 */
	private void initMyFavorOrHouse(String[] arr){
		mlistView.removeFooterView(footer);
		adapter = new MyAdapter(getActivity());
		adapter.setData(arr);
		mlistView.setAdapter(adapter);
		// The handler reads the checked tab when the click happens rather than when it is set, so
		// one listener serves both the favourite and the publish menu.
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					
					Intent intent = null;
					if(group.getCheckedRadioButtonId()==R.id.favourate){
						// position counts the header as 0, so position 1 maps to index 0. For
						// example, position 2 on the favourite tab gives favStrings[1].
						String title = adapter.getData()[position-1];
						intent = new Intent(getActivity(), MyListActivity.class);
						intent.setAction("MyFavor");
						intent.putExtra("title", title);
						intent.putExtra("type", "收藏");
					}else if(group.getCheckedRadioButtonId()==R.id.publish){
						String title = adapter.getData()[position-1];
						// Position 3 on the publish tab is its third label and opens the buy-house
						// list; positions 1 and 2 open MyListActivity with action "MyHouse".
						if(position == 3){
							intent = new Intent(getActivity(), BuyHouseListActivity.class);
						}else{
							intent = new Intent(getActivity(), MyListActivity.class);
							intent.setAction("MyHouse");
							intent.putExtra("title", title);
							intent.putExtra("type", "房产");
						}
					}
					startActivity(intent);
				} catch (Exception e) {
					Log.e("onItemClick", "error:"+e.getMessage());
				}
			}
		});
		AppUtils.setListViewHeight(mlistView);
	}
	
	@Override
	public void onResume() {
		// The badges are hidden first so old counts do not show while getUserInfo is still loading
		// the new ones.
		super.onResume();
		tv_msgcount.setVisibility(View.GONE);
		tv_tuijian.setVisibility(View.GONE);
		// The user counts as logged out when the login info is null, has an empty user id, or has
		// the id "0". The page switch is then posted to the view so it runs after resuming ends.
		info = UserInfoUtils.getLoginInfo(getActivity());
		
		//判断当前是否登录，如果没有登录，自动切换到主界面
		if (info == null || StringUtils.isEmpty(info.getUserID()) || info.getUserID().equals("0")) {
			// Posted: the page change commits fragment transactions, which the support library
			// refuses while it is resuming the fragments.
			getView().post(new Runnable() {
				@Override
				public void run() {
					mCallback.onMainButtonClicked();
				}
			});
			return;
		}
		// Passing true makes getUserInfo reset pageIndex to 1 and reload the records once the
		// profile request has finished.
		getUserInfo(true);
		
		// The version reward query runs on the first logged-in resume only.
		if(!isInit)
		{
			isInit = true;
			getVersionInfo();
		}
		
		loadUnlookCount();
		
		loadUnQuestionCount();
	}
	
	/**
	 * 主要是在这里设置头像和用户昵称
	 */
	public void initData(){
		// Public refresh that first draws the avatar and name from the saved login info, then
		// clears the records and starts the same network reloads as onResume. A blank name falls
		// back to the telephone number.
		info = UserInfoUtils.getLoginInfo(getActivity());
		
		//判断当前是否登录
		if (info == null || StringUtils.isEmpty(info.getUserID()) || info.getUserID().equals("0")) {
			return;
		}
		if (!StringUtils.isEmpty(info.getHeaderImg())) {
			imageLoader.displayImage(
					info.getHeaderImg(),
					mCircleImageView,
					new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.widget_dface)
							.showImageOnFail(R.drawable.widget_dface)
							.cacheInMemory(true).cacheOnDisc(true).build());
		} else {
			mCircleImageView.setImageResource(R.drawable.widget_dface);
		}

		tvName.setText(StringUtils.toString(info.getName()));
		if(StringUtils.isEmpty(info.getName())){
			tvName.setText(StringUtils.toString(info.getTelephone()));
		}
		
		mDatas.clear();
		getUserInfo(true);
		
		loadUnlookCount();
		
		loadUnQuestionCount();
	}
	
	private UserInfo info;
	/**
	 * Loads the profile in the background and, on success, updates the gold, the badges, the name
	 * and the avatar, saves the login info, and stores the results map in Constant.userInfo. It
	 * relies on the info field having been set by onResume or initData. When loadMall is true, the
	 * finally block starts the first page of records on every outcome.
	 */
	private void getUserInfo(final boolean loadMall) {
		if (!ExitApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.net_not_connected,
					Toast.LENGTH_LONG).show();
			return;
		}
		// onPreExecute and onPostExecute run on the UI thread, so the progress dialog and views
		// are touched there, while the request runs in doInBackground.
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "user/getmyinfo");// 设置接口参数名和参数值
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						// Prefixing "" turns a missing errorCode into the text "null", so only an
						// errorCode whose text is "0" counts as success.
						if ("0".equals(""+result.get("errorCode"))) {
							Map<String, Object> dataMap = (Map<String, Object>) result.get("results");
							// Kept app-wide as ShakeActivity and PrizeExchangeActivity do: the
							// nickname editor opened from UserEditActivity reads its username.
							Constant.userInfo = dataMap;
							tvCorn.setText(""+dataMap.get("gold"));
							info.setGold(""+dataMap.get("gold"));
							
							// Counts above 99 are capped: 150 shows "99+", 7 shows "7", and 0
							// hides the badge. The same rule is applied to refereesCount below.
							int messagecount = StringUtils.toInt(dataMap.get("messageCount"));
							if(messagecount != 0){
								if(messagecount > 99){
									tv_msgcount.setText("99+");
								}else{
									tv_msgcount.setText(""+messagecount);
								}
								tv_msgcount.setVisibility(View.VISIBLE);
							}
							else{
								tv_msgcount.setText("");
								tv_msgcount.setVisibility(View.GONE);
							}
							
							int refereesCount = StringUtils.toInt(dataMap.get("refereesCount"));
							if(refereesCount != 0){
								if(refereesCount > 99){
									tv_tuijian.setText("99+");
								}else{
									tv_tuijian.setText(""+refereesCount);
								}
								tv_tuijian.setVisibility(View.VISIBLE);
							}
							else{
								tv_tuijian.setText("");
								tv_tuijian.setVisibility(View.GONE);
							}
							
							// The server username replaces the cached name. When it is empty, the
							// label shows the telephone number instead.
							info.setName(StringUtils.toString(dataMap.get("username")));
							tvName.setText(StringUtils.toString(info.getName()));
							if(StringUtils.isEmpty(info.getName())){
								tvName.setText(StringUtils.toString(info.getTelephone()));
							}
							
							info.setHeaderImg(""+dataMap.get("avatar"));
							// Saving here lets initData draw the new name and avatar before its
							// own network call returns.
							UserInfoUtils.saveLoginInfo(getActivity(), info);
							if(!StringUtils.isEmpty(info.getHeaderImg())){
								imageLoader.displayImage(info.getHeaderImg(), mCircleImageView,
										new DisplayImageOptions.Builder()
												.showImageForEmptyUri(R.drawable.widget_dface)
												.showImageOnFail(R.drawable.widget_dface)
												.cacheInMemory(true).cacheOnDisc(true).build());
							}
							else
							{
								mCircleImageView.setImageResource(R.drawable.widget_dface);
							}
						} else {
							Toast.makeText(getActivity(), ""+result.get("errorStr"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "网络请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
					return;
				}finally{
					// The finally block also runs after the return in the catch, so the records
					// still reload after a failed profile parse when loadMall is true.
					if (info != null && !StringUtils.isEmpty(info.getUserID()) && loadMall) {
						pageIndex = 1;
						btnLoadMore.setText("拼命加载中...");
						initMallRecord();
					}
				}
			};
		};
		task.execute("");

	}
	
	/**
	 * The request codes used here (333, 334, 222, 221) are matched in onActivityResult to refresh
	 * the profile or hide a badge when the user returns.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.edit:
			intent = new Intent(getActivity(), UserEditActivity.class);
			startActivity(intent);
			break;
		case R.id.mCircleImageView:
				doUploadPhoto();
			break;
		case R.id.check://签到
			doChecking();
			break;
		case R.id.shake://摇一摇
			intent = new Intent(getActivity(), ShakeActivity.class);
			startActivityForResult(intent, 333);
			break;
		case R.id.spread://推广
			intent = new Intent(getActivity(), SpreadListActivity.class);
			
			startActivity(intent);
			break;
		case R.id.questionnaire://调查问卷
			intent = new Intent(getActivity(), AskListActivity.class);
			
			startActivityForResult(intent, 334);
			break;
		case R.id.corn:
			intent = new Intent(getActivity(), PrizeExchangeActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_message:
			intent = new Intent(getActivity(), MyMessageListActivity.class);
			startActivityForResult(intent, 222);
			break;
		case R.id.rl_recommend:
			intent = new Intent(getActivity(), MyRecommendUserActivity.class);
			startActivityForResult(intent, 221);
			break;
		case R.id.record:
			intent = new Intent(getActivity(), ScoreRecordActivity.class);
			
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/*
	 * 头像上传
	 * */
	private void doUploadPhoto() {
		// Choice 0 opens the gallery and choice 1 the camera, following the order of the
		// choose_picture array.
		DialogHelp.getSelectDialog(mActivity, "上传头像",
				getResources().getStringArray(R.array.choose_picture),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					handleSelectPicture();
				}else if (which == 1) {
					handleCameraPicture();
				}
			}
		}).show();
	}
	
	//取得的相册图片或者从相机拍摄之后处理的统一函数
	private void uploadImg()
	{
		// Runs after the crop returns. It builds a thumbnail of at most CROP_WIDTH by CROP_HEIGHT
		// from protraitPath and uploads only when a bitmap is available. The upload callback shows
		// the new image and then records the returned URL on the server.
		if (!StringUtils.isEmpty(protraitPath) && protraitFile.exists()) {
			protraitBitmap = ImageUtils.loadImgThumbnail(protraitPath, CROP_WIDTH, CROP_HEIGHT);
		} else {
			Toast.makeText(mActivity, "图像不存在，上传失败！", Toast.LENGTH_SHORT).show();
		}
		if (protraitBitmap != null) {
			upload.getQiniuToken(protraitFile, new QiniuUpload.CallBack() {

				@Override
				public void execute(String urlPreview) {

					/**
					 * urlPreview 图片的完整路径;
					 */
					hasUploadPath = urlPreview;
					//保存到服务器中
					mCircleImageView.setImageBitmap(protraitBitmap);
					updateMyPhotoInfo();
				}
			});
		}
	}
	
	/**
	 * 更新头像信息
	 */
	private void updateMyPhotoInfo() {
		// POSTs the uploaded URL as the avatar. Both callbacks stop the progress dialog; the saved
		// login info is not changed here.
		progressDialog.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "user/updateavatar");
		params.put("avatar", hasUploadPath);
		VolleyRequest.RequestPost(mActivity, "updateMyPhotoInfo", null, params, new VolleyInterface(mActivity) {
					@Override
					public void onMySuccess(String result) {
						progressDialog.stopProgressDialog();
						Toast.makeText(mActivity, "头像修改成功！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						progressDialog.stopProgressDialog();
						String message = volleyError.getMessage();
						Toast.makeText(mActivity, message != null ? message : "网络异常", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	/**
	 * The gallery request uses ACTION_GET_CONTENT before KitKat and ACTION_PICK on the media store
	 * from KitKat on. Both report back under request code 2.
	 */
	private void handleSelectPicture() {
		//打开相册的方式
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			// 根据版本号不同使用不同的Action
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
		}
	}

	private void handleCameraPicture() {
		//从拍照的方式获取图片
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		// The name uses the "yyyyMMddHHmmss" pattern, so it is 14 digits plus ".jpg". The camera
		// writes to that file at the storage root and reports back under request code 1.
		mcamerafilename = format.format(date)+".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(), mcamerafilename)));
		startActivityForResult(intent, 1);
	}

	//调整大小
	private void startActionCrop(Uri data) {
		// Asks the system crop activity for a square 1:1 image scaled to 200 by 200 and written to
		// the file from getUploadTempFile. It returns under request code 0.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		// getUploadTempFile also records protraitPath and protraitFile as a side effect, and these
		// are what uploadImg reads later. It returns null when storage is not mounted.
		intent.putExtra("output", getUploadTempFile(data));
		//crop裁剪用来发送发送裁剪的命令的
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_WIDTH);// 输出图片大小
		intent.putExtra("outputY", CROP_HEIGHT);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, 0);
	}
	
	//生成裁剪后头像的保存路径
	private Uri getUploadTempFile(Uri uri) {
		// Creates the portrait folder when needed and returns a file Uri for the cropped image.
		String imgname = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File savedir = new File(FILE_SAVEPATH);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}
		} else {
			Toast.makeText(mActivity, "无法保存上传的头像，请检查SD卡是否挂载！", Toast.LENGTH_SHORT).show();
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String timestamp = format.format(date);
		// The source path is first resolved by the non-standard-Uri helper, and if that comes back
		// empty, by the media-store lookup.
		String thePath = ImageUtils.getAbsolutePathFromNoStandardUri(uri);
		if (StringUtils.isEmpty(thePath)) {
			thePath = ImageUtils.getAbsoluteImagePath(mActivity, uri);
		}
		// The extension follows the source image and defaults to "jpg". A ".png" source, for
		// example, gives "uulinyi_crop_" + timestamp + ".png".
		String ext = FileUtil.getFileFormat(thePath);
		ext = StringUtils.isEmpty(ext) ? "jpg" : ext;
		imgname = "uulinyi_crop_" + timestamp + "." + ext;

		// 照片命名
		String cropFileName = imgname;
		// 裁剪头像的绝对路径
		protraitPath = FILE_SAVEPATH + cropFileName;
		// Storing the path and file in fields is what links this method to uploadImg after the
		// crop activity returns.
		protraitFile = new File(protraitPath);

		cropUri = Uri.fromFile(protraitFile);
		return this.cropUri;
	}
	
	/**
	 * Sends the sign-in request. On success it shows a dialog with the gold earned; on failure it
	 * shows the server's errorStr, or a default text when that is empty.
	 */
	private void doChecking(){
		
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "user/signin");// 设置接口参数名和参数值
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(""+result.get("errorCode"))) {
							Map<String, Object> dataMap = (Map<String, Object>) result.get("results");
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							View view = getActivity().getLayoutInflater().inflate(R.layout.signin_notice, null);
							builder.setView(view);
							final AlertDialog dialog = builder.create();
							TextView tvScore = (TextView) view.findViewById(R.id.notice);
							tvScore.setText("您已签到成功获得" + dataMap.get("scoreChange") +"金币");
							Button button = (Button) view.findViewById(R.id.sure);
							button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Refreshes the gold with false, so the exchange record list
									// is left as it is.
									getUserInfo(false);
									dialog.dismiss();
								}
							});
							dialog.show();
						} else {
							String errorStr = StringUtils.toString(result.get("errorStr"));
							if(StringUtils.isEmpty(errorStr)){
								errorStr = "不可重复签到";
							}
							Toast.makeText(getActivity(), errorStr,
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute("");
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.viewed:
			// Returning to the viewed tab starts again from page 1. initMallView rebuilds the
			// footer and adapter before initMallRecord fills them.
			pageIndex = 1;
			initMallView();
			initMallRecord();	
			break;
		case R.id.favourate:
			initMyFavorOrHouse(favStrings);
			break;
		case R.id.publish:
			initMyFavorOrHouse(publishStrings);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles only RESULT_OK, so a cancelled camera, gallery or crop does nothing. Codes 1 and 2
	 * lead to the crop, 0 leads to the upload, 222 and 221 hide badges, and 333 and 334 refresh
	 * the profile without reloading the records.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK)
		{
			switch (requestCode) {
				//相机
			case 1:
				// Rebuilds the photo path from mcamerafilename, which was set when the camera was
				// launched.
				try 
				{
					//拍摄的照片保存到
					File temp = new File(
							Environment.getExternalStorageDirectory() + "/"+ mcamerafilename);
					//调整大小
					startActionCrop(Uri.fromFile(temp));
				} catch (Exception e) {
					
				}
				break;
				//相册
			case 2:
				
				// Both SDK branches pass the picked Uri straight to the crop.
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						startActionCrop(data.getData());
					}else {
						//从4.4之后的获取图片的统一方法改变
						startActionCrop(data.getData());
					}
				} catch (Exception e) {
					
				}
				break;
			// The crop has written its result to protraitPath, so the upload can start.
			case 0:
				uploadImg();
				break;
			case 222:
				tv_msgcount.setVisibility(View.GONE);
				break;
			case 221:
				tv_tuijian.setVisibility(View.GONE);
				break;
			case 333:
				getUserInfo(false);
				break;
			case 334:
				getUserInfo(false);
				break;
			default:
				break;
			}
			
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// cancel(true) interrupts the background thread of the latest task only; tasks started
		// earlier keep running.
		if(task!=null&&task.getStatus()!=AsyncTask.Status.FINISHED)
		{
			task.cancel(true);
		}
		
		// Only the exchange record requests are cancelled. The avatar update request uses another
		// tag and is left running.
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_GETMALLRECORD);
	}
	
	/**
	 * Queries a version reward and shows it in a dialog only when rewardInfo is present and
	 * non-empty.
	 */
	public void getVersionInfo() {
		if (!ExitApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.net_not_connected,
					Toast.LENGTH_LONG).show();
			return;
		}
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "setting/updateversionreward");// 设置接口参数名和参数值
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(""+result.get("errorCode"))) {
							Map<String, Object> dataMap = (Map<String, Object>) result.get("results");
							if(dataMap.get("rewardInfo") != null && dataMap.get("rewardInfo").toString().length() > 0){
								BaseDialog.showDialog(getActivity(), ""+dataMap.get("rewardInfo"), null);
							}
						} else {
							Toast.makeText(getActivity(), ""+result.get("errorStr"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "网络请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute("");
	}
	
	/**
	 * Deletes one exchange record by id.
	 */
	private void deleteMall(final String recordId) {
		if (!ExitApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.net_not_connected,
					Toast.LENGTH_LONG).show();
			return;
		}
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mall/deletereceivelog");// 设置接口参数名和参数值
				// The record id is sent as text, as produced by itemOnLongClick.
				map.put("id", recordId);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(""+result.get("errorCode"))) {
							// After a delete, page 1 is loaded again, and because initMallRecord
							// clears the list on page 1, the list is replaced rather than appended
							// to.
							pageIndex = 1;
							initMallRecord();
						} else {
							Toast.makeText(getActivity(), ""+result.get("errorStr"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "网络请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute("");
	}
	
	/**
	 * Fetches the unread count for the spread shortcut and shows it on the header badge.
	 */
	private void loadUnlookCount() {
		if (!ExitApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.net_not_connected,
					Toast.LENGTH_LONG).show();
			return;
		}
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mission/getmissionunlookcount");// 设置接口参数名和参数值
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(""+result.get("errorCode"))) {
							// The count is read from extraInfo, not from results as in the other
							// requests. A count of 0 or less hides the badge.
							Map<String, Object> extraInfo = (Map<String, Object>) result.get("extraInfo");
							if(Integer.parseInt("" + extraInfo.get("count")) > 0)
							{
								spreadText.setText(""+extraInfo.get("count"));
								spreadText.setVisibility(View.VISIBLE);
							}
							else
							{
								spreadText.setVisibility(View.GONE);
							}
							
						} else {
							Toast.makeText(getActivity(), ""+result.get("errorStr"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "网络请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute("");
	}

	/**
	 * Fetches the unread questionnaire count and shows it on the header badge.
	 */
	private void loadUnQuestionCount() {
		if (!ExitApplication.getInstance().isNetworkConnected()) {
			Toast.makeText(getActivity(), R.string.net_not_connected,
					Toast.LENGTH_LONG).show();
			return;
		}
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.startProgressDialog();
			};

			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "ask/getaskunlookcount");// 设置接口参数名和参数值
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@SuppressWarnings("unchecked")
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				progressDialog.stopProgressDialog();
				
				try {
					if (result == null) {
						Toast.makeText(getActivity(), "网络异常",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(""+result.get("errorCode"))) {
							// As in loadUnlookCount, the count comes from extraInfo, and a value
							// of 0 or less hides the badge.
							Map<String, Object> extraInfo = (Map<String, Object>) result.get("extraInfo");
							if(Integer.parseInt("" + extraInfo.get("count")) > 0)
							{
								questionText.setText(""+extraInfo.get("count"));
								questionText.setVisibility(View.VISIBLE);
							}
							else
							{
								questionText.setVisibility(View.GONE);
							}
							
						} else {
							Toast.makeText(getActivity(), ""+result.get("errorStr"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "网络请求失败，请重新尝试！",
							Toast.LENGTH_SHORT).show();
				}
			};
		};
		task.execute("");
	}
}
