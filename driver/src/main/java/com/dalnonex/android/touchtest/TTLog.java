/*
 * Wraps android.util.Log so every message uses the tag TouchTestDriver: log and debug write at
 * debug level, logInfo at info level, and the Throwable overloads add the stack trace.
 */
package com.dalnonex.android.touchtest;

import android.util.Log;

final public class TTLog
{
    /** Verbose debug output; also makes the script loader read the scripts from ttwscripts/. */
    public static boolean s_debug = false;

    /** Draws the debugging overlays (hit test, web view). */
    public static boolean s_debugHud = false;

    private TTLog()
    {

    }

    /*
     **************************************************************************************************
     * DEBUG LOGGING
     **************************************************************************************************
	 */
    public static void log(String msg)
    {
        Log.d("TouchTestDriver", msg);
    }

    public static void log(String msg, Throwable tr)
    {
        Log.d("TouchTestDriver", msg, tr);
    }

    public static void debug(String msg)
    {
        // Unlike log, these messages are dropped unless s_debug is true, so callers can leave them
        // in place.
        if (s_debug)
        {
            Log.d("TouchTestDriver", msg);
        }
    }

    /*
     **************************************************************************************************
     * INFO LOGGING
     **************************************************************************************************
     */
    public static void logInfo(String msg)
    {
        // Info level, so these messages still show under log filters that hide debug output.
        Log.i("TouchTestDriver", msg);
    }

    public static void logInfo(String msg, Throwable tr)
    {
        Log.i("TouchTestDriver", msg, tr);
    }
}
