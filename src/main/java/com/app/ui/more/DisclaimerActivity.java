/*
 * Fills a fixed screen in initView with the title and the statement text, which begins with the
 * app name from R.string.app_name. Only the back button is wired; it closes the screen through
 * finishCurrActivity.
 */
package com.app.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.ymlinyi360.android.R;

/**
 * 免责声明, opened from MoreFragment (no extras): a title bar with a back button over the
 * statement text.
 */
public class DisclaimerActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer_page);
		initView();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("免责声明");
		((TextView) findViewById(R.id.tv_content)).setText(getString(R.string.app_name)
				+ "所发布的楼盘、房源、资讯及优惠等信息，由开发商、经纪人、个人用户或合作方提供，"
				+ "仅供参考，不构成任何要约或承诺。\n\n"
				+ "房源的价格、面积、户型、图片等以实际为准。请您在交易前自行核实相关信息，"
				+ "并通过正规渠道签订合同、办理手续；因使用本应用信息而产生的交易风险及损失，"
				+ "由交易双方自行承担。\n\n"
				+ "用户发布的内容须真实、合法，不得重复发布同一房源，不得侵犯他人权益；"
				+ "对违反规定的内容，本应用有权删除并停止提供服务。\n\n"
				+ "本应用中的外部链接由第三方提供，其内容与本应用无关。\n\n"
				+ "如您对本声明有任何疑问，请通过\u201c意见反馈\u201d与我们联系。");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clicks from any other view are ignored.
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		}
	}
}
