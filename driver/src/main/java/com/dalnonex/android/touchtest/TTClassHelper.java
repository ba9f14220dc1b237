package com.dalnonex.android.touchtest;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Looks up classes that may not be in the app (Titanium, Cordova, newer Android widgets) by name,
 * so the driver does not link against them.
 */
public final class TTClassHelper {

    private TTClassHelper() {
    }

    /**
     * Returns the class of the given name, or null if the app does not have it.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getViewClassOrNull(String className) {
        try {
            return (Class<T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Whether the object is an instance of the class of the given name; false if there is no such class.
     */
    public static boolean isInstance(Object object, String className) {
        Class<Object> cls = getViewClassOrNull(className);
        return cls != null && cls.isInstance(object);
    }

    public static Method getDeclaredMethodOrNull(String className, String methodName, Class<?>[] parameterTypes) {
        Class<Object> cls = getViewClassOrNull(className);
        if (cls == null) {
            return null;
        }
        try {
            return cls.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static boolean isCordovaWebView(View view) {
        return isInstance(view, "org.apache.cordova.CordovaWebView");
    }

    public static boolean isNumberPicker(View view) {
        return isInstance(view, "android.widget.NumberPicker");
    }
}
