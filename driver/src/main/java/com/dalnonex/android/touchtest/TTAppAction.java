package com.dalnonex.android.touchtest;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Each constant carries the action name used on the wire and the platform it applies to. A name
 * alone can map to more than one constant, as "scroll" and "type" do.
 */
public enum TTAppAction {
  BACK("back"),
  CAPS_LOCK_ON("capsLockOn"),
  DISMISS("dismiss"),
  DOUBLE_TAP("doubleTap"),
  FORWARD("forward"),
  HUD_OFF("hudOff"),
  HUD_ON("hudOn"),
  HYBRID_WEB_CLICK("webClick"),
  HYBRID_WEB_DOUBLE_CLICK("webDoubleClick"),
  HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
  HYBRID_WEB_DRAG_AND_DROP("webDragAndDrop"),
  HYBRID_WEB_KEYBOARD_RETURN("webKeyboardReturn"),
  HYBRID_WEB_KEYBOARD_TAB("webKeyboardTab"),
  HYBRID_WEB_OPEN("webOpen"),
  HYBRID_WEB_PAN("webPan"),
  HYBRID_WEB_RUN_SCRIPT("webRunScript"),
  HYBRID_WEB_SCROLL("webScroll"),
  HYBRID_WEB_SELECT_FRAME("webSelectFrame"),
  HYBRID_WEB_SELECT("webSelect"),
  HYBRID_WEB_TOUCH_UP("webTouchUp"),
  HYBRID_WEB_TYPE_PASSWORD("webTypePassword"),
  HYBRID_WEB_TYPE("webType"),
  KEY_PRESS("keyPress"),
  KEYBOARD_RETURN("keyboardReturn"),
  KEYBOARD_TAB("keyboardTab"),
  LONG_PRESS("longPress"),
  MENU("menu"),
  MULTI_TOUCH("multiTouch"),
  NO_OP("noOp"),
  PAN("pan", TTPlatform.NATIVE_AND_HYBRID),
  PINCH_CLOSED("pinchClosed"),
  PINCH_OPEN("pinchOpen"),
  PINCH("pinch"),
  PRECISION_PINCH("precisionPinch"),
  PRECISION_ROTATE("precisionRotate"),
  REFRESH("refresh"),
  RESET_APP_STATE("resetAppState"),
  ROTATE_LEFT("rotateLeft"),
  ROTATE_RIGHT("rotateRight"),
  ROTATE("rotate"),
  SCROLL_TO_VISIBLE("scrollToVisible"),
  SCROLL("scroll", TTPlatform.NATIVE_AND_HYBRID),
  SELECT_DATE("selectDate"),
  SELECT_ITEM("selectItem"),
  SELECT_PAGE("selectPage"),
  SELECT_SEGMENT("selectSegment"),
  SELECT_WEB_VIEW("selectUIWebView"),
  SET_LANDSCAPE_LEFT("landscapeLeft"),
  SET_LANDSCAPE_RIGHT("landscapeRight"),
  SET_MAP_REGION("setMapRegion"),
  SET_ORIENTATION("setOrientation"),
  SET_PORTRAIT_UPSIDEDOWN("portraitUpsideDown"),
  SET_PORTRAIT("portrait"),
  SET_SLIDER("setSlider"),
  SET_STEPPER("setStepper"),
  SET_SWITCH("setSwitch"),
  SHAKE("shake"),
  SWIPE("swipe"),
  TAP("tap"),
  TAPPAN("tapPan"),
  TERMINATE("terminate"),
  TTW_WEB_ADD_SELECTION("addSelection"),
  TTW_WEB_CHECK("check"),
  TTW_WEB_CLICK_AT("clickAt"),
  TTW_WEB_CLICK("click"),
  TTW_WEB_CONTEXT_MENU("contextMenu"),
  TTW_WEB_DOUBLE_CLICK("doubleClick"),
  TTW_WEB_DRAG_AND_DROP_TO_OBJECT("dragAndDropToObject"),
  TTW_WEB_DRAG_AND_DROP("dragAndDrop"),
  TTW_WEB_OPEN("open"),
  TTW_WEB_PAN("pan"),
  TTW_WEB_REMOVE_SELECTION("removeSelection"),
  TTW_WEB_RUN_SCRIPT("runScript"),
  TTW_WEB_SCROLL("scroll", TTPlatform.TOUCHTEST_WEB),
  TTW_WEB_SELECT_FRAME("selectFrame"),
  TTW_WEB_SELECT("select"),
  TTW_WEB_SET_ORIENTATION("setOrientation", TTPlatform.TOUCHTEST_WEB),
  TTW_WEB_TOUCH_UP("touchUp"),
  TTW_WEB_TYPE_PASSWORD("typePassword"),
  TTW_WEB_TYPE("type", TTPlatform.TOUCHTEST_WEB),
  TTW_WEB_UNCHECK("uncheck"),
  TYPE("type", TTPlatform.NATIVE_AND_HYBRID),
  UNKNOWN("unknown"),
  UNSUPPORTED("unsupported");
  
  private String actionName;
  private TTPlatform platform;
  
  /**
   * Keyed by name + "_" + platform, e.g. "type_TOUCHTEST_WEB" holds TTW_WEB_TYPE. No two constants
   * share both name and platform, so each has its own key.
   */
  private static HashMap<String, TTAppAction> actionsByKey = new HashMap<String, TTAppAction>();
  static {
    // Create a lookup by [name]_[platform] so actions sharing a name can be told apart
    for (TTAppAction action: EnumSet.allOf(TTAppAction.class)) {
      actionsByKey.put(action.actionName + "_" + action.platform.toString(), action);
    }
  }
  
  /**
   * Constants given no platform fall under ALL_PLATFORMS, which is the scope the lookup falls back
   * to.
   */
  private TTAppAction(String name) {
    actionName = name;
    platform = TTPlatform.ALL_PLATFORMS;
  }
  
  private TTAppAction(String name, TTPlatform actionPlatform) {
    actionName = name;
    platform = actionPlatform;
  }
  
  /**
   * Returns the wire name, not the constant name, so the result is not fit for valueOf.
   */
  @Override
  public String toString() {
    return actionName;
  }
  
  // If you can't differentiate based on action name, look them up by name + platform
  // NOTE: We'll first try to find a name + specific platform (e.g: type_NATIVE_AND_HYBRID) but if that fails,
  // we'll return an action defined with ALL_PLATFORMS.
  // If it's still not found, return UNSUPPORTED
  public static TTAppAction getAppActionFromString(String ttAppActionName, TTPlatform actionPlatform) {
    // If we didn't send in a platform, our search should target ALL_PLATFORMS
    if (actionPlatform == null) {
      actionPlatform = TTPlatform.ALL_PLATFORMS;
    }

    // Attempt to find an action with that name for the given platform
    TTAppAction action = actionsByKey.get(ttAppActionName + "_" + actionPlatform.toString());
    
    // Worked: ("tap", TOUCHTEST_WEB) misses the first lookup and finds TAP here. ("scroll", null)
    // yields UNSUPPORTED, since both "scroll" constants are platform-specific.
    if (action == null) {
      // Nope, now try for an action with that name with ALL_PLATFORMS scope
      action = actionsByKey.get(ttAppActionName + "_" + TTPlatform.ALL_PLATFORMS);
      
      // A null name builds "null_..." keys, which no constant has, so it also ends here.
      if (action == null) {
        // if we still can't find it.. punt
        action = UNSUPPORTED;
      }
    }
    
    return action;
  }
}
