/*
 * Shows a fixed recommendations web page in a WebView under a title bar, with a progress dialog
 * while each page loads and a back button that closes the screen.
 */
package com.app.ui.more;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

public class RecommendedActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnBack;
	private WebView view;
	private CustomProgressDialog dg;
	private final String url = "http://admin.example/appView/index.php?viewtype=1&view=recommended";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the disclaimer layout, which supplies the back button, title text and web view
		// looked up in initView.
		setContentView(R.layout.disclaimer);
		dg = new CustomProgressDialog(this);
		initView();
		initData();
	}

	private void initView() {
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("精品推荐");
		view = (WebView) findViewById(R.id.webView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		view.loadUrl(url);
		/** 启用JavaScript */
		view.getSettings().setJavaScriptEnabled(true);
		/** 设置支持缩放 */
		view.getSettings().setSupportZoom(true);
		view.getSettings().setBuiltInZoomControls(true);
		WebSettings webSettings = view.getSettings();
		// Single-column layout fits the page content to the screen width.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The dialog opens on every page start and closes on every page finish, so links followed
		// inside the view also show it.
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				dg.startProgressDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dg.stopProgressDialog();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
