/*
 * Shows one message as a local HTML page. onCreate reads the title and content extras and sets up
 * the header. getHtml then wraps both in a small styled document, which the WebView loads from a
 * string.
 */
package com.app.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.activity.BaseActivity;
import com.app.utils.StringUtils;
import com.ymlinyi360.android.R;

/**
 * 消息详情：extras "title"（消息标题）和 "content"（HTML 正文），由 MyMessageListActivity 传入
 */
public class MyMessageWebDetailActivity extends BaseActivity {
	private ImageButton imgBtn;
	private TextView tvTitle;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message_web_detail);

		String title = StringUtils.toString(getIntent().getStringExtra("title"));
		String content = StringUtils.toString(getIntent().getStringExtra("content"));

		initHeader();
		webView = (WebView) findViewById(R.id.webview);
		// A null base URL gives the page no server to resolve relative image or link paths
		// against, and "utf-8" matches the meta charset that getHtml writes.
		webView.loadDataWithBaseURL(null, getHtml(title, content), "text/html", "utf-8", null);
	}

	private void initHeader() {
		imgBtn = (ImageButton) findViewById(R.id.btnLeft);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("消息详情");
	}

	/**
	 * 标题为纯文本（转义后作为标题行），正文本身就是 HTML
	 */
	private String getHtml(String title, String content) {
		StringBuilder html = new StringBuilder();
		html.append("<html><head><meta charset=\"utf-8\">");
		html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		html.append("<style>body{margin:12px;color:#333;font-size:15px;line-height:1.6;}");
		// The img rule scales wide pictures in the content down to the screen width while keeping
		// their proportions.
		html.append("h3{font-size:17px;margin:0 0 10px 0;}img{max-width:100%;height:auto;}</style>");
		html.append("</head><body>");
		if (!StringUtils.isEmpty(title)) {
			// htmlEncode turns characters such as < and & into entities, so a title like "a<b" is
			// shown literally instead of opening a tag.
			html.append("<h3>").append(TextUtils.htmlEncode(title)).append("</h3>");
		}
		html.append(content);
		html.append("</body></html>");
		return html.toString();
	}
}
