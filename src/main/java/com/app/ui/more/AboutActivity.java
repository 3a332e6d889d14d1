/*
 * Fills a fixed screen in initView: the title, the app name from R.string.app_name, the version
 * from AppUtils.getVersion and an introduction built around the same name. Only the back button is
 * wired; it closes the screen through finishCurrActivity.
 */
package com.app.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.utils.AppUtils;
import com.ymlinyi360.android.R;

/**
 * 关于我们, opened from MoreFragment (no extras): a title bar with a back button, the app's name
 * and version and a short introduction.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("关于我们");
		((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.app_name));
		((TextView) findViewById(R.id.tv_version)).setText("当前版本：" + AppUtils.getVersion(this));
		((TextView) findViewById(R.id.tv_content)).setText(getString(R.string.app_name)
				+ "是本地的房产信息服务平台，提供新房、二手房、租房信息查询，房产资讯，"
				+ "专属优惠，买房登记，全民经纪人推荐及房贷计算等服务，"
				+ "让您买房、租房更轻松。\n\n"
				+ "欢迎通过\u201c意见反馈\u201d告诉我们您的意见和建议。");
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
