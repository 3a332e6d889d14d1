package com.app.ui.newhouse;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.app.ui.house.ListingDetailActivity;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

/**
 * 新房详情
 * Shows the new-house listing that newhouse/detail returns for the int "id" extra (sent by
 * NewHouseAdapter with action "NewHouse", by MyMessageListActivity and by AboutMeActivity):
 * photos, title, average price with its discount, sale status and the introduction.
 */
public class NewHouseDetailActivity extends ListingDetailActivity {

	private TextView tvDiscount;
	private TextView tvStatus;

	@Override
	protected int layoutId() {
		return R.layout.newhouse_detail;
	}

	@Override
	protected String route() {
		return "newhouse/detail";
	}

	/** The id comes as an int; 0 (none) closes the screen. */
	@Override
	protected String readId() {
		int id = getIntent().getIntExtra("id", 0);
		return id == 0 ? null : String.valueOf(id);
	}

	@Override
	protected void initView() {
		super.initView();
		tvDiscount = (TextView) findViewById(R.id.discount);
		tvStatus = (TextView) findViewById(R.id.sellstatus);
		findViewById(R.id.info).setVisibility(View.GONE);
	}

	@Override
	protected void showFields(Map<String, Object> data) {
		String price = StringUtils.toString(data.get("lowestPriceLocal"));
		tvPrice.setText(StringUtils.isEmpty(price) ? "" : "均价：" + price);
		String discount = StringUtils.toString(data.get("discountsLocal"));
		tvDiscount.setText(discount);
		tvDiscount.setVisibility(StringUtils.isEmpty(discount) ? View.GONE : View.VISIBLE);
		String status = StringUtils.toString(data.get("sellStatus"));
		tvStatus.setText(status);
		tvStatus.setVisibility(StringUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
		// As on the "about me" screen, contentLabel is preferred and content is the fallback; a
		// marked-up text is shown without its tags.
		String content = data.get("contentLabel") != null ? StringUtils.toString(data
				.get("contentLabel")) : StringUtils.toString(data.get("content"));
		if (content.contains("<")) {
			tvContent.setText(Html.fromHtml(content));
		} else {
			tvContent.setText(content);
		}
	}
}
