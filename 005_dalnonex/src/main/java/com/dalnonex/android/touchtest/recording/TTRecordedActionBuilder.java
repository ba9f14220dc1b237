/*
 * Collects the fields of one recorded action into a string-keyed map through chained setters, then
 * build serializes that map to JSON with ObjectMapper and stores the JSON on a TTRecordedAction.
 * Each setter writes one key, so calling a setter twice keeps the later value, while the
 * map-taking overloads of setPrecision and setOptions ignore null and leave any earlier value in
 * place. The builder owns a single action object, so calling build again returns the same instance
 * with its JSON rebuilt from the current map.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TTRecordedActionBuilder
{
	private TTRecordedAction m_action = new TTRecordedAction();

	public TTRecordedActionBuilder()
	{
		m_action.m_map = new HashMap<String, Object>();
	}

	public TTRecordedActionBuilder setAction(String s)
	{
		m_action.m_action = s;
		// The name is kept on the field read by getAction and also in the map, so it appears in
		// the JSON as well.
		m_action.m_map.put("action", s);
		return this;
	}

	public TTRecordedActionBuilder setLocator(String locator)
	{
		m_action.m_map.put("locator", locator);
		return this;
	}
	
	public TTRecordedActionBuilder setLocators(String[] locators)
	{
		m_action.m_map.put("locators", locators);
		return this;
	}

	public TTRecordedActionBuilder setScreenshot(String filename)
	{
		m_action.m_map.put("screenshot", filename);
		return this;
	}

	public TTRecordedActionBuilder setTolerance(String s)
	{
		m_action.m_map.put("tolerance", s);
		return this;
	}
	
	public TTRecordedActionBuilder setUid(String s)
	{
		m_action.m_map.put("uid", s);
		return this;
	}

	public TTRecordedActionBuilder setName(String s)
	{
		m_action.m_map.put("name", s);
		return this;
	}

	public TTRecordedActionBuilder setDirection(String s)
	{
		m_action.m_map.put("direction", s);
		return this;
	}
	
	public TTRecordedActionBuilder setScale(float scale)
	{
		m_action.m_map.put("scale", scale);
		return this;
	}
	
	public TTRecordedActionBuilder setAngle(float angleInRadians)
	{
		// Stored under the key radians as given, with no unit conversion.
		m_action.m_map.put("radians", angleInRadians);
		return this;
	}
	
	public TTRecordedActionBuilder setPrecision(String s)
	{
		m_action.m_map.put("precision", s);
		return this;
	}
	
	public TTRecordedActionBuilder setPrecision(Map<String, String> precisionCoords)
	{
		if (precisionCoords != null)
		{
			m_action.m_map.put("precision", precisionCoords);
		}
		return this;
	}

	public TTRecordedActionBuilder setOffset(float f)
	{
		m_action.m_map.put("offset", f);
		return this;
	}

	public TTRecordedActionBuilder setOptions(String s)
	{
		// Options are stored under the key value, and the map overload below writes the same key,
		// so the two overloads replace each other.
		m_action.m_map.put("value", s);
		return this;
	}
	
	public TTRecordedActionBuilder setOptions(Map<String, String> m)
	{
		if (m != null)
		{
			m_action.m_map.put("value", m);
		}
		return this;
	}

	public  TTRecordedActionBuilder setDelay(long delay)
	{
		m_action.m_map.put("delay", delay);
		return this;
	}

	public TTRecordedAction build()
	{
		// The JSON is taken from the map as it stands now, so setters called after build change
		// the map but not this string until build runs again.
		m_action.m_stringValue = toJSON(m_action.m_map);
		TTLog.log("Built: " + m_action.m_stringValue);
		return m_action;
	}

	static String toJSON(Map<String, Object> map)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			return (mapper.writeValueAsString(map));
		}
		catch (IOException e)
		{
			// Turns the checked IOException into a TouchTestDriverException and passes its message
			// as the {0} argument of the JSONSerializationFailure text.
			throw new TouchTestDriverException("TouchTestDriverException.JSONSerializationFailure", e, new Object[] {e.getMessage()});
		}
	}
}
