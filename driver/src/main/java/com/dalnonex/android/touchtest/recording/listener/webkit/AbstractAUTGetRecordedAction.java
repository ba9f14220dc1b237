package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * Bridge that lets page JavaScript pass serialized actions to the recorder.
 */
public abstract class AbstractAUTGetRecordedAction {
    
    /**
     * Adds user-interaction driven actions on a webview initiated from webkit
     * js.
     * 
     * @param action Serialized action
     */
    @JavascriptInterface
    public String addAction(String action) {
        // Page JavaScript reaches only this annotated method; whatever proxyAddAction returns goes
        // back to the page.
        return proxyAddAction( action );
    }
    
    public abstract String proxyAddAction( String json );
    
}
