/*
 * Serves the recorder's JavaScript to page scripts by returning the script text for a path asked
 * for through the inherited loadResource bridge call. When TTScriptDataLoader holds more than one
 * decoded script, the path is read as an index into that array. Otherwise, in debug mode only, the
 * script is read from a ttwscripts resource beside this class, and in all other cases null is
 * returned after logging.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class TTAUTResourceLoader extends AbstractAUTResourceLoader {
    
    /**
     * Tells whether the recorder scripts being loaded are concatenated and jammed
     * into a base-64 encoded string.
     * 
     * @return true if base-64 encoded string false otherwise
     */
    public static boolean isConcatenated() {
        // Comparing by reference with the emptyScripts sentinel catches a failed load, and length
        // must be above one, so a bundle with no separator (one element) counts as not
        // concatenated.
        if(TTScriptDataLoader.getScriptData() != null && TTScriptDataLoader.getScriptData() != TTScriptDataLoader.emptyScripts && TTScriptDataLoader.getScriptData().length > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Loads required script dynamically.
     * 
     * @param path pathname to load the script from
     * @return script contents
     */
    protected static String loadScript(String path) {
        if(isConcatenated()) {
            // The path must be a decimal index: with scripts ["a","b"], the path "1" returns "b".
            // A non-numeric path throws NumberFormatException, and an index past the end throws
            // ArrayIndexOutOfBoundsException.
            int index = Integer.parseInt( path );
            return TTScriptDataLoader.getScriptData()[index];
        } else if (TTLog.s_debug) {
            String scriptData = null;
            InputStream stream = null;
            try {
                if (TTLog.s_debug) TTLog.debug("reading from src path : " + path + "...");
                stream = TTAUTResourceLoader.class.getResourceAsStream("ttwscripts/" + path);
                scriptData = IOUtils.toString(stream, "UTF-8");
            } catch (Exception e) {
                // Any failure, including a missing resource, is logged here, and the method
                // returns null.
                TTLog.log("script " + path + " not found as resource", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return scriptData;
        } else {
            TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews : " + TTScriptDataLoader.getScriptData().length);
            return null;
        }
    }
    
    @Override
    public String proxyLoadResource(String path) {
        return loadScript(path);
    }
    
}
