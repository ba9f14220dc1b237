/*
 * Holds one recorded action as an action name, a string value, a timestamp and a map of extra
 * attributes; isWaitAction sorts actions by name, and toString shows only the name and value.
 */
package com.dalnonex.android.touchtest.recording;

import java.util.HashMap;
import java.util.Map;

public class TTRecordedAction {

	private static final String WAIT_ACTION_PREFIX = "waitfor";

	private String action;
	private String stringValue;
	
	private long timestamp;
	
	private Map<String, Object> map = new HashMap<String, Object>();
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	
	public boolean isWaitAction(){
		// The match ignores case, so "WaitForText" counts as a wait action; a null action throws
		// NullPointerException.
		if(action.toLowerCase().startsWith(WAIT_ACTION_PREFIX)){
			return true;
		}
		return false;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	
	@Override
	public String toString() {
		StringBuilder contentString = new StringBuilder("[");
		// Nothing separates the fields, so action "tap" with value "ok" prints
		// "[action:tapstringValue:ok]".
		contentString.append("action:").append(action);
		contentString.append("stringValue:").append(stringValue);
		contentString.append("]");
		return contentString.toString();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the live map, so a caller's changes show up in this action.
	 */
	public Map<String, Object> getMap() {
		return map;
	}
	
	public void addToMap(String key, Object value){
		map.put(key,value);
	}
}
