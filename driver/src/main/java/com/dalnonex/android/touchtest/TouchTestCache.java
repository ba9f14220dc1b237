/*
 * Process-wide store that keeps the current activity and the session settings in a static map
 * under fixed keys; the single instance only gives access to it. The driver's startSession sets
 * the activity here, and TouchTestHelper.runOnUiThread reads it back to post work on the UI
 * thread.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class TouchTestCache {
	
	private static TouchTestCache p_touchTestCache = new TouchTestCache();
	
	private static Map<String, Object> _contents = new HashMap <String,Object>();
	private static final String _ACTIVITY_ = "Activity" ;
	private static final String _SESSION_SETTINGS_ = "SessionSettings";
		
	private TouchTestCache () {
		
	}
	
	public static TouchTestCache getInstance() {
		return p_touchTestCache ;
	}
	
	public Activity getActivity () {
		return (Activity) _contents.get(_ACTIVITY_);
	}
	
	public void setActivity  (Activity inActivity) {
		_contents.put(_ACTIVITY_,inActivity);
	}
	
	public Map<String, String> getSessionSettings () {
		return (Map<String, String>)_contents.get(_SESSION_SETTINGS_);
	}
		
	public void setSessionSettings  (Map<String, String> inSessionSettings) {
		_contents.put(_SESSION_SETTINGS_,inSessionSettings);
	}
	
	
}
