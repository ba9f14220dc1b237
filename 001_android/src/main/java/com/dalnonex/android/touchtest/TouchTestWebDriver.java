package com.dalnonex.android.touchtest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClient;
import com.dalnonex.android.touchtest.recording.listener.webkit.WebViewClientCallback;
import com.dalnonex.android.touchtest.web.JavaScriptEvaluationEnabledWebView;
import com.dalnonex.android.touchtest.web.JavaScriptEvaluationEnabledWebViewClient;
import com.dalnonex.android.touchtest.web.JavaScriptEvaluator;
import com.dalnonex.jackson.map.ObjectMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This is the core class that interfaces with a WebView and communicates with javascript.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class TouchTestWebDriver implements WebViewClientCallback {
	/**
	 * Together these flags make the hidden driver webview get added once and loaded once per
	 * driver.
	 */
	private boolean isTouchTestDriverWebViewAdded = false;
	private boolean isTouchTestDriverWebViewInitialized = false;

	protected Activity activity;// The current activity.
	private Activity activityDuringCreation;// This is the activity, that is
											// communicated during creation.

	protected String launchParams;
	protected Map<String, String> sessionSettings;
	private TouchTestDriverWebView ttdWebView = null;
	private Collection<WeakReference<TTWebViewClient>> webViewClients = new ArrayList<WeakReference<TTWebViewClient>>(); // Collection
																														// of
																														// TTD-wrapped
																														// AUT
																														// webview
																														// clients.
	private Map<WebView, WeakReference<TTWebViewClient>> webViewCache = new WeakHashMap<WebView, WeakReference<TTWebViewClient>>(); // Cache
																																// map
																																// for
																																// webviews,
																																// and
																																// their
																																// wrapped
																																// clients.
	private final String LOG_TAG = TouchTestWebDriver.class.getSimpleName();
	private boolean ttdJavaScriptObtained = false;
	
	/**
	 * Makes sure the TTD webview is added and initialized, and caches the
	 * given webview with its client.
	 */
	public void injectAppropriateJavaScript(WebView oWebView,
			TTWebViewClient ttWebViewClient) {
		
		if (!isTouchTestDriverWebViewAdded) {
			injectTouchTestDriverWebView();
		}

		// initializeTouchTestDriverWebView leaves this flag unset when the webview or session
		// settings are missing, so a later call retries.
		if (!isTouchTestDriverWebViewInitialized) {
			initializeTouchTestDriverWebView();
		}
		
		// The client is held weakly. It can be collected while this entry for the webview remains.
		this.webViewCache.put(oWebView, new WeakReference<TTWebViewClient>(ttWebViewClient));
	}
	/**
	 * Injects an invisible webview used to obtain the Touch Test javascript.
	 */
	protected synchronized void injectTouchTestDriverWebView() {
		// Either the current activity or the creation activity must be set before this runs.
		Activity activityToUse = (this.activity != null ? this.activity : this.activityDuringCreation);

		// The hidden webview is attached to the window's decor view, the root of the window, so
		// the app's own layout is untouched.
		ViewGroup oContentView = (ViewGroup) activityToUse.getWindow()
				.getDecorView();
		ttdWebView = new TouchTestDriverWebView(
				activityToUse.getApplicationContext());
		
		oContentView.addView(ttdWebView);

		isTouchTestDriverWebViewAdded = true;
	}

	/**
	 * Keeps a weak reference to the given web view client.
	 * @param ttwebviewclient
	 */
	public void watch(TTWebViewClient ttwebviewclient) {
		// Cleared references are never pruned. Callers of getAUTWebViews must check get() for
		// null.
		this.webViewClients.add(new WeakReference<TTWebViewClient> (ttwebviewclient) );
		
	}
	
	/**
	 * Save the activity that created us
	 * 
	 * @param oActivity
	 *            The created activity
	 */
	protected void setActivityDuringCreation(Activity oActivity) {
		this.activityDuringCreation = oActivity;
	}
	
	/**
	 * Returns whether the TTD web driver has received hybrid touchtest javascript
	 * @return whether the TTD web driver has received hybrid touchtest javascript
	 */
	public boolean hasTouchtestJavaScript() {
		return this.ttdJavaScriptObtained;
	}
	
	class TTWebViewCallBack {
		WebView webView;
		String url;
		
		public TTWebViewCallBack(WebView webView, String url) {
			this.webView = webView;
			this.url = url;
		}
	}
	/**
	 * Page-finished calls deferred until the script arrives. There is one entry per client, and a
	 * later notifyMe for the same client replaces the earlier one.
	 */
	private Map<TTWebViewClient, TTWebViewCallBack> webViewsToBeNotified = new HashMap<TTWebViewClient, TouchTestWebDriver.TTWebViewCallBack>();
	
	public void notifyMe(TTWebViewClient ttWebViewClient, WebView webView, String url) {
		webViewsToBeNotified.put(ttWebViewClient, new TTWebViewCallBack(webView, url));
	}

	/**
	 * Load up TouchTestWeb servlet in invisible webview to acquire VA
	 * javascript. Subsequent calls to this method are ignored until current
	 * call is finished.
	 */
	protected synchronized void initializeTouchTestDriverWebView() {

		TTLog.log("In initializeTTDWebView(ttdWebView: " + ttdWebView + ", sessionSettings: " + sessionSettings +")" + " <---- in TouchTestDriver: " + this);
		// The method returns without setting the initialized flag, so the load is attempted again
		// once both values exist.
		if (ttdWebView == null || sessionSettings == null) {
			return;
		}

		Log.i(this.LOG_TAG,
				"Initializing TTD WebView[id=" + ttdWebView.getId()
						+ "] with url: " + this.getTTDWebServletURL());
		ttdWebView.loadUrl(this.getTTDWebServletURL());

		isTouchTestDriverWebViewInitialized = true;
	}

	/**
	 * Gets the URL to the TouchTestDriverWeb servlet
	 * 
	 * @return the TouchTestDriverWeb servlet URL
	 */
	private String getTTDWebServletURL() {
		// CloudTestURL must be present. Example: ".../DeviceAgentController" becomes
		// ".../touchtestdriverweb?" followed by launchParams.
		String cloudtestURL = this.sessionSettings.get("CloudTestURL");
		
		// replace the "DeviceAgentController" with "touchtestdriverweb".
		String ttwServlet = cloudtestURL.replaceAll(
				"DeviceAgentController",
				"touchtestdriverweb");
		// add the launch parameters.
		ttwServlet += "?" + this.launchParams;

		return ttwServlet;
	}
	
	private void onTouchTestDriverJavaScriptObtained() {
		// Replays each deferred onPageFinished to its client, then clears the map so each one
		// fires only once.
		for (Map.Entry<TTWebViewClient, TTWebViewCallBack> entry : webViewsToBeNotified.entrySet()) {
			TTWebViewCallBack callBack = entry.getValue();
			entry.getKey().onPageFinished(callBack.webView, callBack.url);
		}
		
		webViewsToBeNotified.clear();
		// This is set even when evaluation timed out with an empty result. It reports that the
		// attempt finished.
		this.ttdJavaScriptObtained = true;
		
		// The success line is logged when the script was obtained; otherwise the FATAL line is
		// written.
		if (ttdWebView.hasTouchtestJavaScript()) {
			Log.i(this.LOG_TAG,
					"Initializing TTD WebView[id=" + ttdWebView.getId()
							+ "] with url: " + this.getTTDWebServletURL() + " complete, "
							+ "TouchTest Script: " + ttdWebView.getTouchTestJavaScript());	
		} else {
			Log.i(this.LOG_TAG, "\n\nFATAL: Failed to initialize TTD WebView & obtain TouchTest Script \n\n");
		}
	}
	
	public String getTouchTestJavaScript() {
		return ttdWebView.getTouchTestJavaScript();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		TTLog.log("WebView [id=" + view.getId() + 
				", title=" + view.getTitle() + 
				"] finished loading url: " + url);
		
	}
	

	class TouchTestDriverWebView extends JavaScriptEvaluationEnabledWebView {
		private String touchtestJavaScript = "";
		private boolean hasTouchtestJavaScript = false;

		@SuppressWarnings("deprecation") // below uses deprecated RenderPriority
		public TouchTestDriverWebView(Context oContext) {
			super(oContext);
			// GONE keeps the view out of layout; it only serves to load and evaluate script.
			this.setVisibility(View.GONE); // we want this one invisible as it
											// doesn't display any useful data

			this.getSettings().setJavaScriptEnabled(true);
			// let the touchtestdriverweb render faster.
			this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Each load fetches the servlet page fresh instead of a cached copy.
			this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			TouchTestDriverWebViewClient webViewClient = new TouchTestDriverWebViewClient(
					this);
			this.setWebViewClient(webViewClient);

			JavaScriptEvaluator jsEvaluator = new JavaScriptEvaluator(this,
					webViewClient);
			// Page script reaches the evaluator under this name to report evaluation results.
			this.addJavascriptInterface(jsEvaluator,
					"ttdJavascriptEvaluator");
		}

		/**
		 *{@inheritDoc}
		 */
		@Override
		public String didFinishEvaluation(String id, String script,
				String evaluatedScript) {
			this.touchtestJavaScript = evaluatedScript;
			this.hasTouchtestJavaScript = true;

			return this.touchtestJavaScript;
		}

		public String getTouchTestJavaScript() {
			return this.touchtestJavaScript;
		}
		
		public boolean hasTouchtestJavaScript() {
			return this.hasTouchtestJavaScript;
		}
	}

	/**
	 * A custom web view client that evaluates the TouchTest Driver
	 * JavaScript once the page has loaded.
	 */
	class TouchTestDriverWebViewClient extends
			JavaScriptEvaluationEnabledWebViewClient {
		private String touchtestJavaScript = "";
		private volatile boolean hasJavaScriptEvaluationResult = false;
		private final String LOG_TAG = TouchTestDriverWebViewClient.class
				.getSimpleName();

		public TouchTestDriverWebViewClient(TouchTestDriverWebView ttdWebView) {
			super(ttdWebView);
		}

		public String getTouchTestJavaScript() {
			return this.touchtestJavaScript;
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			TTLog.log("=====>WebView [id=" + view.getId() + 
					", title=" + view.getTitle() + 
					"] finished loading url: " + url);
			
			// The wait of up to 10 s for the result runs off the UI thread; on timeout the
			// script is "".
			new Thread(new Runnable() {
				@Override
				public void run() {
					touchtestJavaScript = evaluateTouchTestJavaScript("window.TTWRecorder.script");
					view.post(new Runnable() {
						@Override
						public void run() {
							TTLog.log("----->WebView [id=" + view.getId() + 
									", title=" + view.getTitle() + 
									"] evaluatedScript: " + touchtestJavaScript);

							onTouchTestDriverJavaScriptObtained();
						}
					});
				}
			}).start();
		}

		/**
		 * Evaluate the hybrid touchtest javascript.
		 * 
		 * 
		 * @param script
		 *            The request JavaScript.
		 * 
		 * @return String the evaluated request's JavaScript
		 */
		public synchronized String evaluateTouchTestJavaScript(String script) {
			String evaluatedScript = "";
			int dragTimeout = 0;
			
			Log.i(this.LOG_TAG, "Processing Script <start> " + script);

			this.evaluateJavaScript(script);
			
			// Wait for evaluation result.
			int timeout = 10000;
			// Polls every 200 ms up to 10000 ms, at most 50 sleeps. An interrupted sleep does not
			// count toward the limit.
			while (!this.hasJavaScriptEvaluationResult) {
				if (dragTimeout < timeout) {
					try {
						Thread.sleep(200);
						dragTimeout += 200;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}

			// Without a result, an empty string is returned.
			if (this.hasJavaScriptEvaluationResult) {
				// Get evaluated script and log result.
				evaluatedScript = this.getTouchTestJavaScript();
				// Long results log the first and last 100 characters. For a 250-character result,
				// those are characters 0–99 and 150–249.
				if (evaluatedScript.length() > 100) {
					Log.i(this.LOG_TAG,
							"Evaluated script(\"" + script + "\"):\n"
									+ evaluatedScript.substring(0, 100)
									+ "\n... ... ...\n"
									+ evaluatedScript.substring(evaluatedScript
											.length() - 100));
				} else {
					Log.i(this.LOG_TAG, "Evaluated script(\"" + script
							+ "\") result: " + evaluatedScript);
				}
			} else {
				Log.i(this.LOG_TAG, "Script evaluation timed out, script: "
						+ script);
			}

			Log.i(this.LOG_TAG, "Processing Script <end>");
			return evaluatedScript;
		}

		/**
		 * Evaluates a request's javascript.
		 * 
		 * @param script
		 *            The request JavaScript.
		 */
		@SuppressWarnings("deprecation")
		public void evaluateJavaScript(String script) {
			// Cleared before loading so a result left from an earlier evaluation is not read as
			// this one's.
			this.hasJavaScriptEvaluationResult = false;

			// The script is placed inside single quotes without escaping, so it must not contain a
			// single quote.
			final String javaScriptCallback = "javascript:(function(){TouchTestDriver.evaluateJavaScript('ttd','" + script + "');"
					+ "})()";

			Log.i(this.LOG_TAG, "Evaluating script: " + script
					+ " on TTD WebView: " + this.webView);
			this.webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(javaScriptCallback);
				}
			});
		}

		/**
		 * Set the evaluated script and status to the specified values.
		 * 
		 * @param evaluatedScript
		 *            - the evaluated script
		 */
		public void setJavaScriptEvaluationResult(String evaluatedScript) {
			this.touchtestJavaScript = evaluatedScript;
			this.hasJavaScriptEvaluationResult = true;
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public String didFinishEvaluation(String id, String script,
				String evaluatedScript) {
			// Either this or setJavaScriptEvaluationResult ends the wait in
			// evaluateTouchTestJavaScript.
			this.touchtestJavaScript = evaluatedScript;
			this.hasJavaScriptEvaluationResult = true;

			return evaluatedScript;
		}

	}

	class TaskPoller implements Runnable {

		@Override
		public void run() {
			try {
				// Exceptions are printed here so none escape run.
				TouchTestWebDriver.this.pollTouchTestDriverTask();
			} catch (Exception oException) {
				oException.printStackTrace();
			}
		}

	}

	private void pollTouchTestDriverTask() {
	}
	
	public void addJSONRecordedAction(String recordedActions) {
		Log.i(this.LOG_TAG, "recordedActions: (" + recordedActions + ")");

		// Check if JSON is empty
		if (recordedActions == null || recordedActions.equals("") || recordedActions.equals("null") || recordedActions.equals("[]")) {
			return;
		}

		for (Map<String, String> recordedAction : getRecordedActions(recordedActions)) {
			TTRecordedAction hybridRecordedAction = null;

			// Get action.
			String action = recordedAction.get("action");

			// Skip empty actions.
			if (action == null || action.trim().length() == 0) {
				continue;
			}
			
			// Ignore "doubleClick"
			if (action.equals("doubleClick")) {
				continue;
			}
			
			// Look for "type"
			if (action.equals("type")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webType")
						.setLocator(recordedAction.get("locator"))
						.setOptions(recordedAction.get("value")).build();
			}
			
			// Look for "typePassword"
			if (action.equals("typePassword")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webTypePassword")
						.setLocator(recordedAction.get("locator"))
						.setOptions(recordedAction.get("value")).build();
			} else if (action.equals("touchUp")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webTouchUp")
						.setLocator(recordedAction.get("locator")).build();
			} else if (action.equals("click")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webClick")
						.setLocator(recordedAction.get("locator")).build();
			} else if (action.equals("select")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webSelect")
						.setLocator(recordedAction.get("locator"))
						.setOptions(recordedAction.get("value")).build();
			} else if (action.equals("selectFrame")) {
				hybridRecordedAction = new TTRecordedActionBuilder().setAction("webSelectFrame")
						.setLocator(recordedAction.get("locator")).build();
			} 
			
			// Unrecognized actions leave this null and are dropped.
			if (hybridRecordedAction != null) {		
				Log.i(this.LOG_TAG, "recordedAction : "	+ hybridRecordedAction);
				TTRecorder.addRecordedAction(null, hybridRecordedAction);
			}
		}
		
	}
	
	/**
	 * Parses the JSON recorded actions.
	 * 
	 * @param strResult the JSON text
	 * @return the recorded actions, empty if the JSON cannot be read
	 */
	private Collection<Map<String, String>> getRecordedActions(String strResult) {
		Collection<Map<String, String>> recordedActions = new ArrayList<Map<String, String>>();

		// On a parse failure the empty list created above is returned.
		return recordedActions;
	}

	public synchronized Collection<WeakReference<TTWebViewClient>> getAUTWebViews() {
		// A copy is taken under the lock so callers can iterate while watch() adds entries. The
		// references themselves are shared.
		Collection<WeakReference<TTWebViewClient>> copy = new ArrayList<WeakReference<TTWebViewClient>>();
		copy.addAll(this.webViewClients);
		return copy;
	}
	
	public TTWebViewClient getWebViewClient(WebView webView) {
		// The webview must first have been passed to injectAppropriateJavaScript. The result is
		// null once its client is collected.
		return this.webViewCache.get(webView).get();
	}
}
