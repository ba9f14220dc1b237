/*
 * Decodes a Base64 resource bundled beside TTAUTResourceLoader on first use. It splits the decoded
 * text on a [SEPARATOR] marker into an array of scripts and caches that array in a static field
 * behind double-checked locking on a private lock. A read error caches the shared emptyScripts
 * array, so callers can spot the failure by reference, and later calls return the cached result
 * without reading again.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.util.Base64;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

import java.io.IOException;
import java.io.InputStream;

final class TTScriptDataLoader {
    
    /**
     * Sentinel for a failed or empty load. TTAUTResourceLoader compares against it by reference,
     * so a different empty array would not be recognised.
     */
    static String[] emptyScripts = new String[0];
    
    private static String[] scriptData = null;
    private static final Object lock = new Object();
    
    /**
     * Lazy-loaded concatenated script data
     */
    public static String[] getScriptData() {
        if(scriptData==null) {
            synchronized(lock) {
                // Checked again under the lock so that a thread that waited does not decode the
                // bundle a second time.
                if(scriptData==null) {
                    InputStream stream = null;
                    try {
                        stream = TTAUTResourceLoader.class.getResourceAsStream("TTAUTResourceLoader.bin");
                        String base64EncodedCombinedScripts = IOUtils.toString(stream, "UTF-8");
                        if (base64EncodedCombinedScripts != null) {
                            String combinedScripts = new String(Base64.decode(base64EncodedCombinedScripts, Base64.DEFAULT));
                            // Brackets are regex metacharacters, hence the escaping. String.split
                            // drops trailing empty pieces, so "x[SEPARATOR]y[SEPARATOR]" yields
                            // two scripts.
                            scriptData = combinedScripts.split("\\[SEPARATOR\\]");
                            if(TTLog.s_debug) {
                                int count = scriptData.length;
                                TTLog.debug("Base64 : " + base64EncodedCombinedScripts);
                                TTLog.debug("Decoded from base64 : " + count + " scripts");
                                for (int i = 0; i < count; ++i) {
                                    TTLog.debug("  " + scriptData[i].replace("\n", ""));
                                }
                            }
                        } else {
                            TTLog.debug("Decoded from base64 : (empty)");
                            scriptData = emptyScripts;
                        }
                    } catch (IOException e) {
                        TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews", e);
                        scriptData = emptyScripts;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        }
        return scriptData;
    }
    
}
