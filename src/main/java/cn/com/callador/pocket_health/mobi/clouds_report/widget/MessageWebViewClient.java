/*
 * Reports a WebView's page loading to a Handler as empty messages. Message 10 is sent when a page
 * starts loading, and 11 when it finishes or a load error is received, so the handler treats
 * finishing and failing alike.
 */
package cn.com.callador.pocket_health.mobi.clouds_report.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WEB视图事件监听
 *
 */
public final class MessageWebViewClient extends WebViewClient {

	private Handler handler;

	public MessageWebViewClient(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The handler passed in must be non-null, or each callback throws.
		handler.sendEmptyMessage(11);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		handler.sendEmptyMessage(10);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
	        String failingUrl) {
		// Error sends the same 11 as finish, so the handler cannot tell them apart.
		handler.sendEmptyMessage(11);
	}
}
