/*
 * Reads a bean-style property from a view by reflection: it first tries a public no-arg get method
 * and returns its result as a String, then falls back to an is method and returns that result
 * unchanged. If both fail it logs and returns an empty string.
 */
package com.dalnonex.android.utils;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Method;

public class BeanUtils
{
    private BeanUtils()
    {
    }

    public static Object getPropertyValue(View obj, String propertyName)
    {
        try
        {
            // A null parameter array means a no-arg lookup; e.g. "text" looks up getText.
            Method propMethod = obj.getClass().getMethod("get" + capitalize(propertyName), null);
            // A null return makes toString throw, which is caught and sends control to the is
            // fallback.
            return propMethod.invoke(obj, null).toString();
        }
        catch (Exception e1)
        {
            TTLog.debug("Unable to invoke method get" + capitalize(propertyName));
            // Ok, maybe it's a boolean...
            try
            {
                Method propMethod = obj.getClass().getMethod("is" + capitalize(propertyName), null);
                // Not converted to String, so a boolean property comes back as a boxed Boolean.
                return propMethod.invoke(obj, null);
            }
            catch (Exception e2)
            {
                TTLog.debug("Unable to invoke method is" + capitalize(propertyName));
                e2.printStackTrace();
            }
        }
        return "";
    }

    static String capitalize(String str)
    {
        // Uppercases only the first character, e.g. "enabled" becomes "Enabled"; null and "" are
        // returned unchanged.
        return str == null || str.length() == 0 ? str : new StringBuilder(String.valueOf(str.substring(0, 1).toUpperCase())).append(str.substring(1)).toString();
    }
}
