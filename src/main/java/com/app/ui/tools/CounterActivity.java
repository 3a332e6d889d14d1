/*
 * Shows a mortgage-calculation web page inside a WebView and covers each page load with a progress
 * dialog. onCreate creates the dialog before initView and initData run, because the WebViewClient
 * set up in initData calls into it when a page starts and when it finishes. The back button closes
 * the screen through the base class.
 */
package com.app.ui.tools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.app.activity.BaseActivity;
import com.app.view.CustomProgressDialog;
import com.ymlinyi360.android.R;

public class CounterActivity extends BaseActivity implements View.OnClickListener{

	private ImageButton btnBack;
	private WebView view;
	/**
	 * This is the single page that initData loads. The WebViewClient does not override URL
	 * handling, so links on the page open in this same view.
	 */
	private final String url="http://admin.estate-portal.example/appView/mortgageCalculation.html";
	private CustomProgressDialog dg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.counter);
		
		this.dg=new CustomProgressDialog(this);
		
		initView();
		initData();
	}

	private void initView(){
		this.btnBack=(ImageButton)findViewById(R.id.button_back);
		this.btnBack.setOnClickListener(this);
		
		this.view=(WebView)findViewById(R.id.webView);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initData(){
		// JavaScript is switched on before loadUrl so that scripts on the page can run.
		view.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = view.getSettings();
		// Wide viewport, overview mode and an initial scale of 1 work together: the page lays out
		// at its own width and is then zoomed out to fit the screen.
		webSettings.setUseWideViewPort(true);//打开关闭表示界面适应
		webSettings.setLoadWithOverviewMode(true);//打开关闭，表示界面适应画面
		view.setInitialScale(1);
		
		view.setWebChromeClient(new WebChromeClient());
		// The start and finish callbacks pair up to show and then hide the shared dialog for each
		// load.
		view.setWebViewClient(new WebViewClient() { 
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	super.onPageStarted(view, url, favicon);
            	dg.startProgressDialog();
            }
            
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	dg.stopProgressDialog();
            }
            
        });
		view.loadUrl(url);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finishCurrActivity(this);
			break;

		default:
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	

	
}
