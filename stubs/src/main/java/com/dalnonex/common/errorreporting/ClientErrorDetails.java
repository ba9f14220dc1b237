/*
 * Stand-in for the maker's error-reporting library (com.dalnonex.common.errorreporting): what the
 * reporting side tells about the error.
 */
package com.dalnonex.common.errorreporting;

public class ClientErrorDetails
{
	private String m_errorType;
	private String m_serverExceptionMessage;

	public void setErrorType(String errorType)
	{
		m_errorType = errorType;
	}

	public void setServerExceptionMessage(String serverExceptionMessage)
	{
		m_serverExceptionMessage = serverExceptionMessage;
	}

	@Override
	public String toString()
	{
		return "Error Type: " + m_errorType + "\r\n"
				+ "Exception Message: " + m_serverExceptionMessage + "\r\n";
	}
}
