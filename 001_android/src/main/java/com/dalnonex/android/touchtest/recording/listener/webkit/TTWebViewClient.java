/*
 * Wraps an app's WebViewClient so TouchTest can put its JavaScript into each loaded page and hear
 * back from it through objects registered as JavaScript interfaces. On each finished load with a
 * script held by the driver, the page (unless about:blank) evals that script and tt_notify_switch
 * is set false, then the driver watches this client. While recording, each load adds a
 * waitForWebPageToLoad action; otherwise a background thread polls every 100 ms until the page
 * reports the load through checkWebViewIsActive. The wrapped client and callback get
 * onPageFinished afterwards even if the steps above throw.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTWebViewClient extends TTAbstractWebViewClient {

	public TTWebViewClient(WebView webView, WebViewClient webViewClient) {

		this(webView, webViewClient, TouchTestDriver.getInstance());
	}

	public TTWebViewClient(WebView webView, WebViewClient webViewClient, WebViewClientCallback webViewClientCallback) {
		super(webView, webViewClient, webViewClientCallback);
		// These names are the globals page scripts call, e.g. the injected snippet uses
		// javascriptInjector and the polling snippet uses checkWebViewIsActive.
		m_webView.addJavascriptInterface(new AUTJavaScriptInjector(), "javascriptInjector");
		m_webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");
		m_webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
		TouchTestDriver.getInstance().injectAppropriateJavaScript(webView, this);
	}

	@Override
	public void onPageFinished(final WebView view, String url) {

		try {
			if (TouchTestDriver.getInstance().hasTouchtestJavaScript()) {
				if (!"about:blank".equals(url)) {
					TTLog.log(" TARO Injecting in AUT ("+ url +")");
					TTLog.log("Injecting TouchTest JavaScript into WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: "
							+ url + "]");
					// The page fetches the script text back through the javascriptInjector bridge
					// and evals it, instead of carrying the script inside the javascript: URL.
					injectJavaScript(
							view,
							"var ttwrScript = javascriptInjector.getScriptToBeInjected(\"window.TTWRecorder.script\"); eval(ttwrScript);");
					
					// Blocks the thread delivering this callback for 250 ms between the two
					// injections; an interrupt only cuts the pause short.
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					injectJavaScript(
							view,
							"tt_notify_switch=false;");
				}

				TTLog.log("Watching actions on WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: " + url + "]");
				TouchTestDriver.getInstance().watch(this);
				if (TTRecorder.isRecording()) {
					// we just need to insure that the web page was actually loaded
					TTRecordedActionBuilder actionBuilder = new TTRecordedActionBuilder();
					actionBuilder.setAction("waitForWebPageToLoad");
					TTRecorder.addRecordedAction(m_webView, actionBuilder.build());
				} else {
					// The counter is read now and written into the polling script, so the page
					// reports which load it saw.
					final int number = TTAutomation.getWebPageLoadedCounter();
					// Poll the page until its script reports the load, for up to 30 seconds
					new Thread(new Runnable() {
						public void run() {
							// Budget in milliseconds: j grows by 100 per pass and the loop stops
							// once j exceeds 30000, so at most 301 polls; an interrupted sleep
							// does not advance j.
							long i = 30000;
							long j = 0;
							while (TTAutomation.didWebPageLoad() != true && j <= i) {
								Runnable run = new Runnable() {
									public void run() {
										// The page reports only once its script has set
										// window.tta_initialized to true; until then each poll
										// just logs to the console.
										view.loadUrl("javascript:(function(){ " + "if(window.tta_initialized === true) { "
												+ "checkWebViewIsActive.setWebPageLoad(" + number + ")" + " } " + "else { "
												+ "console.log('TARO TTA.JS not ready on AUT')" + " } " + "})()");
									}
								};
								try{
								// loadUrl is posted to the UI thread because this loop runs on its
								// own thread; a failure to post is logged and polling goes on.
								TouchTestHelper.runOnUiThread(run);} catch (Exception e){
									TTLog.log("TARO Error while injecting javascript "+ e, e);
								}
								try {
									Thread.sleep(100);
									j = j + 100;
								} catch (InterruptedException ie) {
								}
							}
						}
					}).start();
					
				}
			} else {
				// No TouchTest script is held yet, so nothing is injected and the driver gets this
				// client, the view and the URL instead.
				TouchTestDriver.getInstance().notifyMe(this, view, url);
			}
		} finally {
			// Being in finally, this runs for every finished load, whatever happened above.
			if ((m_webViewClient != null) && m_webViewClient instanceof WebViewClient) {
				TTLog.log("Invoking onPageFinished on original WebViewClient: " + m_webViewClient + ", title=" + view.getTitle() + ", url: "
						+ url + "]");
				m_webViewClient.onPageFinished(view, url);
			}
			if ((m_webViewClientCallback != null) && m_webViewClientCallback instanceof WebViewClientCallback) {
				TTLog.log("Invoking onPageFinished on original WebViewClientClient: " + m_webViewClientCallback + ", title="
						+ view.getTitle() + ", url: " + url + "]");
				m_webViewClientCallback.onPageFinished(view, url);
			}
		}
	}

	class AUTJavaScriptInjector {

		public String getScriptToBeInjected(String objectName) {

			TTLog.log("Script to be injected: " + TouchTestDriver.getInstance().getTouchTestJavaScript());

			return TouchTestDriver.getInstance().getTouchTestJavaScript();
		}

		public void injectJavaScript(WebView webView, String script) {
			webView.loadUrl("javascript:(function(){" + script + "})()");
		}
	}

	class AUTGetRecordedAction {

		/**
		 * Called from the page with one action as JSON text, which is wrapped as a one-element
		 * array, e.g. {"a":1} becomes [{"a":1}]; "added" goes back to the page.
		 */
		public String addAction(String action) {

			TTLog.log("Add action '" + action + "'");
			// The action is passed on wrapped in a JSON array
			TouchTestDriver.getInstance().addJSONRecordedAction("[" + action + "]");

			return "added";
			
		}
	}

	class AUTCheckActive {

		public String setWebPageLoad(int page) {

			// Only the first report while the flag is false takes effect, so later polls cannot
			// overwrite the page number.
			if (!TTAutomation.didWebPageLoad()) {
				TTAutomation.setWebPageLoad(true, page);
			}
			return "active";
		}
	}

	class AUTJavaScriptEvaluator {

		private TTWebViewClient webViewClient = null;

		public AUTJavaScriptEvaluator(TTWebViewClient webViewClient) {
			this.webViewClient = webViewClient;
		}

		/**
		 * Stores the page's evaluation result on the client and returns it unchanged to the
		 * script.
		 */
		public String didFinishEvaluation(String view, String script, String result) {
			TTLog.log("Result of Script evaluation view: " + view + ", script: " + script + " = " + result);
			webViewClient.setJavaScriptEvaluationResult(result);
			return result;
		}

	}

	class AUTOutputJavaScriptEvaluator {

		private TTWebViewClient webViewClient = null;

		public AUTOutputJavaScriptEvaluator(TTWebViewClient webViewClient) {
			this.webViewClient = webViewClient;
		}

		public String didFinishOutputEvaluation(String command, String output) {
			TTLog.log("Result of Output evaluation command: " + command + " = " + output);
			webViewClient.setOutputJavaScriptEvaluationResult(output);
			return output;
		}

	}
}
