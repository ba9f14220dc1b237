/*
 * Collects the fields of one recorded action in a string-keyed map held by a single
 * TTRecordedAction, then turns that map into JSON when build is called. Each setter stores its
 * value under a fixed key and returns the builder, so calls can be chained; setAction also sets
 * the action's own field. build stores the JSON string on the same action object it returns, so
 * setter calls made after build change the map but not the string until build runs again.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Object of this class helps in constructing the TTRecordedAction
 * objects.
 *
 */
public class TTRecordedActionBuilder {
  /**
   * The one action instance that every setter fills and that build returns; the builder never
   * creates a second one.
   */
  private TTRecordedAction m_action;

  public TTRecordedActionBuilder() {
    m_action = new TTRecordedAction();
    m_action.m_map = new HashMap<String, Object>();
  }

	public TTRecordedActionBuilder setAction(String action) {
		m_action.m_action = action;
    m_action.m_map.put("action", action);
		return this;
	}

	public TTRecordedActionBuilder setLocator(String locator) {
    m_action.m_map.put("locator", locator);
		return this;
	}

	public TTRecordedActionBuilder setLocators(String[] locators) {
    m_action.m_map.put("locators", locators);
		return this;
	}

	public TTRecordedActionBuilder setScreenshot(String screenshot) {
    m_action.m_map.put("screenshot", screenshot);
		return this;
	}

	public TTRecordedActionBuilder setTolerance(String tolerance) {
    m_action.m_map.put("tolerance", tolerance);
		return this;
	}

	public TTRecordedActionBuilder setUid(String uid) {
    m_action.m_map.put("uid", uid);
		return this;
	}

	public TTRecordedActionBuilder setName(String name) {
    m_action.m_map.put("name", name);
		return this;
	}

	public TTRecordedActionBuilder setDirection(String direction) {
    m_action.m_map.put("direction", direction);
		return this;
	}

	public TTRecordedActionBuilder setScale(float scale) {
    m_action.m_map.put("scale", scale);
		return this;
	}

	public TTRecordedActionBuilder setAngle(float angle) {
    // The angle goes under the key "radians", not "angle".
    m_action.m_map.put("radians", angle);
		return this;
	}

	public TTRecordedActionBuilder setPrecision(String precision) {
    m_action.m_map.put("precision", precision);
		return this;
	}
	
	public TTRecordedActionBuilder setPrecision(Map<String, String> precision) {
	  // A null map leaves any earlier precision value in place, whereas the String overload puts a
	  // null value into the map.
	  if ( precision != null) {
      m_action.m_map.put("precision", precision);
    }
    return this;
	}

	public TTRecordedActionBuilder setOffset(float offset) {
    m_action.m_map.put("offset", offset);
		return this;
	}

	public TTRecordedActionBuilder setOptions(String options) {
    // Options share the "value" key with the Map overload, so the later call of either one
    // replaces the earlier value.
    m_action.m_map.put("value", options);
		return this;
	}

	public TTRecordedActionBuilder setOptions(Map<String, String> options) {
    if ( options != null) {
      m_action.m_map.put("value", options);
    }
    return this;
  }

	public TTRecordedActionBuilder setDelay(long delay) {
    m_action.m_map.put("delay", delay);
		return this;
	}
	
	public TTRecordedActionBuilder setCenter(String center) {
    m_action.m_map.put("center", center);
	  return this;
	}
	
	   public TTRecordedActionBuilder setSpan(String span) {
	      m_action.m_map.put("span", span);
	      return this;
	    }

	public TTRecordedAction build() {
		// The JSON reflects the map only as it stands at this moment.
		m_action.m_stringValue = toJSON(m_action.m_map);
		TTLog.log("Built: " + m_action.m_stringValue);
		return m_action;
	}
	
	static String toJSON( Map<String, Object> m ) {
	  try {
	    return new ObjectMapper().writeValueAsString(m);
	  } catch (IOException e) {
      // An IOException during serialization is rethrown as an unchecked
      // TouchTestDriverCommonException that carries a message key and the original message.
      throw new TouchTestDriverCommonException("TouchTestDriverException.JSONSerializationFailure", e, new Object [] { e.getMessage() });
    }
	}
}
