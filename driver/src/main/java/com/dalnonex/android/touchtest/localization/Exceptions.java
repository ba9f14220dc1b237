/*
 * Supplies message templates for driver exceptions as a ListResourceBundle, looked up by the
 * message IDs that TouchTestDriverException instances carry, such as
 * "TouchTestDriverException.WebViewNotLoaded". The "{0}" markers use MessageFormat placeholder
 * syntax for a locator, command or wait name.
 */
package com.dalnonex.android.touchtest.localization;

import java.util.ListResourceBundle;

public class Exceptions extends ListResourceBundle
{
    /**
     * Each row pairs a message ID with its template; looking up an ID that is not listed makes
     * ResourceBundle.getString throw MissingResourceException.
     */
    private static final Object [][] s_oContents = {
    	{"TouchTestDriverException.InvalidMotionEventJSON",     "Invalid motion event JSON."},
    	{"TouchTestDriverException.JSONSerializationFailure",   "JSON serialization failure. {0}"},
    	    	
    	{"TouchTestDriverException.ElementNotFound",            "The locator \"{0}\" did not match any elements."},
    	{"TouchTestDriverException.ElementNotVisible",          "The element located by \"{0}\" is not visible, not accessible or not enabled."},
    	{"TouchTestDriverException.InvalidLocator",             "The locator \"{0}\" is invalid."},
    	{"TouchTestDriverException.CommandNotSupported",        "The command \"{0}\" is not supported."},
    	{"TouchTestDriverException.CommandNotRecognized",       "The command \"{0}\" is not recognized."},
    	{"TouchTestDriverException.WebViewNotFound",            "WebView is not found."},
    	{"TouchTestDriverException.AutomationWebElementNotReady",   "The locator \"{0}\" did not match a visible web element."},
    	{"TouchTestDriverException.AutomationWaitTimeExceeded",     "The wait \"{0}\" timed out."},

        {"TouchTestDriverException.WebViewNotLoaded",       "The web page is not loaded."}

    };

    @Override
    protected Object [][] getContents ()
	{
		// ListResourceBundle builds its key lookup from this array, so adding a row here is all a
		// new message needs.
		return s_oContents;
	}
}
