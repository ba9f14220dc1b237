package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.JavascriptInterface;

/**
 * Bridge that lets page JavaScript request script text.
 */
public abstract class AbstractAUTResourceLoader {
    
    /**
     * Loads required script dynamically.
     * 
     * @param path pathname to load the script from
     * @return script contents
     */
    @JavascriptInterface
    public String loadResource(String path) {
        // Only this annotated method is visible to the page; the proxy's result, including null,
        // is returned as is.
        return proxyLoadResource( path );
    }
    
    public abstract String proxyLoadResource( String path );
    
}
