/*
 * Stand-in for the maker's error-reporting library (com.dalnonex.common.errorreporting): the
 * details of one error report. The user's own description is null when a tool reports by itself.
 */
package com.dalnonex.common.errorreporting;

public class ErrorReportBean
{
	private final String m_userDescription;
	private final ClientErrorDetails m_clientErrorDetails;
	private final ServerErrorDetails m_serverErrorDetails;

	public ErrorReportBean(String userDescription, ClientErrorDetails clientErrorDetails, ServerErrorDetails serverErrorDetails)
	{
		m_userDescription = userDescription;
		m_clientErrorDetails = clientErrorDetails;
		m_serverErrorDetails = serverErrorDetails;
	}

	@Override
	public String toString()
	{
		return (m_userDescription != null ? "Description: " + m_userDescription + "\r\n" : "")
				+ m_clientErrorDetails + m_serverErrorDetails;
	}
}
