/*
 * While recording, turns preference clicks into tap actions. A plain preference is recorded with
 * the locator pref=<key>, and a closing ListPreference is recorded as <key>=<value> when ok is
 * true or <key>=cancel otherwise. Both methods first invalidate the gesture manager's precision
 * recording and then add the built action with no view.
 */
package com.dalnonex.android.touchtest.recording;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureManager;

/**
 * Intercepts clicks on preferences and ListPreferences
 * and saves the appropriate TouchTest recorded action.
 *
 */
public final class TTPreferenceRecorderHelper
{
	public void beforeClick(PreferenceScreen screen, Preference pref)
	{
		if (TTRecorder.isRecording())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording();
			
			String key = pref.getKey();
			TTLog.log("======> Recorded action: [tap on " + key + "]");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			builder.setAction("tap");
			builder.setLocator("pref=" + key);

			TTRecordedAction action = builder.build();
			TTRecorder.addRecordedAction(null, action);
		}
	}

	public void beforeClick(ListPreference list, boolean ok)
	{
		if (TTRecorder.isRecording())
		{
			TTGestureManager.getInstance().invalidatePrecisionRecording();

			String key = list.getKey();
			TTLog.log("======> Recorded action: [tap on " + key + "]");

			TTRecordedActionBuilder builder = new TTRecordedActionBuilder();
			builder.setAction("tap");
			// For example, the key theme with the value dark gives theme=dark, and a cancelled
			// dialog gives theme=cancel.
			builder.setLocator(key + "=" + (ok ? list.getValue() : "cancel"));

			TTRecordedAction action = builder.build();
			TTRecorder.addRecordedAction(null, action);
		}
	}
}
