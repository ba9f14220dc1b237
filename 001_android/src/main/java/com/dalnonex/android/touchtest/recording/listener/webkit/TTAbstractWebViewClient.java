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
import com.dalnonex.android.touchtest.TouchTestCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TTAbstractWebViewClient extends WebViewClient { 
	protected WebView m_webView;	
	protected WebViewClient m_webViewClient;
	protected WebViewClientCallback m_webViewClientCallback;
	/**
	 * Each result is paired with a has-flag: a caller clears the flag before posting its script
	 * and the bridge sets it after storing the value. Being volatile, these fields make bridge
	 * writes visible to the polling thread.
	 */
	protected volatile String javaScriptEvaluationResult="";
	protected volatile boolean hasJavaScriptEvaluationResult=false;
	protected volatile String outputJavaScriptEvaluationResult="";
	protected volatile boolean hasOutputJavaScriptEvaluationResult=false;
	
	public TTAbstractWebViewClient (WebView webView, WebViewClientCallback webViewClientCallback) {		
		// A null wrapped client makes each callback fall back to the WebViewClient default or do
		// nothing.
		this(webView, null, webViewClientCallback);
	}
	
	public TTAbstractWebViewClient (WebView webView, WebViewClient webViewClient, WebViewClientCallback webViewClientCallback) {		
		m_webView = webView; // The android WebView
		m_webViewClient = webViewClient; // The webview client
		m_webViewClientCallback = webViewClientCallback; // Our own callback to have a handle to the WebView Client
		// JavaScript must be enabled for the injected javascript: URLs and for pages to reach the
		// two bridge objects under the global names given here.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.addJavascriptInterface(new AUTJavaScriptEvaluator(this), "autJavascriptEvaluator");
		m_webView.addJavascriptInterface(new AUTOutputJavaScriptEvaluator(this), "autJavascriptOutputEvaluator");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		TTLog.log("shouldOverrideUrlLoading webView [id=" + view.getId() + ", title=" + view.getTitle() + ", url=" + url + "]");
		if (url.startsWith("ttwr://")) {
			// TTW callback! Just block it.
			return true;
		}
		else {
			if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
				return (m_webViewClient).shouldOverrideUrlLoading(view, url);
			}
			else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {		
		// Callbacks without an else branch do nothing when no wrapped client is set, rather than
		// calling the superclass.
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)){
			(m_webViewClient).onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onLoadResource(view, url);
		}
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onTooManyRedirects(view, cancelMsg, continueMsg);
		}	
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onFormResubmission(view, dontResend, resend);
		}	
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).doUpdateVisitedHistory(view, url, isReload);
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Without a wrapped client, SSL errors fall back to the WebViewClient default handling.
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onReceivedSslError(view, handler, error);
		}
		else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onReceivedHttpAuthRequest(view, handler, host, realm);
		}		
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			return (m_webViewClient).shouldOverrideKeyEvent(view, event);
		}
		else {
			return super.shouldOverrideKeyEvent(view, event);
		}
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onUnhandledKeyEvent(view, event);
		}		
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		if ((m_webViewClient != null) && (m_webViewClient instanceof WebViewClient)) {
			(m_webViewClient).onScaleChanged(view, oldScale, newScale);
		}		
	}

	protected void injectJavaScript(WebView webView, String js) {
		// Wrapping the code in an immediately invoked function keeps its local variables out of
		// the page's global scope.
		final String injectionJS = "javascript:(function(){" + js + "})()";
		webView.loadUrl(injectionJS);		
	}
	
	/**
	 * Bridge reached from the page as autJavascriptEvaluator; view and script are only logged, and
	 * the result is stored on the client and returned.
	 */
	class AUTJavaScriptEvaluator {
		private TTAbstractWebViewClient webViewClient;
		
		public AUTJavaScriptEvaluator(TTAbstractWebViewClient basicWebViewClient) {
			this.webViewClient = basicWebViewClient;
		}
	    public String didFinishEvaluation(String view, String script, String evaluationResult) {
	    	TTLog.log("Result of Script evaluation view: " + view + ", script: " + script + " = " + evaluationResult );
	    	webViewClient.setJavaScriptEvaluationResult(evaluationResult);
	    	return evaluationResult;
	    }
	}
	
	class AUTOutputJavaScriptEvaluator {
		private TTAbstractWebViewClient webViewClient;
		
		public AUTOutputJavaScriptEvaluator(TTAbstractWebViewClient basicWebViewClient) {
			this.webViewClient = basicWebViewClient;
		}
	    public String didFinishOutputEvaluation(String command, String output ) {
	    	TTLog.log("Result of Output evaluation command: " + command + " = " + output );
	    	webViewClient.setOutputJavaScriptEvaluationResult(output);
	    	return output;
	    }
	}
	
	/**
	 * Synchronized because all evaluations share one result slot and one flag; the flag is cleared
	 * before the script is posted so an earlier result cannot end the wait.
	 */
	public synchronized String evaluateJavaScript(final String script) {
		TTLog.log("Evaluating script: " + script + " on AUT WebView <start>");
		hasJavaScriptEvaluationResult=false;
		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() { 
            	// Backslashes are escaped before single quotes, so it's becomes it\'s inside the
            	// single-quoted literal; reversing the order would double the backslash just added
            	// for the quote.
            	m_webView.loadUrl(
            			"javascript:(function(){" +
            			"TTWRecorder.evaluateJavaScript('aut',\'" + script.replace("\\", "\\\\").replace("'", "\\'") + "\');" + 
            			"})()");
            }
        });
		// At most 50 sleeps of 200 ms; an interrupted sleep skips the increment, so that pass does
		// not count toward the 10 s limit.
		int timeWaited =0;
		String returnValue="";
		do
		{
			try {
				Thread.sleep(200);
				timeWaited=timeWaited+200;
				TTLog.log("Waiting to get a response...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while ((hasJavaScriptEvaluationResult == false) && (timeWaited < 10000));
		returnValue=getJavaScriptEvaluationResult();
		if (hasJavaScriptEvaluationResult == true)
		{
			// Results over 100 characters are logged as their first and last 100 characters.
			if (returnValue.length() > 100)
			{
				TTLog.log("Evaluated script(\""+script+"\"):\n" + returnValue.substring(0,100) +"\n... ... ...\n"+returnValue.substring(returnValue.length() - 100));
			}
			else
			{
				TTLog.log("Evaluated script(\""+script+"\") result: " + returnValue);
			}
		}
		else
		{
			 TTLog.log("Script evaluation timed out, script: " + script);
		}
		TTLog.log("Evaluating script: " + script + " on AUT WebView <end>, evaluationResult: " + returnValue);
		return returnValue;
	}
	
	public String performJavaScriptOutput(final String command) {
		TTLog.log("Performing java script output, script: " + command + " on AUT WebView <start>");
		hasOutputJavaScriptEvaluationResult=false;
		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() { 
            	try {
					// URLEncoder writes spaces as +, and real plus signs are already encoded as
					// %2B, so this replace turns only the spaces into %20.
					m_webView.loadUrl(
							"javascript:(function(){" +
							"TTWAutomation_performOutput('" + URLEncoder.encode(command, "UTF-8").replace("+", "%20") + "');" + 
							"})()");
				} catch (UnsupportedEncodingException e) {
					TTLog.log("Error while encoding the message", e);
				}
            }
        });
		int timeWaited =0;
		String returnValue="";
		do
		{
			try {
				Thread.sleep(200);
				timeWaited=timeWaited+200;
				TTLog.log("Waiting to get output...");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while ((hasOutputJavaScriptEvaluationResult == false) && (timeWaited < 10000));
		returnValue=getOutputJavaScriptEvaluationResult();
		if (hasOutputJavaScriptEvaluationResult == true)
		{
			if (returnValue.length() > 100)
			{
				TTLog.log("Performed output command(\""+command+"\"):\n" + returnValue.substring(0,100) +"\n... ... ...\n"+returnValue.substring(returnValue.length() - 100));
			}
			else
			{
				TTLog.log("Performed output command (\""+command+"\") result: " + returnValue);
			}
		}
		else
		{
			 TTLog.log("Script evaluation timed out, script: " + command);
		}
		TTLog.log("Performing java script output, script " + command + " on AUT WebView <end>");
		// On timeout this returns an empty string rather than the stored value, and the flag is
		// cleared afterwards so the next call starts without a result.
		if (hasOutputJavaScriptEvaluationResult)
			returnValue=outputJavaScriptEvaluationResult;
		else
			returnValue="";
		hasOutputJavaScriptEvaluationResult=false;
		return returnValue;
	}
	
	/**
	 * Returns as soon as the script is posted; the end log marks the posting, not the script's
	 * completion.
	 */
	public void performJavaScriptAction(final String script) {
		TTLog.log("Performing java script action, script: " + script + " on AUT WebView <start>");
		TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {
            public void run() { 
            	try {
					m_webView.loadUrl(
							"javascript:(function(){" +
							"TTWAutomation_performAction('" + URLEncoder.encode(script, "UTF-8").replace("+", "%20") + "');" + 
							"})()");
				} catch (UnsupportedEncodingException e) {
					TTLog.log("Error while encoding the message", e);
				}
            }
        });
		TTLog.log("Performing java script action, script " + script + " on AUT WebView <end>");
	}
    
	/**
	 * The value is written before the flag, so a poller that sees the flag set reads the new
	 * value.
	 */
	public void setJavaScriptEvaluationResult(String evalResult) {
		javaScriptEvaluationResult=evalResult;
		hasJavaScriptEvaluationResult=true;
	}	
	
	public void setOutputJavaScriptEvaluationResult(String evalResult) {
		outputJavaScriptEvaluationResult=evalResult;
		hasOutputJavaScriptEvaluationResult=true;
	}	
	
	public String getJavaScriptEvaluationResult() {
		return javaScriptEvaluationResult;
	}
	
	public String getOutputJavaScriptEvaluationResult() {
		return outputJavaScriptEvaluationResult;
	}
}
