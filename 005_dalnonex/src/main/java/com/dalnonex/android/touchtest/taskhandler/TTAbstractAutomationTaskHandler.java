/*
 * Turns the command name of a playback command map into one of two enum sets: actions to perform,
 * and outputs to read back from the app. It also gives subclasses helpers that classify a command
 * by that name. Every helper reads the map's "command" entry. The enum lookups scan all constants
 * in declaration order and return null when no name matches. putValue writes a result back into
 * the same command map as a nested single-entry map, so the map passed in must be mutable.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link TTAbstractAutomationTaskHandler} is an execution unit for playback.
 */
public abstract class TTAbstractAutomationTaskHandler {

	/**
	 * The default timeout for waiting in milliseconds.
	 */
	private static int timeoutMillis = 30000;

	/**
	 * The default polling interval when waiting in milliseconds.
	 */
	private int pollIntervalMillis = 500;

	/**
	 * Each constant carries the exact, case-sensitive command name it is matched against. Some
	 * names appear twice: "type" (TYPE and TTW_WEB_TYPE) and "scroll" (SCROLL and TTW_WEB_SCROLL).
	 * For these, getAppActionFromString returns the earlier native constant.
	 */
	public enum TTAppAction {
		SET_MAP_REGION("setMapRegion"),
		HUD_ON("hudOn"),
		HUD_OFF("hudOff"),
		TAP("tap"),
		BACK("back"),
		DOUBLE_TAP("doubleTap"),
		LONG_PRESS("longPress"),
		PINCH("pinch"),
		PRECISION_PINCH("precisionPinch"),
		PINCH_OPEN("pinchOpen"),
		PINCH_CLOSED("pinchClosed"),
		TYPE("type"),
		KEY_PRESS("keyPress"),
		CAPS_LOCK_ON("capsLockOn"),
		KEYBOARD_RETURN("keyboardReturn"),
		SWIPE("swipe"),
		SCROLL("scroll"),
		SCROLL_TO_VISIBLE("scrollToVisible"),
		PAN("pan"),
		PRECISION_PAN("precisionPan"),
		PAN_TO("panTo"),
		ROTATE("rotate"),
		PRECISION_ROTATE("precisionRotate"),
		ROTATE_LEFT("rotateLeft"),
		ROTATE_RIGHT("rotateRight"),
		SHAKE("shake"),
		SELECT_SEGMENT("selectSegment"),
		SELECT_PAGE("selectPage"),
		SET_SWITCH("setSwitch"),
		SET_SLIDER("setSlider"),
		SET_STEPPER("setStepper"),
		SET_ORIENTATION("setOrientation"),
		SET_PORTRAIT("portrait"),
		SET_PORTRAIT_UPSIDEDOWN("portraitUpsideDown"),
		SET_LANDSCAPE_LEFT("landscapeLeft"),
		SET_LANDSCAPE_RIGHT("landscapeRight"),
		NO_OP("noOp"),
		RESET_APP_STATE("resetAppState"),
		TERMINATE("terminate"),
		MENU("menu"),
		DISMISS("dismiss"),
		SELECT_ITEM("selectItem"),
		
		//
		// HybridWeb commands
		//
		HYBRID_WEB_CLICK("webClick"),
		HYBRID_WEB_TYPE("webType"),
		HYBRID_WEB_TOUCH_UP("webTouchUp"),
		HYBRID_WEB_SELECT_FRAME("webSelectFrame"),
		HYBRID_WEB_TYPE_PASSWORD("webTypePassword"),
		HYBRID_WEB_DOUBLE_CLICK("webDoubleClick"),
		HYBRID_WEB_DRAG_AND_DROP("webDragAndDrop"),
		HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
		HYBRID_WEB_RUN_SCRIPT("webRunScript"),
		HYBRID_WEB_SCROLL("webScroll"),
		HYBRID_WEB_SELECT("webSelect"),
		
		//
		// TTWeb commands
		//
		TTW_WEB_CLICK("click"),
		TTW_WEB_CLICK_AT("clickAt"),
		TTW_WEB_DOUBLE_CLICK("doubleClick"),
		TTW_WEB_TOUCH_UP("touchUp"),
		TTW_WEB_TYPE("type"),
		TTW_WEB_TYPE_PASSWORD("typePassword"),
		TTW_WEB_SELECT_FRAME("selectFrame"),
		TTW_WEB_DRAG_AND_DROP("dragAndDrop"),
		TTW_WEB_DRAG_AND_DROP_TO_OBJECT("dragAndDropToObject"),
		TTW_WEB_SCROLL("scroll"),
		TTW_WEB_SELECT("select"),
		TTW_WEB_ADD_SELECTION("addSelection"),
		TTW_WEB_REMOVE_SELECTION("removeSelection"),
		TTW_WEB_CHECK("check"),
		TTW_WEB_UNCHECK("uncheck"),
		TTW_WEB_CONTEXT_MENU("contextMenu"),;

		/**
		 * Stores the name that getAppActionFromString compares against; every constant shown
		 * passes a non-null literal.
		 */
		private TTAppAction(final String commandName) {
			this.commandName = commandName;
		}

		private String	commandName;	

		/**
		 * Walks values() in declaration order and returns the first match, e.g. "doubleTap" gives
		 * DOUBLE_TAP but "DoubleTap" gives null. Passing null also gives null, because
		 * equals(null) is false for every constant.
		 */
		public static TTAppAction getAppActionFromString(final String enumString) {
			for (TTAppAction action : TTAppAction.values()) {
				if (action.commandName.equals(enumString)) {
					return action;
				}
			}
			//-- Not supported action
			return null;
		}
	}

	/**
	 * Output names all start with "output-". ELEMENT_TEXT and TTW_ELEMENT_TEXT share
	 * "output-elementText", so lookup of that name always yields ELEMENT_TEXT.
	 */
	public enum TTAppActionOutput {
		//-- action output
		ALL_ELEMENT_TEXT("output-allElementText"),
		ALL_ELEMENT_PROPERTY_VALUE("output-allElementPropertyValue"),
		ELEMENT_TEXT("output-elementText"),
		ELEMENT_INNERTEXT("output-elementInnerText"),
		ELEMENT_TEXT_LENGTH("output-elementTextLength"),
		ELEMENT_COUNT("output-elementCount"),
		CAPTURE_SCREENSHOT("output-captureScreenshot"),
		ELEMENT_VALUE("output-elementValue"),
		ELEMENT_NAME("output-elementName"),
		ELEMENT_LABEL("output-elementLabel"),
		ELEMENT_PROPERTY_VALUE("output-elementPropertyValue"),
		ELEMENT_RECT("output-elementRect"),
		ELEMENT_HITPOINT("output-elementHitpoint"),
		ELEMENT_ALPHA("output-elementAlpha"),
		ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
		ELEMENT_COLOR("output-elementColor"),
		ELEMENT_CENTER("output-elementCenter"),
		ELEMENT_BOUNDS("output-elementBounds"),
		ELEMENT_CONTENT_MODE("output-elementContentMode"),
		ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
		ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
		ELEMENT_FRAME("output-elementFrame"),
		ELEMENT_TAG("output-elementTag"),
		ELEMENT_CLASSNAME("output-elementClassname"),
		IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),
		IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),
		IS_ELEMENT_OPAQUE("output-isElementOpaque"),
		IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),
		LOG_ELEMENT("output-logElement"),
		VIEW_HIERARCHY("output-viewHierarchy"),
		XML_HIERARCHY("output-xmlHierarchy"),
		IS_GESTURE_COMPLETE("output-isGestureComplete"),
		IS_ELEMENT_PRESENT("output-isElementPresent"),
		IS_ELEMENT_VISIBLE("output-isElementVisible"),
		IS_ELEMENT_ENABLED("output-isElementEnabled"),
		DEVICE_MODEL("output-deviceModel"),
		DEVICE_MODEL_SHORT("output-deviceModelShort"),
		DEVICE_ORIENTATION("output-deviceOrientation"),
		INTERFACE_ORIENTATION("output-interfaceOrientation"),
		IS_DEVICE_PORTRAIT("output-isDevicePortrait"),
		IS_DEVICE_LANDSCAPE("output-isDeviceLandscape"),
		IS_INTERFACE_PORTRAIT("output-isInterfacePortrait"),
		IS_INTERFACE_LANDSCAPE("output-isInterfaceLandscape"),
		SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
		SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
		APP_INTERNAL_VALUE("output-appInternalValue"),
		OS_NAME("output-operatingSystemName"),
		OS_VERSION("output-operatingSystemVersion"),
		//
		// HybridWeb output values
		//
		HYBRID_WEB_ALERT("output-webAlert"),
		HYBRID_WEB_ATTRIBUTE_VALUE("output-webAttributeValue"),
		HYBRID_WEB_BODY_TEXT("output-webBodyText"),
		HYBRID_WEB_CONFIRMATION("output-webConfirmation"),
		HYBRID_WEB_ELEMENT_TEXT("output-webElementText"),
		HYBRID_WEB_EVAL("output-webEval"),
		HYBRID_WEB_ELEMENT_INNERHTML("output-webInnerHTML"),
		HYBRID_WEB_HTML_SOURCE("output-webHtmlSource"),
		HYBRID_WEB_INPUT_VALUE("output-webInputValue"),
		HYBRID_WEB_IS_ELEMENT_PRESENT("output-webIsElementPresent"),
		HYBRID_WEB_LOCATION("output-webLocation"),
		HYBRID_WEB_PROMPT("output-webPrompt"),
		HYBRID_WEB_TITLE("output-webTitle"),
		HYBRID_WEB_XPATH_COUNT("output-webXpathCount"),
		HYBRID_WEB_CAPTURE_SCREENSHOT("output-webCaptureScreenshot"),
		//
		// TTWeb outputs values
		//
		TTW_ALERT("output-alert"),
		TTW_ATTRIBUTE_VALUE("output-attributeValue"),
		TTW_BODY_TEXT("output-bodyText"),
		TTW_CONFIRMATION("output-confirmation"),
		TTW_ELEMENT_TEXT("output-elementText"),
		TTW_EVAL("output-eval"),
		TTW_ELEMENT_INNERHTML("output-innerHTML"),
		TTW_HTML_SOURCE("output-htmlSource"),
		TTW_INPUT_VALUE("output-inputValue"),
		TTW_IS_ELEMENT_PRESENT("output-elementPresent"),
		TTW_LOCATION("output-location"),
		TTW_PROMPT("output-prompt"),
		TTW_TITLE("output-title"),
		TTW_XPATH_COUNT("output-xpathCount"),;

		private TTAppActionOutput(final String commandName) {
			this.commandName = commandName;
		}

		private String	commandName;

		/**
		 * Same linear, case-sensitive scan as the action lookup. Unknown or null names give null.
		 */
		public static TTAppActionOutput getAppActionOutputFromString(final String enumString) {
			for (TTAppActionOutput output : TTAppActionOutput.values()) {
				if (output.commandName.equals(enumString)) {
					return output;
				}
			}
			//-- Not supported action output
			return null;
		}
	}

	/**
	 * Returns true only for the twelve native "is" outputs listed below. Web checks such as
	 * "output-webIsElementPresent" or "output-elementPresent" fall to default and return false. A
	 * name that is not an output at all, such as "tap" or a wait command, makes the lookup return
	 * null. The switch on null then throws NullPointerException, so only output commands may be
	 * passed here.
	 */
	protected boolean isBooleanOutput(final Map<String, Object> command) {
		TTAppActionOutput actionOutput = TTAppActionOutput.getAppActionOutputFromString((String)command.get("command"));

		switch (actionOutput) {
		case IS_ELEMENT_ENABLED:
		case IS_ELEMENT_PRESENT:
		case IS_ELEMENT_VISIBLE:
		case IS_GESTURE_COMPLETE:
		case IS_DEVICE_PORTRAIT:
		case IS_DEVICE_LANDSCAPE:
		case IS_INTERFACE_PORTRAIT:
		case IS_INTERFACE_LANDSCAPE:
		case IS_ELEMENT_USER_INTERACTION_ENABLED:
		case IS_ELEMENT_EXCLUSIVE_TOUCH:
		case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
		case IS_ELEMENT_OPAQUE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Wait commands belong to neither enum and are recognised only by exact string comparison.
	 */
	final protected boolean isWaitForTimeDelay(final Map<String, Object> command) {
		return matchesCommand(command, "wait-forTimeDelay");
	}

	/**
	 * The constant is the receiver of equals, so a missing or null "command" entry returns false
	 * instead of throwing. A non-String value under "command" throws ClassCastException at the
	 * cast.
	 */
	final protected boolean matchesCommand(final Map<String, Object> command, final String commandToMatch) {
		return commandToMatch.equals((String)command.get("command"));
	}

	final protected boolean isWaitForViewChange(final Map<String, Object> command) {
		return matchesCommand(command, "wait-forViewChange");
	}

	final protected boolean isWaitForWebPageToLoad(final Map<String, Object> command) {
		return matchesCommand(command, "wait-forWebPageToLoad");
	}

	final protected boolean isWaitForAlertDismissed(final Map<String, Object> command) {
		return matchesCommand(command, "wait-forAlertDismissed");
	}

	/**
	 * Wraps the value in a fresh map and replaces anything already stored under key. For example,
	 * putValue(cmd, "result", "42") leaves cmd.get("result") as {value=42}. A null value is stored
	 * as {value=null}.
	 */
	protected void putValue(final Map<String, Object> command, final String key, final String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("value", value);
		command.put(key, map);
	}
}
