package com.dalnonex.android.touchtest.web;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Encapsulates the injecting of the touchtest JavaScript into a given web view
 */
public class JavaScriptInjector {

    private String touchtestJavaScript;

    public JavaScriptInjector(String touchtestJavaScript) {
        this.touchtestJavaScript = touchtestJavaScript;
    }

    /**
     * Returns the script that is required by touchtest to be injected into the page.
     */
    public String getScriptToBeInjected(String title) {
        TTLog.log("Script to be injected: " + touchtestJavaScript);
        return this.touchtestJavaScript;
    }

    /**
     * Injects the given script into the web page, wrapped in an immediately invoked function
     */
    public static void injectJavaScript (WebView webView, String script) {
        // Wrapping the script in a function keeps its var declarations local instead of adding
        // globals to the page.
        webView.loadUrl("javascript:(function(){" + script + "})()");
    }
}
