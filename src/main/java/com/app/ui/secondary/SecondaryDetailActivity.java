package com.app.ui.secondary;

import com.app.ui.house.ListingDetailActivity;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * 二手房详情
 * Shows the second-hand listing that ershoufang/detail returns for the "id" extra (a String).
 * With the boolean extra "edit" (set by SecondaryListAdapter for the user's own listings) the
 * title bar offers 修改, which opens PublishSecondaryActivity on the same id; the listing is
 * reloaded on return.
 */
public class SecondaryDetailActivity extends ListingDetailActivity {

	@Override
	protected int layoutId() {
		return R.layout.secondary_detail;
	}

	@Override
	protected String route() {
		return "ershoufang/detail";
	}

	@Override
	protected Class<?> publishActivity() {
		return PublishSecondaryActivity.class;
	}

	@Override
	protected void showFields(Map<String, Object> data) {
		// The list rows show lowestPriceLocal + "元"; the publish form edits lowestPrice (yuan).
		String price = StringUtils.toString(data.get("lowestPriceLocal"));
		if (StringUtils.isEmpty(price)) {
			price = StringUtils.toString(data.get("lowestPrice"));
		}
		tvPrice.setText(StringUtils.isEmpty(price) ? "" : price + "元");

		addInfo("户型", rooms(data));
		addInfo("面积", unit(data.get("square"), "㎡"));
		addInfo("房龄", unit(data.get("houseAge"), "年"));
		addInfo("楼层", floor(data.get("floor"), data.get("floorTotal")));
		addInfo("朝向", StringUtils.toString(data.get("diriection")));
		addInfo("装修状况", StringUtils.toString(data.get("fittingStatu")));
		addInfo("小区名称", StringUtils.toString(data.get("village")));
		addInfo("区域", areaNames(data));
		addInfo("详细地址", StringUtils.toString(data.get("address")));
		addInfo("房屋配套", join(data.get("livePointLocal")));
		addInfo("周边配套", join(data.get("aroundPointLocal")));
		addInfo("来源", StringUtils.toString(data.get("source")));
		// The publish form shows only the date part of endTime.
		String endTime = StringUtils.toString(data.get("endTime"));
		addInfo("截止日期", endTime.length() > 10 ? endTime.substring(0, 10) : endTime);
	}
}
