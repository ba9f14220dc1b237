package com.dalnonex.android.touchtest;

import android.util.Log;

/**
 * Everything is logged under the "TouchTestDriver" tag; log writes at debug level, logInfo at info
 * level.
 */
final public class TTLog
{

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

    /*
     **************************************************************************************************
     * INFO LOGGING
     **************************************************************************************************
     */
    public static void logInfo(String msg)
    {
        Log.i("TouchTestDriver", msg);
    }

    public static void logInfo(String msg, Throwable tr)
    {
        Log.i("TouchTestDriver", msg, tr);
    }
}
