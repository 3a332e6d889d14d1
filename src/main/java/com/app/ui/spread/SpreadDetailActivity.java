/*
 * Shows one promotion mission, fetched by the "id" extra, and lets the user enroll in it or share
 * it through a bottom grid dialog. onCreate reads the id and binds the views. It then starts the
 * detail request and a click-log request. The detail response fills the text views and the
 * WebView, and decides whether the join button is live. Enrolling posts the same id and, on
 * success, hands it back to the caller with RESULT_OK before finishing. Sharing first fetches
 * share text, then builds a dialog whose item clicks post to the chosen platform and report the
 * outcome through mShareListener.
 */
package com.app.ui.spread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.bean.Icons;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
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
 * 推广任务详情
 */
public class SpreadDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SpreadDetailActivity";
	private static final String TAG_SHARE = "SpreadDetail_SHARE";
	private ImageButton btnBack;
	private ImageButton btnShare;

	private WebView tvDescription;
	private TextView tvTitle;
	private TextView tvContent;
	private TextView tvSize;

	private DialogPlus mdialog;
	private DialogPlusBuilder dialogPlusBuilder;
	private EditText txtContent;
	/**
	 * Share image URL, assigned only when the share-text response carries imageUrl. Otherwise it
	 * keeps its previous value, which is null before any share.
	 */
	private String photo;
	private Context context;
	private Button btnJoin;

	private CustomProgressDialog dg;
	private String id;
	/**
	 * Holds whichever request was started last; initData, diJoin and addClick each overwrite it.
	 */
	AsyncTask<String, String, Map<String, Object>> task;
	/**
	 * Mission fields from the detail response; stays null until that request succeeds.
	 */
	private Map<String, Object> dataMap;

	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			// Only status 200 counts as success; any other code is shown to the user in the
			// failure toast.
			if (stCode == 200) {
				Toast.makeText(SpreadDetailActivity.this, "分享成功", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(SpreadDetailActivity.this,
						"分享失败 : error code : " + stCode, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spread_detail);
		context = SpreadDetailActivity.this;
		dg = new CustomProgressDialog(this);
		// Mission id from the caller, used as given by every request here and by the share link; a
		// missing extra leaves it null.
		id = getIntent().getStringExtra("id");

		initView();
		initData();

		// initData has only started its background request at this point, so platform setup does
		// not wait on the network.
		configPlatforms(this, mController);
		addClick();
	}

	@SuppressLint("NewApi")
	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		btnShare = (ImageButton) findViewById(R.id.share);
		btnShare.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.title);
		tvSize = (TextView) findViewById(R.id.size);
		tvContent = (TextView) findViewById(R.id.content);
		tvDescription = (WebView) findViewById(R.id.description);

		tvDescription.getSettings().setDefaultTextEncodingName("UTF-8");
		tvDescription.getSettings().setJavaScriptEnabled(true);
		// setDisplayZoomControls exists only from API 11 (HONEYCOMB), so older devices skip the
		// call.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			tvDescription.getSettings().setDisplayZoomControls(false);
		}
		WebSettings webSettings = tvDescription.getSettings();
		// SINGLE_COLUMN fits the HTML description to the screen width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		tvDescription.setWebChromeClient(new WebChromeClient());

		btnJoin = (Button) findViewById(R.id.join);
	}

	private void initData() {
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mission/detail");
				map.put("id", id);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else {
					// Prefixing with an empty string turns the code into text, so a numeric 0 and
					// a string "0" both pass, while a missing code becomes "null" and falls to the
					// error branch.
					if ("0".equals("" + result.get("errorCode"))) {
						dataMap = (Map<String, Object>) result.get("results");

						tvTitle.setText("" + dataMap.get("title"));
						tvSize.setText("大小：" + dataMap.get("missionType") + "M");
						tvContent.setText("" + dataMap.get("content"));
						// Renders the description string itself as UTF-8 HTML instead of fetching
						// a page.
						tvDescription.loadDataWithBaseURL(null,
								"" + dataMap.get("description"), "text/html",
								"utf-8", null);

						// Already enrolled: the button is relabelled, its background is dimmed to
						// about half opacity (125 of 255) and its listener is removed, so a tap
						// cannot enroll twice.
						if ("true".equals("" + dataMap.get("isJoined"))) {
							btnJoin.setText("已报名");
							btnJoin.getBackground().setAlpha(125);
							btnJoin.setOnClickListener(null);
						} else {
							// The join listener is attached only here, after the detail loads, so
							// taps made before the response do nothing.
							btnJoin.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									diJoin();
								}
							});
						}
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
			}
		};

		task.execute("");
	}

	/**
	 * Sends the enroll request for this mission. On success it puts the id in the result intent so
	 * the list screen can mark that row, then closes.
	 */
	private void diJoin() {

		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dg.startProgressDialog();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "mission/enroll");
				// The enroll call sends the id under missionid, while the detail call uses id.
				map.put("missionid", id);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				dg.stopProgressDialog();
				if (result == null) {
					showToast("网络异常");
				} else {
					if ("0".equals("" + result.get("errorCode"))) {
						showToast("报名成功");

						Intent intent = new Intent();
						intent.putExtra("id", id);
						setResult(RESULT_OK, intent);

						finishCurrActivity(SpreadDetailActivity.this);
					} else {
						showToast("" + result.get("errorStr"));
					}
				}
			}
		};

		task.execute("");
	}

	/**
	 * Runs on each share tap: fetches share text from the server, then builds and shows the share
	 * dialog. Every tap refetches and creates a new dialog, replacing mdialog.
	 */
	private void addCustomPlatforms() {
		try {
			dg.startProgressDialog();

			Map<String, String> params = new HashMap<String, String>();
			params.put("r", "setting/getsharetext");
			params.put("type", "7");
			params.put("id", id);

			VolleyRequest.RequestGet(this, TAG_SHARE, null, params,
					new VolleyInterface(this) {

						@Override
						public void onMySuccess(String result) {
							dg.stopProgressDialog();

							// An empty body gets the network-error toast and no dialog is built.
							if (StringUtils.isEmpty(result)) {
								Toast.makeText(context, "网络异常",
										Toast.LENGTH_SHORT).show();
							} else {
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									if (jsonObject != null) {
										// getJSONObject throws when results is absent, which lands
										// in the catch below and shows the retry toast.
										JSONObject obj = jsonObject
												.getJSONObject("results");

										final String title = StringUtils
												.toString(obj.get("title"));
										final String content = StringUtils
												.toString(obj.get("contentLabel"));

										if (obj.has("imageUrl")) {
											photo = StringUtils.toString(obj
													.get("imageUrl"));
										}

										// Four icons per row in the share grid.
										Holder holder = new GridHolder(4);
										CommonAdapter<Icons> sharedAdapter = new CommonAdapter<Icons>(
												context, listShared,
												R.layout.item_grid) {

											@Override
											public void convert(
													ViewHolder holder,
													Icons icons) {
												holder.setImageRes(
														R.id.image_view,
														icons.getRes())
														.setText(
																R.id.text_view,
																icons.getTitle());
											}
										};

										View viewHeader = LayoutInflater.from(
												context).inflate(
												R.layout.cust_share, null);
										// Kept in a field so the item click reads whatever the
										// user has edited at click time, not the initial text.
										txtContent = (EditText) viewHeader
												.findViewById(R.id.txt_sharedContent);
										// Pre-filled with the share title followed by the share
										// link for this mission id.
										txtContent
												.setText(title
														+ " http://api.share-host.example/share.php?type=7&id="
														+ id);

										dialogPlusBuilder = DialogPlus
												.newDialog(context);
										mdialog = dialogPlusBuilder
												.setContentHolder(holder)
												.setHeader(viewHeader)
												.setCancelable(true)
												.setGravity(Gravity.BOTTOM)
												.setAdapter(sharedAdapter)
												.setOnItemClickListener(
														new OnItemClickListener() {

															@Override
															public void onItemClick(
																	DialogPlus dialog,
																	Object item,
																	View view,
																	int position) {
																// The clicked position indexes listShared, the same
																// list the adapter renders, so the icon and its
																// platform stay aligned.
																SHARE_MEDIA shareMedia = listShared
																		.get(position)
																		.getShare_media();
																// Passes the edited text, contentLabel, the image
																// and the mission link as share content. This must
																// run before postShare so the post carries it.
																setShareContent(
																		SpreadDetailActivity.this,
																		mController,
																		""
																				+ txtContent
																						.getText(),
																		content,
																		photo,
																		"http://api.share-host.example/share.php?type=7&id="
																				+ id);
																mController
																		.postShare(
																				context,
																				shareMedia,
																				mShareListener);
															}
														})
												.setOnCancelListener(
														new OnCancelListener() {
															@Override
															public void onCancel(
																	DialogPlus dialog) {
																dialog.dismiss();
															}
														})
												.setOnBackPressListener(
														new OnBackPressListener() {
															@Override
															public void onBackPressed(
																	DialogPlus dialogPlus) {
																dialogPlus
																		.dismiss();
															}
														})
												.setContentHeight(
														ViewGroup.LayoutParams.WRAP_CONTENT)
												.create();
										mdialog.show();
									}
								} catch (Exception e) {
									// Catches JSON parse errors and missing keys; the progress
									// dialog has already been stopped above.
									Toast.makeText(context, "请求失败，请重新尝试！",
											Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onMyError(VolleyError error) {
							// Stops the spinner on failure as on success, then shows the Volley
							// message; String.valueOf turns a null message into text.
							dg.stopProgressDialog();
							Toast.makeText(context,
									String.valueOf(error.getMessage()),
									Toast.LENGTH_LONG).show();
						}
					});
		} catch (Exception e) {
			// Exceptions thrown while building or queuing the request are only logged.
			Log.e(TAG, "error:" + e.getMessage());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		case R.id.share:
			addCustomPlatforms();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the Umeng SSO handler so a platform login started by sharing can
		// complete. The lookup is keyed by requestCode, and the callback runs only when a handler
		// is returned.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open share dialog instead of leaving the screen; otherwise the default
		// handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mdialog != null
				&& mdialog.isShowing()) {
			mdialog.dismiss();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Logs a view of this mission under askid with clicktype 1. It shows no progress dialog and
	 * ignores the response.
	 */
	private void addClick() {
		task = new AsyncTask<String, String, Map<String, Object>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "asklog/add");
				map.put("askid", id);
				map.put("clicktype", 1);
				list.add(map);

				Map<String, Object> result = JsonUtils.getMapForUrl(
						Constant.BASEURL, list, 2);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
			}
		};

		task.execute("");
	}
}
