/*
 * Sits between a WebView and the WebViewClient the app gave it, forwarding each callback to that
 * client while letting TTWebViewClientWrapperUtilities see page starts, page finishes and URL
 * loads first. The constructor stores the view, substitutes a default WebViewClient when none was
 * given, and hands the view to the utilities' init. Most callbacks only log their arguments when
 * TTLog.s_debug is set and then delegate. onPageStarted, onPageFinished and
 * shouldOverrideUrlLoading call the utilities before the wrapped client, and for URL loading the
 * utilities' answer can keep the call from reaching the wrapped client at all.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;

public class TTWebViewClientWrapper extends WebViewClient
{

	private WebView webView = null;
	/**
	 * Never null after construction; every callback below ends by delegating to this client.
	 */
	private WebViewClient wrappedClient = null;

	/**
	 * Constructor
	 * @param webView The WebView that we will be listening to
	 * @param client The WebViewClient that is assigned to the WebView
	 */
	public TTWebViewClientWrapper(WebView webView, WebViewClient client)
	{
		this.webView = webView;
		// A null client becomes a plain WebViewClient, so the delegating methods can call it
		// without null checks and the platform's default behaviour applies.
		this.wrappedClient = ((client != null) ? client : new WebViewClient());
		
		// Runs once for each wrapper built, passing the view stored just above.
		TTWebViewClientWrapperUtilities.init(this.webView);
	}

	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		// The guard skips building the concatenated message when debugging is off; the same
		// pattern repeats in the other callbacks.
		if (TTLog.s_debug)
		{
			TTLog.debug("doUpdateVisitedHistory " + view + ", " + url + ", " + isReload);
		}

		wrappedClient.doUpdateVisitedHistory(view, url, isReload);
	}

	public boolean equals(Object object)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("equals " + object);
		}

		// Equality and hashCode both come from the wrapped client, so the two stay consistent with
		// each other.
		return wrappedClient.equals(object);
	}

	public int hashCode()
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("hashCode");
		}

		return wrappedClient.hashCode();
	}

	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onFormResubmission " + view + ", " + dontResend + ", " + resend);
		}

		wrappedClient.onFormResubmission(view, dontResend, resend);
	}

	public void onLoadResource(WebView view, String url)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onLoadResource " + view + ", " + url);
		}

		wrappedClient.onLoadResource(view, url);
	}

	public void onPageFinished(WebView view, String url)
	{
		// The utilities see the finished page before the app's client does; unlike most callbacks
		// here, nothing is logged.
		TTWebViewClientWrapperUtilities.processPageFinished(view, url);
		wrappedClient.onPageFinished(view, url);
	}

	public void onPageStarted(WebView view, String url, Bitmap bitmap)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onPageStarted " + view + ", " + url + ", " + bitmap);
		}

		// Logging, then the utilities, then the wrapped client, in that order.
		TTWebViewClientWrapperUtilities.processPageStarted(view, url, bitmap);
		wrappedClient.onPageStarted(view, url, bitmap);
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onReceivedError " + view + ", " + errorCode + ", " + description + ", " + failingUrl);
		}

		wrappedClient.onReceivedError(view, errorCode, description, failingUrl);
	}

	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onReceivedHttpAuthRequest " + view + ", " + handler + ", " + host + ", " + realm);
		}

		wrappedClient.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("Received an SSL Error, android.net.http.SslError code "+error.getPrimaryError());
		}

		// Leave the decision to the app's own client (the default cancels the load)
		wrappedClient.onReceivedSslError(view, handler, error);
	}

	public void onScaleChanged(WebView view, float fromScale, float toScale)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onScaleChanged " + view + ", " + fromScale + ", " + toScale);
		}

		wrappedClient.onScaleChanged(view, fromScale, toScale);
	}

	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onTooManyRedirects " + view + ", " + cancelMsg + ", " + continueMsg);
		}

		wrappedClient.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("onUnhandledKeyEvent " + view + ", " + event);
		}

		wrappedClient.onUnhandledKeyEvent(view, event);
	}

	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("shouldOverrideKeyEvent " + view + ", " + event);
		}

		return wrappedClient.shouldOverrideKeyEvent(view, event);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// A true result means the utilities claimed the URL, so true is returned and the wrapped
		// client is never asked. On false, the wrapped client's own answer is returned; if it also
		// answers false, the WebView goes on to load the URL itself.
		boolean shouldBeHandled = TTWebViewClientWrapperUtilities.processUrlLoading(view, url);

		if (!shouldBeHandled)
			return wrappedClient.shouldOverrideUrlLoading(view, url);

		return shouldBeHandled;
	}

	public String toString()
	{
		if (TTLog.s_debug)
		{
			TTLog.debug("toString");
		}

		return wrappedClient.toString();
	}
}
