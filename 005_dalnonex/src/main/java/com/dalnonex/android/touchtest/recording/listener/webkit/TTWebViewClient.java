/*
 * Bridges a WebView to the TouchTest driver by registering JavaScript interface objects and
 * injecting the driver's script into each finished page. After a page finishes, the driver watches
 * this client, and then one of two things happens: while recording, a waitForWebPageToLoad action
 * is stored; otherwise a background thread polls the page until it reports readiness through the
 * checkWebViewIsActive bridge. If the driver has no script yet, it is notified instead. The
 * finally block then passes onPageFinished to the wrapped client and callback when they are
 * present.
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
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

public class TTWebViewClient extends TTAbstractWebViewClient {
	
	
	/**
	 * Uses the driver singleton as the page-finished callback.
	 */
	public TTWebViewClient(WebView webView, WebViewClient webClient) {
		this(webView, webClient, TouchTestDriver.getInstance());
	}

	/**
	 * The four names registered here are the globals that page scripts call, such as
	 * javascriptInjector in onPageFinished's eval and checkWebViewIsActive in the polling script,
	 * so renaming one breaks those scripts.
	 */
	public TTWebViewClient(WebView webView, WebViewClient webClient, WebViewClientCallback webClientCallback) {
		super(webView, webClient, webClientCallback);
		m_webView.addJavascriptInterface(new AUTJavaScriptInjector(), "javascriptInjector");
		m_webView.addJavascriptInterface(new AUTGetRecordedAction(), "autGetRecordedAction");
		m_webView.addJavascriptInterface(new AUTCheckActive(), "checkWebViewIsActive");
		m_webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), "touchLocatorJavascriptOutputEvaluator");
		TouchTestDriver.getInstance().injectAppropriateJavaScript(webView, this);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {

		try {
			if(TouchTestDriver.getInstance().hasTouchtestJavaScript()) {
			
				// about:blank gets no script, but it is still watched and still goes through the
				// recording or polling branch below.
				if(!"about:blank".equals(url)){					
					TTLog.log(" ALEX Injecting in AUT (" + url + ")");
					
					TTLog.log("Injecting TouchTest JavaScript into WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: " + url + "]");
					

					// The page pulls the driver script through the javascriptInjector bridge and
					// evals it in its own context.
					injectJavaScript(view, "var ttwrScript = javascriptInjector.getScriptToBeInjected(\"window.ttw_autScripts\"); eval(ttwrScript);");
					try {
						// Waits 250 ms after requesting the eval before sending the separate
						// tt_notify_switch assignment.
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					injectJavaScript(view, "tt_notify_switch=false;");
					
				}

				TTLog.log("Watching actions on WebView w/ [id=" + view.getId() + ", title=" + view.getTitle() + ", url: " + url + "]");

				TouchTestDriver.getInstance().watch(this);
				if (TTRecorder.isRecording()) {
					TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
					builder.setAction("waitForWebPageToLoad");

					TTRecorder.addRecordedAction(m_webView, builder.build());
				} else {
					// Poll for when the web page is loaded. 
					final int number = TTAutomation.getWebPageLoadedCounter();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Polls every 100 ms for up to 30000 ms, roughly 300 attempts. An
							// interrupted sleep adds nothing to waited.
							long timeout = 30000;
							long waited = 0;

							while (!TTAutomation.didWebPageLoad() && waited <= timeout) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										// Calls the bridge only once window.tta_initialized is
										// true. Otherwise it logs to the console and the next poll
										// retries.
										view.loadUrl("javascript:(function(){ if(window.tta_initialized === true) { checkWebViewIsActive.setWebPageLoad(" + number + ") } else { console.log('ALEX TTA.JS not ready on AUT') } })()");
									}
								};

								try {
									TouchTestHelper.runOnUiThread(runnable);
								} catch (Exception e1) {
									TTLog.log("ALEX Error while injecting javascript " + e1, e1);
								}

								try {
									Thread.sleep(100);
									waited += 100;
								} catch (InterruptedException e) {
								}
							}
						}
					}).start();
				}
			} else {
				// With no script available yet, the driver is given this client, the view and the
				// URL.
				TouchTestDriver.getInstance().notifyMe(this, view, url);
			}
		} finally {
			// Always pass the call on to the original client and the callback.
			if(m_webViewClient != null && m_webViewClient instanceof WebViewClient) {
				TTLog.log("Invoking onPageFinished on original WebViewClient: " + m_webViewClient + ", title=" + view.getTitle() + ", url: " + url + "]");
				m_webViewClient.onPageFinished(view, url);
			}

			if(m_webViewClientCallback != null && m_webViewClientCallback instanceof WebViewClientCallback) {
				TTLog.log("Invoking onPageFinished on original WebViewClientClient: " + m_webViewClientCallback + ", title=" + view.getTitle() + ", url: " + url + "]");
				m_webViewClientCallback.onPageFinished(view, url);
			}
		}
	}

	
	
	class AUTJavaScriptInjector { 
		   
		/**
		 * The name argument is ignored, and the driver's current script is returned whatever name
		 * is passed.
		 */
		public String getScriptToBeInjected(String name) {
			TTLog.log("Script to be injected: " + TouchTestDriver.getInstance().getTouchTestJavaScript());
			return TouchTestDriver.getInstance().getTouchTestJavaScript();
		}
		
	    public void injectJavaScript(WebView webView, String script) {
		       // Wraps the script in an immediately invoked function so its locals do not leak
		       // into the page's globals.
		       webView.loadUrl("javascript:(function(){" + script + "})()");
		} 
		    
	}

	class AUTGetRecordedAction {
			
        /**
         * Wraps the single action in brackets so the driver receives a JSON array with one
         * element.
         */
        public String addAction(String action) {
			TTLog.log("Add action '" + action + "'");
			TouchTestDriver.getInstance().addJSONRecordedAction("[" + action + "]");
			return "added";
        }

	}


	class AUTCheckActive {
        public String setWebPageLoad(int number) {
			// Only the first report after the flag is cleared is stored, so a later call cannot
			// overwrite the recorded counter.
			if(!TTAutomation.didWebPageLoad()) {
				TTAutomation.setWebPageLoad(true, number);
			}
			return "active";
        }

	}
}
