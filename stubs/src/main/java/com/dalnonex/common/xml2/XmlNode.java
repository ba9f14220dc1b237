/*
 * Stand-in for the maker's XML library (com.dalnonex.common.xml2): an element of an XmlDocument,
 * over the JDK's DOM.
 */
package com.dalnonex.common.xml2;

import org.w3c.dom.Element;

public class XmlNode
{
	private final Element m_element;

	XmlNode(Element element)
	{
		m_element = element;
	}

	/**
	 * @return the attribute's value; empty if the element has no such attribute
	 */
	public String getAttribute(String name)
	{
		return m_element.getAttribute(name);
	}
}
