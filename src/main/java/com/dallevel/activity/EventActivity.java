/*
 * Shows the web page whose URL comes in the launching intent under KEY, with a loading view on top
 * until the page finishes or 30 seconds pass, whichever comes first.
 */
package com.dallevel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallevel.battle.R;
import com.dallevel.utils.Utils;

public class EventActivity extends Activity{
	public static final String KEY = "KEY";
	private WebView _webView;
	private View ll_loading;
	private boolean _finish;

	/**
	 * Any message, whatever its what value, only hides the loading view, so the page-finished
	 * signal and the timeout share this one path.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			closeLoading();
		}
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.event);
		_webView = findViewById(R.id.webview);
		ll_loading = findViewById(R.id.ll_loading);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				_handler.sendEmptyMessage(0);
			}
		});
		showLoading();
		_webView.loadUrl(getIntent().getStringExtra(KEY));
	}

	private void showLoading() {
		ll_loading.setVisibility(View.VISIBLE);
		// Fallback that hides the overlay after 30000 ms even if onPageFinished never arrives.
		_handler.sendEmptyMessageDelayed(0, 30000);
	}
	
	private void closeLoading() {
		ll_loading.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		Utils.closeWebview();
		super.onDestroy();
	}
}
