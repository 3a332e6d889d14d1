/*
 * Hosts a web page inside the app. onCreate reads the title and url extras and configures the
 * WebView and its two clients. It then loads the url, or, when the url is empty, only shows a
 * toast and hides the progress bar. The chrome client drives the progress bar and can fill in the
 * title, and onDestroy stops and releases the WebView.
 */
package com.app.ui.web;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

/**
 * 应用内网页
 * Opens the "url" extra in a WebView under a title bar showing the "title" extra. Links stay in
 * the page; the system back key goes back in the page history first, the title-bar button
 * closes the screen.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton btnBack;
	private TextView tvTitle;
	private ProgressBar progressBar;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		String title = getIntent().getStringExtra("title");
		String url = StringUtils.toString(getIntent().getStringExtra("url"));
		btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(StringUtils.toString(title));
		progressBar = (ProgressBar) findViewById(R.id.progress);
		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// A wide viewport with overview mode lets pages laid out for a desktop width open zoomed
		// out to fit the screen.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation in this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides once progress reaches 100 and appears again when a later page
				// starts loading.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// The caller's title wins; the page's own title fills an empty bar.
				if (tvTitle.getText().length() == 0 && pageTitle != null) {
					tvTitle.setText(pageTitle);
				}
			}
		});
		if (StringUtils.isEmpty(url)) {
			showToast("网页地址为空");
			progressBar.setVisibility(View.GONE);
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when there is page history; on the first page it falls through
		// to the default handling, which closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is stopped and destroyed before the activity's own teardown, and must not be
		// used after destroy.
		webView.stopLoading();
		webView.destroy();
		super.onDestroy();
	}
}
