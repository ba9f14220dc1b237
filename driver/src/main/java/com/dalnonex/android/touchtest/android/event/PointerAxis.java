package com.dalnonex.android.touchtest.android.event;

/**
 * Represents some of the pointer axes defined in {@link android.view.MotionEvent}.
 */
public enum PointerAxis {
    /**
     * Each name matches a MotionEvent AXIS_ constant without its prefix.
     */
    ORIENTATION, PRESSURE, SIZE, TOOL_MAJOR, TOOL_MINOR, TOUCH_MAJOR, TOUCH_MINOR, X, Y
}
