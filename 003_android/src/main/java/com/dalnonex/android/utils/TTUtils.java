/*
 * Static helpers for inspecting views: the angle between two vectors, a view's alpha and a
 * background color code, window bounds, shifted window locations, conversion of JSON into plain
 * Java maps and collections, and hiding the soft keyboard. The color path runs getBackgroundColor
 * to getAndroidBackgroundColor to getAlpha, which read values reflectively through getFieldValue
 * and invokeMethod. Those two share static caches keyed only by field or method name, and
 * alphaCompatible remembers whether the composite layout's alpha field could be read. The JSON
 * converters call each other recursively, so nested objects become HashMaps and nested arrays
 * become ArrayLists at any depth.
 */
package com.dalnonex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.json.JsonArray;
import com.dalnonex.json.JsonException;
import com.dalnonex.json.JsonObject;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TTUtils
{
    /**
     * @param p1
     *            first point
     * @param p2
     *            second point
     * @return angle (stored in a double) between first and second point computed from p1's origin
     */
    public static double getAngleRadian(PointF p1, PointF p2)
    {
        // Lengths of each point taken as a vector from the origin.
        final double p1Sqrt = Math.sqrt(p1.x * p1.x + p1.y * p1.y);
        final double p2Sqrt = Math.sqrt(p2.x * p2.x + p2.y * p2.y);
        final double dot = p1.x * p2.x + p1.y * p2.y;
        // Cosine rule: for p1 = (1,0) and p2 = (0,1), dot is 0 and the length product is 1, so
        // acos(0) gives pi/2; a zero-length point makes this 0/0, so the result is NaN.
        return Math.acos(dot / (p1Sqrt * p2Sqrt));
    }

    /**
     * @param p1
     *            first point
     * @param p2
     *            second point
     * @return angle (stored in a double) between first and second point computed from p1's origin
     */
    public static double getAngleDegrees(PointF p1, PointF p2)
    {
        // Converts the radian result, so pi/2 becomes 90.
        return getAngleRadian(p1, p2) * 180 / Math.PI;
    }

    /**
     * Tri-state flag: null means the reflective read has not been tried, true means it succeeded,
     * and false makes every later call skip it.
     */
    private static Boolean alphaCompatible = null;

    /**
     * Get the alpha of a view.
     *
     * @param view
     *            View
     * @return Alpha. View is fully transparent if returned value is zero, otherwise it is partially opaque, or fully opaque if alpha is one.
     * @throws Exception
     */
    public static float getAlpha(View view) throws Exception
    {
        if (alphaCompatible == null || alphaCompatible)
            // When the TiCompositeLayout class is available, read its "alpha" field reflectively.
            // Once that access fails, this lookup is no longer attempted.
        {
            final String compositeLayoutClassName = "org.appcelerator.titanium.view.TiCompositeLayout";
            final Class<?> compositeLayoutClass = TTClassHelper.getViewClassOrNull(compositeLayoutClassName);
            // The reflective path applies only when that class can be found and the view is an
            // instance of it; otherwise control goes straight to the platform alpha below.
            if (compositeLayoutClass != null && compositeLayoutClass.isAssignableFrom(view.getClass()))
            {
                final String alphaFieldName = "alpha";
                try
                {
                    final float alphaCompat = (Float) getFieldValue(compositeLayoutClass, view, alphaFieldName);
                    TTLog.log(compositeLayoutClassName + " alphaCompat is " + alphaCompat);
                    // Only a zero field value is returned here; any other value falls through, so
                    // the platform getAlpha result is what the caller gets.
                    alphaCompatible = true;
                    if (alphaCompat == 0)
                    {
                        return alphaCompat;
                    }
                }
                catch (Exception e)
                {
                    // Once false, the check at the top of this method fails on every later call,
                    // so the lookup is never retried.
                    alphaCompatible = false;
                    if (TTLog.s_debug)
                        TTLog.log("Unable to access " + alphaFieldName + " on " + compositeLayoutClassName, e);
                    else
                        TTLog.log("Unable to access " + alphaFieldName + " on " + compositeLayoutClassName);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // View.getAlpha exists from API 11, so it is called reflectively and the boxed Float
            // is unboxed on return.
            return (Float) invokeMethod(view, "getAlpha");
        }
        return 1.0f; // On pre-HC device, we assume alpha is 1.0 (default).
    }

    public static String getBackgroundColor(View view) throws Exception
    {
        int backgroundColor = getAndroidBackgroundColor(view);
        // Color.WHITE is -1 as an int, so views assumed opaque, and any real opaque white
        // background, come back as null; transparent ones come back as "-2" and other colors as
        // signed decimals, e.g. opaque red 0xFFFF0000 gives "-65536".
        if (backgroundColor == -1)
        {
            return null;
        }
        return Integer.toString(backgroundColor);
    }

    private static Map<String, Field> fieldCache = new HashMap<String, Field>();

    private static Object getFieldValue(Class<?> clazz, Object object, String fieldName) throws Exception
    {
        // The cache key is the field name alone, so the Field resolved for the first class asking
        // for "alpha" is reused on every later call.
        Field field = fieldCache.get(fieldName);
        if (field == null)
        {
            field = clazz.getDeclaredField(fieldName);
            // getDeclaredField can return a non-public field, so access must be opened before
            // reading it.
            field.setAccessible(true);
            fieldCache.put(fieldName, field);
        }
        return field.get(object);
    }

    private static Map<String, Method> methodCache = new HashMap<String, Method>();

    private static Object invokeMethod(Object object, String methodName, Object ... args) throws Exception
    {
        // Keyed by method name alone: the Method found on the first receiver's class is reused for
        // every later receiver, so "getAlpha" and "getColor" each map to one entry.
        Method method = methodCache.get(methodName);
        if (method == null)
        {
            // Parameter types come from the runtime classes of the arguments; with no arguments,
            // as in both calls here, this is an empty array and getMethod finds the public no-arg
            // method.
            Class<?>[] argsType = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++)
            {
                argsType[i] = args[i].getClass();
            }
            method = object.getClass().getMethod(methodName, argsType);
            methodCache.put(methodName, method);
        }
        return method.invoke(object, args);
    }

    // Returns -2 when the background is considered transparent and -1 when it is assumed opaque.
    public static int getAndroidBackgroundColor(View view) throws Exception
    {
        Drawable background = view.getBackground();
        // Alpha is checked first, so a fully transparent view reports -2 even when it has an
        // opaque background.
        if (getAlpha(view) == 0.0f)
        {
            TTLog.debug("TTUtils: Alpha is transparent " + view + ", we assume it transparent");
            return -2;
        }
        if (background == null)
        {
            TTLog.debug("TTUtils: No background for element " + view + ", we assume it transparent");
            return -2;
        }
        // getCurrent gives the drawable for the view's present state, such as the active item of a
        // state-dependent drawable.
        Drawable currentBackground = background.getCurrent();
        if (currentBackground == null)
        {
            TTLog.debug("TTUtils: No current background for element " + view + ", we assume it transparent");
            return -2;
        }
        if (currentBackground instanceof ColorDrawable)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // ColorDrawable.getColor is available from API 11; only an ARGB value of exactly 0
                // counts as transparent below, any other value is returned as the color.
                int color = ((Integer) invokeMethod(((ColorDrawable) currentBackground), "getColor")).intValue();
                if (color == Color.TRANSPARENT)
                {
                    TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is transparent");
                    return -2;
                }
                TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is " + color);
                return color;
            }
            TTLog.debug("TTUtils: Current background is unknown for element " + view + ", (" + currentBackground + "), we assume it is opaque");
            // On older platforms the color cannot be read, so the opaque code is used; as noted
            // above, this is -1.
            return Color.WHITE;
        }

        if (currentBackground instanceof GradientDrawable)
        {
            Bitmap bitmap = TTAbstractScreenShot.getBitmapFromView(view);
            // Samples the rendered view at its center, e.g. a 100x40 bitmap is read at (50,20),
            // and returns that ARGB pixel.
            int value = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            TTLog.debug("TTUtils: Current background is a gradient for element " + view + ", (" + currentBackground
                    + "), we get rgb value of view's center point, which is: " + value);
            return value;
        }

        if (currentBackground instanceof BitmapDrawable)
        {
            TTLog.debug("TTUtils: Current background is a bitmap for element " + view + ", (" + currentBackground
                    + "), we assume it is opaque");
            return Color.WHITE;
        }
        TTLog.debug("TTUtils: Cannot determine the current background color for element " + view + ", returning null (background is "
                + currentBackground + "), we assume it is opaque");
        return Color.WHITE;
    }

    /**
     * Get absolute bounds of the view in window coordinates
     *
     * @param view
     *            View
     * @return Rect view bounds
     */
    public static Rect getBounds(final View view)
    {
        // A null view yields null rather than a rectangle.
        if (view != null)
        {
            int location[] = new int[2];
            view.getLocationInWindow(location);
            int viewX = location[0];
            int viewY = location[1];

            int width = view.getWidth();
            int height = view.getHeight();
            // Example: location (10,20) with size 100x50 gives Rect(10,20,110,70).
            return new Rect(viewX, viewY, viewX + width, viewY + height);
        }
        return null;
    }

    /*
     * Call getLocationInWindow and shift the location by the given offsets.
     *
     * When the local visible rect starts at negative coordinates, the offsets are subtracted,
     * otherwise they are added.
     *
     * @return boolean, "true" means the offsets were subtracted
     */
    public static boolean adjustGetLocationInWindowIfNecessary(final View view, int location[], int offsetForX, int offsetForY)
    {
        boolean adjustment = false;

        view.getLocationInWindow(location);
        Rect rc = new Rect();
        view.getLocalVisibleRect(rc);

        // Both the left and top of the visible rect must be negative to subtract; if only one is,
        // the offsets are added. With offsets (5,5) and location (100,200), subtracting gives
        // (95,195) and adding gives (105,205).
        if (rc.left < 0 && rc.top < 0)
        {
            location[0] -= offsetForX;
            location[1] -= offsetForY;
            adjustment = true;
        }
        else
        {
            location[0] += offsetForX;
            location[1] += offsetForY;
        }

        return adjustment;
    }

    /*
     * convert the json string to map
     */
    public static void addJSONObjectToMapValueString(String jsonString, Map<String, String> dataMap) throws JsonException
    {
        // Any JsonException raised here propagates before dataMap is touched.
        JsonObject jsonObj = new JsonObject(jsonString);
        @SuppressWarnings("unchecked")
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                String value = jsonObj.getString(key);
                // Existing entries with the same key in dataMap are overwritten.
                dataMap.put(key, value);
            }
            catch (JsonException e)
            {
                // keys whose value cannot be read as a string are skipped
            }
        }
    }

    public static Map<String, Object> getMapFromJSONObject(JsonObject jsonObject)
    {
        // A fresh HashMap, so the JSON key order is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        addJSONObjectToMapObject(jsonObject, map);
        return map;
    }

    // Similar to above addJSONObjectToMapValueString, but this method adds every kind of value to the map, data could be a Map object or Collection Object
    public static void addJSONObjectToMapObject(JsonObject jsonObj, Map<String, Object> dataMap)
    {
        @SuppressWarnings("unchecked")
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            try
            {
                // A JsonException for one key logs and skips only that key; the remaining keys are
                // still copied.
                Object value = jsonObj.get(key);

                if (value instanceof JsonObject)
                {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    addJSONObjectToMapObject((JsonObject) value, newMap);
                    dataMap.put(key, newMap);
                }
                else if (value instanceof JsonArray)
                {
                    Collection<Object> cObject = new ArrayList<Object>();
                    addJSONArrayToCollectionObject((JsonArray) value, cObject);
                    dataMap.put(key, cObject);
                }
                else
                {
                    // Scalar values are stored exactly as the JSON library returns them, without
                    // conversion to String.
                    dataMap.put(key, value);
                }
            }
            catch (JsonException e)
            {
                TTLog.log("Error adding JSONObject to Map object, error message:" + e.getMessage());
            }
        }
    }

    public static Collection<Object> getCollectionObjectFromJSONArray(JsonArray array)
    {
        Collection<Object> colObject = new ArrayList<Object>();
        addJSONArrayToCollectionObject(array, colObject);
        return colObject;
    }

    // convert JSONArray to Collection Object, value could be a Map or Collection Object
    public static void addJSONArrayToCollectionObject(JsonArray value, Collection<Object> colObject)
    {
        for (int i = 0; i < value.length(); i++)
        {
            Object collectionItem = null;
            try
            {
                // If this fails, collectionItem stays null and is still added below, so the
                // collection keeps one entry per array index.
                collectionItem = value.get(i);
            }
            catch (JsonException e)
            {
                TTLog.log("Error adding JSONArray to Collection object, error message:" + e.getMessage());
            }

            // Objects and arrays nested inside the array are converted recursively, the same way
            // addJSONObjectToMapObject does for values.
            if (collectionItem instanceof JsonObject)
            {
                Map<String, Object> itemMap = new HashMap<String, Object>();
                addJSONObjectToMapObject((JsonObject) collectionItem, itemMap);
                colObject.add(itemMap);
            }
            else if (collectionItem instanceof JsonArray)
            {
                Collection<Object> itemCollection = new ArrayList<Object>();
                addJSONArrayToCollectionObject((JsonArray) collectionItem, itemCollection);
                colObject.add(itemCollection);
            }
            else
            {
                colObject.add(collectionItem);
            }
        }
    }

    public static void dismissKeyboard(View view, int flags)
    {
        // Needs a current activity; the keyboard is hidden for the window the given view is
        // attached to.
        InputMethodManager imm = (InputMethodManager) TTActivityManager.getInstance().getCurrentActivity().getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // flags are passed through unchanged to the input method manager, e.g. 0 for no special
        // behavior.
        imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
    }

}
