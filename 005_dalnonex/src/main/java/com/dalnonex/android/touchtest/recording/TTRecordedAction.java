/*
 * Holds one recorded action: its action name, the JSON text built from its field map, and the map
 * itself, all filled in by TTRecordedActionBuilder.
 */
package com.dalnonex.android.touchtest.recording;

import java.util.Map;

public class TTRecordedAction
{
	String m_action;
	String m_stringValue;

	Map<String, Object> m_map;

	public String getAction()
	{
		return m_action;
	}

	public String getStringValue()
	{
		return m_stringValue;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("action:").append(m_action);
		builder.append("stringValue:").append(m_stringValue);
		builder.append("]");
		return builder.toString();
	}
}
