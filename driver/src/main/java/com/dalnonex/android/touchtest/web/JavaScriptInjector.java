package com.dalnonex.android.touchtest.web;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.aspects.WebViewAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Offers convenience methods for injecting JavaScript code to a WebView
 * control that are independent of the original way of injecting JavaScript code
 */
public class JavaScriptInjector {

	private String injectedScript;
	
	public JavaScriptInjector(String touchtestJavaScript) {
		super();
		this.injectedScript = touchtestJavaScript;
	}


	/**
	 * Returns the script that will be injected
	 */
	public String getScriptToBeInjected(String webViewUrl) {
		
		// webViewUrl is not read, so every WebView gets the same script.
		TTLog.log("Script to be injected: " + injectedScript);
		return injectedScript;
	}

	
	
	/**
	 * Injects the given javaScriptCode into the webView
	 */
	public static void injectJavaScript(WebView webView, String javaScript) {
		// Wrapping the script in an immediately called function keeps its variables local to that
		// call. For example, "a=1" becomes "javascript:(function(){a=1})()".
		String javaScriptCode = "javascript:(function(){"+javaScript+"})()";
		
		// Notify the aspect of the loadUrl call before injecting the script
		JoinPoint jp = Factory.makeJP(injectionJoinPoint, null, webView, javaScriptCode);
		// The aspect's before advice is called directly with a join point describing this loadUrl
		// call, so the aspect sees javaScriptCode as the URL before the page loads it.
		WebViewAspect.aspectOf().beforeWebViewLoadUrl(jp);
		webView.loadUrl(javaScriptCode);
		
	}
	
	private static JoinPoint.StaticPart injectionJoinPoint;
	
	
	// init the joins points (just once)
	static {
		// init the joinpoints
		initJoinPoints();
	}	
	
	private static void	initJoinPoints() {

		Factory factory = new Factory("JavaScriptInjector.java", JavaScriptInjector.class);
		
		JavaScriptInjector.injectionJoinPoint = factory.makeSJP("method-call", 	factory.makeMethodSig("1", "loadUrl", "android.webkit.WebView", "java.lang.String", "url", "", "void"),	30);


	}	
	

	
}
