/*
 * Exposes setWebPageLoad to page JavaScript through @JavascriptInterface and forwards the page
 * number to the subclass's proxySetWebPageLoad, returning its result.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

public abstract class AbstractAUTCheckActive {
    
    /**
     * Stores current web page load number
     */
    @JavascriptInterface
    public String setWebPageLoad(int pageNumber) {
        return proxySetWebPageLoad( pageNumber );
    }
    
    public abstract String proxySetWebPageLoad( int pageNumber );
    
}
