package com.app.ui.house;

import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * 租房详情
 * Shows the rental listing that zufang/detail returns for the "id" extra (a String). With the
 * boolean extra "edit" (set by HouseAdapter for the user's own listings) the title bar offers
 * 修改, which opens PublishHouseActivity on the same id; the listing is reloaded on return.
 */
public class HouseDetailActivity extends ListingDetailActivity {

	@Override
	protected int layoutId() {
		return R.layout.house_detail;
	}

	@Override
	protected String route() {
		return "zufang/detail";
	}

	@Override
	protected Class<?> publishActivity() {
		return PublishHouseActivity.class;
	}

	@Override
	protected void showFields(Map<String, Object> data) {
		String price = StringUtils.toString(data.get("rentPriceLocal"));
		if (StringUtils.isEmpty(price)) {
			price = StringUtils.toString(data.get("rentPrice")) + "元/月";
		}
		tvPrice.setText(price);

		String rentType = "1".equals(StringUtils.toString(data.get("type"))) ? "整租" : "合租";
		String sharer = StringUtils.toString(data.get("sharerType"));
		if (!"整租".equals(rentType) && !StringUtils.isEmpty(sharer)) {
			rentType = rentType + "（" + sharer + "）";
		}
		addInfo("出租方式", rentType);
		addInfo("户型", rooms(data));
		addInfo("面积", unit(data.get("square"), "㎡"));
		addInfo("楼层", floor(data.get("floor"), data.get("floorTotal")));
		addInfo("朝向", StringUtils.toString(data.get("diriection")));
		addInfo("装修状况", StringUtils.toString(data.get("fittingStatu")));
		addInfo("支付方式", StringUtils.toString(data.get("rentRate")));
		addInfo("楼盘名称", StringUtils.toString(data.get("village")));
		addInfo("区域", areaNames(data));
		addInfo("详细地址", StringUtils.toString(data.get("address")));
		addInfo("房屋配套", join(data.get("livePointLocal")));
		addInfo("周边配套", join(data.get("aroundPointLocal")));
		addInfo("来源", StringUtils.toString(data.get("source")));
	}
}
