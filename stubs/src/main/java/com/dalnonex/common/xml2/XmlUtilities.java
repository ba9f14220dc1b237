/*
 * Stand-in for the maker's XML library (com.dalnonex.common.xml2), through the JDK's DOM parser.
 * Documents are parsed without namespace processing, so a path such as "@name" also finds a
 * prefixed attribute such as "android:name".
 */
package com.dalnonex.common.xml2;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class XmlUtilities
{
	private XmlUtilities()
	{
	}

	public static Document getXMLDocumentFromFile(File file) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
}
