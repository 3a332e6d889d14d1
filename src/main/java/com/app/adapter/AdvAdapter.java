package com.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.result.UserInfo;
import com.app.ui.broker.BrokerMainActivity;
import com.app.ui.broker.CommissionActivity;
import com.app.ui.broker.CommissionDetailActivity;
import com.app.ui.buyhouse.BuyHouseActivity;
import com.app.ui.house.HouseDetailActivity;
import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.preferential.PreferentialActivity;
import com.app.ui.preferential.PreferentialDetailActivity;
import com.app.ui.property.PropertyDetailActivity;
import com.app.ui.property.PropertyInformationListActivity;
import com.app.ui.secondary.SecondaryDetailActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.ui.spread.SpreadDetailActivity;
import com.app.ui.spread.SpreadListActivity;
import com.app.ui.user.LoginActivity;
import com.app.ui.uumall.UUMallActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.app.ui.web.WebActivity;
import com.app.utils.ImageLoader;
import com.app.utils.StringUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

/**
 * Pager over the home banners. Each page is one of the ImageViews HomeFragment made, tagged with
 * its banner map from headerimage/list. A banner map is read by key: "photos" (the image URL; of
 * a comma-separated list only the first is shown), "adType" (int, what a tap opens), "adValue"
 * (the target's id, list keyword or URL) and "title" (the in-app web page's title). The adType
 * codes are the ones the message list uses for its ads (see MyMessageListActivity.goToView).
 */
public class AdvAdapter extends PagerAdapter {
	private Activity context;
	private List<View> views;
	private List<Map<String, Object>> list;
	private ImageLoader loader;

	public AdvAdapter(Activity context, List<View> views, List<Map<String, Object>> list) {
		this.context = context;
		this.views = views;
		this.list = list;
		loader = new ImageLoader(context, null);
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = views.get(position);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		final Map<String, Object> map = getBanner(view, position);
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			String url = map == null ? "" : StringUtils.toString(map.get("photos"));
			if (url.contains(",")) {
				url = url.substring(0, url.indexOf(","));
			}
			iv.setImageResource(R.drawable.default_img);
			if (!StringUtils.isEmpty(url)) {
				iv.setTag(url);
				loader.DisplayImage(url, context, iv, 1);
			}
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map != null) {
					open(map);
				}
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * The banner of a page: the map given in the constructor, else the one the view was tagged
	 * with (the loader may retag the view with its URL, so the list is read first).
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getBanner(View view, int position) {
		if (list != null && position < list.size()) {
			return list.get(position);
		}
		if (view.getTag() instanceof Map) {
			return (Map<String, Object>) view.getTag();
		}
		return null;
	}

	private boolean isLogin() {
		UserInfo info = UserInfoUtils.getLoginInfo(context);
		return info != null && !StringUtils.isEmpty(info.getUserID()) && !info.getUserID().equals("0");
	}

	/**
	 * Opens what the banner names. A banner with no adType, or one not listed, does nothing.
	 */
	private void open(Map<String, Object> map) {
		String value = StringUtils.toString(map.get("adValue"));
		Intent intent = null;
		switch (StringUtils.toInt(map.get("adType"))) {
		case 1:// 新房详情
			intent = new Intent(context, NewHouseDetailActivity.class);
			intent.putExtra("id", StringUtils.toInt(value));
			break;
		case 2:// 二手房详情
			intent = new Intent(context, SecondaryDetailActivity.class);
			intent.putExtra("id", value);
			break;
		case 3:// 房源详情
			intent = new Intent(context, HouseDetailActivity.class);
			intent.putExtra("id", value);
			break;
		case 4:// 商铺优惠详情
			intent = new Intent(context, PreferentialDetailActivity.class);
			intent.putExtra("id", value);
			break;
		case 5:// 物业资讯详情
			intent = new Intent(context, PropertyDetailActivity.class);
			intent.putExtra("id", value);
			break;
		case 6:// 推广详情
			intent = new Intent(context, SpreadDetailActivity.class);
			intent.putExtra("id", value);
			break;
		case 11:// 新房列表
			intent = new Intent(context, NewHouseListActivity.class);
			intent.putExtra("title", value);
			break;
		case 12:// 二手房列表
			intent = new Intent(context, SecondaryListActivity.class);
			intent.putExtra("title", value);
			break;
		case 13:// 房源列表
			intent = new Intent(context, HouseListActivity.class);
			intent.putExtra("title", value);
			break;
		case 14:// 商铺优惠列表
			intent = new Intent(context, PreferentialActivity.class);
			intent.putExtra("id", value);
			break;
		case 15:// 物业资讯列表
			intent = new Intent(context, PropertyInformationListActivity.class);
			break;
		case 16:// 推广列表
			intent = new Intent(context, SpreadListActivity.class);
			intent.putExtra("id", value);
			break;
		case 17:// 提交需求
			if (isLogin()) {
				intent = new Intent(context, BuyHouseActivity.class);
				intent.setAction("Add");
			}
			break;
		case 18:// 经纪人主页
			if (isLogin()) {
				intent = new Intent(context, BrokerMainActivity.class);
			}
			break;
		case 19:// 开单提成
			if (isLogin()) {
				intent = new Intent(context, CommissionActivity.class);
				intent.setAction("fromAdv");
			}
			break;
		case 20:// 应用内网页
			intent = new Intent(context, WebActivity.class);
			intent.putExtra("title", StringUtils.toString(map.get("title")));
			intent.putExtra("url", value);
			break;
		case 21:// 交给系统打开链接
			if (!StringUtils.isEmpty(value)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
			}
			break;
		case 22:// 提成详情
			if (isLogin()) {
				intent = new Intent(context, CommissionDetailActivity.class);
				intent.setAction("Commission");
				intent.putExtra("id", StringUtils.toInt(value));
			}
			break;
		case 23:// UU商城
			if (isLogin()) {
				intent = new Intent(context, UUMallActivity.class);
			}
			break;
		case 24:// UU商城详情
			if (isLogin()) {
				intent = new Intent(context, UUMallDetailActivity.class);
				intent.setAction("fromList");
				intent.putExtra("uid", StringUtils.toInt(value));
			}
			break;
		default:
			return;
		}
		if (intent == null) {
			// The types that need a user open the login screen when nobody is logged in.
			int type = StringUtils.toInt(map.get("adType"));
			if (type == 17 || type == 18 || type == 19 || type >= 22) {
				intent = new Intent(context, LoginActivity.class);
			} else {
				return;
			}
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// ACTION_VIEW with no app to handle the link.
		}
	}
}
