package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.localization.Exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Common base class of the TouchTest driver exceptions with localized messages.
 * @see TouchTestDriverException
 */
public class TouchTestDriverCommonException extends RuntimeException
{
	// Localized exception message identifiers.
	public static final String c_strElementNotFound = "TouchTestDriverException.ElementNotFound"; 							
	public static final String c_strCommandNotSupported = "TouchTestDriverException.CommandNotSupported";  
	public static final String c_strCommandNotRecognized = "TouchTestDriverException.CommandNotRecognized"; 
	public static final String c_strJSONSerializationFailure = "TouchTestDriverException.JSONSerializationFailure"; 
	
	private static final long serialVersionUID = 1L;
    /**
     * Kept apart from the message text so callers can branch on the stable ID rather than on
     * localized wording.
     */
    private String m_strMessageID;

    /**
     * Constructs a message for this exception with the parameter
     *
     * @param strMessageID ID of the message used to retrieve the localized message
     * @param oParams objects used by the Message object to parse parameters and create
     *                the formatted message.
     */
    public TouchTestDriverCommonException(String strMessageID, Object... oParams)
    {
        // The message is resolved before the instance exists, so getMessage must stay static and
        // may use only its arguments.
        super(getMessage(strMessageID, oParams));
        m_strMessageID = strMessageID;
    }

    /**
     * Constructs a message for this exception with the parameter
     *
     * @param strMessageID ID of the message used to retrieve the localized message
     * @param oCause the cause of this exception
     * @param oParams objects used by the Message object to parse parameters and create
     *                the formatted message.
     */
    public TouchTestDriverCommonException(String strMessageID, Throwable oCause, Object... oParams)
    {
        super(getMessage(strMessageID, oParams), oCause);
        m_strMessageID = strMessageID;
    }

    /*
     * Returns the message id that was set upon object creation
     *
     * @return message ID of the message used to retrieve the localized message
     */
    public String getMessageID()
    {
        return m_strMessageID;
    }

    /**
     * Creates message text
     *
     * @param strMessageID ID of the message used to retrieve the localized message
     * @param oParams objects used by the Message object to parse parameters and create
     *                the formatted message.
     */
    private static String getMessage(String strMessageID, Object... oParams)
    {
        // Retrieve the resource bundle and create an object from it
        ResourceBundle oResourceBundle = ResourceBundle.getBundle(Exceptions.class.getName());

        // Only a missing key is caught. The message then falls back to the ID itself, so an
        // unknown ID still yields a usable exception.
        try
        {
            // Retrieve the message
            String strMessage = oResourceBundle.getString(strMessageID);

            // If an object is set, use the Format object to retrieve the message
            if (oParams != null && oParams.length > 0)
            {
                // Formatting runs only when parameters are given. With none, the bundle text is
                // returned unchanged. Example: a pattern "{0} of {1}" with ("a", "b") gives "a of
                // b".
                strMessage = MessageFormat.format(strMessage, oParams);
            }

            return strMessage;
        }
        catch (MissingResourceException exception)
        {
        	TTLog.log("No localized message for key \"" + strMessageID + "\".");
        }

        // Fall back to the message ID when no localized message exists
        return strMessageID;
    }
}
