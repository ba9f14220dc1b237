package com.dalnonex.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.json.JsonArray;
import com.dalnonex.json.JsonException;
import com.dalnonex.json.JsonObject;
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

public class TTUtils {
	
	private static Boolean alphaCompatSupported = null;
	private static final String ALPHA_COMPAT_CLASS = "org.appcelerator.titanium.view.TiCompositeLayout";
	
	/**
	 * Returns the angle between two vectors in radian
	 *   between 0 <= angle <= pi
	 *
	 */
	public static double getAngleRadian(PointF v1, PointF v2) {
		
		double dotProd = v1.x*v2.x + v1.y*v2.y;
		double modv1 = Math.sqrt((v1.x*v1.x + v1.y*v1.y));
		double modv2 = Math.sqrt((v2.x*v2.x + v2.y*v2.y));
		
		// A zero-length vector divides by zero and yields NaN. For example, (1,0) and (0,1) give
		// dot 0, and acos(0) = pi/2, which is 90 degrees.
		return Math.acos(dotProd/(modv1*modv2));
	}
	
	/**
	 * Returns the angle between two vectors in degree
	 * between 0 <= angle <= 180
	 *
	 */
	
	public static double getAngleDegrees(PointF v1, PointF v2) {
		
		return getAngleRadian(v1, v2)*180/Math.PI;
		
	}

	/**
	 * Once reading the compat field fails, alphaCompatSupported stays false. Later calls then go
	 * straight to View.getAlpha, or return 1 before Honeycomb.
	 */
	public static float getAlpha(View view) throws Exception {
		String alphaCompatFieldName = "alpha";
		
		//if you know that alphaCompat is not support, we avoid all the reflection stuff
		if (alphaCompatSupported == null || alphaCompatSupported) {
			
			Class<View> alphaCompatClass = TTClassHelper.getViewClassOrNull(ALPHA_COMPAT_CLASS);
		
			//See if the View object is a view alpha compat (TiCompositeLayout) or a sub-class
			if (alphaCompatClass != null && alphaCompatClass.isAssignableFrom(view.getClass())) {
				
				try {
					float alpha = (Float) getFieldValue(alphaCompatClass, view, alphaCompatFieldName);
					
					TTLog.log(ALPHA_COMPAT_CLASS + " alphaCompat is " + alpha);
					
					alphaCompatSupported = true;
					// A zero compat alpha is returned as is; any other value defers to
					// View.getAlpha.
					if (alpha == 0) {
						return alpha;
					} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						return  (Float) invokeMethod(view, "getAlpha");
					} else {
						return 1;
					}
				} catch (Exception e) {
					alphaCompatSupported = false;
					
					if (TTLog.s_debug) {
						TTLog.log("Unable to access " + alphaCompatFieldName + " on " + ALPHA_COMPAT_CLASS, e);
					} else {
						TTLog.log("Unable to access " + alphaCompatFieldName + " on " + ALPHA_COMPAT_CLASS);
					}
				}

			}
		}
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			return  (Float) invokeMethod(view, "getAlpha");
		} else {
			return 1;
		}
	}
	
	public static String getBackgroundColor(View view) throws Exception {
		int color = getAndroidBackgroundColor(view);
		
		// -1 marks a background assumed to be opaque
		return (color == -1) ? null : Integer.toString(color);
	}

	/**
	 * Keyed by field name alone, so the Field found on the first class is reused for every class
	 * asked for the same name.
	 */
	private static Map<String, Field> fieldCache = new HashMap<String, Field>();
	
	private static Object getFieldValue(Class<View> clazz, Object object, String fieldName) throws Exception {
		Field field = fieldCache.get(fieldName);
		if (field == null) {
			field = clazz.getDeclaredField(fieldName);
			field.setAccessible(true);
			fieldCache.put(fieldName, field);
		}
		
		return field.get(object);
	}	
	
	/**
	 * Keyed by method name alone and resolved on the first object's class. Argument types come
	 * from each argument's runtime class, so null arguments cannot be used and primitive
	 * parameters are not matched.
	 */
	private static Map<String, Method> methodCache = new HashMap<String, Method>();
	
	private static Object invokeMethod(Object object, String method, Object... args) throws Exception {
		Method methodObject = methodCache.get(method);
		if (methodObject == null) {
			Class[] argTypes = new Class[args.length];
			for (int i=0; i< args.length; i++) {
				argTypes[i] = args[i].getClass();
			}
			methodObject = object.getClass().getMethod(method, argTypes);
			methodCache.put(method, methodObject);
		}
		
		return methodObject.invoke(object, args);
	}
	
	/**
	 * Returns -2 for transparent (zero alpha, no background, no current state, or a transparent
	 * color), and Color.WHITE for bitmaps and any color it cannot read. Otherwise it returns the
	 * ColorDrawable color. Alpha is checked before the background.
	 */
	public static int getAndroidBackgroundColor(View view) throws Exception {
		Drawable vBg = view.getBackground();
		if (getAlpha(view) == 0) {
			TTLog.debug("TTUtils: Alpha is transparent " + view + ", we assume it transparent");
			return -2;				
		} else {						
			if (vBg == null) {
				// We return a special value (-2), indicating that the color is transparent.
				TTLog.debug("TTUtils: No background for element " + view + ", we assume it transparent");
				return -2;
			} else {
				vBg = vBg.getCurrent();
				if (vBg == null) {
					TTLog.debug("TTUtils: No current background for element " + view + ", we assume it transparent");
					return -2;
				} else if (vBg instanceof ColorDrawable){
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						int color = (Integer) invokeMethod(vBg, "getColor");
						if (color == Color.TRANSPARENT) {
							TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is transparent");
							return -2;
						} else {
							TTLog.debug("TTUtils: Current background ColorDrawable for element " + view + " is " + color);
							return color;
						}
					} else {
						TTLog.debug("TTUtils: Current background is unknown for element " + view + ", (" + vBg + "), we assume it is opaque");
						return Color.WHITE; //We will assume it is opaque since we cannot differentiate 	
					}
				} else if (vBg instanceof BitmapDrawable) {
					TTLog.debug("TTUtils: Current background is a bitmap for element " + view + ", (" + vBg + "), we assume it is opaque");
					return Color.WHITE;
				} else {
					TTLog.debug("TTUtils: Cannot determine the current background color for element " + view + ", returning null (background is " + vBg + "), we assume it is opaque");
					return Color.WHITE; //We will assume it is opaque since we cannot differentiate 					 				
				}
			}	
		}

	}	
	
	public static Rect getBounds(View view) {
		if (view != null) {
			int[] locations = new int[2];
			// Coordinates are relative to the window, not the screen. For example, location (10,
			// 20) and size 100x50 give Rect(10, 20, 110, 70).
			view.getLocationInWindow(locations);

			int left = locations[0];
			int top = locations[1];

			int width = view.getWidth();
			int height = view.getHeight();

			return new Rect(left, top, left + width, top + height);
		}
		
		return null;
	}

	/**
	 * Stores the view's location in the window, shifted by the given offsets. When the
	 * visible rect of the view starts at negative coordinates the offsets are subtracted
	 * and true is returned, otherwise they are added and false is returned.
	 */
	public static boolean adjustGetLocationInWindowIfNecessary(View view, int[] location, int xOffset, int yOffset) {
		view.getLocationInWindow(location);
		Rect rect = new Rect();
		view.getLocalVisibleRect(rect);

		int newX = 0;
		int newY = 0;
		
		boolean result = false;
		// Both edges must be negative to subtract; one negative edge alone adds. For example,
		// location (100, 200) with offsets 5 and 10 and a visible rect at (0, 0) gives (105, 210).
		if (rect.left < 0 && rect.top < 0) {
			newX = location[0] - xOffset;
			newY = location[1] - yOffset;
			result = true;
		} else {
			newX = location[0] + xOffset;
			newY = location[1] + yOffset;
		}
		
		location[0] = newX;
		location[1] = newY;
		
		return result;
	}

	/**
	 * Add JSON object that being parsed to keys and values
	 * @param jsonObject : {k1 : v1 , k2: v2}
	 * @param map key value map
	 * @throws JsonException
	 */
	
	public static void addJSONObjectToMapValueString(String jsonObject, Map<String, String> map) throws JsonException {
		JsonObject json = new JsonObject(jsonObject);
		
		Iterator<?> keys = json.keys();
		
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Existing map entries with the same key are overwritten, and a value getString
			// rejects leaves the key out.
			try {
				map.put(key, json.getString(key));				
			} catch (JsonException e) {
				//Skip the key and continue adding JSONObject properties to the Map object
			}
		}		
	}	

	/**
	 * Return a Map object from the specified JSON object
	 */
	public static Map<String, Object> getMapFromJSONObject(JsonObject jsonObject) {
		Map<String, Object> map = new HashMap<String, Object>();
		addJSONObjectToMapObject(jsonObject, map);		
		
		return map;
	}
	
	/**
	 * Add JSON object being parsed to keys and values
	 * @param jsonObject : {k1 : v1 , k2: v2}
	 * @param map key value map
	 */
	
	public static void addJSONObjectToMapObject(JsonObject jsonObject, Map<String, Object> map) {	
		Iterator<?> keys = jsonObject.keys();
		
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				Object keyValue = jsonObject.get(key);
				
				// Nested objects become HashMaps and arrays become ArrayLists, recursively, so
				// nested values come back as plain Maps and Collections. A key whose get fails is
				// logged and left out.
				if (keyValue instanceof JsonObject) {
					Map<String, Object> objectMap = new HashMap<String, Object>();
					addJSONObjectToMapObject ((JsonObject)keyValue, objectMap);
					map.put(key, objectMap);
				} else if (keyValue instanceof JsonArray) {
					Collection<Object> values = new ArrayList<Object>();
					addJSONArrayToCollectionObject((JsonArray)keyValue, values);					
					map.put(key, values);					
				} else {
					map.put(key, keyValue);
				}
			} catch (JsonException e) {
				TTLog.log("Error adding JSONObject to Map object, error message:" + e.getMessage());
				//Log and let continue adding JSONObject properties to the Map object
			}
		}		
	}

	/**
	 * Return a Collection object from the specified JSONArray object
	 */
	public static Collection<Object> getCollectionObjectFromJSONArray(JsonArray jsonArray) {
		Collection<Object> c = new ArrayList<Object>();
		addJSONArrayToCollectionObject(jsonArray, c);
		
		return c;
	}	
	
	/**
	 * Add the JSONArray array being parsed to the Collection object
	 * @param jsonArray : ["v1", "v2.. ]
	 * @param c Collection object to fill
	 */
	public static void addJSONArrayToCollectionObject(JsonArray jsonArray, Collection<Object> c) {
		for(int i=0; i<jsonArray.length(); i++) {
			Object arrayValue = null;
			try {
				arrayValue = jsonArray.get(i);
			} catch (JsonException e) {
				TTLog.log("Error adding JSONArray to Collection object, error message:" + e.getMessage());
				//Log and let continue adding JSONArray items to the Collection object
			}
			// A failed get leaves arrayValue null and null is still added, so later items keep
			// their indexes.
			if (arrayValue instanceof JsonObject) {
				Map<String, Object> objectMap = new HashMap<String, Object>();
				TTUtils.addJSONObjectToMapObject ((JsonObject)arrayValue, objectMap);
				c.add(objectMap);				
			} else if (arrayValue instanceof JsonArray) {
				Collection<Object> values = new ArrayList<Object>();
				addJSONArrayToCollectionObject((JsonArray)arrayValue, values);					
				c.add(values);					
			} else {
				c.add(arrayValue);
			}
					
		}
	}

	public static void dismissKeyboard(View view, int keyboardFlag) {
		InputMethodManager imm = (InputMethodManager) TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), keyboardFlag);
	}
}
