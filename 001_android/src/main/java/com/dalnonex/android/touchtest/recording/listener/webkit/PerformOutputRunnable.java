/*
 * Runnable that passes one output command to the page's TTWAutomation_performOutput function by
 * loading a javascript: URL in the client's WebView.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import com.dalnonex.android.touchtest.TTLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class PerformOutputRunnable implements Runnable {
	final TTWebViewClient webViewClient;
	private final String command;

	PerformOutputRunnable(TTWebViewClient webViewClient, String command) {
		this.webViewClient = webViewClient;
		this.command = command;
	}

	public void run() {
		try {
			// Each quote is encoded (' becomes %27), so the command cannot end the string literal;
			// a literal '+' is already %2B, so the replace only changes spaces.
			webViewClient.m_webView.loadUrl("javascript:(function(){" + "TTWAutomation_performOutput('"
					+ URLEncoder.encode(command, "UTF-8").replace("+", "%20") + "');" + "})()");
		} catch (UnsupportedEncodingException e) {
			TTLog.log("Error while encoding the message", e);
		}
	}
}
