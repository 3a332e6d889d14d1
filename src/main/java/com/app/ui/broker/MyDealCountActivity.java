/*
 * Shows the broker's closed-deal clients in a paged pull-to-refresh list from agent/recommendlist,
 * filtered with dealstatus 3, and a count above it. pageIndex drives paging: pulling down resets
 * it to 1, pulling up advances it, and a failed request steps it back. Each reply sets the count
 * from resultCount and turns every result into a string map of phone, name, property, layout type
 * and status code, which the adapter renders. A first page replaces the list even when it is
 * empty. The status code selects the row's label from the status array.
 */
package com.app.ui.broker;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.BaseActivity;
import com.app.adapter.CommonAdapter;
import com.app.adapter.ViewHolder;
import com.app.api.VolleyInterface;
import com.app.api.VolleyRequest;
import com.app.app.ExitApplication;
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

/**
 * [我的成交]
 *
 * @ClassName: MyDealCountActivity
 */
public class MyDealCountActivity extends BaseActivity {

	private static final String TAG = "MyDealCountActivity";
	// 设置进度的对话框
	private CustomProgressDialog dg;

	private ImageButton imgBtn;
	private TextView tvTitle;
	/**
	 * Count shown above the list. It holds the server's resultCount and is set on every reply that
	 * parses.
	 */
	private TextView tv_dealcount;

	// 分页的索引及分页的大小
	private int pageIndex = 1;
	private int pageSize = 10;
	// 数据
	private List<Map<String,String>> mDatas;
	// 通用adapter
	private CommonAdapter commonAdapter;
	// 刷新
	private PullToRefreshListView listView;

	/**
	 * Labels chosen by the numeric dealStatus, 0 to 5. For example, dealStatus "3" shows the
	 * fourth label, which matches the filter this screen requests.
	 */
	private String[] status = new String[]{"待审","电访","到访","成交","有效","无效"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_deal_count);

		initHeader();
		tv_dealcount = (TextView) findViewById(R.id.tv_dealcount);

		// 上拉下拉加载更多
		listView = (PullToRefreshListView) findViewById(R.id.listView);

		// 设置上拉下拉刷新
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		mDatas = new ArrayList<Map<String, String>>();
		commonAdapter = new CommonAdapter<Map<String, String>>(this, mDatas,R.layout.item_deal_count) {

			@Override
			public void convert(ViewHolder holder, Map<String, String> bean) {
				// The chain sets phone, name and property before the status lookup is evaluated.
				// An index outside 0 to 5, or a failed conversion, throws at that lookup, and the
				// catch leaves that row's status text as it was.
				try{
                    holder.setText(R.id.tv_phone, bean.get("phone"))// 电话
                            .setText(R.id.tv_name,bean.get("name"))// 客户名称
                            .setText(R.id.tv_house,bean.get("house")+" | "+bean.get("newHouseType"))// 楼盘名 | 户型
                            .setText(R.id.tv_dealcount,status[StringUtils.toInt(bean.get("dealStatus"))]);// 状态
				}catch (Exception e){
					// 显示失败时忽略
				}
			}
		};

		// 将Adapter和ListView关联
		listView.setAdapter(commonAdapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from page 1; pull-up asks for the next page.
				if (refreshView.isHeaderShown()) {
					pageIndex = 1;
					initData();
				} else {
					pageIndex++;
					initData();
				}
			}
		});
		// 请求数据
		dg = new CustomProgressDialog(this);
		// dg must exist before this first initData, which starts it at once.
		initData();
	}

	private void initHeader() {
		// 返回
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCurrActivity(MyDealCountActivity.this);
			}
		});
		// title
		tvTitle = (TextView) findViewById(R.id.tv_title);
		mSetTitle(getString(R.string.broke_my_icon3_text),
				View.VISIBLE);
	}

	private void mSetTitle(String title, int visibility) {
		tvTitle.setText(title);
		imgBtn.setVisibility(visibility);
	}

	private void initData() {
		dg.startProgressDialog();
		// 设置访问参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("r", "agent/recommendlist");
		params.put("page", String.valueOf(pageIndex));
		params.put("size", String.valueOf(pageSize));
        // Fixed filter sent with every page request.
        params.put("dealstatus", "3"); // 成交的人数

		VolleyRequest.RequestGet(this, TAG, null, params,
				new VolleyInterface(this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
									.show();
						} else {
							try {
								JSONObject jsonObject = new JSONObject(result);
								if(jsonObject!= null){
                                    // get throws when resultCount is absent. That skips the list
                                    // update and shows the failure toast.
                                    tv_dealcount.setText(StringUtils.toString(jsonObject.get("resultCount")) + " 人");

									JSONArray jarr = jsonObject.getJSONArray("results");
									if (jarr != null && jarr.length() > 0) {
										if (pageIndex == 1) {
											mDatas.clear();
										}
										for (int i = 0; i < jarr.length(); i++) {
											JSONObject obj = jarr.getJSONObject(i);
                                            Map<String, String> bean = new HashMap<String, String>();
                                            // getString throws when a key is absent, ending the
                                            // page in the catch. Rows already added from this page
                                            // stay in mDatas.
                                            bean.put("phone", obj.getString("telephone"));	// 电话
                                            bean.put("name", obj.getString("name")); 		// 客户名称
                                            JSONObject objItem = obj.getJSONObject("yjlpLocal");// 楼盘名
											if(objItem != null){
												bean.put("house",objItem.getString("name"));
											}
                                            // 待审、电访、到访、成交、有效、无效
                                            bean.put("dealStatus", obj.getString("dealStatus"));
                                            bean.put("newHouseType", obj.getString("newHouseType"));
											mDatas.add(bean);
										}
									}else{
										// An empty first page clears the list, so a pull-down that
										// finds no deals shows an empty list, while an empty later
										// page keeps the earlier rows.
										if (pageIndex == 1) {
											mDatas.clear();
										}
									}
								}
								// Hands the updated mDatas to the adapter after each parsed reply.
								commonAdapter.dataChanged(mDatas);
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！", Toast.LENGTH_SHORT).show();
							}
						}
						// 停止刷新
						listView.onRefreshComplete();
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						// Undoes the pull-up's increment, so the next pull-up asks for the same
						// page again.
						if (pageIndex > 1) {
							pageIndex--;
						}
						dg.stopProgressDialog();
						listView.onRefreshComplete();
						// String.valueOf shows "null" when the error has no message.
						Toast.makeText(MyDealCountActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Activity关闭时，取消网络请求
		ExitApplication.getHttpRequestQueues().cancelAll(TAG);
	}
}
