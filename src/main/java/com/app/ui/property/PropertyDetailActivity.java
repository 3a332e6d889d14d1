/*
 * Shows one property news item chosen by the "id" intent extra, together with its praise counter
 * and paged comment list. initData runs an AsyncTask that fills the header texts, builds a WebView
 * from either inline HTML or a content URL, and seeds mDatas, the list that mAdapter renders.
 * Praise, reply, delete and share go through tagged Volley requests, and their callbacks update
 * the counters and the list in place. pageIndex and isfirstClick hold the paging state, and
 * curcommentid and currAcceptedId hold the reply target, which doReply reads to choose between a
 * top-level comment and a reply. onDestroy cancels the tagged requests.
 */
package com.app.ui.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.bean.Icons;
import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.ui.comment.SecondCommentListActivity;
import com.app.utils.AppUtils;
import com.app.utils.DialogHelp;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.utils.UIHelper;
import com.app.utils.UserInfoUtils;
import com.app.view.CustomProgressDialog;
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
import com.umeng.socialize.sso.UMSsoHandler;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 房产详情
 */
@SuppressLint("SetJavaScriptEnabled")
public class PropertyDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used as a request-cancel tag in onDestroy and as the prefix of the praise, reply and delete
	 * tags below.
	 */
	private static final String TAG = "PropertyDetailActivity";
	/**
	 * Tag of the share-text request, which sends type "5" along with the item id.
	 */
	private static final String TAG_TEXT5 = "GET_SHARE_TEXT5";
	private Context context;
	private CustomProgressDialog dg;
	/**
	 * Holds the most recently started AsyncTask; initData and loadMoreCommentList both overwrite
	 * it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	private ImageButton backButton, btnShare;
	private String id;
	private TextView titleText, timeText, sourceText, tv_watch_count,
			tv_zancount, tv_replycount;
	private LinearLayout layout, ll_web,ll_txt_comment;
	LayoutInflater inflater;
	private EditText  txt_reply;
	private Button btnReply;
	private ListView mlistView;
	private View viewMore;
	private RelativeLayout rl_comment_m;
	private ScrollView mScrollView;
	private Button btn_seemore;
	/**
	 * One-based comment page; the "see more" handler and loadMoreCommentList move it, and doReply
	 * resets it to 1 after posting.
	 */
	private int pageIndex = 1;
	/**
	 * The list that mAdapter shows; it is changed in place so the adapter always sees the current
	 * rows.
	 */
	private List<Map<String, Object>> mDatas = new ArrayList<>();
	private CommonAdapter<Map<String, Object>> mAdapter;
	private TextView tvanimationmain;
	private Animation animation;
	/**
	 * Refreshed in onResume so a login made on another screen counts on return; a null value, an
	 * empty userID or a userID of "0" is treated as not logged in.
	 */
	private UserInfo info;

	private static final String TAG_PRASE = TAG + "doZan";
	private static final String TAG_REPLY =  TAG + "doReply";
	private static final String TAG_DELETE =  TAG + "_DELETE";
	/**
	 * Target of the next reply; 0 together with currAcceptedId == 0 makes doReply post a top-level
	 * comment on the item.
	 */
	private int curcommentid = 0;
	/**
	 * User id of the comment author being answered; doReply uses the reply endpoint only when this
	 * is nonzero.
	 */
	private int currAcceptedId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.property_detail);
		context = this;
		dg = new CustomProgressDialog(this);
		animation = AnimationUtils.loadAnimation(this,
				R.anim.applaud_animation);
		// Without an id there is nothing to load, so finishCurrActivity is called.
		id = getIntent().getStringExtra("id");
		if (id == null) {
			finishCurrActivity(this);
		}
		initView();
		initData();
		// mController is already set by its field initializer when this runs, so the platforms are
		// configured on that same share service.
		configPlatforms(this, mController);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, not only at creation.
		info = UserInfoUtils.getLoginInfo(this);
	}

	private void initView() {
		inflater = LayoutInflater.from(context);
		rl_comment_m = (RelativeLayout) findViewById(R.id.rl_comment_m);
		tvanimationmain = (TextView) findViewById(R.id.tvanimationmain);
		mScrollView = (ScrollView) findViewById(R.id.mScrollView);
		backButton = (ImageButton) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		btnShare = (ImageButton) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		layout = (LinearLayout) findViewById(R.id.top);
		titleText = (TextView) findViewById(R.id.title_name);
		timeText = (TextView) findViewById(R.id.time_text);
		sourceText = (TextView) findViewById(R.id.source_text);
		ll_web = (LinearLayout) findViewById(R.id.ll_web);
		tv_watch_count = (TextView) findViewById(R.id.tv_watch_count);
		tv_zancount = (TextView) findViewById(R.id.tv_zancount);
		tv_zancount.setOnClickListener(this);
		tv_replycount = (TextView) findViewById(R.id.tv_replycount);
		tv_replycount.setOnClickListener(this);
		ll_txt_comment = (LinearLayout) findViewById(R.id.ll_txt_comment);
		txt_reply = (EditText) findViewById(R.id.txt_reply);
		btnReply = (Button) findViewById(R.id.btnReply);
		btnReply.setOnClickListener(this);

		mlistView = (ListView) findViewById(R.id.mlistView);
		// The footer with the "see more" button is added before any adapter is set, which ListView
		// requires on older Android versions.
		viewMore = inflater.inflate(R.layout.item_footer_list_loadmore, null);
		btn_seemore = (Button) viewMore.findViewById(R.id.btn_seemore);
		btn_seemore.setOnClickListener(this);
		mlistView.addFooterView(viewMore);

		mAdapter = new CommonAdapter<Map<String, Object>>(this, mDatas,
				R.layout.item_pinglun) {
			@Override
			public void convert(ViewHolder holder, final Map<String, Object> bean) {
				// Each comment map is expected to carry a userLocal map plus content,
				// lastReplyTime, praiseCount, replyCount, userID, isPraise and id.
				Map<String, Object> user = (Map<String, Object>) bean
						.get("userLocal");
				final String userName = StringUtils.toString(user.get("username"));
				holder.setText(R.id.tvTitle, userName);
				holder.setText(R.id.tvDesc, bean.get("content").toString())
						.setText(R.id.tvDate,
								bean.get("lastReplyTime").toString())
						.setText(R.id.tv_zancount,
								bean.get("praiseCount").toString())
						.setText(R.id.tv_pingluncount,
								bean.get("replyCount").toString());

				final int ruserId =  StringUtils.toInt(bean.get("userID"));
				String photos = StringUtils.toString(user.get("avatar"));
				// The avatar field can list several URLs; only the first one is shown, so
				// "a.jpg,b.jpg" loads "a.jpg".
				if (!StringUtils.isEmpty(photos)) {
					if (photos.contains(",")) {
						photos = photos.substring(0, photos.indexOf(","));
					}
					holder.setImage(R.id.mHeaderImg, photos);
				}

				final TextView tvanimation = holder.getView(R.id.animation);
				final TextView mtv_zancount = holder.getView(R.id.tv_zancount);
				TextView mtv_tv_pingluncount = holder
						.getView(R.id.tv_pingluncount);
				// isPraise must be present as a Boolean, because the cast unboxes it directly.
				boolean isPraise = (boolean) bean.get("isPraise");
				if (isPraise) {
					UIHelper.setZan(mtv_zancount, true, context);
				} else {
					UIHelper.setZan(mtv_zancount, false, context);
				}
				final int commentId = StringUtils.toInt(bean.get("id"));
				// Praise on a comment needs a login; passing 2 makes doZan take the comment-praise
				// branch, and the row's own count and animation views are updated.
				mtv_zancount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (info == null
								|| StringUtils.isEmpty(info.getUserID())
								|| info.getUserID().equals("0")) {
							Toast.makeText(PropertyDetailActivity.this,
									"您尚未登录！", Toast.LENGTH_LONG).show();
						} else {
							doZan(2, commentId, mtv_zancount, tvanimation);
						}
					}
				});
				mtv_tv_pingluncount.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (info == null
								|| StringUtils.isEmpty(info.getUserID())
								|| info.getUserID().equals("0")) {
							Toast.makeText(PropertyDetailActivity.this,
									"您尚未登录！", Toast.LENGTH_LONG).show();
							return;
						}
						// The comment id and its author go into fields, so whatever is sent next
						// through doReply becomes a reply to this comment.
						curcommentid = commentId;
						// 显示输入框
						if (ll_txt_comment.getVisibility() == View.GONE) {
							ll_txt_comment.setVisibility(View.VISIBLE);
						} else {
							ll_txt_comment.setVisibility(View.GONE);
						}
						txt_reply.setFocusable(true);
						txt_reply.setFocusableInTouchMode(true);
						txt_reply.requestFocus();
						txt_reply.requestFocusFromTouch();

						// 输入法监听
						currAcceptedId = ruserId;
						txt_reply.setHint("回复" + userName);
						// The listener is replaced on each tap; doReply reads curcommentid and
						// currAcceptedId at send time, not when the listener was set.
						txt_reply
								.setOnEditorActionListener(new TextView.OnEditorActionListener() {
									@Override
									public boolean onEditorAction(TextView v,
                                                                  int actionId, KeyEvent event) {
										// 发送键或回车键提交回复
										if (actionId == EditorInfo.IME_ACTION_SEND
												|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
											doReply();
											return true;
										}
										return false;
									}
								});
					}
				});

				List<Map<String, Object>> subList = (List<Map<String, Object>>) bean
						.get("sonTwo");
				// The nested list is filled and shown only when the comment has sub-replies, and its
				// height is then fixed so it shows in full inside the row. Otherwise it is hidden,
				// so a recycled row does not show another comment's replies.
				if (subList != null && subList.size() > 0) {
					ListView subListView = holder.getView(R.id.subListView);
					subListView.setVisibility(View.VISIBLE);
					subListView.setAdapter(new CommonAdapter<Map<String, Object>>(
							PropertyDetailActivity.this, subList,
							R.layout.item_more_info) {
						@Override
						public void convert(ViewHolder holder,
								Map<String, Object> subItem) {
							// Stays empty when the reply has no user map; otherwise it gets a
							// full-width colon appended, such as "Tom：".
							String subusername = "";
							Map<String, Object> subUserLocal = (Map<String, Object>) subItem
									.get("userLocal");
							if (subUserLocal != null) {
								subusername = StringUtils.toString(subUserLocal
										.get("username"));
								if (!StringUtils.isEmpty(subusername)) {
									subusername += "：";
								}
							}
							holder.setText(R.id.tv_more_name, subusername).setText(
									R.id.tv_more_content,
									StringUtils.toString(subItem.get("content")));
						}
					});

					AppUtils.setListViewHeight(subListView);
				} else {
					holder.getView(R.id.subListView).setVisibility(View.GONE);
				}
			}

		};
		// Opens the second-level list only for comments that have sub-replies, passing the author
		// id as acceptedId and the comment id.
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				List<Map<String, Object>> subList = (List<Map<String, Object>>) mDatas
						.get(position).get("sonTwo");
				if (subList != null && subList.size() > 0) {
					Map<String, Object> bean = mDatas.get(position);
					Intent intent = new Intent(context,
							SecondCommentListActivity.class);
					intent.setAction("Property");
					intent.putExtra("acceptedId", StringUtils.toInt(bean.get("userID")));
					intent.putExtra("commentId", StringUtils.toInt(bean.get("id")));
					startActivity(intent);
				}
			}
		});
		// Offers deletion only when the logged-in user wrote the long-pressed comment; returning
		// true consumes the long press, so no item click follows.
		mlistView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						final int mcommentid =StringUtils.toInt(mDatas.get(position).get("id")); 			
						String ruserId = StringUtils.toString(mDatas.get(position).get("userID"));

						if (info != null && !StringUtils.isEmpty(info.getUserID())
								&& !info.getUserID().equals("0")) {
							if (info.getUserID().equals(ruserId)) {
								DialogHelp
										.getConfirmDialog(
												PropertyDetailActivity.this,
												"确定要删除吗？",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dg.startProgressDialog();		
														Map<String, String> params = new HashMap<String, String>();
														params.put("r",
																"news/deletecommentwithid");
														params.put("ids", ""
																+ mcommentid);
														VolleyRequest
																.RequestPost(
																		PropertyDetailActivity.this,
																		TAG_DELETE,
																		null,
																		params,
																		new VolleyInterface(
																				PropertyDetailActivity.this) {
																			@Override
																			public void onMySuccess(
																					String result) {
																				dg.stopProgressDialog();
																				if (StringUtils
																						.isEmpty(result)) {
																					Toast.makeText(
																							context,
																							"网络异常",
																							Toast.LENGTH_SHORT)
																							.show();
																				} else {
																					try {
																						JSONObject jsonObject = new JSONObject(result);
																						if (jsonObject != null) {
																							// The row is removed by the position captured at
																							// long-press time, and the reply count shown drops
																							// by one but not below 0, so "3" becomes "2" and "0"
																							// stays "0".
																							mDatas.remove(position);
																							mAdapter.dataChanged(mDatas);
																							int c = StringUtils.toInt(tv_replycount.getText().toString());
																							if(c>0){
																								c--;
																								tv_replycount.setText(""+c);
																							} 
																							DialogHelp.getMessageDialog(context, "删除成功",new DialogInterface.OnClickListener() {
																											@Override
																											public void onClick(
																													DialogInterface dialog,
																													int which) {
																											}
																										}).show();
																						}
																					} catch (Exception e) {
																						Toast.makeText(
																								context,
																								"请求失败，请重新尝试！",
																								Toast.LENGTH_SHORT)
																								.show();
																					}
																				}
																			}

																			@Override
																			public void onMyError(
																					VolleyError error) {
																				dg.stopProgressDialog();
																				Toast.makeText(
																						PropertyDetailActivity.this,
																						error.getMessage()
																								.toString(),
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		});
													}
												}).create().show();
							}
						}
						return true;
					}
				});
		// The list is sized to all its rows plus the footer, so it can sit fully expanded inside
		// mScrollView.
		AppUtils.setListViewHeight(mlistView, viewMore);
	}

	// 初始化webView
	private void initWebView(String body, String url) {
		// A fresh WebView replaces whatever ll_web held before, so each call shows only one page.
		WebView webView = new WebView(this);
		ll_web.removeAllViews();
		ll_web.addView(webView);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String murl = url;
				String prex = "http://";
				String prex2 = "https://";
				if (StringUtils.isEmpty(murl) || murl.contains(prex)
						|| murl.contains(prex2)) {

				}
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		// TEXT_AUTOSIZING exists only from KitKat (API 19) on; older versions fall back to NORMAL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else {
			webView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.NORMAL);
		}
		// Inline HTML wins when the body is non-empty and is wrapped by UIHelper.getHtmlData
		// first; otherwise the url is loaded.
		if (!StringUtils.isEmpty(body)) {
			webView.loadData(UIHelper.getHtmlData(body), "text/html; charset=utf-8", "utf-8");
		} else {
			webView.loadUrl(url);
		}
	}

	private void initData() {
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... strings) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "news/getonenewsdetail");
				map.put("id", id);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressLint("NewApi")
			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				try {
					if (result == null) {
						showToast("网络异常");
					} else {
						// Success is an errorCode of "0"; concatenating with "" turns an Integer
						// or a String into text and a missing value into "null", which counts as
						// failure.
						if ("0".equals("" + result.get("errorCode"))) {
							// 成功
							Map<String, Object> dataMap = (Map<String, Object>) result
									.get("results");
							if (pageIndex == 1) {
								titleText.setText(dataMap.get("title") + "");
								timeText.setText(dataMap.get("createTime") + "");
								sourceText.setText(dataMap.get("source") + "");
							}
							// 如果contentUrl有值，把contentUrl的链接赋值给WebView
							String contentUrl = StringUtils.toString(dataMap.get("contentUrl"));
							// With no contentUrl the inline content is rendered and the header
							// block is shown; with one, the header is hidden and the page comes
							// from the URL.
							if (StringUtils.isEmpty(contentUrl)) {
								initWebView(StringUtils.toString(dataMap.get("content")), null);
								layout.setVisibility(View.VISIBLE);
							} else {
								layout.setVisibility(View.GONE);
								initWebView(null, contentUrl);
							}

							// 底部统计信息
							tv_watch_count.setText(StringUtils.toString(dataMap.get("viewTimes")));
							tv_zancount.setText(StringUtils.toString(dataMap.get("praiseCount")));
							tv_replycount.setText(StringUtils.toString(dataMap.get("commentCount")));
							
							// A missing or non-Boolean isPraise throws here; the empty catch below
							// swallows it, and finally still closes the dialog and shows the
							// scroll view.
							boolean isPraise = (boolean) dataMap.get("isPraise");
							if (isPraise) {
								UIHelper.setZan(tv_zancount, true, PropertyDetailActivity.this);
							} else {
								UIHelper.setZan(tv_zancount, false,PropertyDetailActivity.this);
							}
							
							List<Map<String, Object>> commentList = (List<Map<String, Object>>)dataMap.get("commentList");
							// An empty or missing comment list leaves mDatas as it was; on page 1
							// a non-empty list replaces the old rows.
							if(commentList!=null&&commentList.size()>0){
								if (pageIndex == 1) {
									mDatas.clear();
								}
								mDatas.addAll(commentList);
							}
							
							// Setting the adapter again after the data change rebinds all rows,
							// and the height is then measured again for the new row count.
							mlistView.setAdapter(mAdapter);
							rl_comment_m.setVisibility(View.VISIBLE);
							AppUtils.setListViewHeight(mlistView, viewMore);
						} else {
							showToast("" + result.get("errorStr"));
						}
					}
				} catch (Exception e) {
				} finally {
					// Runs on success, failure and exceptions alike, so the progress dialog never
					// stays open after the load.
					dg.stopProgressDialog();
					mScrollView.setVisibility(View.VISIBLE);
					mScrollView.smoothScrollTo(0, 0);
				}
			}

		};
		task.execute("");
	}

	/**
	 * moperate 1 praises the item itself by newsid; any other value praises the comment with
	 * commentid. The server's answer is treated as a toggle.
	 */
	private void doZan(int moperate,int commentid,final TextView mtv_zancount,final TextView tvanimation) {
		Map<String, String> params = new HashMap<String, String>();
		if (moperate==1) {
			params.put("r", "news/praise");//文章赞
			params.put("newsid", id);
		} else {
			params.put("r", "news/praisecomment");//评论赞
			params.put("commentid", String.valueOf(commentid));
		}
		VolleyRequest.RequestPost(this, TAG_PRASE, null, params,new VolleyInterface(this) {
					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						try {
							JSONObject jsonObject = new JSONObject(result);
							// An errorStr of "0" is read as the praise being removed, giving "-1"
							// and the un-praised style; any other value gives "+1" and the praised
							// style.
							String errorMsg =  StringUtils.toString(jsonObject.get("errorStr"));
							
							if(errorMsg.equals("0")){
				            	tvanimation.setText("-1");
				            }else{
				            	tvanimation.setText("+1");
				            }
							tvanimation.setVisibility(View.VISIBLE);
				            tvanimation.startAnimation(animation);
							// The floating "+1" or "-1" is hidden again 1000 ms after its
							// animation starts.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tvanimation.setVisibility(View.GONE);
								}
							}, 1000);
				            
							if (moperate==1) {
								if(errorMsg.equals("0")){
									UIHelper.setZan(tv_zancount, false, PropertyDetailActivity.this);
								}else{
									UIHelper.setZan(tv_zancount, true, PropertyDetailActivity.this);
									tvanimation.setText("+1");
								}
								// results holds the new praise count from the server, which
								// replaces the number shown.
								tv_zancount.setText(StringUtils.toString(jsonObject.get("results")));
							} else {
								
								if(errorMsg.equals("0")){
									UIHelper.setZan(mtv_zancount, false, PropertyDetailActivity.this);
								}else{
									UIHelper.setZan(mtv_zancount, true, PropertyDetailActivity.this);
								}
								mtv_zancount.setText(StringUtils.toString(jsonObject.get("results")));
							}
						} catch (Exception e) {
							Toast.makeText(PropertyDetailActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onMyError(VolleyError error) {
						dg.stopProgressDialog();
						Toast.makeText(PropertyDetailActivity.this, error
								.getMessage().toString(), Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * The first "see more" tap loads page 1 again and later taps advance, so three taps ask for
	 * pages 1, 2 and 3.
	 */
	private boolean isfirstClick;

	private void loadMoreCommentList() {
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... strings) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// Asks for one page of 10 comments for this item, using the current pageIndex.
				map.put("r", "news/getcommentlist");
				map.put("newsid", id);
				map.put("page", pageIndex);
				map.put("size", 10);
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@SuppressWarnings("unchecked")
			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						// 成功
						List<Map<String, Object>> commentList = (List<Map<String, Object>>) result
								.get("results");
						// An empty page after the first steps pageIndex back and marks the list
						// complete, so if page 3 comes back empty, pageIndex returns to 2 and the
						// next tap asks for page 3 again.
						if (commentList != null && commentList.size() > 0) {
							if (pageIndex == 1) {
								mDatas.clear();
							}
							mDatas.addAll(commentList);
						} else {
							if (pageIndex > 1) {
								pageIndex = pageIndex - 1;
								btn_seemore.setText("已加载全部评论");
							}
						}
						mlistView.setAdapter(mAdapter);
						AppUtils.setListViewHeight(mlistView, viewMore);
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
			}

		};
		task.execute("");
	}

	/**
	 * 发表评论或回复评论
	 */
	private void doReply() {
		Map<String, String> params = new HashMap<String, String>();
		// A nonzero accepter means a reply to curcommentid; zero means a new comment on the item
		// itself.
		if (currAcceptedId != 0) {
			params.put("r", "news/commentreply");
			params.put("commentid", String.valueOf(curcommentid));
			params.put("accepterid", String.valueOf(currAcceptedId));
		} else {
			params.put("r", "news/comment");
			params.put("newsid", id);
		}
		params.put("content", txt_reply.getText().toString());
		// The input is cleared as soon as its text is taken, before the server answers.
		txt_reply.setText("");
		VolleyRequest.RequestPost(this, TAG_REPLY, null, params,new VolleyInterface(this) {
					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						try {
							JSONObject jsonObject = new JSONObject(result);
							Toast.makeText(PropertyDetailActivity.this, "评论成功！",Toast.LENGTH_LONG).show();
							if (currAcceptedId == 0) {
								// Only a top-level comment changes the item's comment count, which
								// the server returns in extraInfo.
								tv_replycount.setText(StringUtils.toString(jsonObject.get("extraInfo")));
							}
							ll_txt_comment.setVisibility(View.GONE);
							// After a comment or a reply the list reloads from page 1.
							pageIndex = 1;
							loadMoreCommentList();
						} catch (Exception e) {
							Toast.makeText(PropertyDetailActivity.this,
									e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onMyError(VolleyError error) {
						dg.stopProgressDialog();
						Toast.makeText(PropertyDetailActivity.this, error
								.getMessage().toString(), Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
		break;

		case R.id.btn_share:
			addCustomPlatforms();
		break;

		case  R.id.btnReply:
			doReply();
			break;

		case R.id.btn_seemore:
			// The page sequence for this button is explained at isfirstClick.
			if (!isfirstClick) {
				pageIndex = 1;
				isfirstClick = true;
			} else {
				pageIndex = pageIndex + 1;
			}
			loadMoreCommentList();
			break;

		case R.id.tv_zancount:
			// Praises the item itself, using the bottom counter and the main animation view.
			doZan(1,0,tv_zancount,tvanimationmain);
			break;

		case R.id.tv_replycount:
			// Both reply-target fields are reset to 0, so the next send posts a top-level comment,
			// and the empty hint shows that no one is being answered.
			currAcceptedId = 0;
			curcommentid = 0;
			ll_txt_comment.setVisibility(View.VISIBLE);
			txt_reply.setHint("");
			break;

		default:
			break;
		}
	}

	private String photo;
	private EditText txtContent;
	private DialogPlusBuilder dialogPlusBuilder;
	private DialogPlus mdialog;

	// 自定义图标分享
	private void addCustomPlatforms() {
		// Fetches the share title, label and image for type 5 and this id, then builds a bottom
		// sheet listing the platforms in listShared.
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "setting/getsharetext");
		params.put("type", "5");
		params.put("id", "" + id);
		Log.d("TTLog", "" + params);

		VolleyRequest.RequestGet(this, TAG_TEXT5, null, params,new VolleyInterface(this) {
					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
									JSONObject obj = jsonObject.getJSONObject("results");
									String title = StringUtils.toString(obj.get("title"));
									final String content = StringUtils.toString(obj.get("contentLabel"));
									// photo keeps its earlier value, null at first, when the
									// response has no firstImage.
									if (obj.has("firstImage")) {
										photo = StringUtils.toString(obj.get("firstImage"));
									}

									// The share sheet lays out the platform icons in a grid of 4
									// columns.
									Holder holder = new GridHolder(4);
									CommonAdapter<Icons> sharedAdapter = new CommonAdapter<Icons>(context, listShared,R.layout.item_grid) {
														@Override
														public void convert(ViewHolder holder, Icons icons) {
															holder.setImageRes(R.id.image_view,icons.getRes())
																	.setText(R.id.text_view,icons.getTitle());
														}
													};

									View viewHeader = LayoutInflater.from(context).inflate(R.layout.cust_share,null);
									txtContent = (EditText) viewHeader.findViewById(R.id.txt_sharedContent);
									// The editable header is prefilled with the title and the
									// share link, and the text as edited by the user is what gets
									// posted.
									txtContent.setText(title+ " http://api.share-site.example/share.php?type=5&id="+ id);
									dialogPlusBuilder = DialogPlus.newDialog(context);
									mdialog = dialogPlusBuilder.setContentHolder(holder)
											  .setHeader(viewHeader)
											  .setCancelable(true)
											  .setGravity(Gravity.BOTTOM)
											  .setAdapter(sharedAdapter)
											  .setOnItemClickListener(new OnItemClickListener() {
													@Override
													public void onItemClick(DialogPlus dialog,final Object item, View view, int position) {
														// Grid positions line up with listShared, so the
														// tapped index selects the target platform.
														SHARE_MEDIA platform = listShared.get(position).getShare_media();
														setShareContent(PropertyDetailActivity.this, mController,
																""+ txtContent.getText(),
																content,
																photo,
																"http://api.share-site.example/share.php?type=5&id="+ id);
														mController.postShare(context,platform,mShareListener);
													}
											}).setOnCancelListener(new OnCancelListener() {
													@Override
													public void onCancel(DialogPlus dialog) {
														dialog.dismiss();
													}
											}).setOnBackPressListener(
													new OnBackPressListener() {
														@Override
														public void onBackPressed(DialogPlus dialogPlus) {
															dialogPlus.dismiss();
														}
											}).setContentHeight(
															ViewGroup.LayoutParams.WRAP_CONTENT).create();
									mdialog.show();
								}
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！",Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onMyError(VolleyError error) {
						dg.stopProgressDialog();
						Toast.makeText(context, error.getMessage().toString(),Toast.LENGTH_LONG).show();
					}

				});

	}

	private void showPopWindow() {
	}
	
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,SocializeEntity entity) {

			// A status code of 200 counts as success; any other code is shown in the failure
			// toast.
			if (stCode == 200) {
				Toast.makeText(PropertyDetailActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PropertyDetailActivity.this,
						"分享失败 : error code : " + stCode, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open input bar; super is not called in that case, so this press
		// does not close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& ll_txt_comment.getVisibility() == View.VISIBLE) {
			ll_txt_comment.setVisibility(View.GONE);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down, the keyboard is hidden when the focused EditText is not the view
		// being touched; the event is then dispatched as usual, so the touched view still gets it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && v.getId() != R.id.ll_txt_comment) {
				if (isShouldHideInput(v, ev)) {
					hideSoftInput(v.getWindowToken());
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Compares the touch point with the view's window bounds using strict inequalities, so a touch
	 * on the edge counts as outside. For an EditText at left 20, top 1000, 600 wide and 80 high, a
	 * touch at (300, 1040) keeps the keyboard open and a touch at (300, 900) hides it. Views that
	 * are not EditText always give false.
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	private void hideSoftInput(IBinder token) {
		// A view that is not attached has no window token, so nothing is hidden in that case.
		if (token != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The progress dialog is closed so it does not outlive the activity.
		if (dg != null && dg.isShowing())dg.stopProgressDialog();
		// Pending requests under these tags are cancelled, so their callbacks do not touch views
		// after the screen closes.
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);	
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_TEXT5);	
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_PRASE);	
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_REPLY);	
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_DELETE);
	}
}
