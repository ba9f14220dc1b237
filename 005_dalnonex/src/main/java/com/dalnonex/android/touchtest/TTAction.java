/*
 * Holds the names of test actions as string constants: touch and key gestures, a set of
 * orientation names after SET_ORIENTATION, and UNKNOWN.
 */
package com.dalnonex.android.touchtest;

/**
 * Interface fields are implicitly public static final, so each is a compile-time constant that
 * implementing classes can use without qualification.
 */
public interface TTAction
{
    // normal touch gestures
    String TAP = "tap";
    String DOUBLE_TAP = "doubleTap";
    String LONG_PRESS = "longPress";
    String SHAKE = "shake";
    String TYPE = "type";
    String KEYBOARD_RETURN = "keyboardReturn";
    String BACK = "back";
    String MENU = "menu";
    String DISMISS = "dismiss";
    String SCROLL = "scroll";
    String SWIPE = "swipe";
    String PAN = "pan";
    String SELECT_ITEM = "selectItem";
    String SET_SLIDER = "setSlider";
    String SET_STEPPER = "setStepper";
    String SCROLL_TO_VISIBLE = "scrollToVisible";
    String ROTATE = "rotate";
    String PINCH = "pinch";
    String PRECISION_PINCH = "precisionPinch";
    String PRECISION_ROTATE = "precisionRotate";

    String SET_ORIENTATION = "setOrientation";
    String SET_PORTRAIT = "portrait";
    String SET_LANDSCAPE_LEFT = "landscapeLeft";
    String SET_LANDSCAPE_RIGHT = "landscapeRight";
    String SET_PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";

    // other
    String UNKNOWN = "unknown";
}
