/*
 * Runs recording helpers around WebView loads and WebViewClient callbacks through AspectJ advice
 * woven into the app. After Cordova's DroidGap.init, the activity is handed to a recorder helper.
 * Before any of the three load calls, the WebView's installed client and a label are passed to
 * TTWebViewClientWrapper.injectIfRequired; for loadDataWithBaseURL this is sent to the UI thread
 * when the caller is on another thread. Around onPageStarted, onPageFinished and
 * shouldOverrideUrlLoading the wrapper is notified before the app's own method, and
 * shouldOverrideUrlLoading may skip that method entirely. Most pointcuts exclude the recording
 * package, and some also exclude touchlocator, so the helpers' own calls do not re-enter this
 * advice.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTWebViewRecorderHelper;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class WebViewAspect 
{
	//------------------------------------------------------------------------
	// Cordova
	//------------------------------------------------------------------------

	// Cordova: DroidGap.init
	
	@Pointcut(value = "((call(* org.apache.cordova.DroidGap.init(..)) || execution(* org.apache.cordova.DroidGap.init(..))) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
	void DroidGap_init() {
	}
	
	/**
	 * Matches both call sites and the execution of init, so woven callers and woven DroidGap code
	 * can each trigger it.
	 */
	@After(value = "(DroidGap_init() && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
	public void afterDroidGapInit(final JoinPoint thisJoinPoint) {
		// For a static init call the target is null, which fails the instanceof check and ends in
		// the log branch.
		final Object activity = thisJoinPoint.getTarget();
		
		if(activity instanceof Activity)
		{
			TTWebViewRecorderHelper.injectListenersIntoCordovaDroidGapIfNecessary((Activity) activity);
		}
		else
		{
			TTLog.log("Expected an instance of activity, got " + activity + " instead.");
		}
	}	

	//------------------------------------------------------------------------
	// WebView
	//------------------------------------------------------------------------

	// WebView: Call loadURL
	
	@Pointcut(value = "(call(* loadUrl(..)) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*)))")
	void WebView_loadUrl() {
	}
	
	/**
	 * The pointcut matches loadUrl on any type, which is why the target is checked for WebView
	 * before its arguments are read.
	 */
	@Before(value = "(WebView_loadUrl() && (args(..) && !within((com.dalnonex.android.touchtest.recording..* || com.dalnonex.android.touchtest.touchlocator..*))))")
	public void beforeWebViewLoadUrl(final JoinPoint thisJoinPoint) {
		if(thisJoinPoint.getTarget() instanceof WebView)
		{
			final Object[] args = thisJoinPoint.getArgs();
			// Every WebView.loadUrl overload takes the URL first; it is used only to build the
			// label string.
			final Object urlObject = args[0];
			final WebView webView = (WebView) thisJoinPoint.getTarget();
	
			// Reading the client before the load lets injection see whatever client the app has
			// set by this point.
			WebViewClient installedWebViewClient = TTWebViewClientWrapper.getInstalled(webView);
			TTWebViewClientWrapper.injectIfRequired(webView, installedWebViewClient, "ajbefore WebView_loadUrl(\"" + urlObject + "\") with client " + installedWebViewClient);
		}
	}
	
	// WebView: Call loadData

	@Pointcut(value = "(call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
	void WebView_loadData() {
	}
	
	@Before(value = "(WebView_loadData() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public void beforeWebViewLoadData(final JoinPoint thisJoinPoint) {
		if(thisJoinPoint.getTarget() instanceof WebView)
		{
			final WebView webView = (WebView) thisJoinPoint.getTarget();
	
			WebViewClient installedWebViewClient = TTWebViewClientWrapper.getInstalled(webView);
			TTWebViewClientWrapper.injectIfRequired(webView, installedWebViewClient, "ajbefore WebView_loadData");
		}
	}
	
	// WebView: Call loadDataWithBaseURL
	
	@Pointcut(value = "(call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*))")
	void WebView_loadDataWithBaseURL() {
	}
	
	@Before(value = "(WebView_loadDataWithBaseURL() && (args(..) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public void beforeWebViewLoadDataWithBaseUrl(final JoinPoint thisJoinPoint) {
		if(thisJoinPoint.getTarget() instanceof WebView)
		{
			final WebView webView = (WebView) thisJoinPoint.getTarget();
	
			final WebViewClient installedWebViewClient = TTWebViewClientWrapper.getInstalled(webView);
			
			// WebView methods belong on the UI thread, so a background caller cannot run the
			// injection directly.
			if(Looper.myLooper() != Looper.getMainLooper())
			{
				// We're not on the main thread. Call injectIfRequired from the main thread. 
				
				 TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
				 Activity activity;
				 
				 // Assigns activity inside the condition; both the current-activity holder and its
				 // activity must be non-null to reach the UI thread.
				 if(currentActivity != null && ( activity = currentActivity.getActivity()) != null )
				 {
					 try
					 {
						// runOnUiThread only posts the work when called off the main thread, so
						// the injection runs later, while the caller's loadDataWithBaseURL
						// continues after this advice returns.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								TTWebViewClientWrapper.injectIfRequired(webView, installedWebViewClient, "ajbefore WebView_loadDataWithBaseURL");
							}
						});
					 }
					 catch(Exception e)
					 {
						 // Failures are logged and not rethrown, so the app's load still goes
						 // ahead.
						 TTLog.log("Unable to process webview : " + webView, e);
					 }
				 }
				 else
				 {
					 TTLog.log("Unable to process webview without having a current activity :" + webView + " with context " + webView.getContext());
				 }
			}
			else
			{
				// We're on the main thread and are safe to call injectIfRequired. 
				
				TTWebViewClientWrapper.injectIfRequired(webView, installedWebViewClient, "ajbefore WebView_loadDataWithBaseURL");
			}
		}
	}
	
	//------------------------------------------------------------------------
	// WebViewClient
	//------------------------------------------------------------------------	
	
	// onPageFinished: Note - this is invoked AFTER the target is loaded.

	@SuppressWarnings("boxing")
	@Around(value = "(execution(* onPageFinished(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public void aroundOnPageFinished(final WebView webview, final String url, AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) throws Throwable {
		// execution(* onPageFinished(..)) with two arguments can match classes other than
		// WebViewClient; those skip processing but still proceed.
		if(thisJoinPoint.getTarget() instanceof WebViewClient)
		{
			// The wrapper sees the finished page before the app's own onPageFinished body runs.
			TTWebViewClientWrapper.processPageFinished(webview, url);
			
			proceedOnPageFinished(webview, url, ajc$aroundClosure);
		}
		else
		{
			proceedOnPageFinished(webview, url, ajc$aroundClosure);
		}
	}
	
	/**
	 * The closure's run takes the original arguments in declaration order; the array must match
	 * the advised signature.
	 */
	static void proceedOnPageFinished(final WebView webview, final String url, AroundClosure ajc$aroundClosure) throws Throwable
	{
		// voidValue discards the closure's result, because the advised method is void.
		Conversions.voidValue(ajc$aroundClosure.run(new Object[] {webview, url}));
	}
	
	// onPageStarted: Note - this is invoked AFTER the target starts loading.

	@SuppressWarnings("boxing")
	@Around(value = "(execution(* onPageStarted(..)) && (args(webview, url, favicon) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public void aroundOnPageStarted(final WebView webview, final String url, final Bitmap favicon, AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) throws Throwable {
		if(thisJoinPoint.getTarget() instanceof WebViewClient)
		{
			// The wrapper sees the page start, with its favicon, before the app's onPageStarted
			// body runs.
			TTWebViewClientWrapper.processPageStarted(webview, url, favicon);
			
			proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
		}
		else
		{
			proceedOnPageStarted(webview, url, favicon, ajc$aroundClosure);
		}
	}
	
	static void proceedOnPageStarted(final WebView webview, final String url, final Bitmap favicon, AroundClosure ajc$aroundClosure) throws Throwable
	{
		Conversions.voidValue(ajc$aroundClosure.run(new Object[] {webview, url, favicon}));
	}
	
	// shouldOverrideUrlLoading: Note - this is invoked BEFORE the target starts loading.
	
	@SuppressWarnings("boxing")
	@Around(value = "(execution(* shouldOverrideUrlLoading(..)) && (args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)))")
	public boolean aroundShouldOverrideUrlLoading(final WebView webview, final String url, AroundClosure ajc$aroundClosure, final JoinPoint thisJoinPoint) throws Throwable {
		if(thisJoinPoint.getTarget() instanceof WebViewClient)
		{
			// Repeating injection here covers clients that were installed after the last load
			// call.
			final WebViewClient webViewClient = (WebViewClient) thisJoinPoint.getTarget();
			
			TTWebViewClientWrapper.injectIfRequired(webview, webViewClient, "ajaround WebViewClient_shouldOverrideUrlLoading");
		
			// A true result marks a TTD protocol URL that the wrapper has taken over; for example,
			// with a true result the method below returns true without calling the app's code.
			boolean isTTDProtocol = TTWebViewClientWrapper.processUrlLoading(webview, url);
		
			if(isTTDProtocol == false)
			{
				// This URL is not for us. Life must go on as normal so proceed as follows.
				
				return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
			}
			// Else this is a TTD protocol request and we'd rather not call the underlying method.
		}
		else
		{
			return proceedShouldOverrideUrlLoading(webview, url, ajc$aroundClosure);
		}
		
		// Returning true tells the WebView the host handled the URL, so it is not loaded.
		return true;
	}
	
	static boolean proceedShouldOverrideUrlLoading(final WebView webview, final String url, AroundClosure ajc$aroundClosure) throws Throwable
	{
		final Object returnObject = ajc$aroundClosure.run(new Object[] {webview, url});
		
		// booleanValue unboxes the Boolean that the closure returns from the original method.
		return Conversions.booleanValue(returnObject);
	}
}
