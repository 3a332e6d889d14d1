/*
 * Shows a paged, pull-to-refresh list of lottery records and lets the user share a text, image and
 * link through a bottom grid dialog. Pulling down reloads page 1 through initData(false), and
 * pulling up asks for the next page through initData(true). The shared page field moves forward
 * only when that request succeeds. Sharing first fetches the title, text and image from the
 * server, then builds the dialog; its item clicks post through mController and report back through
 * mShareListener. onActivityResult passes platform sign-in results back to the share service.
 */
package com.app.ui.lottery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.PrizeRecordAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.bean.Icons;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PrizeRecordActivity extends BaseActivity implements View.OnClickListener ,PullToRefreshBase.OnRefreshListener<ListView>{

	private ImageButton btnBack;
	private PullToRefreshListView listView;
	private PrizeRecordAdapter adapter;
	private ImageButton btnShare;
	private CustomProgressDialog dg;
	/**
	 * Share service looked up by its descriptor string; it holds the platform list, the share
	 * image and the SSO handlers used by addCustomPlatforms and onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Turns the outcome of postShare into a toast: status code 200 counts as success, and any
	 * other code is shown in the failure text.
	 */
	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		
		@Override
		public void onStart() {

		}

		
		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			if (stCode == 200) {
				Toast.makeText(PrizeRecordActivity.this, "分享成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						PrizeRecordActivity.this,
						"分享失败 : error code : " + stCode,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Image path from the latest share-text response; it is written in addCustomPlatforms and read
	 * again when a grid item posts the share.
	 */
	private String photo;
	private DialogPlusBuilder dialogPlusBuilder;
	private DialogPlus mdialog;
	/**
	 * Header field of the share dialog, prefilled with the title and the share link; whatever text
	 * it holds when an item is tapped becomes the posted text.
	 */
	private EditText txtContent;
	/**
	 * Logged-in user, read in onCreate; its user ID goes into both the share-text request and the
	 * share link.
	 */
	private UserInfo info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prize_record);
		dg=new CustomProgressDialog(this);
		initView();
		// The first load runs before info is read, because the list request does not use the user.
		initData(false);
		info=UserInfoUtils.getLoginInfo(this);
		configPlatforms(this, mController);
	}
	private void initView() {
		btnBack=(ImageButton)findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		btnShare=(ImageButton)findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		listView=(PullToRefreshListView)findViewById(R.id.listView);
		// BOTH turns on pull-down at the header and pull-up at the footer; onRefresh tells them
		// apart with isHeaderShown.
		listView.setMode(PullToRefreshBase.Mode.BOTH);				
		listView.setOnRefreshListener(this);
		adapter=new PrizeRecordAdapter(this);
		listView.setAdapter(adapter);
		
	}

	/**
	 * Uses the given path as the share image, or the launcher icon when the path is empty.
	 */
	private UMImage getShareImg(String photo) {
		UMImage img=null;
		if (!StringUtils.isEmpty(photo)) {
			img=new UMImage(this, photo);
			} else {
				img=new UMImage(this, R.drawable.ic_launcher);
		}
		return img;
	}
	/**
	 * Holds only the most recently started list request; each initData call replaces it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	private void initData(final boolean more) {
		// Worked example: after two pages have loaded, page is 2, so a footer pull requests p=3.
		// page becomes 3 only if that response has errorCode "0". A null or failed response leaves
		// page at 2, so the next pull asks for page 3 again.
		int p=(more?page+1:1);
		task=new AsyncTask<String, String, Map<String,Object>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The blocking progress dialog appears only for a reload; paging relies on the
				// list's own refresh indicator.
				if(!more){
					dg.startProgressDialog();
				}
			}
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
				
				Map<String,Object> map=new HashMap<String, Object>();
				map.put("r", "yyygift/lotteryrecord");
				// Asks the server for 10 records per page.
				map.put("size", "10");
				map.put("page", p);
				list.add(map);
				Map<String, Object> result=JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// stopProgressDialog is also called after paging loads, where the dialog was never
				// started.
				dg.stopProgressDialog();
				if(result==null){
						showToast("网络异常");
				}else{
					// errorCode is compared as text, so a numeric 0 and the string "0" both count
					// as success.
					if("0".equals(""+result.get("errorCode"))){
						List<Map<String,Object>> dataList=(List<Map<String, Object>>) result.get("results");
						if (more) {
							adapter.addData(dataList);
							page=p;
						}else{
							// A reload replaces the adapter contents and resets page to 1; a page
							// load appends to them instead.
							adapter.setData(dataList);
							page=1;
						}
					}else{
						showToast(""+result.get("errorStr"));
					}
				}
				// The pull indicator is released after a success, a server error and a null result
				// alike.
				listView.onRefreshComplete();
			}
		};
		task.execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.btn_share:
			// Starts the share flow: fetch the share text first, then open the dialog.
			addCustomPlatforms();			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends a GET with type 6 and the user ID for the share settings. On success it reads title,
	 * shareText and photosLocal from results, sets the share platforms and image, and opens a
	 * four-column grid dialog. An empty response shows the network toast. A parse failure, such as
	 * a missing results object, shows the retry toast instead.
	 */
	private void addCustomPlatforms() {
		//获取分享的文字内容
		dg.startProgressDialog();
		Map<String,String> params=new HashMap<String,String>();
		params.put("r", "setting/getsharetext");
		params.put("type", "6");
		params.put("id", info.getUserID());
		VolleyRequest.RequestGet(this, "GET_SHARE_TEXT", null, params, new VolleyInterface(this) {
			
			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if(StringUtils.isEmpty(result)){
					Toast.makeText(context,"网络异常", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jsonObject=new JSONObject(result);
						if (jsonObject!=null) {
							JSONObject obj=jsonObject.getJSONObject("results");
							String title=StringUtils.toString(obj.get("title"));
							String content=StringUtils.toString(obj.get("shareText"));
							// Kept in a field so that the click listener, which runs later, posts
							// the same image.
							photo=StringUtils.toString(obj.get("photosLocal"));
										
							//添加到分享平台
							mController.getConfig()
							.setPlatforms(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,
									SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,
									SHARE_MEDIA.SINA,
									SHARE_MEDIA.TENCENT);
								
							//注册分享图
							mController.setShareMedia(new UMImage(context, photo));
								
							//设置构造对话框的数据源适配器
							Holder holder=new GridHolder(4);
							// Each grid cell shows one Icons entry's image and title, in the order
							// of listShared.
							CommonAdapter<Icons> sharedAdapter=new CommonAdapter<Icons>(context, listShared, R.layout.item_grid) {
								
								@Override
								public void convert(ViewHolder holder, Icons icons) {
									holder.setImageRes(R.id.image_view, icons.getRes())
									.setText(R.id.text_view, icons.getTitle());
								}
							};
										
							//自定义header布局
							View viewHeader=LayoutInflater.from(context).inflate(R.layout.cust_share, null);
							txtContent=(EditText)viewHeader.findViewById(R.id.txt_sharedContent);
							// The same link is built again in the click listener, so both copies
							// must change together.
							txtContent.setText(title+" "+"http://share-host.example/share.php?type=6&id="+info.getUserID());
								
							dialogPlusBuilder=DialogPlus.newDialog(context);
							mdialog=dialogPlusBuilder
							.setContentHolder(holder)
							.setHeader(viewHeader)
							.setCancelable(true)
							.setGravity(Gravity.BOTTOM)
							.setAdapter(sharedAdapter)
							.setOnItemClickListener(new OnItemClickListener() {
							
								@Override
								public void onItemClick(DialogPlus dialog, Object item, View view,
										int position) {
									// position indexes listShared, the same list the grid renders,
									// so the tapped cell decides the platform.
									Icons ic=listShared.get(position);
									SHARE_MEDIA share_media=ic.getShare_media();
									// Passes the header text, possibly edited by the user,
									// together with the server's share text, the image and the
									// link, before posting to the chosen platform.
									setShareContent(PrizeRecordActivity.this, mController, ""+txtContent.getText(), content, photo,"http://share-host.example/share.php?type=6&id="+info.getUserID());
									mController.postShare(context,share_media, mShareListener);
									}
								})
							.setOnCancelListener(new OnCancelListener() {
										
								@Override
								public void onCancel(DialogPlus dialog) {
									// Cancelling by touch outside and pressing back, handled next,
									// both just dismiss the dialog.
									dialog.dismiss();
								}
							})
							.setOnBackPressListener(new OnBackPressListener() {

								@Override
								public void onBackPressed(DialogPlus dialogPlus) {
									dialogPlus.dismiss();
								}
							})
							.setContentHeight(LayoutParams.WRAP_CONTENT)
							.create();
							mdialog.show();
						}
					} catch (Exception e) {
						Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onMyError(VolleyError volleyError) {
				dg.stopProgressDialog();
				Toast.makeText(context, ""+volleyError.getMessage(),
						Toast.LENGTH_LONG).show();
				}				
			});
	}
	/**
	 * Passes results from platform sign-in screens to the matching SSO handler; a request code
	 * with no handler goes only to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Last page that loaded successfully; it is 1 after a reload and 0 before the first load
	 * finishes.
	 */
	int page;

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A visible header means the user pulled down, so the list reloads; otherwise the footer
		// was pulled and the next page is appended.
		if (refreshView.isHeaderShown()) {
			initData(false);
		} else {
			initData(true);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
}
