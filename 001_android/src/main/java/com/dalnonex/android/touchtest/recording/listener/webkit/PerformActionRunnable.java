/*
 * Runnable that makes the page in the client's WebView run one automation action by calling
 * TTWAutomation_performAction through a javascript: URL.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import com.dalnonex.android.touchtest.TTLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class PerformActionRunnable implements Runnable {
	final TTWebViewClient webViewClient;
	private final String script;

	PerformActionRunnable(TTWebViewClient webViewClient, String script) {
		this.webViewClient = webViewClient;
		this.script = script;
	}

	public void run() {
		try {
			// Encoding keeps quotes from ending the string literal, and the replace turns the '+'
			// that URLEncoder writes for spaces into %20, e.g. "a b+c" gives "a%20b%2Bc".
			webViewClient.m_webView.loadUrl("javascript:(function(){" + "TTWAutomation_performAction('" + URLEncoder.encode(script, "UTF-8").replace("+", "%20") + "');"
					+ "})()");
		} catch (UnsupportedEncodingException e) {
			TTLog.log("Error while encoding the message", e);
		}
	}
}
