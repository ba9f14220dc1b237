/*
 * An unchecked exception whose message is looked up in the Messages resource bundle by a key and
 * filled in with any given arguments. Both constructors build the text through the same static
 * formatter before the superclass call, then keep the key so callers can tell errors apart without
 * parsing the message.
 */
package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.resources.Messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TouchTestDriverCommonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is a bundle key to pass as strMessageID.
	 */
	public static final String c_strElementNotFound = "TouchTestDriverException.ElementNotFound";

	public static final String c_strCommandNotSupported = "TouchTestDriverException.CommandNotSupported";
	public static final String c_strCommandNotRecognized = "TouchTestDriverException.CommandNotRecognized";
	public static final String c_strJSONSerializationFailure = "TouchTestDriverException.JSONSerializationFailure";
	public static final String c_strErrorInjectingInputEvent = "TouchTestDriverException.ErrorInjectingInputEvent";
	public static final String c_strCannotCaptureScreenshot= "TouchTestDriverException.CannotCaptureScreenshot";
	public static final String c_strCannotInitializeTouchTest = "TouchTestDriverException.CannotInitializeTouchTest";
	public static final String c_strNotEnoughMemoryAvailableForScreenshot = "TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot";
	
	/**
	 * Holds the unformatted key, not the localized text.
	 */
	private String messageId;
	
	public TouchTestDriverCommonException(String strMessageID, Object... oParams)
	{
		super(formatMessage(strMessageID, oParams));
		this.messageId = strMessageID;
	}

	public TouchTestDriverCommonException(String strMessageID, Throwable oCause, Object... oParams)
	{
		super(formatMessage(strMessageID, oParams), oCause);
		this.messageId = strMessageID;
	}
	
	public String getMessageID()
	{
		return this.messageId;
	}

	private static String formatMessage(String key, Object... params)
	{
		String formattedMessage;
        ResourceBundle messages;
        
		// The bundle is fetched on every call, outside the try block.
		messages = ResourceBundle.getBundle(Messages.class.getName());

        formattedMessage = key;
        try
        {
            formattedMessage = messages.getString(key);
            // With no arguments the entry is returned as is, so a pattern such as "Element {0}
            // missing" keeps its placeholder; given "id7" it becomes "Element id7 missing".
            if (params != null && params.length > 0)
            { 
                formattedMessage = MessageFormat.format(formattedMessage, params);
            }
        }
        catch (MissingResourceException ex)
        {
        	TTLog.log("No localized message for key \"" + key + "\".");
        	// if no resource bundle entry can be found for the key, just use the key as the message.
        }
        
		return formattedMessage;
	}
	
}
