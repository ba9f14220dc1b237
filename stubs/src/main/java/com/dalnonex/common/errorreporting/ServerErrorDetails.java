/*
 * Stand-in for the maker's error-reporting library (com.dalnonex.common.errorreporting): the build,
 * host and user where the error happened.
 */
package com.dalnonex.common.errorreporting;

public class ServerErrorDetails
{
	private String m_build;
	private String m_hostname;
	private String m_username;
	private String m_tenant;

	public void setConcertoBuild(String build)
	{
		m_build = build;
	}

	public void setHostname(String hostname)
	{
		m_hostname = hostname;
	}

	public void setUsername(String username)
	{
		m_username = username;
	}

	public void setTenant(String tenant)
	{
		m_tenant = tenant;
	}

	@Override
	public String toString()
	{
		return "Build: " + m_build + "\r\n"
				+ "Host Name: " + m_hostname + "\r\n"
				+ "User Name: " + m_username + "\r\n"
				+ "Tenant: " + m_tenant + "\r\n";
	}
}
