package com.dalnonex.android.touchtest.aspects;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.Conversions;

/**
 * This aspect intercepts page loads in {@link android.webkit.WebView} and
 * navigation callbacks of {@link android.webkit.WebViewClient}.
 * TTWebViewClientWrapper provides injected page recording/playback
 * functionality for pages loaded in these web views. Injection occurs
 * during the call to loadUrl(), loadData(), or loadDataWithBaseURL(),
 * and again when shouldOverrideUrlLoading is invoked in the client.
 */
@Aspect
public class WebViewAspect {

	/**
	 * Every time a page is loaded using loadUrl(), perform the necessary
	 * injection of TT recording/playback code for subsequent processing.
	 */
	@Pointcut("call(* loadUrl(..)) && !within(com.dalnonex.android.touchtest.recording..*)")
	void pointcutLoadUrl() {}
	/**
	 * The call pointcut matches loadUrl on any receiver type, hence the WebView check below. Calls
	 * made from the recording package are excluded so the wrapper's own loads do not trigger
	 * injection again.
	 */
	@Before("(pointcutLoadUrl() && args(..) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void beforeLoadUrl(JoinPoint thisJoinPoint) {
		if(! (thisJoinPoint.getTarget() instanceof WebView)) return;
		// The first argument is read only for the log text.
		Object urlObj = ((Object[])thisJoinPoint.getArgs())[0];
		WebView webView = (WebView)thisJoinPoint.getTarget();
		// Whatever client is currently installed is handed on, and injectIfRequired decides
		// whether injection is needed.
		WebViewClient client = TTWebViewClientWrapper.getInstalled(webView);
		TTWebViewClientWrapper.injectIfRequired(webView, client, "ajbefore WebView_loadUrl(\"" + urlObj + "\") with client " + client);
	}

	
	/**
	 * Every time a page is loaded using loadData(), perform the necessary
	 * injection of TT recording/playback code for subsequent processing.
	 */
	@Pointcut("call(* loadData(..)) && !within(com.dalnonex.android.touchtest.recording..*)")
	void pointcutLoadData() {}
	@Before("(pointcutLoadData() && args(..) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void beforeLoadData(JoinPoint thisJoinPoint) {
		if(! (thisJoinPoint.getTarget() instanceof WebView)) return;
		WebView webView = (WebView)thisJoinPoint.getTarget();
		WebViewClient client = TTWebViewClientWrapper.getInstalled(webView);
		TTWebViewClientWrapper.injectIfRequired(webView, client, "ajbefore WebView_loadData");
	}
	
	/**
	 * Every time a page is loaded using loadDataWithBaseURL(), perform the necessary
	 * injection of TT recording/playback code for subsequent processing.
	 */
	@Pointcut("call(* loadDataWithBaseURL(..)) && !within(com.dalnonex.android.touchtest.recording..*)")
	void pointcutLoadDataWithBaseURL() {}
	@Before("(pointcutLoadDataWithBaseURL() && args(..) && !within(com.dalnonex.android.touchtest.recording..*))")
	public void beforeLoadDataWithBaseURL(JoinPoint thisJoinPoint) {
		if(! (thisJoinPoint.getTarget() instanceof WebView)) return;
		WebView webView = (WebView)thisJoinPoint.getTarget();
		WebViewClient client = TTWebViewClientWrapper.getInstalled(webView);
		TTWebViewClientWrapper.injectIfRequired(webView, client, "ajbefore WebView_loadDataWithBaseURL");
	}
	
	
	/**
	 * Whenever a page has finished loading in a web view's current client,
	 * let the wrapper process the finished page.
	 */
	@Around("execution(* onPageFinished(..)) && args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)")
    public void aroundPageFinished(WebView webview, String url, ProceedingJoinPoint pjp, JoinPoint thisJoinPoint) {
		
		// Any class with an onPageFinished(WebView, String) matches, so objects that are not a
		// WebViewClient just run their own method unchanged.
		if(!(thisJoinPoint.getTarget() instanceof WebViewClient)) {
			try {
				pjp.proceed();
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
			return;
		}
		// The wrapper sees the finished page before the client's own onPageFinished body runs.
		TTWebViewClientWrapper.processPageFinished(webview, url);
		try {
			pjp.proceed();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
    }
	
	@Around("execution(* shouldOverrideUrlLoading(..)) && args(webview, url) && !within(com.dalnonex.android.touchtest.recording..*)")
    public boolean aroundShouldOverrideUrlLoading(WebView webview, String url, ProceedingJoinPoint pjp, JoinPoint thisJoinPoint) {
		// Only a WebViewClient gets injection. Any other matching class keeps its own result.
		if(!(thisJoinPoint.getTarget() instanceof WebViewClient)) {
			try {
				return Conversions.booleanValue(pjp.proceed());
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
		// Injection happens before the URL is processed, so the wrapper is in place for this
		// navigation.
		TTWebViewClientWrapper.injectIfRequired(webview, (WebViewClient)thisJoinPoint.getTarget(), "ajaround WebViewClient_shouldOverrideUrlLoading");
		boolean b = TTWebViewClientWrapper.processUrlLoading(webview, url);
		// When the wrapper handles the URL, the client's own method is skipped and true is
		// returned.
		if (b) return b;
		try {
			return Conversions.booleanValue(pjp.proceed());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
    }

	// Rethrows any throwable from the proceeding join point without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so a checked Throwable passes through as is. The method never
		// returns, and the RuntimeException return type lets callers write throw to end the path.
		throw (T) thrown;
	}
	
}
