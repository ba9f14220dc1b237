/*
 * Maps output type names sent from TouchTest, each prefixed "output-", to enum constants, looking
 * them up by a linear scan of the constants in declaration order. Each constant holds one name
 * string that only the lookup reads. toString is not overridden, so it returns the constant's
 * identifier rather than that name.
 */
package com.dalnonex.android.touchtest;

public enum TTAppActionOutput {
  /**
   * Declaration order matters: output-allElementText, output-elementText, output-isElementChecked,
   * output-isElementPresent and output-isElementVisible each belong to two constants, and the
   * lookup returns the earlier one, so reordering changes results.
   */
  ALL_ELEMENT_PROPERTY_VALUE("output-allElementPropertyValue"),
  ALL_ELEMENT_TEXT("output-allElementText"),
  APP_INTERNAL_VALUE("output-appInternalValue"),
  CAPTURE_SCREENSHOT("output-captureScreenshot"),
  DEVICE_MODEL_SHORT("output-deviceModelShort"),
  DEVICE_MODEL("output-deviceModel"),
  DEVICE_ORIENTATION("output-deviceOrientation"),
  ELEMENT_ALPHA("output-elementAlpha"),
  ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
  ELEMENT_BOUNDS("output-elementBounds"),
  ELEMENT_CENTER("output-elementCenter"),
  ELEMENT_CLASSNAME("output-elementClassname"),
  ELEMENT_COLOR("output-elementColor"),
  ELEMENT_CONTENT_MODE("output-elementContentMode"),
  ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
  ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
  ELEMENT_COUNT("output-elementCount"),
  ELEMENT_FRAME("output-elementFrame"),
  ELEMENT_HITPOINT("output-elementHitpoint"),
  ELEMENT_INNERTEXT("output-elementInnerText"),
  ELEMENT_LABEL("output-elementLabel"),
  ELEMENT_NAME("output-elementName"),
  ELEMENT_PROPERTY_VALUE("output-elementPropertyValue"),
  ELEMENT_RECT("output-elementRect"),
  ELEMENT_TAG("output-elementTag"),
  ELEMENT_TEXT_LENGTH("output-elementTextLength"),
  ELEMENT_TEXT("output-elementText"),
  ELEMENT_VALUE("output-elementValue"),
  /**
   * HYBRID_WEB names add a web prefix after output-, as in output-webAlert, which keeps them apart
   * from TTW names such as output-alert.
   */
  HYBRID_WEB_ALERT("output-webAlert"), 
  HYBRID_WEB_ALL_ATTRIBUTE_VALUE("output-webAllAttributeValue"), 
  HYBRID_WEB_ALL_ELEMENT_TEXT("output-webAllElementText"), 
  HYBRID_WEB_ALL_SELECT_OPTION_LABELS("output-webAllDropDownOptionLabels"), 
  HYBRID_WEB_ALL_SELECT_OPTION_VALUES("output-webAllDropDownOptionValues"), 
  HYBRID_WEB_ATTRIBUTE_VALUE("output-webAttributeValue"), 
  HYBRID_WEB_BODY_TEXT("output-webBodyText"), 
  HYBRID_WEB_CAPTURE_SCREENSHOT("output-webCaptureScreenshot"),  
  HYBRID_WEB_CONFIRMATION("output-webConfirmation"), 
  HYBRID_WEB_ELEMENT_INNERHTML("output-webInnerHTML"), 
  HYBRID_WEB_ELEMENT_TEXT("output-webElementText"), 
  HYBRID_WEB_EVAL("output-webEval"), 
  HYBRID_WEB_HTML_SOURCE("output-webHtmlSource"),
  HYBRID_WEB_INPUT_VALUE("output-webInputValue"), 
  HYBRID_WEB_IS_ELEMENT_CHECKED("output-webIsElementChecked"), 
  HYBRID_WEB_IS_ELEMENT_PRESENT("output-webIsElementPresent"), 
  HYBRID_WEB_IS_ELEMENT_VISIBLE("output-webIsElementVisible"), 
  HYBRID_WEB_IS_TEXT_PRESENT("output-webIsTextPresent"), 
  HYBRID_WEB_LOCATION("output-webLocation"), 
  HYBRID_WEB_PROMPT("output-webPrompt"), 
  HYBRID_WEB_TITLE("output-webTitle"), 
  HYBRID_WEB_XPATH_COUNT("output-webXpathCount"), 
  INTERFACE_ORIENTATION("output-interfaceOrientation"),
  IS_DEVICE_LANDSCAPE("output-isDeviceLandscape"),
  IS_DEVICE_PORTRAIT("output-isDevicePortrait"),
  IS_ELEMENT_CHECKED("output-isElementChecked"),
  IS_ELEMENT_ENABLED("output-isElementEnabled"),
  IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),
  IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),
  IS_ELEMENT_OPAQUE("output-isElementOpaque"),
  IS_ELEMENT_PRESENT("output-isElementPresent"),
  IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),
  IS_ELEMENT_VISIBLE("output-isElementVisible"),
  IS_GESTURE_COMPLETE("output-isGestureComplete"),
  IS_INTERFACE_LANDSCAPE("output-isInterfaceLandscape"),
  IS_INTERFACE_PORTRAIT("output-isInterfacePortrait"),
  IS_RETINA_DISPLAY("output-isRetinaDisplay"),
  LOG_ELEMENT("output-logElement"), 
  OS_NAME("output-operatingSystemName"),
  OS_VERSION("output-operatingSystemVersion"),
  SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
  SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
  /**
   * A TTW constant whose name matches a native one, as TTW_ELEMENT_TEXT matches ELEMENT_TEXT, is
   * never returned by the lookup, since the native constant is declared first.
   */
  TTW_ALERT("output-alert"),
  TTW_ALL_ATTRIBUTE_VALUE("output-allAttributeValue"),
  TTW_ALL_ELEMENT_TEXT("output-allElementText"),
  TTW_ALL_SELECT_OPTION_LABELS("output-allDropDownOptionLabels"),
  TTW_ALL_SELECT_OPTION_VALUES("output-allDropDownOptionValues"),
  TTW_ATTRIBUTE_VALUE("output-attributeValue"),
  TTW_BODY_TEXT("output-bodyText"),
  TTW_CONFIRMATION("output-confirmation"),
  TTW_COOKIE_BY_NAME("output-cookieByName"),
  TTW_COOKIES("output-cookie"),
  TTW_ELEMENT_INNERHTML("output-innerHTML"),
  TTW_ELEMENT_TEXT("output-elementText"),
  TTW_EVAL("output-eval"),
  TTW_HTML_SOURCE("output-htmlSource"),
  TTW_INPUT_VALUE("output-inputValue"),
  TTW_IS_ELEMENT_CHECKED("output-isElementChecked"),
  TTW_IS_ELEMENT_PRESENT("output-isElementPresent"),
  TTW_IS_ELEMENT_VISIBLE("output-isElementVisible"),
  TTW_IS_TEXT_PRESENT("output-isTextPresent"),
  TTW_LOCATION("output-location"),
  TTW_PROMPT("output-prompt"),
  TTW_TITLE("output-title"),
  TTW_XPATH_COUNT("output-xpathCount"),
  VIEW_HIERARCHY("output-viewHierarchy"),
  XML_HIERARCHY("output-xmlHierarchy");
    
  /**
   * Exact match key for getAppActionOutputFromString, set once by the constructor.
   */
  private String outputName;
  
  private TTAppActionOutput(String name) {
    outputName = name;
  }
  
  /**
   * Returns the first constant whose name equals ttOutputName by String.equals, so matching is
   * case-sensitive: "output-title" gives TTW_TITLE while "output-Title" finds nothing. A null
   * argument matches nothing because equals(null) is false. With no match the result is null
   * rather than a fallback constant, so callers must handle null.
   */
  public static TTAppActionOutput getAppActionOutputFromString(String ttOutputName) {
    TTAppActionOutput foundOutput = null;
    
    // Search through our output types to see if we find one with a matching name from TouchTest
    for (TTAppActionOutput output: values()) {
      if (output.outputName.equals(ttOutputName)) {
        foundOutput = output;
        // Stopping at the first hit is what makes the earlier of two same-named constants win.
        break;
      }
    }
    
    // If this fails, we didn't find it and we'll return null
    return foundOutput;
  }
}
