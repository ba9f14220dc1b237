/*
 * Runs a JavaScript command in a WebView and blocks until didFinishOutputEvaluation delivers its
 * result, or one second passes. execute creates a fresh latch, loads the command and waits; the
 * callback stores the output and releases the latch. Calls to execute on the shared instance are
 * serialized.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// A simple utility to support cross-page/thread JavaScript calls

public class TTAUTJavaScriptEvaluator
{
	public static TTAUTJavaScriptEvaluator getInstance() { return m_instance; }

	public synchronized String execute(WebView webView, String javascriptCommand)
	{
		// Created before loadUrl so a result arriving before the wait starts still counts.
		m_latch = new CountDownLatch(1);
		webView.loadUrl(javascriptCommand);
		return getJSOutput();
	}

	public void didFinishOutputEvaluation(String javascriptCommand, String webViewOutput)
	{
		TTLog.log("Result of Output evaluation command: " + javascriptCommand + " = " + webViewOutput);

		m_jsOutput = webViewOutput;
		// Read once because a timed-out wait may clear the field concurrently.
		CountDownLatch latch = m_latch;
		if (latch != null) {
			latch.countDown();
		}
	}

	private String getJSOutput()
	{
		try {
			// On timeout null is returned rather than the last stored m_jsOutput.
			boolean completed = m_latch.await(1000, TimeUnit.MILLISECONDS);
			// Cleared so a late callback finds no latch to release.
			m_latch = null;
			if (!completed) {
				return null;
			}
		} catch (InterruptedException e) {
			TTLog.log("Caught Exception: ", e);
			return null;
		}

		return m_jsOutput;
	}

	private static TTAUTJavaScriptEvaluator	m_instance = new TTAUTJavaScriptEvaluator();
	private String							m_jsOutput = null;
	private volatile CountDownLatch			m_latch;
}
