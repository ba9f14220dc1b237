/*
 * Stand-in for the maker's XML library (com.dalnonex.common.xml2): an XML document queried with
 * XPath, through the JDK's DOM and XPath.
 */
package com.dalnonex.common.xml2;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDocument
{
	private final Document m_document;
	private final XPath m_xpath = XPathFactory.newInstance().newXPath();

	public XmlDocument(Document document)
	{
		m_document = document;
	}

	/**
	 * @return the first element the path selects, or null if it selects none
	 */
	public XmlNode selectSingleNode(String xpath) throws XPathExpressionException
	{
		Element element = (Element) m_xpath.evaluate(xpath, m_document, XPathConstants.NODE);
		return element == null ? null : new XmlNode(element);
	}

	/**
	 * @return the string value of what the path selects; empty if it selects nothing
	 */
	public String selectString(String xpath) throws XPathExpressionException
	{
		return m_xpath.evaluate(xpath, m_document);
	}
}
