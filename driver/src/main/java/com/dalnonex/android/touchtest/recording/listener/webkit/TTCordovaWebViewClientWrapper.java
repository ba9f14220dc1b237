/*
 * Sits between a Cordova WebView and the app's own WebViewClient. Most callbacks log their
 * arguments when debug logging is on and then forward to the wrapped client, so the app keeps its
 * behaviour while the recorder is informed. The constructor casts the activity and view to their
 * Cordova types for the superclass, then calls TTWebViewClientWrapperUtilities.init on the view.
 * onPageFinished and shouldOverrideUrlLoading first pass the event to
 * TTWebViewClientWrapperUtilities. URL loading reaches the wrapped client only when that utility
 * reports it did not handle the URL. equals, hashCode and toString are delegated too, so the
 * wrapper compares, hashes and prints as the wrapped client.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * Wrapper to CordovaWebViewClient. It provides minimal instrumentation in order to be able to gather information relevant to the
 * recorder to be able to record any user interaction in a WebView.
 * 
 */
public class TTCordovaWebViewClientWrapper extends CordovaWebViewClient
{
	/**
	 * Kept only for the init call; the callbacks use the view they are given.
	 */
	private WebView webView;
	/**
	 * Never null after construction, so every delegating call below dereferences it without a
	 * check.
	 */
	private WebViewClient webViewClient;

	public TTCordovaWebViewClientWrapper(Activity activity, WebView aWebView, WebViewClient aWebViewClient)
	{
		// The casts run before any field is set: a non-null activity or view that is not a
		// CordovaInterface or CordovaWebView throws ClassCastException, while null passes the cast
		// unchanged.
		super((CordovaInterface) activity, (CordovaWebView) aWebView);
		webView = aWebView;
		webViewClient = (aWebViewClient != null) ? aWebViewClient : new WebViewClient();

		// Initialize the WebViewClientWrapperUtilities (inject Record/Playback scripts)
		TTWebViewClientWrapperUtilities.init(webView);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("equals " + view + ", " + url + ", " + isReload);
		}
		webViewClient.doUpdateVisitedHistory(view, url, isReload);
	}

	/**
	 * Delegated together with hashCode so that equality and hashing stay consistent with each
	 * other and follow the wrapped client.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("equals " + o);
		}
		return webViewClient.equals(o);
	}

	@Override
	public int hashCode()
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("hashCode");
		}
		return webViewClient.hashCode();
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onFormResubmission " + view + ", " + dontResend + ", " + resend);
		}
		webViewClient.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onLoadResource " + view + ", " + url);
		}
		webViewClient.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// The recorder's page-finished handling runs before the app's own callback sees the page.
		TTWebViewClientWrapperUtilities.processPageFinished(view, url);

		webViewClient.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onPageStarted " + view + ", " + url + ", " + favicon);
		}
		webViewClient.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onReceivedError " + view + ", " + errorCode + ", " + description + ", " + failingUrl);
		}
		webViewClient.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onReceivedHttpAuthRequest " + view + ", " + handler + ", " + host + ", " + realm);
		}
		webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("Received an SSL Error, android.net.http.SslError code " + error.getPrimaryError()
					+ ". Passing it to the wrapped WebViewClient.");
		}
		// Let the wrapped client decide; the default WebViewClient cancels the load.
		webViewClient.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onScaleChanged " + view + ", " + oldScale + ", " + newScale);
		}
		webViewClient.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onTooManyRedirects " + view + ", " + cancelMsg + ", " + continueMsg);
		}
		webViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onUnhandledKeyEvent " + view + ", " + event);
		}
		webViewClient.onUnhandledKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("shouldOverrideKeyEvent " + view + ", " + event);
		}
		return webViewClient.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// When the utility handles the URL, true is returned and the wrapped client is never
		// asked; otherwise the wrapped client's answer decides whether the WebView loads the URL
		// itself.
		boolean processWebUrlHandled = TTWebViewClientWrapperUtilities.processUrlLoading(view, url);

		if (processWebUrlHandled == false)
		{
			return webViewClient.shouldOverrideUrlLoading(view, url);
		}
		else
		{
			return processWebUrlHandled;
		}
	}

	@Override
	public String toString()
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("toString");
		}
		// Delegated, so logs that print this client show the wrapped client's text.
		return webViewClient.toString();
	}

}
