package com.dalnonex.android.touchtest.web;

import android.webkit.WebViewClient;

/**
 * A web view client that is notified when the evaluation of JavaScript in its web view has finished
 */
public abstract class JavaScriptEvaluationEnabledWebViewClient extends WebViewClient {
    protected JavaScriptEvaluationEnabledWebView webView;

    public JavaScriptEvaluationEnabledWebViewClient(JavaScriptEvaluationEnabledWebView webView) {
        this.webView = webView;
    }

    /**
     * Called by JavaScriptEvaluator after the web view has been notified; the evaluator ignores
     * the returned string.
     */
    public abstract String didFinishEvaluation(String view, String script, String result);
}
