package com.dalnonex.android.touchtest.web;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Logs the result of JavaScript evaluation and passes it on to the web view and its client
 */
public class JavaScriptEvaluator {

    private JavaScriptEvaluationEnabledWebView webView;
    private JavaScriptEvaluationEnabledWebViewClient webViewClient;

    public JavaScriptEvaluator(JavaScriptEvaluationEnabledWebView webView, JavaScriptEvaluationEnabledWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    /**
     * The web view is notified before its client. The original result is returned unchanged,
     * whatever the client returns.
     */
    public String didFinishEvaluation(String view, String script, String result) {
        //Log the event
        TTLog.log("Result of Script evaluation on view: " + view + ", script: " + script + " = " + result);

        webView.didFinishEvaluation(view, script, result);
        webViewClient.didFinishEvaluation(view, script, result);

        return result;
    }
}
