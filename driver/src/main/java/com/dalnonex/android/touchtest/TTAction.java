/*
 * Names every action the driver can handle, gestures, orientation and device commands, as string
 * constants; interface fields are implicitly public static final, so callers compare action names
 * against these values.
 */
package com.dalnonex.android.touchtest;

public interface TTAction {
    String TAP = "tap";
    String LONG_PRESS = "longPress";
    String DOUBLE_TAP = "doubleTap";
    String SWIPE = "swipe";
    String PINCH = "pinch";
    String ROTATE = "rotate";
    String PAN = "pan";
    String SCROLL = "scroll";
    String TYPE = "type";
    String MENU = "menu";

    /**
     * Orientation names accompany SET_ORIENTATION; the map region constant is grouped with them.
     */
    String SET_MAP_REGION = "setMapRegion";
    String SET_LANDSCAPE_LEFT = "landscapeLeft";
    String SET_LANDSCAPE_RIGHT = "landscapeRight";
    String SET_PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
    String SET_PORTRAIT = "portrait";

    String SELECT_ITEM = "selectItem";
    String SET_ORIENTATION = "setOrientation";
    String SHAKE = "shake";
    String PRECISION_PINCH = "precisionPinch";
    String PRECISION_ROTATE = "precisionRotate";
    String DISMISS = "dismiss";

    String BACK = "back";
    String KEYBOARD_RETURN = "keyboardReturn";
    String SET_SLIDER = "setSlider";
    String SCROLL_TO_VISIBLE = "scrollToVisible";
    String SET_STEPPER = "setStepper";
    String UNKNOWN = "unknown";

}
