/*
 * Supplies the English message patterns for exception keys as a ListResourceBundle, where each row
 * pairs a key with its text and {0} marks where an argument goes, such as the IOException message
 * passed by TTRecordedActionBuilder.toJSON.
 */
package com.dalnonex.android.touchtest.localization;

import java.util.ListResourceBundle;

/**
 * Exception text bundle
 */
public class Exceptions extends ListResourceBundle
{
	private static final Object[][] s_oContents =
		{
			{"TouchTestDriverException.InvalidMotionEventJSON", "Invalid motion event JSON."},
			{"TouchTestDriverException.JSONSerializationFailure", "JSON serialization failure. {0}"},
			{"TouchTestDriverException.ElementNotFound", "The locator \"{0}\" did not match any elements."},
			{"TouchTestDriverException.InvalidLocator", "The locator \"{0}\" is invalid."},
			{"TouchTestDriverException.CommandNotSupported", "The command \"{0}\" is not supported."},
			{"TouchTestDriverException.CommandNotRecognized", "The command \"{0}\" is not recognized."},
		};

	@Override
	protected Object[][] getContents()
	{
		// Returns the shared array itself rather than a copy; ListResourceBundle builds its key
		// lookup from it.
		return (s_oContents);
	}
}
