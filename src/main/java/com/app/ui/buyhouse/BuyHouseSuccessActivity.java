/*
 * Runs a form for posting or editing a request to buy housing: pickers and typed fields fill the
 * form, and the header's save button or the bottom button checks it and posts it to the server.
 * The intent action sets the mode. "Edit" hides the bottom button and, for a usable hid, loads the
 * record through a detail request; any other action first shows a notice page in a dialog. Option
 * pickers fetch their lists over Volley and show them in a bottom single-wheel dialog that writes
 * the chosen row back to the clicked view. The area picker reads a local area table on a worker
 * thread and hands the rows to mAreaHandler on the main thread. It then chains province, city and
 * district wheels whose listeners keep the selected* fields current, so confirming stores the
 * deepest chosen ID in selectedAredID for the submit.
 */
package com.app.ui.buyhouse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.utils.Db;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.app.view.widget.wheelcity.ArrayWheelAdapter;
import com.app.view.widget.wheelcity.OnWheelChangedListener;
import com.app.view.widget.wheelcity.WheelView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @describe 求购表单
 **/
@SuppressLint("InflateParams")
public class BuyHouseSuccessActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Scrolled back to its top when the notice dialog is closed.
	 */
	private ScrollView mScrollView;
	/**
	 * Bottom submit button; it is hidden in Edit mode, where only the header's save button
	 * submits.
	 */
	private Button btnok;
	private TextView txt_wantedtype;
	private TextView txt_wantedarea;
	/**
	 * Typed in directly: no click listener opens a picker for it, and submit only checks that it
	 * is not empty.
	 */
	private EditText txt_neededhouse;
	private TextView txt_expectedtype;
	private TextView txt_houseselect;
	private TextView txt_price;
	private TextView txt_size;
	private EditText txtName;
	private EditText txtPhone;
	private EditText txt_remark;
	
	// 城市数据
	private WheelView mViewProvince;
	/**
	 * The three area wheels are looked up again from a newly inflated viewWheel each time the area
	 * picker opens.
	 */
	private WheelView mViewCity;
	private WheelView mViewDistrict;
	/**
	 * Rows of the cities under the current province, which the city wheel listener reads by wheel
	 * index; each updateCities call with a province row replaces it.
	 */
	private List<Map<String, Object>> cityList;
	/**
	 * Labels for the district wheel. When districts exist, slot 0 is the any entry and slot n is
	 * districtList row n-1.
	 */
	String[] districts;
	List<Map<String, Object>> districtList;
	private String[] mProvinceDatas;
	private String[] citys;
	/**
	 * Name matched against the province rows to preselect the wheel. The wheel listener keeps it
	 * in step, so reopening the picker starts at the province last scrolled to, even if that
	 * choice was not confirmed.
	 */
	private String selectedPro = "山东";
	private String selectedCity = "临沂";
	private String selectedDistrict = "";
	/**
	 * IDs nest by hundreds: the children of ID x lie strictly between x*100 and (x+1)*100. So city
	 * 505 sits under province 5 (500 < 505 < 600), and its districts lie between 50500 and 50600.
	 */
	private String selectedProID = "5";
	private String selectedCityID = "505";
	/**
	 * Empty when the any entry is shown or no districts exist; the confirm button then stops at
	 * the city level.
	 */
	private String selectedDistrictedID = "";
	/**
	 * Sent as the "area" parameter on submit. A loaded record (Edit) and the area dialog's confirm
	 * button replace it with the deepest valid level set or chosen.
	 */
	private String selectedAredID = "505";
	private List<Map<String, Object>> mList = new ArrayList<Map<String,Object>>();
	
	/**
	 * Tag for the detail and option-list requests. It is distinct from the submit tag, so onDestroy
	 * can cancel both groups.
	 */
	private static final String TAG = "BuyHouseActivity"; // Volley tag
	private static final String TAG_BUYSUBMIT = "BuySubmit"; // Volley submit tag
	private CustomProgressDialog dg;
	private Context context;
	/**
	 * Record ID taken from the intent in Edit mode and sent as id with the update; empty or "0"
	 * skips the detail load.
	 */
	private String hid;
	/**
	 * Intent action. "Add" makes submit call buyhousing/add; any other value calls
	 * buyhousing/update with hid.
	 */
	private String mAction;
	
	// 选项数据
	private String[] wantedType;
	/**
	 * Option lists checked by the picker methods: when one is null its list is requested from the
	 * server, otherwise the held array opens the picker directly.
	 */
	private String[] expectedtype;
	private String[] houseselect;
	private String[] prices;
	private String[] sizes;
	private String[] wantedarea;
	/**
	 * Text of the row currently shown on the open single-wheel picker. All those pickers share it,
	 * and it is reset each time one opens.
	 */
	private String selectedType = "";
	/**
	 * Area wheel layout. dotWantedarea inflates it before the database read, and initProvience
	 * later uses it as the dialog content, so it must exist before the handler runs.
	 */
	private View viewWheel;
	
	/**
	 * Request codes for the house list screens started by doNeededHouse. They share values with
	 * the area message codes below but travel on a different channel.
	 */
	private static final int NEW_HOUSE = 256;
	private static final int SECOND_HOUSE = 257;
	
	// 地区数据加载结果
	private static final int adapter_run_error = 256;
	private static final int adapter_run_success = 272;
	
	/**
	 * Created as a field during activity construction, so it runs on the main thread and can touch
	 * the wheels and dialogs. The worker in dotWantedarea sends one message per read, so each
	 * progress dialog started there is stopped here.
	 */
	Handler mAreaHandler = new Handler() {
		public void handleMessage(Message msg) {
			dg.stopProgressDialog();
			switch (msg.what) {
			case adapter_run_error:
				Toast.makeText(context, "本地地区数据加载失败，请给我留下建议！", Toast.LENGTH_LONG).show();
				break;
			case adapter_run_success:
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> proList = (List<Map<String, Object>>) msg.obj;
				initProvience(proList);
				break;
			}
		}
	};
	
	
   @SuppressLint({ "InflateParams", "SetJavaScriptEnabled" })
   @Override
    protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.activity_buy_house);
	 initHeader();
	 initView();
	 // Assigned after initHeader and initView, which do not use it; the dialogs, toasts and
	 // request callbacks read it later.
	 context = BuyHouseSuccessActivity.this;
	 dg = new CustomProgressDialog(this);
	// In Edit mode only initData fills the form, and the notice dialog is not shown; otherwise the
	// form starts at its layout defaults behind the notice.
	if (getIntent() != null) {
		mAction = getIntent().getAction();
		if(mAction.equals("Edit")){
			btnok.setVisibility(View.GONE);
			hid=getIntent().getStringExtra("hid");
			// An empty hid or "0" means there is no record to load, so the form stays at its
			// defaults while still in update mode.
			if(!StringUtils.isEmpty(hid)&&!hid.equals("0")){
				initData();
			}
		}else{
			initTips();
		}
	}
   }

	/**
	 * 加载求购信息数据
	 * @return void
	 * @param
	 */
	private void initData(){
		// Fetches one record with a GET of r=buyhousing/detail and id=hid under TAG, so the
		// request is dropped if the screen closes first.
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "buyhousing/detail");
		params.put("id", hid);
		VolleyRequest.RequestGet(BuyHouseSuccessActivity.this, TAG, null, params,
				new VolleyInterface(BuyHouseSuccessActivity.this) {

					@SuppressLint("ShowToast")
					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						try {

							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
									// The record sits under "results"; each view is filled from
									// the key beside it, turned to text by StringUtils.toString.
									JSONObject obj=jsonObject.getJSONObject("results");
									if(obj!=null&&obj.length()>0){
										txt_wantedtype.setText(StringUtils.toString(obj.get("buyTypeLocal")));
										// The area field shows the areaMain value as returned by
										// the server; it is not looked up in the local area table.
										txt_wantedarea.setText(StringUtils.toString(obj.get("areaMain")));
										String areaSecond=StringUtils.toString(obj.get("areaSecond"));
										// A save without a new area pick keeps the record's area: its
										// deepest level that is set, as the area dialog's confirm picks.
										selectedAredID=StringUtils.toString(obj.get("areaMain"));
										if(!areaSecond.equals("0")&&!StringUtils.isEmpty(areaSecond)){
											selectedAredID=areaSecond;
										}
										String areaThird=StringUtils.toString(obj.get("areaThird"));
										if(!areaThird.equals("0")&&!StringUtils.isEmpty(areaThird)){
											selectedAredID=areaThird;
										}
										txt_neededhouse.setText(StringUtils.toString(obj.get("intentHouse")));
										txt_expectedtype.setText(StringUtils.toString(obj.get("expectTypeLocal")));
										txt_houseselect.setText(StringUtils.toString(obj.get("houseTypeLocal")));
										txt_price.setText(StringUtils.toString(obj.get("price")));
										txt_size.setText(StringUtils.toString(obj.get("square")));
										txtName.setText(StringUtils.toString(obj.get("userName")));
										txtPhone.setText(StringUtils.toString(obj.get("telephone")));
										txt_remark.setText(StringUtils.toString(obj.get("remark")));
									}
							}

						} catch (Exception e) {
							// A parse error, including a missing results object, ends here with
							// the retry toast; views already set before the error keep their new
							// text.
							Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						Toast.makeText(BuyHouseSuccessActivity.this,
								volleyError.getMessage().toString(),
								Toast.LENGTH_SHORT).show();
					}

				});
	
	} 
	
	/**
	 * 弹出提示
	 * 
	 * @return void
	 * @param
	 */
	@SuppressLint("ShowToast")
	private void initTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		// Not cancelable, so the notice can only be closed with its sure button.
		dialog.setCancelable(false);
		// 加载自定义的View
		View v = LayoutInflater.from(context).inflate(
				R.layout.house_notice, null);
		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);

		// 加载时显示进度，并拦截页面内的跳转
        webView.setWebViewClient(new WebViewClient(){  
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// The shared progress dialog covers each page load and is stopped when the page
        		// finishes.
        		dg.startProgressDialog();
        	}
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		dg.stopProgressDialog();
        	}
              
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	// Returning true keeps the WebView on the notice page: links inside it are not
            	// followed, neither in the view nor by another app.
            	return true;
            }  
              
        });  
		
        webView.setWebChromeClient(new WebChromeClient(){  
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {  
            }  
        });
		
		webView.loadUrl("http://portal.example//appView/index.php?viewtype=2&view=buynotice");
		Button btnSure = (Button) v.findViewById(R.id.sure);
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Puts the form back at its top once the notice is read.
				mScrollView.scrollTo(0, 0);
			}
		});
		dialog.setView(v);
		dialog.show();
	}
	
	/**
	 * 顶部导航栏
	 * 
	 * @return void
	 * @param
	 */
	private void initHeader(){
		ImageButton btnLeft=(ImageButton) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.title_buyhouse);
		
		Button btnRight=(Button) findViewById(R.id.btnRight);
		// The right header button saves in both modes; in Edit mode it is the only way to submit,
		// since btnok is hidden.
		btnRight.setText("保存");
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
		
	}

	/**
	 * 初始化需要的控件
	 * 
	 * @return void
	 * @param
	 */
	private void initView() {
		mScrollView=(ScrollView) findViewById(R.id.mScrollView);
		btnok = (Button) findViewById(R.id.btnok);
		txt_wantedtype = (TextView) findViewById(R.id.txt_wantedtype);
		txt_wantedarea = (TextView) findViewById(R.id.txt_wantedarea);
		txt_neededhouse = (EditText) findViewById(R.id.txt_neededhouse);
		txt_expectedtype = (TextView) findViewById(R.id.txt_expectedtype);
		txt_houseselect = (TextView) findViewById(R.id.txt_houseselect);
		txt_price = (TextView) findViewById(R.id.txt_price);
		txt_size = (TextView) findViewById(R.id.txt_size);
		txtName=(EditText) findViewById(R.id.txtName);
		txtPhone=(EditText) findViewById(R.id.txtPhone);
		txt_remark=(EditText) findViewById(R.id.txt_remark);
		// The picker fields route through onClick; the intended-house, name, phone and remark
		// fields are typed in directly.
		txt_wantedtype.setOnClickListener(this);
		txt_wantedarea.setOnClickListener(this);
		txt_expectedtype.setOnClickListener(this);
		txt_houseselect.setOnClickListener(this);
		txt_price.setOnClickListener(this);
		txt_size.setOnClickListener(this);
		btnok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each picker gets the clicked view's ID, which chooses both the list requested and the
		// view that receives the chosen text.
		switch (v.getId()) {
		case R.id.txt_wantedtype:
			doWantedtype(R.id.txt_wantedtype);
			break;
		case R.id.txt_wantedarea:
			dotWantedarea();
			break;
		case R.id.txt_expectedtype:
			doExceptedType(R.id.txt_expectedtype);
			break;
		case R.id.txt_houseselect:
			doHouseSelect(R.id.txt_houseselect);
			break;
		case R.id.txt_price:
			doPriceSelect(R.id.txt_price);
			break;
		case R.id.txt_size:
			doSize(R.id.txt_size);
			break;
		case R.id.btnok:
			doSubmit();
			break;
		}
	}
	
	
	 /**
		 * 网络请求数据
		 * 
		 * @return void
		 * @param
		 */
		@SuppressLint("ShowToast")
		private void doRequest(String apiurl,final int vid) {
			
			// Posts r=apiurl under TAG and turns the results array into one label per row.
			dg.startProgressDialog();
			Map<String, String> params = new HashMap<String, String>();
			params.put("r", apiurl);
			VolleyRequest.RequestPost(BuyHouseSuccessActivity.this, TAG, null, params,
					new VolleyInterface(BuyHouseSuccessActivity.this) {

						@Override
						public void onMySuccess(String result) {
							dg.stopProgressDialog();
							if (StringUtils.isEmpty(result)) {
								Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							try {

								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
										// An empty results array passes null items on to
										// doBindData, while a missing one throws and ends with the
										// retry toast.
										String[] items=null;
										JSONArray jarr = jsonObject
												.getJSONArray("results");
										if (jarr != null && jarr.length() > 0) {
											items = new String[jarr.length()];
											for (int i = 0; i < jarr.length(); i++) {

												JSONObject obj = jarr.getJSONObject(i);
												// The label key depends on vid: typeName, expectName
												// or houseName, and value for both size and price
												// rows.
												if (vid == R.id.txt_wantedtype) {
													items[i] = StringUtils.toString(obj.get("typeName"));
												} else if (vid == R.id.txt_expectedtype) {
													items[i] = StringUtils.toString(obj.get("expectName"));
												} else if (vid == R.id.txt_houseselect) {
													items[i] = StringUtils.toString(obj.get("houseName"));
												} else if (vid == R.id.txt_size) {
													items[i] = StringUtils.toString(obj.get("value"));
												} else if (vid == R.id.txt_price) {
													items[i] = StringUtils.toString(obj.get("value"));
												} 
											}
										}
										doBindData(vid,items);
								}
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onMyError(VolleyError volleyError) {
							dg.stopProgressDialog();
							Toast.makeText(BuyHouseSuccessActivity.this,
									volleyError.getMessage().toString(),
									Toast.LENGTH_LONG).show();
						}

					});
		}
		
		/**
		 * 数据绑定成功
		 * 
		 * @return void
		 * @param
		 */
		private void doBindData(final int vid,final String[] items){
			try {
				// selectedType is seeded with the row shown after setCurrentItem(0) ("" for an empty
				// list), so confirming without moving the wheel writes that row; the wheel listener
				// follows later moves.
				selectedType="";
				LayoutInflater inflater=LayoutInflater.from(context);
				// The header title names the picker by vid; a vid with no case keeps the header
				// layout's own text.
				View viewHeader = inflater.inflate(R.layout.header, null);
				TextView tvHeader=(TextView) viewHeader.findViewById(R.id.header_left);
				switch (vid) {
				case R.id.txt_wantedtype:
					tvHeader.setText("求购类型");
					break;
				case R.id.txt_neededhouse:
					tvHeader.setText("意向楼盘");
					break;
				case R.id.txt_expectedtype:
					tvHeader.setText("期望类型");
					break;
				case R.id.txt_houseselect:
					tvHeader.setText("户型选择");
					break;
				case R.id.txt_price:
					tvHeader.setText("价格选择");
					break;
				case R.id.txt_size:
					tvHeader.setText("面积大小");
					break;
				}
				
				
				// A new wheel and adapter are built on every opening, so the wheel shows exactly
				// the items passed in.
				View contentView = inflater.inflate(R.layout.wheel_single,null);
				WheelView mWheelView=(WheelView) contentView.findViewById(R.id.id_mwheelview);
				
				ArrayWheelAdapter<String> adapter=new ArrayWheelAdapter<String>(context, items);
				adapter.setTextSize(18);
				ViewHolder holder = new ViewHolder(contentView);
				
				mWheelView.setViewAdapter(adapter);
				mWheelView.setCurrentItem(0);
				selectedType=StringUtils.toString(adapter.getItemText(0));
				mWheelView.addChangingListener(new OnWheelChangedListener() {

					@Override
					public void onChanged(WheelView wheel, int oldValue, int newValue) {
						try {
							// Follows the wheel by index into the same items array the adapter
							// shows.
							selectedType=items[newValue];
						} catch (Exception e) {
							Toast.makeText(context, "提示：" +e.getMessage().toString(), Toast.LENGTH_SHORT).show();
						}
					}
					
				});
				
				
				// A bottom sheet built on this activity. The close button drops the choice, and
				// the confirm button writes selectedType into the view whose ID is vid, the only
				// place the choice is kept.
				DialogPlus dialogPlus=DialogPlus.newDialog(this)
						.setHeader(viewHeader)
						.setGravity(Gravity.BOTTOM)
						.setContentHolder(holder)
						.setFooter(R.layout.footer)
						.setCancelable(true)
						.setOnClickListener(new OnClickListener() {
							public void onClick(DialogPlus dialog, View view) {
								if (view.getId() == R.id.footer_close_button) {
									dialog.dismiss();
								}else if (view.getId() == R.id.footer_confirm_button) {
									TextView tv=(TextView) findViewById(vid);
									tv.setText(selectedType);
									dialog.dismiss();
								}
							}
						}).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT).create();
				dialogPlus.show();
			} catch (Exception e) {
				// Any failure while building the dialog, such as an inflate error, shows its
				// message in a toast and no picker opens.
				Toast.makeText(context, "提示：" + e.getMessage().toString(), Toast.LENGTH_SHORT).show();
			}
		}
		
	/**
	 * 选择求购类型
	 * 
	 * @return void
	 * @param
	 */
	private void doWantedtype(int vid) {
		// A null list sends the request, and the response opens the picker; otherwise the picker
		// opens at once from the held array.
		if(wantedType==null){
			doRequest("buytype/list",vid);
			return;
		}
		doBindData(vid,wantedType);
	}

	/**
	 * 选择意向楼盘
	 * 
	 * @return void
	 * @param
	 */
	private void doNeededHouse() {
		// The choice depends on the exact text of the wanted-type field, so any label other than
		// these two gives the reminder toast.
		if(txt_wantedtype.getText().toString().equals("新房")){
			Intent intent=new Intent(context,NewHouseListActivity.class);
			intent.setAction("selectHouse");
			// Both list screens get action selectHouse plus the current area ID and its shown
			// text, and they reply under NEW_HOUSE or SECOND_HOUSE.
			intent.putExtra("selectedAredID", selectedAredID);
			intent.putExtra("selectedAred", txt_wantedarea.getText().toString());
			startActivityForResult(intent, NEW_HOUSE);
		}else if(txt_wantedtype.getText().toString().equals("二手房")){
			Intent intent=new Intent(context,SecondaryListActivity.class);
			intent.setAction("selectHouse");
			intent.putExtra("selectedAredID", selectedAredID);
			intent.putExtra("selectedAred", txt_wantedarea.getText().toString());
			
			startActivityForResult(intent, SECOND_HOUSE);
		}else{
			Toast.makeText(context, "请先选择求购类型！", Toast.LENGTH_LONG).show();
		}
	}
	
	
  
	private void dotWantedarea(){
		// A new layout each time gives new wheels, so listeners added on an earlier opening are
		// not carried over.
		viewWheel = LayoutInflater.from(context).inflate(R.layout.wheel_area, null);
		mViewProvince = (WheelView) viewWheel.findViewById(R.id.id_province);
		mViewCity = (WheelView) viewWheel.findViewById(R.id.id_city);
		mViewDistrict = (WheelView) viewWheel.findViewById(R.id.id_district);
		
		dg.startProgressDialog();
		new Thread() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					// Top-level rows only: every province ID is below 100, and the children of
					// each are found by the hundreds ranges used below.
					String sql = "select * from tbl_area where areaID < 100";
					List<Map<String, Object>> proList = Db.select(sql);
					// An empty result counts as a failure, the same as an exception.
					if (proList != null && proList.size() > 0) {
						msg.what = adapter_run_success;
						msg.obj = proList;
					} else {
						msg.what = adapter_run_error;
					}

				} catch (Exception e) {
					msg.what = adapter_run_error;
				} finally {
					// Sent in finally so the handler always runs and stops the progress dialog
					// started above.
					mAreaHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 期望的房型
	 * 
	 * @return void
	 * @param
	 */
	private void doExceptedType(int vid) {
		// Same fetch-or-reuse path as doWantedtype, here with expecttype/list.
		if(expectedtype==null){
			doRequest("expecttype/list",vid);
			return;
		}
		doBindData(vid,expectedtype);
	}

	/**
	 * 需要什么样的房型
	 * 
	 * @return void
	 * @param
	 */
	private void doHouseSelect(int vid) {
		// Same fetch-or-reuse path as doWantedtype, here with housetype/list.
		if(houseselect==null){
			doRequest("housetype/list",vid);
			return;
		}
		doBindData(vid,houseselect);
	}

	/**
	 * 价格选择
	 * 
	 * @return void
	 * @param
	 */
	private void doPriceSelect(int vid) {
		// Same fetch-or-reuse path as doWantedtype, here with price/list.
		if(prices==null){
			doRequest("price/list",vid);
			return;
		}
		doBindData(vid,prices);
	}

	/**
	 * 空间大小
	 * 
	 * @return void
	 * @param
	 */
	private void doSize(int vid) {
		// Same fetch-or-reuse path as doWantedtype, here with square/list.
		if(sizes==null){
			doRequest("square/list",vid);
			return;
		}
		doBindData(vid,sizes);
	}

	/**
	 * 提交求购信息
	 * 
	 * @return void
	 * @param
	 */
	private void doSubmit() {
		// Checks the fields in form order and stops at the first one that is empty or still reads
		// 请选择, with a toast for that field.
		String txt_wantedtypestr=txt_wantedtype.getText().toString();
		if(StringUtils.isEmpty(txt_wantedtypestr)||txt_wantedtypestr.equals("请选择")){
			Toast.makeText(context, R.string.tips_wanted_type, Toast.LENGTH_LONG).show();
			return;
		}
		String txt_wantedareastr=txt_wantedarea.getText().toString();
		if(StringUtils.isEmpty(txt_wantedareastr)||txt_wantedareastr.equals("请选择")){
			Toast.makeText(context, R.string.tips_wanted_area, Toast.LENGTH_LONG).show();
			return;
		}
		if(StringUtils.isEmpty(txt_neededhouse.getText().toString())){
			Toast.makeText(context, R.string.tips_needed_house, Toast.LENGTH_LONG).show();
			return;
		}
		String txt_expectedtypestr=txt_expectedtype.getText().toString();
		if(StringUtils.isEmpty(txt_expectedtypestr)||txt_expectedtypestr.equals("请选择")){
			Toast.makeText(context, R.string.tips_expected_type, Toast.LENGTH_LONG).show();
			return;
		}
		String txt_houseselectstr=txt_houseselect.getText().toString();
		if(StringUtils.isEmpty(txt_houseselectstr)||txt_houseselectstr.equals("请选择")){
			Toast.makeText(context, R.string.tips_house_select, Toast.LENGTH_LONG).show();
			return;
		}
		String txt_pricestr=txt_price.getText().toString();
		if(StringUtils.isEmpty(txt_pricestr)||txt_pricestr.equals("请选择")){
			Toast.makeText(context, R.string.tips_price_select, Toast.LENGTH_LONG).show();
			return;
		}
		String txt_sizestr=txt_size.getText().toString();
		if(StringUtils.isEmpty(txt_sizestr)||txt_sizestr.equals("请选择")){
			Toast.makeText(context, R.string.tips_size, Toast.LENGTH_LONG).show();
			return;
		}
		if(StringUtils.isEmpty(txtName.getText().toString())){
			Toast.makeText(context, R.string.hint_name, Toast.LENGTH_LONG).show();
			return;
		}
		if(StringUtils.isEmpty(txtPhone.getText().toString())){
			Toast.makeText(context, R.string.hint_phone, Toast.LENGTH_LONG).show();
			return;
		}
		
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		// In Add mode the record is created; any other action updates the record identified by
		// hid.
		if(mAction.equals("Add")){
			params.put("r", "buyhousing/add");
		}else{
			params.put("r", "buyhousing/update");
			params.put("id", hid);
		}
		params.put("username", StringUtils.toString(txtName.getText()));
		params.put("telephone", StringUtils.toString(txtPhone.getText()));
		// Option fields are sent as their shown text, but the area goes as selectedAredID rather
		// than txt_wantedarea's text.
		params.put("buytype", StringUtils.toString(txt_wantedtype.getText()));
		params.put("area", selectedAredID);
		params.put("intenthouse", StringUtils.toString(txt_neededhouse.getText()));
		params.put("expecttype", StringUtils.toString(txt_expectedtype.getText()));
		params.put("housetype", StringUtils.toString(txt_houseselect.getText()));
		params.put("price", StringUtils.toString(txt_price.getText()));
		params.put("square", StringUtils.toString(txt_size.getText()));
		params.put("remark", StringUtils.toString(txt_remark.getText()));
		
		// Sent under TAG_BUYSUBMIT; the form keeps its values after the reply, so a second save
		// sends the same data again.
		VolleyRequest.RequestPost(BuyHouseSuccessActivity.this, TAG_BUYSUBMIT, null, params,
				new VolleyInterface(BuyHouseSuccessActivity.this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
							return;
						}
						
						try {

							JSONObject jsonObject = new JSONObject(result);
							// Any reply that parses as a JSON object is reported as submitted; its
							// content is not read.
							if (jsonObject != null) {
                                   Toast.makeText(context, "提交成功！", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						dg.stopProgressDialog();
						Toast.makeText(BuyHouseSuccessActivity.this,
								volleyError.getMessage().toString(),
								Toast.LENGTH_LONG).show();
					}

				});
		
	}

	/**
	 * 选择完成后，确定按钮触发
	 * 
	 * @return void
	 * @param
	 */
	private void doOKClick(int vid) {
		
	}

	/**
	 * 初始化一级地区
	 * 
	 * @return void
	 * @param
	 */
	private void initProvience(final List<Map<String, Object>> proList) {

		if (proList != null && proList.size() > 0) {

			// Moves the row at index 4 to the front, ahead of the row that was at index 0. This
			// assumes at least five province rows.
			Map<String, Object> map = proList.get(4);
			proList.remove(4);
			proList.add(0, map);
			mProvinceDatas = new String[proList.size()];

			int selectedProIndex = 0;
			for (int i = 0; i < proList.size(); i++) {
				String areaName = StringUtils.toString(proList.get(i).get(
						"areaName"));
				// If no row matches selectedPro, the wheel starts at index 0 while selectedProID
				// keeps its earlier value until the wheel moves.
				if (areaName.equals(selectedPro)) {
					selectedProIndex = i;
					selectedProID = StringUtils.toString(proList.get(i).get(
							"areaID"));
				}
				mProvinceDatas[i] = areaName;
			}

			if (mProvinceDatas != null) {
				ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
						context, mProvinceDatas);
				adapter.setTextSize(18);
				mViewProvince.setViewAdapter(adapter);
				mViewProvince.setCurrentItem(selectedProIndex);
				// Fills the city wheel, and through it the district wheel, for the preselected
				// province before the dialog is shown.
				updateCities(proList.get(selectedProIndex));
			}

			// Added after setCurrentItem, so the preselection cannot trigger it; only later moves
			// reload the cities.
			mViewProvince.addChangingListener(new OnWheelChangedListener() {

				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					try {
						if (proList != null && proList.size() > 0) {
							selectedPro = StringUtils.toString(proList.get(
									newValue).get("areaName"));
							selectedProID = StringUtils.toString(proList.get(
									newValue).get("areaID"));
							updateCities(proList.get(newValue));
						}
					} catch (Exception e) {
						Toast.makeText(context, "提示：" + e.getMessage().toString(),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			View viewHeader = LayoutInflater.from(context).inflate(R.layout.header, null);
			TextView tvHeader=(TextView) viewHeader.findViewById(R.id.header_left);
			tvHeader.setText("选择区域");
			ViewHolder holder = new ViewHolder(viewWheel);
			DialogPlus dialog = DialogPlus.newDialog(context)
					.setHeader(viewHeader)
					.setContentHolder(holder)
					.setFooter(R.layout.footer)
					.setCancelable(true)
					.setGravity(Gravity.BOTTOM)
					.setOnClickListener(new OnClickListener() {
						public void onClick(DialogPlus dialog, View view) {
							// Closing leaves selectedAredID and the area text as they were,
							// although the wheels have already changed selectedPro, selectedCity
							// and their IDs.
							if (view.getId() == R.id.footer_close_button) {
								dialog.dismiss();
							} else if (view.getId() == R.id.footer_confirm_button) {
								// Takes the deepest level whose ID is set and not "0", checking a
								// level only when the one above it passed. Example: province 5,
								// city 505 and the any district store 505 and show the city name.
								// Picking a district with ID 50502 stores 50502 and shows the city
								// and district names joined by a space.
								if(!selectedProID.equals("0")&&!StringUtils.isEmpty(selectedProID)){
									selectedAredID=selectedProID;
									txt_wantedarea.setText(selectedPro);
									if(!selectedCityID.equals("0")&&!StringUtils.isEmpty(selectedCityID)){
										selectedAredID=selectedCityID;
										txt_wantedarea.setText(selectedCity);
										if(!selectedDistrictedID.equals("0")&&!StringUtils.isEmpty(selectedDistrictedID)){
											selectedAredID=selectedDistrictedID;
											txt_wantedarea.setText(selectedCity+" "+selectedDistrict);
										}
									}
								}
								dialog.dismiss();
							}
						}
					}).setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
					.create();
			dialog.show();
		}
	}

	/**
	 * 初始化二级地区
	 * 
	 * @return void
	 * @param
	 */
	private void updateCities(Map<String, Object> map) {
		int selectedCityIndex = 0;
		// A null row gives an empty city list, but cityList keeps its previous rows.
		if (map == null) {
			citys = new String[] {};
		} else {
			//按每个一级ID乘以100的区间
			String sql = "select * from tbl_area where areaID < ? and areaID > ?";
			// Cities of province id are the rows strictly between id*100 and (id+1)*100; for
			// province 5 that is 500 < areaID < 600. The ID is parsed from its text form, so a
			// non-numeric areaID throws NumberFormatException.
			cityList = Db.select(sql, (Integer.parseInt(""	+ map.get("areaID")) + 1) * 100, Integer.parseInt(""	+ map.get("areaID")) * 100);
			if (cityList != null && cityList.size() != 0) {
				citys = new String[cityList.size()];
				
				for (int i = 0; i < cityList.size(); i++) {
					String areaName = StringUtils.toString(cityList.get(i).get("areaName"));
					// Matching is by name, so the earlier city stays chosen only if the new
					// province has a city of that name; otherwise index 0 is used.
					if (selectedCity.equals(areaName)) {
						selectedCityIndex = i;
						selectedCityID = StringUtils.toString(cityList.get(i).get("areaID"));
					}
					citys[i] = areaName;
				}
				// The city shown is the one chosen, also when the previous one is not in this list.
				selectedCity = citys[selectedCityIndex];
				selectedCityID = StringUtils.toString(cityList.get(selectedCityIndex).get("areaID"));
			} else {
				// With no cities the wheel is empty, while selectedCity and selectedCityID keep
				// their earlier values.
				citys = new String[] {};
			}
		}

		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, citys);
		mViewCity.setViewAdapter(adapter);
		adapter.setTextSize(18);
		// Sets the district wheel back to its first row before updateDistricts gives it a new
		// adapter.
		mViewDistrict.setCurrentItem(0);

		mViewCity.setCurrentItem(selectedCityIndex);
		// The listener reads the cityList field, not a captured list, so it indexes the rows of
		// the province loaded last.
		mViewCity.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				try {
					if (cityList != null && cityList.size() > 0) {
						selectedCity = StringUtils.toString(cityList.get(newValue).get("areaName"));
						selectedCityID = StringUtils.toString(cityList.get(newValue).get("areaID"));
						updateDistricts(cityList.get(newValue));
					}
				} catch (Exception e) {
					Toast.makeText(context, "提示：" + e.getMessage().toString(),Toast.LENGTH_LONG).show();
				}

			}
		});
		// The district wheel is filled from the city row preselected above.
		updateDistricts(cityList.get(selectedCityIndex));
	}

	/**
	 * 三级地区切换
	 * 
	 * @return void
	 * @param
	 */
	private void updateDistricts(Map<String, Object> map) {
		if (map == null) {
			districts = new String[] {};
		} else {

			String sql = "select * from tbl_area where areaID < ? and areaID > ?";
			// Districts of city id lie strictly between id*100 and (id+1)*100; for city 505 that
			// is 50500 < areaID < 50600.
			districtList = Db.select(sql, (Integer.parseInt(""
					+ map.get("areaID")) + 1) * 100, Integer.parseInt(""
					+ map.get("areaID")) * 100);
			if (districtList != null && districtList.size() != 0) {
				districts = new String[districtList.size() + 1];

				// Slot 0 is the "any" entry, so wheel index n maps to districtList row n-1. The
				// chosen district is cleared whenever the district list is reloaded, also to none.
				districts[0] = "不限";
				selectedDistrict = "";
				selectedDistrictedID = "";
				for (int i = 0; i < districtList.size(); i++) {
					districts[i + 1] = StringUtils.toString(districtList.get(i)
							.get("areaName"));
				}

			} else {
				// With no districts the wheel is empty, with no any entry, and the cleared
				// selection makes confirm stop at the city.
				districts = new String[] {};
				selectedDistrict = "";
				selectedDistrictedID = "";
			}
		}
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, districts);
		mViewDistrict.setViewAdapter(adapter);
		adapter.setTextSize(18);
		mViewDistrict.setCurrentItem(0);
		// The listener reads the districtList field, so it works on the rows of the city loaded
		// last.
		mViewDistrict.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				try {
					// Index 0 is the any entry and clears the selection; index n reads
					// districtList row n-1, so index 1 gives the first district row.
					if (newValue != 0) {
						int mposition = newValue - 1;
						selectedDistrict = StringUtils.toString(districtList.get(mposition).get("areaName"));
						selectedDistrictedID = StringUtils.toString(districtList.get(mposition).get("areaID"));
					} else {
						selectedDistrict = "";
						selectedDistrictedID = "";
					}
				} catch (Exception e) {
					Toast.makeText(context, "提示：" + e.getMessage().toString(),
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this screen's pending Volley requests by tag when it closes. This includes the
		// detail and option lists (TAG) and the submit (TAG_BUYSUBMIT).
		ExitApplication.getHttpRequestQueues().cancelAll("BUYHOUSE");
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
		ExitApplication.getHttpRequestQueues().cancelAll(TAG_BUYSUBMIT);
	}

}
