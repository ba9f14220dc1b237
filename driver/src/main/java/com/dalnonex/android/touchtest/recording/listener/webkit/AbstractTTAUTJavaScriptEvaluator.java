package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Bridge for page JavaScript to report the result of an evaluated command.
 */
public abstract class AbstractTTAUTJavaScriptEvaluator {
    
    /**
     * Logs the output of an in-page JS evaluation and passes it on
     *
     * @param command command for which the output is generated
     * @param resultObjectJSON output result
     */
    @JavascriptInterface
    public void didFinishOutputEvaluation(String command, String resultObjectJSON ) {
        // Logging comes before delegation, so every result is recorded even if the subclass
        // handler throws.
        Log.i( "AbstractTTAUTJavaScriptEvaluator", "Result of AUT_JS evaluation command: "+command+" = "+resultObjectJSON );
        proxyDidFinishOutputEvaluation( command, resultObjectJSON );
    }
    
    /**
     * Receives the same command and JSON text that was just logged.
     */
    public abstract void proxyDidFinishOutputEvaluation( String command, String resultObjectJSON );
    
}
