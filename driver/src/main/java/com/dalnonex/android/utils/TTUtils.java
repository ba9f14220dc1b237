/*
 * Static helpers for a touch-test driver that inspect Android views: vector angles, on-screen
 * bounds, effective alpha, background color, and conversion of parsed JSON into plain maps and
 * lists. Alpha and background color are linked: the background color is -2 whenever the alpha is
 * zero, before any drawable is examined. Private fields and methods are read by reflection through
 * two name-keyed caches that every caller shares. Reflection failures mostly become log entries
 * and fallback values rather than exceptions, except in getAlpha's final method call and the color
 * path.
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
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;

import com.dalnonex.json.JsonException;
import com.dalnonex.json.PrecisionArray;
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
import java.util.List;
import java.util.Map;

public class TTUtils {
    /**
     * Returns the angle between two vectors as acos of their dot product over the product of their
     * lengths, so the result lies in 0 to π; for (1,0) and (0,1) the dot product is 0 and acos(0)
     * is π/2. A zero-length vector makes the divisor 0 and the result NaN.
     */
    public static double getAngleRadian(PointF v1, PointF v2) {
        float x1 = v1.x;
        float y1 = v1.y;

        float x2 = v2.x;
        float y2 = v2.y;

        // Find angle.
        // A dot B = |A| * |B| cos
        double magnitude1 = Math.sqrt(x1 * x1 + y1 * y1);
        double magnitude2 = Math.sqrt(x2 * x2 + y2 * y2);
        return Math.acos((x1 * x2 + y1 * y2) / (magnitude1 * magnitude2));
    }

    public static double getAngleDegrees(PointF v1, PointF v2) {
        // Converts the radian result linearly, so π/2 becomes 90.
        return getAngleRadian(v1, v2) * 180 / Math.PI;
    }

    /**
     * Three states: null means the compat field has not been tried, true means it was read once,
     * false means reading failed and the lookup is skipped on later calls.
     */
    private static Boolean alphaCompatAvailable = null;

    /**
     * Uses the layout's own alpha field only to detect full transparency: a value of 0 is returned
     * at once, any other value falls through to the view's platform alpha. Before HONEYCOMB, where
     * View has no getAlpha, the view counts as fully opaque (1).
     */
    public static float getAlpha(View view) throws Exception {
        if (alphaCompatAvailable == null || alphaCompatAvailable == true) {
            String className = "org.appcelerator.titanium.view.TiCompositeLayout";
            Class viewClass = TTClassHelper.getViewClassOrNull(className);
            // The field is read only when the view is an instance of the named layout class, which
            // is resolved by name and may be absent.
            if (viewClass != null && viewClass.isAssignableFrom(view.getClass())) {
                // Try getting alpha through compat field
                String fieldName = "alpha";
                try {
                    float compatValue = (Float) getFieldValue(viewClass, view, fieldName);
                    TTLog.log(className + " alphaCompat is " + compatValue);
                    alphaCompatAvailable = true;
                    if (compatValue == 0) {
                        return compatValue;
                    }
                } catch (Exception e) {
                    alphaCompatAvailable = false;

                    if (TTLog.s_debug)
                        TTLog.log("Unable to access " + fieldName + " on " + className, e);
                    else
                        TTLog.log("Unable to access " + fieldName + " on " + className);
                }
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Called by reflection so the code still loads on platform levels whose View lacks
            // getAlpha.
            return (Float) invokeMethod(view, "getAlpha");
        }
        return 1;
    }

    public static String getBackgroundColor(View view) throws Exception {
        int color = getAndroidBackgroundColor(view);
        // Color.WHITE (-1) marks an opaque background whose color is unknown
        if (color == Color.WHITE) {
            return null;
        } else
            return Integer.toString(color);
    }

    private static Map<String, Field> fieldCache = new HashMap<String, Field>();
    /**
     * The cache key is only the field name, so once a name is cached, that Field object is reused
     * for every later call with the same name, whatever class is passed.
     */
    private static Object getFieldValue(Class<View> classType, Object object, String name) throws Exception {
        Field field = fieldCache.get(name);
        if (field == null) {
            field = classType.getDeclaredField(name);
            field.setAccessible(true);
            fieldCache.put(name, field);
        }
        return field.get(object);
    }

    private static Map<String, Method> methodCache = new HashMap<String, Method>();

    /**
     * Parameter types come from the arguments' runtime classes, so a primitive-typed parameter
     * would not match a boxed argument. Like the field cache, the method cache is keyed only by
     * name, so the first Method resolved for a name is reused for later objects.
     */
    private static Object invokeMethod(Object object, String name,
            Object... args) throws Exception {
        Method method = methodCache.get(name);
        if (method == null) {
            Class[] types = new Class[args.length];
            for (int i = 0; i < args.length; i++)
                types[i] = args[i].getClass();

            method = object.getClass().getMethod(name, types);
            methodCache.put(name, method);
        }
        return method.invoke(object, args);
    }

    // Returns -2 for a transparent background and Color.WHITE (-1) for an opaque one of unknown color
    public static int getAndroidBackgroundColor(View view) throws Exception {

        Drawable elementBackground = view.getBackground();
        // Alpha is checked before the drawable, so a fully transparent view reports -2 even if it
        // has a colored background.
        if (getAlpha(view) == 0.0f) {
            TTLog.debug("TTUtils: Alpha is transparent " + view + ", we assume it transparent");
            return -2;
        } else if (elementBackground == null) {
            TTLog.debug("TTUtils: No background for element " + view + ", we assume it transparent");
            return -2;
        } else {
            // getCurrent picks the drawable for the view's present state, so a state-list
            // background is judged by the state it shows now.
            return getDrawableColor(elementBackground.getCurrent(), view);
        }
    }

    private static int getDrawableColor(Drawable elementBackground, View view) throws Exception{

        if (elementBackground == null){
            TTLog.debug("TTUtils: No current background for element " + view + ", we assume it transparent");
            return -2;
        }else if (elementBackground instanceof ColorDrawable) {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // getColor is invoked reflectively, guarded by the same HONEYCOMB check; below
                // that level a ColorDrawable falls through to the opaque-unknown value.
                int color = (Integer)invokeMethod(elementBackground, "getColor");
                if (color != Color.TRANSPARENT) {
                    TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is " + color);
                    return color;
                }
                else{
                    TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is transparent");
                    return -2;
                }
            }
            TTLog.debug("TTUtils: Current background is unknown for element " + view + ", (" + elementBackground + "), we assume it is opaque");
            return Color.WHITE;
        } else if (elementBackground instanceof GradientDrawable) {// read the pixel value at the view's center from a bitmap
            // Samples the rendered view, not the gradient definition: for a 100×40 bitmap the
            // pixel read is (50, 20), so any content drawn over the center is included.
            Bitmap bmp = TTAbstractScreenShot.getBitmapFromView(view);
            int pixel = bmp.getPixel(bmp.getWidth()/2, bmp.getHeight()/2);
            TTLog.debug("TTUtils: Current background is a gradient for element " + view + ", (" + elementBackground + "), we get rgb value of view's center point, which is: " + pixel );
            return pixel;
        }else if (elementBackground instanceof BitmapDrawable) {
            TTLog.debug("TTUtils: Current background is a bitmap for element " + view + ", (" + elementBackground + "), we assume it is opaque");
            return Color.WHITE;
        }else if(elementBackground instanceof LayerDrawable){
            int layerNumber = ((LayerDrawable)elementBackground).getNumberOfLayers();
            // Only the topmost layer (index count − 1) decides the color, checked recursively with
            // the same rules; lower layers are ignored even when the top one is transparent.
            int colorInLayer = getDrawableColor(((LayerDrawable)elementBackground).getDrawable(layerNumber - 1), view);
            TTLog.debug("TTUtils: Background is instance of LayerDrawable. Number of layers is: " + layerNumber + " Top layer color is:" + colorInLayer);
            return colorInLayer;
        }else {
            TTLog.debug("TTUtils: Cannot determine the current background color for element " + view + ", returning null (background is " + elementBackground
                    + "), we assume it is opaque");
            return Color.WHITE;
        }
    }
    /**
     * Gives the view's rectangle in window coordinates: at location (10, 20) with size 100×50 it
     * is Rect(10, 20, 110, 70). A null view yields null.
     */
    public static Rect getBounds(View v) {

        if (v != null) {
            int viewPosition[] = new int[2];

            v.getLocationInWindow(viewPosition);

            int left = viewPosition[0];
            int top = viewPosition[1];

            int width = v.getWidth();
            int height = v.getHeight();
            return new Rect(left, top, left + width, top + height);
        }

        return null;

    }

    /**
     * Overwrites the caller's array, which must hold at least two elements, with the window
     * location shifted by the deltas, and returns whether the subtracting branch was taken.
     */
    public static boolean adjustGetLocationInWindowIfNecessary(View view, int viewPosition[], int deltaX, int deltaY) {
        boolean isAdjusted = false;
        view.getLocationInWindow(viewPosition);

        // If the local visible rect starts at negative coordinates,
        // the offsets are subtracted instead of added
        Rect viewBounds = new Rect();
        view.getLocalVisibleRect(viewBounds);
        int left = 0,
        top = 0;
        // Subtraction is chosen only when both left and top of the visible rect are negative:
        // position (50, 80), deltas (5, 5) and visible left −10, top −3 give (45, 75) and return
        // true; if only one edge is negative, the deltas are added.
        if (viewBounds.left < 0 && viewBounds.top < 0) {
            left = (viewPosition[0] - deltaX);
            top = (viewPosition[1] - deltaY);
            isAdjusted = true;
        } else {
            // do the default operation
            left = (viewPosition[0] + deltaX);
            top = (viewPosition[1] + deltaY);
        }
        viewPosition[0] = left;
        viewPosition[1] = top;
        return isAdjusted;
    }

    /**
     * Copies each key whose value getString accepts; keys that raise JsonException are skipped
     * silently, and existing map entries with the same key are overwritten.
     */
    public static void addJSONObjectToMapValueString(String jsonStr, Map<String, String> map) throws JsonException {

        JsonObject jsonObj = new JsonObject(jsonStr);

        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = jsonObj.getString(key);
                map.put(key, value);
            } catch (JsonException e) {

            }
        }
    }

    public static Map<String, Object> getMapFromJSONObject(JsonObject jsonObj) {
        Map<String, Object> map = new HashMap<String, Object>();

        addJSONObjectToMapObject(jsonObj, map);

        return map;
    }

    /**
     * Recursively turns nested JSON objects into HashMaps and arrays into ArrayLists, so the
     * result holds only plain Java collections and leaf values. A key whose lookup fails is logged
     * and left out of the map.
     */
    public static void addJSONObjectToMapObject(JsonObject jsonObj, Map<String, Object> map) {


        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object object = jsonObj.get(key);
                if (object instanceof JsonObject) {
                    Map<String, Object> objectsMap = new HashMap<String, Object>();
                    addJSONObjectToMapObject((JsonObject) object, objectsMap);
                    map.put(key, objectsMap);
                } else if (object instanceof PrecisionArray) {
                    List<Object> objectsList = new ArrayList<Object>();
                    addJSONArrayToCollectionObject(((PrecisionArray) object), objectsList);
                    map.put(key, objectsList);
                } else {
                    map.put(key, object);
                }

            } catch (JsonException e) {
                TTLog.log("Error adding JSONObject to Map object, error message:" + e.getMessage());
            }
        }

    }

    public static Collection<Object> getCollectionObjectFromJSONArray(PrecisionArray jsonArr) {
        Collection<Object> lst = new ArrayList<Object>();

        addJSONArrayToCollectionObject(jsonArr,lst);

        return lst;
    }

    /**
     * Elements are added in index order, so list positions match the array's.
     */
    public static void addJSONArrayToCollectionObject(PrecisionArray jsonArr, Collection<Object> collection) {
        for (int i = 0; i < jsonArr.length(); i++) {
            Object object = null;
            try {
                object = jsonArr.get(i);
            } catch (JsonException e) {
                // On failure the element stays null and null is still added, which keeps later
                // elements at their original positions.
                TTLog.log("Error adding JSONArray to Collection object, error message:" + e.getMessage());
            }
            if (object instanceof JsonObject) {
                Map<String, Object> objectsMap = new HashMap<String, Object>();
                addJSONObjectToMapObject((JsonObject) object,objectsMap);
                collection.add(objectsMap);
            } else if (object instanceof PrecisionArray) {
                List<Object> objectsList = new ArrayList<Object>();
                addJSONArrayToCollectionObject((PrecisionArray) object,objectsList);
                collection.add(objectsList);
            } else {
                collection.add(object);
            }
        }
    }

    public static void dismissKeyboard(View view, int flags) {
        // Requires a current activity from the activity manager; the flags are passed unchanged to
        // hideSoftInputFromWindow.
        InputMethodManager imm = (InputMethodManager)TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), flags);
    }

    /**
     * Reads the picker's private listener field by reflection on the view's runtime class; since
     * getDeclaredField looks only at that exact class, the field must be declared there. Any
     * failure is logged and yields null.
     */
    public static NumberPicker.OnValueChangeListener getOnValueChangeListener(View view) {
        Class viewType = view.getClass();
        String fieldName = "mOnValueChangeListener";
        try {

            return (NumberPicker.OnValueChangeListener) TTUtils.getFieldValue(viewType, view, fieldName);
        } catch (Exception e) {
            if (TTLog.s_debug)
                TTLog.log("Unable to access " + fieldName + " on " + viewType, e);
            else
                TTLog.log("Unable to access " + fieldName + " on " + viewType);
            return null;
        }
    }
}
