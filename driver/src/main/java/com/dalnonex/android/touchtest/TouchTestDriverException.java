package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.localization.Exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * TouchTest driver exception with a localized message.
 *
 */
public class TouchTestDriverException extends TouchTestDriverCommonException
{
	// Localized exception message identifiers.
	public static final String c_strInvalidMotionEventJSON = "TouchTestDriverException.InvalidMotionEventJSON"; 
	public static final String c_strElementNotVisible = "TouchTestDriverException.ElementNotVisible";
	public static final String c_strInvalidLocator = "TouchTestDriverException.InvalidLocator";
	public static final String c_strWebViewNotFound = "TouchTestDriverException.WebViewNotFound";
	public static final String c_strAutomationWebElementNotReady = "TouchTestDriverException.AutomationWebElementNotReady";
	public static final String c_strAutomationWaitTimeExceeded = "TouchTestDriverException.AutomationWaitTimeExceeded";
	public static final String c_strWebViewNotLoaded = "TouchTestDriverException.WebViewNotLoaded";
	
	private static final long serialVersionUID = 1L;
    /**
     * This field is separate from the parent's private one; the getMessageID override below reads
     * this one.
     */
    private String m_strMessageID;

    /**
     * Constructs a message for this exception with the parameter
     *
     * @param strMessageID ID of the message used to retrieve the localized message
     * @param oParams objects used by the Message object to parse parameters and create
     *                the formatted message.
     */
    public TouchTestDriverException(String strMessageID, Object... oParams)
    {
        // The parent receives the already localized text as its message ID and no parameters, so
        // it applies no second formatting. The original ID is kept only in this class's field.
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
    public TouchTestDriverException(String strMessageID, Throwable oCause, Object... oParams)
    {
        // The cause is passed through unchanged, so getCause() reports it alongside the localized
        // message.
        super(getMessage(strMessageID, oParams), oCause);
        m_strMessageID = strMessageID;
    }

    /*
     * Returns the message id that was set upon object creation
     *
     * @return message ID of the message used to retrieve the localized message
     */
    @Override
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

        // A missing key is logged, and the ID itself becomes the message. Constructing the
        // exception with an unknown ID therefore still succeeds.
        try
        {
            // Retrieve the message
            String strMessage = oResourceBundle.getString(strMessageID);

            // If an object is set, use the Format object to retrieve the message
            if (oParams != null && oParams.length > 0)
            {
                // MessageFormat runs only when parameters are supplied. Example: a pattern "{0}
                // not visible" with ("btn") gives "btn not visible".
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
