/*
 * Index of each field in a serialized pointer coordinate array.
 */
package com.dalnonex.android.touchtest.android.view;

public enum PointerCoordsKey {
    ORIENTATION,
    PRESSURE,
    SIZE,
    TOOL_MAJOR,
    TOOL_MINOR,
    TOUCH_MAJOR,
    TOUCH_MINOR,
    X,
    Y
}
