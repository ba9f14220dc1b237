/*
 * Runs JavaScript inside a WebView by loading "javascript:" URLs and blocks the caller until the
 * page reports a result or about one second passes. Each action method wraps a page function call
 * around URL-encoded arguments and hands the script to execute. execute resets output, arms a
 * one-count latch, loads the URL on the handler's thread and waits in awaitResult. The page
 * answers through proxyDidFinishOutputEvaluation, which stores the result and releases the latch.
 * The single shared instance owns output and latch, and execute is synchronized, so only one
 * script waits at a time.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractTTAUTJavaScriptEvaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TTAUTJavaScriptEvaluator extends AbstractTTAUTJavaScriptEvaluator
{

	/**
	 * Reset to "" by each execute, so a timed-out call returns an empty string rather than an
	 * earlier result.
	 */
	private String output = null;
	private static TTAUTJavaScriptEvaluator instance = new TTAUTJavaScriptEvaluator();
	/**
	 * Volatile because proxyDidFinishOutputEvaluation reads it on whatever thread the page
	 * callback arrives on.
	 */
	private volatile CountDownLatch latch; // track uncompleted script executions


	/**
	 * new Handler() binds to the Looper of the thread that creates the shared instance; execute
	 * posts loadUrl here when called off the main thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Shared instance method.
	 * 
	 */
	public static TTAUTJavaScriptEvaluator getInstance()
	{
		return TTAUTJavaScriptEvaluator.instance;
	}

	public String performAction(WebView webView, String pathToActOn)
	{
		try
		{
			// The script reports 'true' under the name 'action' itself, so the waiting latch is
			// released and this call returns "true".
			String url = "javascript:(function(){" + 
					"TTWAutomation_performAction('"
					+ encodeArgument(pathToActOn)
					+ "');"
					+ "window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('action', 'true')"
					+ "})()";

			return execute(webView, url);
		} catch (UnsupportedEncodingException e)
		{
			TTLog.log("Fatal, error while encoding the message", e);
		}

		return null;
	}

	public String performWebClickUsingJavaScript(WebView webView, String pathToActOn)
	{
		try
		{
			String url = "javascript:(function(){" + 
					"TTWAutomation_performClick('"
					+ encodeArgument(pathToActOn)
					+ "')" +
					"})()";
			return execute(webView, url);
		} 
		catch (UnsupportedEncodingException e)
		{
			TTLog.log("Fatal, error while encoding the message", e);
		}
		return null;
	}
	
	/**
	 * Encoded text contains no quote characters, so it can sit inside the '...' literals; for
	 * example "a b'c" becomes "a%20b%27c". A literal '+' is already "%2B", so the replace only
	 * touches spaces.
	 */
	private String encodeArgument(String pathToActOn) throws UnsupportedEncodingException
	{
		/**
		 * URLEncoder encodes spaces as "+"; use "%20" instead.
		 */
		return URLEncoder.encode(pathToActOn, "UTF-8").replace("+", "%20");

	}
	
	public String performWebSelectJavaScript(WebView webView, String pathToActOn, String value)
	{
		try
		{
			String url = "javascript:(function(){" + 
					"TTWAutomation_performWebSelect('"
					+ encodeArgument(pathToActOn)
					+ "', '" + encodeArgument(value) + "')" +
					"})()";
			return execute(webView, url);
		} 
		catch (UnsupportedEncodingException e)
		{
			TTLog.log("Fatal, error while encoding the message", e);
		}
		return null;
	}


	public synchronized String getOutput(WebView webView, String path)
	{
		try
		{
			// Single quotes become &quot; before encoding, and the replace turns an encoded space
			// between two non-breaking spaces (%C2%A0) into a third non-breaking space.
			path = TTAUTJavaScriptEvaluator.encodeQuote(path);
			String url = "javascript:(function(){" + 
					"TTWAutomation_performOutput('"
					+ (encodeArgument(path).replace("%C2%A0%20%C2%A0", "%C2%A0%C2%A0%C2%A0"))
					+ "');" +
					"})()";
			
			TTLog.debug("TTAUTJavaScriptEvaluator.getOutput executing js: " + url);
			return execute(webView, url);
		} catch (UnsupportedEncodingException e)
		{
			TTLog.log("Fatal, error while encoding the message", e);
		}
		return null;
	}
	
	/**
	 * Replaces each single quote with &quot;, so "it's" becomes "it&quot;s". A string without one
	 * is returned unchanged.
	 */
	public static String encodeQuote(String string) {
		if(string.contains("\'")) {
			String[] parts = string.split("\'", -1);
			StringBuffer buf = new StringBuffer();
			for(int i = 0; i < parts.length; i++) {
				// The -1 limit in split keeps trailing empty parts, so "it'" gives ["it", ""] and
				// becomes "it&quot;" instead of dropping the final quote.
				buf.append(i > 0 ? "&quot;" : "").append(parts[i]);
			}
			string = buf.toString();
		}
		return string;
	}

	public synchronized void setInputValue(WebView webView, String path, String value)
	{
		try
		{
			String url = "javascript:(function(){" + 
					"TTWAutomation_setInputValue('"
					+ encodeArgument(path)
					+ "', '" + encodeArgument(value) + "');" +
					"})()";
			
			TTLog.debug("TTAUTJavaScriptEvaluator.setInputValue executing js: " + url);
			execute(webView, url);
		} catch (UnsupportedEncodingException e)
		{
			TTLog.log("Fatal, error while encoding the message", e);
		}
	}


	public synchronized String getValue(WebView webView, String path)
	{
		// path is inserted raw twice: once as the quoted result name and once as an expression.
		// For "window.ttr_initialized", the page reports that variable's value as the result
		// string.
		String url = "javascript:window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('"
				+ path + "', " + path + ")";

		return execute(webView, url);
	}

	public synchronized String execute(WebView webView, String url)
	{
		TTLog.debug("TTAUTJavascriptEvaluator.execute(url=" + url + ")");
		// A fresh latch and an empty output are set before the URL loads, so a callback for this
		// script cannot be lost or mixed with a previous one.
		latch = new CountDownLatch(1);
		output = "";

		Runnable run = new Runnable()
		{
			public void run()
			{

				webView.loadUrl(url);
			}
		};
		// On the main thread loadUrl runs directly; any other thread posts it to the handler and
		// then blocks in awaitResult.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			handler.post(run);
		} else
		{
			run.run();
		}

		return awaitResult();
	}

	@Override
	public void proxyDidFinishOutputEvaluation(String name, String result)
	{
		TTLog.debug("Result of AUT_JS evaluation command: " + name + " = " + result);
		// output is written before countDown so the woken waiter reads this result.
		output = result;
		// A local copy keeps the null check and countDown on the same latch even if awaitResult
		// clears the field in between.
		CountDownLatch latch = this.latch;
		if (latch != null)
		{
			latch.countDown();
			TTLog.debug("Result of AUT_JS, notifying owner");
		}
		else
		{
			// Reached when the callback arrives after awaitResult has cleared the latch, for
			// example after its one-second timeout.
			TTLog.debug("Result of AUT_JS, owner is gone");
		}
	}

	private String awaitResult()
	{
		if (latch != null)
		{
			try
			{
				TTLog.debug("Waiting AUT_JS result...");
				// A timeout is not distinguished from success: await's return value is ignored and
				// whatever output holds, "" if nothing arrived, is returned.
				latch.await(1000, TimeUnit.MILLISECONDS);
				latch = null;
			} catch (InterruptedException e)
			{
				TTLog.log("Caught AUT_JS Exception: ", e);
				// On interrupt the latch is left set, so a late callback still counts it down.
				return output;
			}
		}

		TTLog.debug("Got Result of AUT_JS : " + output);
		return output;
	}
}
