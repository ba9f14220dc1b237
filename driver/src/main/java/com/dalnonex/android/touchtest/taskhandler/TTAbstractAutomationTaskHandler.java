/*
 * Holds the shared wait settings, the action and output vocabularies, and small checks on command
 * maps that automation task handlers extend. The wait timeout and poll interval are static fields
 * shared by all handlers, and each constructor call resets them to 30000 ms and 500 ms, so a
 * setter's value lasts only until the next handler is built. Incoming command strings become
 * TTAppAction or TTAppActionOutput constants through a linear first-match lookup. Command maps,
 * keyed by "command", are classed as boolean outputs or as a particular kind of wait. Results go
 * back into a response map as a one-entry value map per type.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;

import java.util.HashMap;
import java.util.Map;

public abstract class TTAbstractAutomationTaskHandler {
    /**
     * A fixed 20000 ms that no setter changes; only getWaitInteractiveTimeout returns it, and it
     * is 10 seconds shorter than the default waitTimeout.
     */
    protected static final int IMPLICIT_WAIT_TIMEOUT = 20000;
    // Static: the handler's static finders and the web view element read them without a handler.
    protected static int waitTimeout = 30000;
    /**
     * Public as well as static, so any code can change the poll interval directly without going
     * through setWaitInterval; the value is in milliseconds, 500 by default.
     */
    public static int waitInterval = 500;

    /**
     * Writes the static defaults back on each construction. For example, after
     * setWaitTimeout(60000), building another handler brings getWaitTimeout() back to 30000 for
     * every handler, so a custom timeout or interval has to be set after the last handler is
     * created.
     */
    protected TTAbstractAutomationTaskHandler() {
        waitTimeout = 30000;
        waitInterval = 500;
    }

    /**
     * Sets the default timeout for waiting in milliseconds.
     * 
     * @param timeoutMillis The new default timeout in milliseconds
     */
    protected static void setWaitTimeout(final int timeoutMillis) {
        // Static, so a new timeout applies to every handler at once.
        TTAbstractAutomationTaskHandler.waitTimeout = timeoutMillis;
    }

    /**
     * Returns the default timeout for waiting in milliseconds
     * 
     * @return The default timeout for waiting in milliseconds
     */
    public static int getWaitTimeout() {
        return waitTimeout;
    }

    /**
     * Sets the default polling interval for waiting in milliseconds.
     * 
     * @param pollIntervalMillis The new default polling interval in milliseconds
     */
    protected static void setWaitInterval(final int pollIntervalMillis) {
        // Stored without any check, so zero or a negative interval is kept as given; like the
        // timeout, it is overwritten by the next handler construction.
        TTAbstractAutomationTaskHandler.waitInterval = pollIntervalMillis;
    }

    /**
     * Returns the default polling interval when waiting in milliseconds.
     * 
     * @return The default polling interval in milliseconds
     */
    protected static int getWaitInterval() {
        return waitInterval;
    }

    /**
     * How long a web view may stay interactive (not completely loaded) before the wait for it
     * proceeds anyway: the implicit wait.
     */
    protected static int getWaitInteractiveTimeout() {
        // Returns the constant rather than waitTimeout, so changing the wait timeout through
        // setWaitTimeout neither shortens nor lengthens this limit.
        return IMPLICIT_WAIT_TIMEOUT;
    }

    protected void setHudEnabled(boolean hudEnabled) {
        // The handler keeps no HUD flag of its own; the static call on TTAutomationHud sets one
        // state that every handler sees.
        TTAutomationHud.setEnabled(hudEnabled);
    }

    /**
     * Each constant carries the wire string held in action. Some strings appear twice, so the
     * order of declaration decides which constant a string resolves to.
     */
    public static enum TTAppAction {
        SET_MAP_REGION ("setMapRegion"),
        HUD_ON ("hudOn"),
        HUD_OFF ("hudOff"),
        TAP ("tap"),
        BACK ("back"),
        DOUBLE_TAP ("doubleTap"),
        LONG_PRESS ("longPress"),
        PINCH ("pinch"),
        PRECISION_PINCH ("precisionPinch"),
        PINCH_OPEN ("pinchOpen"),
        PINCH_CLOSED ("pinchClosed"),
        TYPE ("type"),
        KEYBOARD_RETURN ("keyboardReturn"),
        SWIPE ("swipe"),
        SCROLL ("scroll"),
        SCROLL_TO_VISIBLE ("scrollToVisible"),
        PAN ("pan"),
        PRECISION_PAN ("precisionPan"),
        PAN_TO ("panTo"),
        ROTATE ("rotate"),
        PRECISION_ROTATE ("precisionRotate"),
        ROTATE_LEFT ("rotateLeft"),
        ROTATE_RIGHT ("rotateRight"),
        SHAKE ("shake"),
        SELECT_SEGMENT ("selectSegment"),
        SELECT_PAGE ("selectPage"),
        SET_SWITCH ("setSwitch"),
        SET_SLIDER ("setSlider"),
        SET_STEPPER ("setStepper"),
        SET_ORIENTATION ("setOrientation"),
        SET_PORTRAIT ("portrait"),
        SET_PORTRAIT_UPSIDEDOWN ("portraitUpsideDown"),
        SET_LANDSCAPE_LEFT ("landscapeLeft"),
        SET_LANDSCAPE_RIGHT ("landscapeRight"),
        NO_OP ("noOp"),
        RESET_APP_STATE ("resetAppState"),
        TERMINATE ("terminate"),
        MENU ("menu"),
        DISMISS ("dismiss"),
        SELECT_ITEM ("selectItem"),
        HYBRID_WEB_CLICK ("webClick"),
        HYBRID_WEB_TYPE ("webType"),
        HYBRID_WEB_TOUCH_UP ("webTouchUp"),
        HYBRID_WEB_SELECT_FRAME ("webSelectFrame"),
        HYBRID_WEB_TYPE_PASSWORD ("webTypePassword"),
        HYBRID_WEB_DOUBLE_CLICK ("webDoubleClick"),
        HYBRID_WEB_DRAG_AND_DROP ("webDragAndDrop"),
        HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT ("webDragAndDropToObject"),
        HYBRID_WEB_RUN_SCRIPT ("webRunScript"),
        HYBRID_WEB_SCROLL ("webScroll"),
        HYBRID_WEB_SELECT ("webSelect"),
        TTW_WEB_CLICK ("click"),
        TTW_WEB_CLICK_AT ("clickAt"),
        TTW_WEB_DOUBLE_CLICK ("doubleClick"),
        TTW_WEB_TOUCH_UP ("touchUp"),
        /**
         * Shares "type" with TYPE, which is declared earlier, so getAppActionFromString("type")
         * returns TYPE.
         */
        TTW_WEB_TYPE ("type"),
        TTW_WEB_TYPE_PASSWORD ("typePassword"),
        TTW_WEB_SELECT_FRAME ("selectFrame"),
        TTW_WEB_DRAG_AND_DROP ("dragAndDrop"),
        TTW_WEB_DRAG_AND_DROP_TO_OBJECT ("dragAndDropToObject"),
        /**
         * Shares "scroll" with SCROLL, which is declared earlier, so the lookup returns SCROLL for
         * that string.
         */
        TTW_WEB_SCROLL ("scroll"),
        TTW_WEB_SELECT ("select"),
        TTW_WEB_ADD_SELECTION ("addSelection"),
        TTW_WEB_REMOVE_SELECTION ("removeSelection"),
        TTW_WEB_CHECK ("check"),
        TTW_WEB_UNCHECK ("uncheck"),
        TTW_WEB_CONTEXT_MENU ("contextMenu");

        private String action;

        TTAppAction(String action) {
            this.action = action;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose string equals
         * the argument. The comparison is case-sensitive, so "Tap" finds nothing. Null or unknown
         * input yields null because equals(null) is false, so callers must handle a null result.
         */
        public static TTAppAction getAppActionFromString(String action) {
            TTAppAction[] appActionArray = TTAppAction.values();
            for (TTAppAction appAction : appActionArray) {
                if (appAction.action.equals(action)) {
                    return appAction;
                }
            }
            return null;
        }
    }

    /**
     * Each constant carries a wire string that starts with "output-"; as with the actions, one
     * string is shared, so declaration order decides the lookup result.
     */
    public static enum TTAppActionOutput {
        ELEMENT_TEXT ("output-elementText"),
        ELEMENT_INNERTEXT ("output-elementInnerText"),
        ELEMENT_TEXT_LENGTH ("output-elementTextLength"),
        ELEMENT_COUNT ("output-elementCount"),
        CAPTURE_SCREENSHOT ("output-captureScreenshot"),
        ELEMENT_VALUE ("output-elementValue"),
        ELEMENT_NAME ("output-elementName"),
        ELEMENT_LABEL ("output-elementLabel"),
        ELEMENT_RECT ("output-elementRect"),
        ELEMENT_HITPOINT ("output-elementHitpoint"),
        ELEMENT_ALPHA ("output-elementAlpha"),
        ELEMENT_BACKGROUND_COLOR ("output-elementBackgroundColor"),
        ELEMENT_COLOR ("output-elementColor"),
        ELEMENT_CENTER ("output-elementCenter"),
        ELEMENT_BOUNDS ("output-elementBounds"),
        ELEMENT_CONTENT_MODE ("output-elementContentMode"),
        ELEMENT_CONTENT_SCALE_FACTOR ("output-elementContentScaleFactor"),
        ELEMENT_CONTENT_STRETCH ("output-elementContentStretch"),
        ELEMENT_FRAME ("output-elementFrame"),
        ELEMENT_TAG ("output-elementTag"),
        ELEMENT_CLASSNAME ("output-elementClassname"),
        IS_ELEMENT_EXCLUSIVE_TOUCH ("output-isElementExclusiveTouch"),
        IS_ELEMENT_MULTIPLE_TOUCH_ENABLED ("output-isElementMultipleTouchEnabled"),
        IS_ELEMENT_OPAQUE ("output-isElementOpaque"),
        IS_ELEMENT_USER_INTERACTION_ENABLED ("output-isElementUserInteractionEnabled"),
        LOG_ELEMENT ("output-logElement"),
        VIEW_HIERARCHY ("output-viewHierarchy"),
        XML_HIERARCHY ("output-xmlHierarchy"),
        IS_GESTURE_COMPLETE ("output-isGestureComplete"),
        IS_ELEMENT_PRESENT ("output-isElementPresent"),
        IS_ELEMENT_VISIBLE ("output-isElementVisible"),
        IS_ELEMENT_ENABLED ("output-isElementEnabled"),
        DEVICE_MODEL ("output-deviceModel"),
        DEVICE_MODEL_SHORT ("output-deviceModelShort"),
        DEVICE_ORIENTATION ("output-deviceOrientation"),
        INTERFACE_ORIENTATION ("output-interfaceOrientation"),
        IS_DEVICE_PORTRAIT ("output-isDevicePortrait"),
        IS_DEVICE_LANDSCAPE ("output-isDeviceLandscape"),
        IS_INTERFACE_PORTRAIT ("output-isInterfacePortrait"),
        IS_INTERFACE_LANDSCAPE ("output-isInterfaceLandscape"),
        SELECTED_SEGMENT_LABEL ("output-selectedSegmentLabel"),
        SELECTED_SEGMENT_INDEX ("output-selectedSegmentIndex"),
        APP_INTERNAL_VALUE ("output-appInternalValue"),
        OS_NAME ("output-operatingSystemName"),
        OS_VERSION ("output-operatingSystemVersion"),
        HYBRID_WEB_ALERT ("output-webAlert"),
        HYBRID_WEB_ATTRIBUTE_VALUE ("output-webAttributeValue"),
        HYBRID_WEB_BODY_TEXT ("output-webBodyText"),
        HYBRID_WEB_CONFIRMATION ("output-webConfirmation"),
        HYBRID_WEB_ELEMENT_TEXT ("output-webElementText"),
        HYBRID_WEB_EVAL ("output-webEval"),
        HYBRID_WEB_ELEMENT_INNERHTML ("output-webInnerHTML"),
        HYBRID_WEB_HTML_SOURCE ("output-webHtmlSource"),
        HYBRID_WEB_INPUT_VALUE ("output-webInputValue"),
        HYBRID_WEB_IS_ELEMENT_PRESENT ("output-webIsElementPresent"),
        HYBRID_WEB_LOCATION ("output-webLocation"),
        HYBRID_WEB_PROMPT ("output-webPrompt"),
        HYBRID_WEB_TITLE ("output-webTitle"),
        HYBRID_WEB_XPATH_COUNT ("output-webXpathCount"),
        TTW_ALERT ("output-alert"),
        TTW_ATTRIBUTE_VALUE ("output-attributeValue"),
        TTW_BODY_TEXT ("output-bodyText"),
        TTW_CONFIRMATION ("output-confirmation"),
        /**
         * Shares "output-elementText" with ELEMENT_TEXT, which is declared earlier, so that string
         * resolves to ELEMENT_TEXT.
         */
        TTW_ELEMENT_TEXT ("output-elementText"),
        TTW_EVAL ("output-eval"),
        TTW_ELEMENT_INNERHTML ("output-innerHTML"),
        TTW_HTML_SOURCE ("output-htmlSource"),
        TTW_INPUT_VALUE ("output-inputValue"),
        TTW_IS_ELEMENT_PRESENT ("output-elementPresent"),
        TTW_LOCATION ("output-location"),
        TTW_PROMPT ("output-prompt"),
        TTW_TITLE ("output-title"),
        TTW_XPATH_COUNT ("output-xpathCount");

        private String output;

        TTAppActionOutput(String output) {
            this.output = output;
        }

        /**
         * Uses the same first-match linear scan as the action lookup and returns null for null or
         * unknown strings.
         */
        public static TTAppActionOutput getAppActionOutputFromString(String output) {
            TTAppActionOutput[] appActionOutputArray = TTAppActionOutput.values();
            for (TTAppActionOutput appActionOutput : appActionOutputArray) {
                if (appActionOutput.output.equals(output)) {
                    return appActionOutput;
                }
            }
            return null;
        }
    }

    protected boolean isKnownBooleanOperation(Map<String, Object> output) {
        // The cast expects a String, and a non-String value under "command" throws
        // ClassCastException. A missing key gives null, which the lookup turns into a null
        // constant that the check below handles.
        String command = (String) output.get("command");
        TTAppActionOutput actionOutput = TTAppActionOutput.getAppActionOutputFromString(command);
        // unknown or missing commands are not boolean outputs
        if (actionOutput == null) {
            return false;
        }
        // Exactly these twelve constants count as boolean outputs; every other constant falls to
        // default and returns false, so a new boolean output needs its own case here.
        switch (actionOutput) {
            case IS_ELEMENT_VISIBLE:
            case IS_ELEMENT_PRESENT:
            case IS_ELEMENT_ENABLED:
            case IS_DEVICE_PORTRAIT:
            case IS_DEVICE_LANDSCAPE:
            case IS_INTERFACE_PORTRAIT:
            case IS_INTERFACE_LANDSCAPE:
            case IS_GESTURE_COMPLETE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
                return true;
            default:
                return false;
        }
    }

    protected final boolean isWaitForCommand(Map<String, Object> waitCommand, String command) {
        String waitForCommand = (String) waitCommand.get("command");
        // Calling equals on the given command keeps a missing or null "command" entry from
        // throwing and makes it yield false; the command argument itself must not be null, and the
        // wait checks below always pass a literal.
        return command.equals(waitForCommand);
    }

    protected final boolean isTimeDelay(Map<String, Object> waitForTimeDelay) {
        // The four wait checks each compare against one fixed command string; because those
        // strings all differ, a map matches at most one of them.
        return isWaitForCommand(waitForTimeDelay, "wait-forTimeDelay");
    }

    protected final boolean isActivityWait(Map<String, Object> waitForViewChange) {
        // Matches only "wait-forViewChange"; any other command, including a null or missing one,
        // gives false.
        return isWaitForCommand(waitForViewChange, "wait-forViewChange");
    }

    protected final boolean isPageLoadWait(Map<String, Object> waitForWebPageToLoad) {
        return isWaitForCommand(waitForWebPageToLoad, "wait-forWebPageToLoad");
    }

    protected final boolean isNoOpWait(Map<String, Object> waitForAlertDismissedCommand) {
        // Matches only "wait-forAlertDismissed", compared case-sensitively like the other wait
        // checks.
        return isWaitForCommand(waitForAlertDismissedCommand, "wait-forAlertDismissed");
    }

    /**
     * all logger output data are strings
     *
     * @param response the map
     * @param type the type of the value (ie: count,etc)
     * @param value the actual string value
     */
    protected void putResultValue(Map<String, Object> response, String type, String value) {
        // Each call builds a fresh one-entry map, and any earlier entry under the same type is
        // replaced. For example, putResultValue(r, "count", "3") leaves r holding "count" mapped to
        // {"value": "3"}.
        Map<String, String> keyValue = new HashMap<String, String>();
        keyValue.put("value",value);
        response.put(type, keyValue);
    }

}
