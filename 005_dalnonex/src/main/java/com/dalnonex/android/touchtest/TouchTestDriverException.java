/*
 * Runtime exception whose message is looked up by message ID in the Exceptions resource bundle.
 * When arguments are given, they are filled into the message with MessageFormat. The ID is kept
 * for getMessageID, and the constants at the end are the IDs callers pass.
 */
package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.localization.Exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
class TouchTestDriverException

This class is a sub-class of RuntimeException.
Exceptions thrown in TouchTest Driver Android will be represented by this class.
*/

public class TouchTestDriverException extends RuntimeException
{
	/**
	 * Both constructors resolve the text before calling super, because RuntimeException takes its
	 * message only through the constructor.
	 */
	public TouchTestDriverException(String strMessageID, Object... oParams)
	{
		super(getMessage(strMessageID,oParams));
		m_strMessageID = strMessageID;
	}
	
	public TouchTestDriverException(String strMessageID, Throwable oCause, Object... oParams)
	{
		super(getMessage(strMessageID,oParams), oCause);
		m_strMessageID = strMessageID;
	}
	
	public String getMessageID()
	{
		return m_strMessageID;
	}
	
	/**
	* getMessage
	* Get the localized message associated with the message identifier.
	*/
	
	private static String getMessage(String strMessageID, Object... oParams)
	{
		// getBundle runs outside the try, so only a missing key, not a missing bundle, falls back
		// to returning the ID.
		ResourceBundle oResourceBundle = ResourceBundle.getBundle(Exceptions.class.getName());
		
		try
		{
			String strMessage = oResourceBundle.getString(strMessageID);
		
			// Example: the pattern Element {0} not found with the argument login gives Element
			// login not found; with no arguments the pattern is returned unchanged, braces
			// included.
			if (oParams != null && oParams.length > 0)
			{
				strMessage = MessageFormat.format(strMessage, oParams);
			}
			
			return strMessage;
		}
		catch (MissingResourceException oException)
		{
			TTLog.log("No localized message for key \"" +strMessageID+ "\".");
			return strMessageID;
		}
	}
	
	private String m_strMessageID;
	
	private static final long serialVersionUID = 1L;

	//Constants for exception messages
	public static final String c_strInvalidMotionEventJSON = "TouchTestDriverException.InvalidMotionEventJSON";
	/**
	 * Each value is a key into the Exceptions bundle; a key missing from the bundle makes the
	 * message equal to the key itself.
	 */
	public static final String c_strJSONSerializationFailure = "TouchTestDriverException.JSONSerializationFailure";
	public static final String c_strElementNotFound = "TouchTestDriverException.ElementNotFound";
	public static final String c_strInvalidLocator = "TouchTestDriverException.InvalidLocator";
	public static final String c_strCommandNotSupported = "TouchTestDriverException.CommandNotSupported";
	public static final String c_strCommandNotRecognized = "TouchTestDriverException.CommandNotRecognized";
}
