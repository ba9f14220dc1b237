/*
 * Stand-in for the maker's error-reporting library (com.dalnonex.common.errorreporting): a file
 * sent along with an error report.
 */
package com.dalnonex.common.errorreporting;

import java.nio.charset.StandardCharsets;

public class Attachment
{
	private final String m_name;
	private final byte[] m_content;

	/**
	 * The content type is what the report service would be told; a file written to a folder needs
	 * none.
	 */
	public Attachment(String name, String contentType, byte[] content)
	{
		m_name = name;
		m_content = content;
	}

	public Attachment(String name, String contentType, String content)
	{
		this(name, contentType, content.getBytes(StandardCharsets.UTF_8));
	}

	public String getName()
	{
		return m_name;
	}

	public byte[] getContent()
	{
		return m_content;
	}
}
