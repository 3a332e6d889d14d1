/*
 * Lists the broker's commission properties in a pull-to-refresh list, loaded one page at a time
 * from commisionbuilding/mine. pageIndex is the shared paging state: pulling down resets it to 1,
 * pulling up advances it, and a failed request steps it back. Each reply is parsed into House
 * beans added to mDatas, which the adapter renders. A first page clears the list beforehand only
 * when the reply has rows. Each row shows the first photo and a grid that pairs each type with its
 * commission. Tapping a row opens CommissionDetailActivity with the house's ids.
 */
package com.app.ui.broker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.app.bean.House;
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
 * [我的佣金楼盘Activity,显示佣金楼盘列表]
 *
 * @ClassName: MyCommissionHouseActivity
 */
public class MyCommissionHouseActivity extends BaseActivity {

	/**
	 * Tags every page request so onDestroy can cancel whatever is still pending.
	 */
	private static final String TAG = "MyCommissionHouseActivity";
	// 设置进度的对话框
	private CustomProgressDialog dg;

	private ImageButton imgBtn;
	private TextView tvTitle;
	/**
	 * Screen width in pixels, used to size grid cells when the grid has not been laid out yet.
	 */
	private int screenWidth;

	// 分页的索引及分页的大小
	private int pageIndex = 1;
	/**
	 * Sent as size with every page request.
	 */
	private int pageSize = 10;
	/**
	 * Rows shown by commonAdapter, in the order the server returns them. A non-empty first page
	 * clears it; later pages append to it.
	 */
	private List<House> mDatas;
	// 通用adapter
	private CommonAdapter commonAdapter;

	private PullToRefreshListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_commission_house);

		initHeader();

		// 上拉下拉加载更多
		listView = (PullToRefreshListView) findViewById(R.id.listView);

		// 设置上拉下拉刷新
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// position - 1 skips the header row that the pull-to-refresh list places at
				// position 0, so the first house (position 1) maps to mDatas index 0.
				House bean = mDatas.get(position - 1);
				if (bean != null) {
					// 跳转到佣金详情界面，传参数
					Intent intent = new Intent(MyCommissionHouseActivity.this, CommissionDetailActivity.class);
					// 设置Action
					intent.setAction("Commission");
					intent.putExtra("id", bean.getId());
					intent.putExtra("newHouseId", bean.getNewhouseID());
					startActivity(intent);
				}
			}
		});

		// 获取屏幕宽度
		screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

		mDatas = new ArrayList<House>();
		commonAdapter = new CommonAdapter<House>(this, mDatas,
				R.layout.broke_commission_item) {

			@Override
			public void convert(ViewHolder holder, House bean) {
				// 楼盘名称、价格、类型、佣金
				holder.setText(R.id.tvtitle, bean.getName())
						.setText(R.id.tvmoney, bean.getPrice())
						.setText(R.id.tv_type, bean.getType())
						.setTextWithColor(R.id.tv_yongjin, bean.getCommision(),R.color.tvcolornormal,"详谈",R.color.commisioncolor);
				// 列表图片地址
				String photos = bean.getPhotos();
				if (!StringUtils.isEmpty(photos)) {
					// Only the first entry of a comma-separated list is shown: "a.jpg,b.jpg"
					// becomes "a.jpg".
					if (photos.contains(",")) {
						photos = photos.substring(0, photos.indexOf(","));
					}
				}
				holder.setImage(R.id.commissionimg, photos);
				LinearLayout view = (LinearLayout)holder.getView(R.id.layout);
				GridLayout gridLayout = (GridLayout)holder.getView(R.id.grid_layout);
				// Cleared first because convert can run again on the same row view, which would
				// otherwise keep the previous house's cells.
				gridLayout.removeAllViews();

				// 佣金信息调整显示
				String[] typeList = bean.getType().split(",");
				// Split in step with typeList, so the i-th type is paired with the i-th
				// commission.
				String[] commision = bean.getCommision().split(",");

				for(int i=0;i<typeList.length;i++){
					int width = gridLayout.getWidth();
					// getWidth is 0 before layout, so a first bind falls back to two-thirds of the
					// screen width. On a 1080-pixel screen that is 720.
					if(width == 0){
						width = screenWidth*2/3;
					}

					LinearLayout linearLayout = new LinearLayout(mContext);
					// Each cell takes half the width less 10 pixels (350 in that example), so two
					// cells fit across the grid.
					LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(width/2-10,LinearLayout.LayoutParams.WRAP_CONTENT);
					linearLayout.setLayoutParams(layoutP);
					//  组装信息
					TextView textView = new TextView(mContext);
					textView.setTextSize(13);
					// A type with no matching commission shows "0". Types "A,B,C" with commissions
					// "100,200" give C a 0.
					String currCom = "0";
					if(commision.length > i){
						currCom = commision[i];
					}
					// Html.fromHtml colours the commission part of the label and leaves the type
					// name in the default colour.
					textView.setText(Html.fromHtml(typeList[i]+":"+"<font color=#0099ff>"+currCom+"佣金</font>"));
					linearLayout.addView(textView);

					gridLayout.addView(linearLayout);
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
		// Created before the first initData, which starts the dialog at once. Refresh callbacks
		// can only arrive later.
		dg = new CustomProgressDialog(this);
		initData();
	}

	private void initHeader() {
		// 返回
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCurrActivity(MyCommissionHouseActivity.this);
			}
		});
		// title
		tvTitle = (TextView) findViewById(R.id.tv_title);
		mSetTitle(getString(R.string.broke_my_icon4_text),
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
		// The page and size values are read from the fields at call time, so callers set pageIndex
		// before calling.
		params.put("r", "commisionbuilding/mine");
		params.put("page", String.valueOf(pageIndex));
		params.put("size", String.valueOf(pageSize));

		VolleyRequest.RequestGet(this, TAG, null, params,
				new VolleyInterface(this) {

					@Override
					public void onMySuccess(String result) {
						dg.stopProgressDialog();
						if (StringUtils.isEmpty(result)) {
							Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT)
									.show();
						} else {
							// 解析Json数据
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject != null) {
									JSONArray jarr = jsonObject
											.getJSONArray("results");
									if (jarr != null && jarr.length() > 0) {
										// A first page replaces the list and later pages append to
										// it. An empty reply leaves the current rows as they are,
										// on pull-down as well.
										if (pageIndex == 1) {
											mDatas.clear();
										}
										for (int i = 0; i < jarr.length(); i++) {
											JSONObject obj = jarr
													.getJSONObject(i);
											if (obj != null) {
												House bean = new House();
												// getJSONObject throws when yjlpLocal is absent.
												// That ends the loop in the catch, so later rows of
												// this page are not read.
												JSONObject yjlpLocal = obj.getJSONObject("yjlpLocal");
												bean.setId(obj.getInt("yjlpID"));
												if(yjlpLocal != null){
													bean.setName(StringUtils.toString(yjlpLocal.get("name")));
													bean.setPrice(StringUtils.toString(yjlpLocal.get("price")));
													bean.setType(StringUtils.toString(yjlpLocal.get("type")));
													bean.setCommision(StringUtils.toString(yjlpLocal.get("commision"))); // 以","隔开
													bean.setPhotos(StringUtils.toString(yjlpLocal.get("photos"))); // 以","隔开
												}
												// 申请时间
												bean.setCreateTime(StringUtils.toString(obj.get("createTime")));
												mDatas.add(bean);
											}
										}
									}
								}
								// Hands the updated mDatas to the adapter after each parsed reply,
								// empty replies included.
								commonAdapter.dataChanged(mDatas);
							} catch (Exception e) {
								Toast.makeText(context, "请求失败，请重新尝试！",
										Toast.LENGTH_SHORT).show();
							}
						}
						// 停止刷新
						listView.onRefreshComplete();
					}

					@Override
					public void onMyError(VolleyError volleyError) {
						// Stepping back undoes the pull-up's increment. If page 3 fails, pageIndex
						// returns to 2 and the next pull-up asks for page 3 again.
						if (pageIndex > 1) {
							pageIndex--;
						}
						dg.stopProgressDialog();
						// Ends the refresh animation on failure as well, so the list can be pulled
						// again.
						listView.onRefreshComplete();
						Toast.makeText(MyCommissionHouseActivity.this, String.valueOf(volleyError.getMessage()), Toast.LENGTH_SHORT)
								.show();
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
