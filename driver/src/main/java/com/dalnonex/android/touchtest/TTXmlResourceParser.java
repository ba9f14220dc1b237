/*
 * Reads compiled layout XML with a pull parser to collect the numeric IDs of chosen widget types,
 * the onClick handler names of those widgets and the names of included layouts.
 * getElementsByTagName walks the whole document and fills a static map, which getOnClickMethods
 * returns afterwards, so the map reflects only the latest call. A tag matches when its name is
 * requested exactly or when reflection shows it extends a requested android.widget class. Any
 * exception during a walk is logged and ends it, and the items collected so far are returned.
 */
package com.dalnonex.android.touchtest;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
class TTXmlResourceParser
This class parses layout XML resources for element IDs, onClick handlers and included layouts.
*/
public class TTXmlResourceParser
{
	/**
	* getElementsByTagName
	* Get the R values for all elements with the given tag names or their subclasses.
	*/
	public static Collection<Integer> getElementsByTagName(XmlResourceParser p_parser, String... p_tagNames)
	{
		List<Integer> idList = new ArrayList<Integer>();
		
		// Replaced on every call, so handlers from a layout parsed earlier are dropped.
		m_onClickMethods = new HashMap<Integer, String>();
		
		try
		{
			// The first next() moves past the START_DOCUMENT event before the loop starts reading
			// events.
			p_parser.next();
			int eventType = p_parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String elementName=p_parser.getName();
				if (eventType == XmlPullParser.START_TAG)
				{
					if (Arrays.asList(p_tagNames).contains(elementName)
						||
						isElementASubclass(elementName, p_tagNames))
					{
						int attributeCount = p_parser.getAttributeCount();
						
						Integer elementID = null;
						String onClickMeth = null;
						
						for (int i = 0; i < attributeCount ; i++)
						{
							String attributeName = p_parser.getAttributeName(i).toLowerCase();
							String attributeValue = p_parser.getAttributeValue(i);
							if ("id".equals(attributeName))
							{
								// IDs arrive as @ followed by a decimal resource number, e.g. @123
								// becomes 123; a non-numeric value makes parseInt throw, which
								// ends the whole walk.
								if (attributeValue.startsWith("@"))
									attributeValue = attributeValue.replace("@","");
									
								TTLog.log("elementName="+elementName+", attributeName="+attributeName+", attributeValue(String)="+attributeValue+", attributeValue(int)="+Integer.parseInt(attributeValue));
								elementID = Integer.parseInt(attributeValue);
							}
							else
							if ("onclick".equals(attributeName))
							{
								TTLog.log("elementName="+elementName+", attributeName="+attributeName+", attributeValue(String)="+attributeValue);
								onClickMeth = attributeValue;
							}
						}
						
						// An element without an id is skipped, along with its onClick, because the
						// map is keyed by ID.
						if (elementID != null)
						{
							idList.add(elementID);
							if (onClickMeth != null)
								m_onClickMethods.put(elementID, onClickMeth);
						}
					}
				}
				eventType = p_parser.next();
			}
		}
		catch (Exception ex)
		{
			TTLog.log(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		
		return idList;
	}
	
	/**
	* getOnClickMethods
	* Get the mapping of onClick methods for components with IDs
	*/
	public static Map<Integer, String> getOnClickMethods()
	{
		// Returns an empty map before any parse, and after a parse the static map that the parse
		// filled.
		return (m_onClickMethods != null ? m_onClickMethods : new HashMap<Integer, String>());
	}
	
	// Support cases where a subclass of the requested widgets (TextView, EditText...) is used in layout xml.
	private static final boolean isElementASubclass(String p_elementType, String... p_tagTypes)
	{
		try
		{
			Class<?> elementClazz = null;
			
			try
			{
				// Tries the name as written, then as an android.widget class when it has no
				// package; e.g. Button resolves to android.widget.Button, while a name with a
				// package must load exactly as given.
				elementClazz = Class.forName(p_elementType);
			}
			catch (ClassNotFoundException e1)
			{
				if (!p_elementType.contains("."))
					elementClazz = Class.forName ( "android.widget."+p_elementType);				
			}
				
			if (elementClazz == null)
				return false;
			
			for ( String tagType : p_tagTypes)
			{
				// Requested tags are qualified the same way; a tag class that cannot be loaded
				// throws out of the loop and gives false, even if a later tag would have matched.
				Class<?> tagClazz = Class.forName ( tagType.startsWith("android.widget.") ? tagType : "android.widget."+tagType);
			
				if ( tagClazz.isAssignableFrom(elementClazz) )
					return true;
			}
		} 
		catch (ClassNotFoundException e)
		{
		}	
		
		return false;
	}
	
	/**
	* getIncludedLayouts
	* Get included layout resources for views
	*/
	public static Collection<String> getIncludedLayouts(XmlResourceParser p_parser)
	{
		List<String> layoutNames = new ArrayList<String>();
				
		try
		{
			p_parser.next();
			int eventType = p_parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String elementName=p_parser.getName();
				if ((eventType == XmlPullParser.START_TAG) && "include".equals(elementName))
				{
					int attributeCount = p_parser.getAttributeCount();
					
					for (int i = 0; i < attributeCount; i++)
					{
						String attributeName = p_parser.getAttributeName(i).toLowerCase();
						String attributeValue = p_parser.getAttributeValue(i);
						if ("layout".equals(attributeName))
						{
							// Example: @layout/header becomes header; values in any other form are
							// kept as written.
							if (attributeValue.startsWith("@layout/"))
								attributeValue = attributeValue.replace("@layout/", "");
							
							TTLog.log("layoutName="+elementName + ", attributeName=" + attributeName + ", attributeValue=" + attributeValue);
							
							layoutNames.add(attributeValue);
						}
					}
				}
				eventType = p_parser.next();
			}
		}
		catch (Exception ex)
		{
			TTLog.log(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		
		return layoutNames;
	}
	
	private static Map<Integer, String> m_onClickMethods = null;
}
