/*
 * Lazily creates one shared holder of the application context, taken from the current activity on
 * first use, and resolves Android resource ids to entry names or string values. Both lookups turn
 * the id -1, and any id the resources cannot find, into an empty string, logging only the second
 * case, so a missing resource never reaches the caller as an exception.
 */
package com.dalnonex.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

public final class ContextUtils
{
    private static ContextUtils instance = null;

    private Context context = null;

    private ContextUtils()
    {
        // A current activity must already exist when getInstance is first called; the application
        // context taken here is kept for the life of the singleton.
        context = TTActivityManager.getInstance().getCurrentActivity().getActivity().getApplicationContext();
    }

    public static ContextUtils getInstance()
    {
        if (instance == null)
        {
            instance = new ContextUtils();
        }
        return instance;
    }

    public String getResourceEntryName(int id)
    {
        // -1 is treated as "no resource" and returns before Resources is touched, so no lookup or
        // log entry happens for it.
        if (id == -1)
        {
            return "";
        }
        try
        {
            return context.getResources().getResourceEntryName(id);
        }
        catch (Resources.NotFoundException e)
        {
            TTLog.log("Unable to find android resource entry for: " + id + ". Exception thrown: " + e.getMessage());
        }
        return "";
    }

    public String getString(int id)
    {
        if (id == -1)
        {
            return "";
        }
        try
        {
            return context.getResources().getString(id);
        }
        catch (Resources.NotFoundException e)
        {
            TTLog.log("Unable to find android string entry for: " + id + ". Exception thrown: " + e.getMessage());
        }
        return "";
    }
}
