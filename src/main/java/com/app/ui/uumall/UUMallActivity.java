/*
 * Lists mall goods page by page, with a title search, a category filter and two sort choices, each
 * picked from a popup list. The fields pageIndex, category, order and the search box text form the
 * query state. Search, the popups, pull-down, pull-up and the footer button all change that state
 * and then call initData, which sends a Volley GET to mall/list and rebuilds mDatas from the JSON
 * reply. Categories are fetched once at start by loadMallTypeList and are used whenever the
 * category popup is built. Tapping a row opens UUMallDetailActivity with the item's id.
 */
package com.app.ui.uumall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.TypeAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.utils.JsonUtils;
import com.app.utils.StringUtils;
import com.app.view.CustomProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UUMallActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private static final String TAG = "UUMallActivity";
	private Context context;
	
	private PopupWindow mPopupWindow;
	private RadioGroup group;
	private ImageButton btnBack;
	private ImageButton btnSearch;
	private Button btn_xiaofei;
	private EditText etTitle;
	private TextView totalTextView;
	private PullToRefreshListView listView;
	private Button btnLoadMore;
	private View footer;
	private CustomProgressDialog dg;
	/**
	 * One-based page number sent with each request. The error callback steps it back after a
	 * failed append.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Backing list shared with commonAdapter. It is cleared only when page 1 is loaded.
	 */
	private List<Map<String, Object>> mDatas;
	private CommonAdapter commonAdapter;
	private TypeAdapter adapter;
	/**
	 * Category id and sort code are sent only when non-empty, so an empty string means no filter
	 * or default order.
	 */
	private String category = "";
	private String order = "";
	/**
	 * Starts empty and stays empty if the category request fails. The category popup then offers
	 * only its first "all" entry.
	 */
	private List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uumall);
		context = this;
		initHeader();
		intent = getIntent();
		
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the pull-to-refresh header row, so the first item is at position
				// 1 and maps to mDatas index 0.
				Map<String, Object> bean = mDatas.get(position-1);
				if(bean !=null){
					Intent intent = new Intent(context, UUMallDetailActivity.class);
					// The id was stored as an int when parsed in initData, and it is sent on as
					// the "uid" extra with the action "fromList".
					int uid = Integer.parseInt(bean.get("id").toString());
					intent.setAction("fromList");
					intent.putExtra("uid", uid);
					startActivity(intent);
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown()) {
					pageIndex = 1;
				} else {
					pageIndex++;
				}
				initData();
			}
		});
		
		mDatas=new ArrayList<Map<String, Object>>();
		commonAdapter = new CommonAdapter<Map<String, Object>>(context, mDatas, R.layout.item_uumall) {
			@Override
			public void convert(ViewHolder holder, Map<String, Object> bean) {
				holder.setText(R.id.tvtitle, bean.get("title").toString())
				 .setText(R.id.tvdesc, bean.get("description").toString())
				 .setText(R.id.tv_stock, "库存" +bean.get("stock").toString() + "件")
				 .setText(R.id.tv_jinbi, bean.get("consumeGold").toString());
				 
				String photos = bean.get("photos").toString();
				// Only the first photo is shown: "a.jpg,b.jpg" becomes "a.jpg", and a single name
				// with no comma is used as is.
				if (!StringUtils.isEmpty(photos) && photos.contains(",")) {
					photos = photos.substring(0, photos.indexOf(","));
				}
				holder.setImage(R.id.mImageView, photos);	
			}
		};
		listView.setAdapter(commonAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshView.isHeaderShown()) {
					pageIndex = 1;
				} else {
					pageIndex++;
				}
				initData();
			}
		});

		dg=new CustomProgressDialog(context);		
		group = (RadioGroup) findViewById(R.id.group);
		group.setOnCheckedChangeListener(this);
		
		totalTextView = (TextView) findViewById(R.id.total_text);
		
		// The footer button is a second way to load the next page. Its label is blank until the
		// first reply sets it.
		footer = this.getLayoutInflater().inflate(R.layout.footer_load_more,null);
		listView.getRefreshableView().addFooterView(footer);
		btnLoadMore = (Button) footer.findViewById(R.id.btnLoadMore);
		btnLoadMore.setText("");

		btnLoadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnLoadMore.setText("正在加载更多...");
				pageIndex++;
				initData();
			}
		});
		
		initData();
		loadMallTypeList();
	}

	private void initHeader() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);

		etTitle = (EditText) findViewById(R.id.tv_title);
		btnSearch = (ImageButton) findViewById(R.id.search);
		btnSearch.setOnClickListener(this);
		btn_xiaofei = (Button) findViewById(R.id.btn_xiaofei);
		btn_xiaofei.setOnClickListener(this);
	}
	
	private void initData() {
		dg.startProgressDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "mall/list");
		params.put("page", String.valueOf(pageIndex));
		params.put("size", String.valueOf(pageSize));
		// Asks the server for the total count, which is read from extraInfo.countTotal below.
		params.put("iscountall", String.valueOf(1));
		// The search box text is always sent, even when empty.
		params.put("title", etTitle.getText().toString());
		if(category.length()>0){
			params.put("category", category);
		}
		if(order.length()>0){
			params.put("order", order);
		}
		VolleyRequest.RequestGet(context, "UUMallActivity", null, params, new VolleyInterface(context) {
			@Override
			public void onMySuccess(String result) {
				dg.stopProgressDialog();
				if(StringUtils.isEmpty(result)){
					Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();	
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject!=null){
							JSONArray jarr = jsonObject.getJSONArray("results");
							if(jarr!=null && jarr.length()>0){
								// A non-empty page 1 replaces the list; later pages append to it.
								if (pageIndex == 1) {
									mDatas.clear();
								}
								for (int i = 0; i < jarr.length(); i++) {
									JSONObject obj = jarr.getJSONObject(i);
									Map<String, Object> bean = new HashMap<String, Object>();
									bean.put("id", obj.getInt("id"));
									bean.put("title", StringUtils.toString(obj.get("title")));
									bean.put("address", StringUtils.toString(obj.get("address")));
									bean.put("stock", StringUtils.toString(obj.get("stock")));
									bean.put("goldRMB", StringUtils.toString(obj.get("goldRMB")));
									bean.put("consumeGold", StringUtils.toString(obj.get("consumeGold")));
									bean.put("description", StringUtils.toString(obj.get("description")));
									bean.put("photos", StringUtils.toString(obj.get("photos")));
									bean.put("isReceive", obj.get("isReceive"));
									mDatas.add(bean);
								}
								// Fewer than 10 rows means the last page was reached. A full page
								// of 10 leaves the button offering more.
								if (jarr.length() < 10) {
									btnLoadMore.setText("已加载全部");
								} else {
									btnLoadMore.setText("加载更多");
								}
								btnLoadMore.setVisibility(View.VISIBLE);
							}else{
								// An empty page 1 empties the list and hides the footer. An empty
								// later page keeps the rows already shown and marks everything
								// loaded.
								if(pageIndex == 1){
									mDatas.clear();
									btnLoadMore.setVisibility(View.GONE);
								}else{
									btnLoadMore.setVisibility(View.VISIBLE);
								}
								btnLoadMore.setText("已加载全部");
							}
							totalTextView.setText("共有商品"+ jsonObject.getJSONObject("extraInfo").getInt("countTotal") + "个");
						}
						// Runs after any successfully parsed reply, including an empty one, so the
						// adapter sees the cleared or extended list.
						commonAdapter.dataChanged(mDatas);
					} catch (Exception e) {
						Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();	
					}
				}
				
				listView.onRefreshComplete();
			}

			@Override
			public void onMyError(VolleyError volleyError) {
				// Undoing the increment means a retry fetches the same page. For example, a failed
				// page 3 sets pageIndex back to 2, and the next pull-up asks for 3 again.
				if (pageIndex > 1) {
					pageIndex--;
				}
				dg.stopProgressDialog();
				listView.onRefreshComplete();
				Toast.makeText(context, String.valueOf(volleyError.getMessage()), Toast.LENGTH_LONG).show();	
			}
		});
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.search:
			// A new search always restarts at page 1, so the old list is replaced.
			pageIndex = 1;
			initData();
			break;
		case R.id.btn_xiaofei:
			// Returns RESULT_OK with the launching intent to the caller and closes.
			setResult(RESULT_OK,intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tag must match the one given to RequestGet, so pending callbacks do not reach a
		// closed screen.
		ExitApplication.getHttpRequestQueues().cancelAll("UUMallActivity");
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {
		switch (i) {
		case R.id.category:
			getPopupWindowInstance(0);
			mPopupWindow.showAsDropDown(findViewById(i));
			break;
		case R.id.sellcount:
			getPopupWindowInstance(1);
			mPopupWindow.showAsDropDown(findViewById(i));
			break;
		case R.id.price:
			getPopupWindowInstance(2);
			mPopupWindow.showAsDropDown(findViewById(i));
			break;
		case -1:
			if(mPopupWindow!=null){
				mPopupWindow.dismiss();
			}
			break;
		default:
			break;
		}
		
	}
	
	AsyncTask<String, String, Map<String, Object>> task;
	private void loadMallTypeList(){
		task = new AsyncTask<String, String, Map<String, Object>>() {
			@Override
			protected Map<String, Object> doInBackground(String... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("r", "malltype/list");
				map.put("page", "1");
				// Page size 999 fetches the category list in one request.
				map.put("size", "999");
				list.add(map);
				Map<String, Object> result = JsonUtils.getMapForUrl(Constant.BASEURL, list, 1);
				return result;
			}

			@Override
			protected void onPostExecute(Map<String, Object> result) {
				super.onPostExecute(result);
				// categoryList is replaced only on error code 0, so a failure keeps the previous
				// list.
				if (result != null && "0".equals(result.get("errorCode") + "")) {
					categoryList = (List<Map<String, Object>>) result.get("results");
				} 
			}
		};
		task.execute("");
	}
	
	private void getPopupWindowInstance(int mark) {
		// Dismissing here runs the dismiss listener, which also sets mPopupWindow to null before a
		// new window is built.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
			initPopuptWindow(mark);
		} else {
			initPopuptWindow(mark);
		}
	}

	private void initPopuptWindow(final int mark) {
		View popupView = LayoutInflater.from(this).inflate(R.layout.popup_choose, null);
		ListView listView = (ListView) popupView.findViewById(R.id.listView);
		adapter = new TypeAdapter(this);
		listView.setAdapter(adapter);
		// mark 0 builds the category list, 1 the sales sort and 2 the price sort. Each list begins
		// with an entry meaning no restriction.
		if(mark==0){
			String[] category;
			if(categoryList!=null && categoryList.size()>0){
				// One slot longer than categoryList, because entry 0 is the "all" choice. Three
				// categories give a four-entry array.
				category = new String[ categoryList.size()+1];
				category[0]="全部";
				for (int i = 0; i < categoryList.size(); i++) {
					category[i+1] = categoryList.get(i).get("name").toString();
				}
			}else{
				category =  new String[]{"全部"};
			}
			adapter.setData(category);
		}else if(mark==1){
			String[] category = new String[3];
			category[0]="不限";
			category[1]="从高到底";
			category[2]="从低到高";
			adapter.setData(category);
		}else if(mark==2){
			String[] category = new String[3];
			category[0]="不限";
			category[1]="从高到底";
			category[2]="从低到高";
			adapter.setData(category);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopupWindow.dismiss();
				// Position 0 clears the filter. Other positions subtract one to skip the "all"
				// entry, so position 2 picks categoryList index 1.
				if(mark==0){
					if(position==0){
						category = "";
					}else{
						category = categoryList.get(position-1).get("id").toString();
					}
				}else if(mark==1){
					if(position==0){
						order = "";
					}else if(position==1){
						// Sales and price sorting share the order field, so picking one replaces
						// any earlier choice. The codes are sent to the server as they are.
						order = "11";
					}else{
						order = "10";
					}
				}else if(mark==2){
					if(position==0){
						order = "";
					}else if(position==1){
						order = "13";
					}else{
						order = "12";
					}
				}
				// Any new filter or sort restarts at page 1 so the list is rebuilt from scratch.
				pageIndex = 1;
				initData();
			}
		});
		
		int quarterWidth = getWindowManager().getDefaultDisplay().getWidth() / 4;
		// Width is three eighths of the screen: on a 1080-pixel display a quarter is 270, plus
		// half of that gives 405.
		mPopupWindow = new PopupWindow(popupView, (quarterWidth / 2) + quarterWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.update();
		// A background drawable is set so that outside touches dismiss the popup.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		mPopupWindow.setBackgroundDrawable(dw);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clearing the radio group lets the same button be tapped again to reopen its
				// popup.
				group.check(-1);
				mPopupWindow = null;
			}
		});
	}

}
