/*
 * Supplies the driver's error texts as a Java resource bundle. A static table of key and text
 * pairs is built once, when the class loads. getContents hands that table to ListResourceBundle,
 * which answers lookups by key. Each key is an exception name followed by the case it describes.
 */
package com.dalnonex.android.touchtest.messages;

import java.util.ListResourceBundle;

/**
 * All messages for use in TouchTest android driver.
 */
public class TouchTestMessages extends ListResourceBundle {

	/**
	 * Each row is a two-element pair: a String key, then its message text. ListResourceBundle
	 * needs both to be non-null.
	 */
	private static final Object[][] MESSAGES;

	static {
		// If a key appeared twice, the later row would replace the earlier one when the bundle
		// builds its lookup. All keys below are distinct.
		MESSAGES = new Object[][] {

				// TouchTestDriver exceptions
				{
						"TouchTestDriverException.InvalidMotionEventJSON",
						"Invalid motion event JSON." },
				{
						"TouchTestDriverException.JSONSerializationFailure",
						"JSON serialization failure. {0}" },
				{ "TouchTestDriverException.ElementNotFound",
						"The locator \"{0}\" did not match any elements." },
				{
						"TouchTestDriverException.ElementNotVisible",
						"The element located by \"{0}\" is not visible, not accessible or not enabled." },
				{ "TouchTestDriverException.InvalidLocator",
						"The locator \"{0}\" is invalid." },
				{ "TouchTestDriverException.CommandNotSupported",
						"The command \"{0}\" is not supported." },
				{ "TouchTestDriverException.CommandNotRecognized",
						"The command \"{0}\" is not recognized." },
				{ "TouchTestDriverException.WebViewNotFound",
						"WebView is not found." },
				{
						"TouchTestDriverException.AutomationWebElementNotReady",
						"The locator \"{0}\" did not match a visible web element." },
				{ "TouchTestDriverException.AutomationWaitTimeExceeded",
						"Timed out during execution. Wait time exceeded limit of \"{0}\" ms" },
				{ "TouchTestDriverException.WebViewNotLoaded",
						"The web page is not loaded." },
				{
						"TouchTestDriverException.InvalidFrameLocator",
						"Invalid frame locator \"{0}\" did not match frame='{{x,y},{w,h}}'." },
				{ "TouchTestDriverException.ErrorInjectingInputEvent",
						"Error injecting event, please contact Example Support." },
				{ "TouchTestDriverException.CannotCaptureScreenshot",
						"Cannot capture screenshot : {0}" },
				{ "TouchTestDriverException.CannotInitializeTouchTest",
						"Cannot Initialize Touch Test" },
				{
						"TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot",
						"Not enough memory available for screenshot output" } };
	}

	/* (non-Javadoc)
	 * @see java.util.ListResourceBundle#getContents()
	 */
	@Override
	protected Object[][] getContents() {
		// The shared array is returned without copying. ListResourceBundle reads it to build its
		// key lookup.
		return MESSAGES;
	}

}
