package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.util.Map;

/**
 * Task handler that controls whether the TouchTest recorder is activated
 * on the current device.
 *
 */
public class TTRecordingTaskHandler implements TTTaskHandler
{
	/**
	 * Task keys dispatched by handleTask. Any other key is ignored.
	 */
	public final static String START_RECORDING = "startRecording";
	public final static String STOP_RECORDING = "stopRecording";
	public final static String CAPTURE_SCREENSHOT = "captureScreenshot";
	public final static String TOUCHTEST_LOCATOR = "touchTestLocator";
	public final static String UPDATE_SETTING = "updateSetting";

	/**
	 * The settings that were passed when the task handler was instantiated.
	 */
	private Map<String,String> settings;

	/**
	 * Instantiates a new recording task handler.
	 *
	 * @param map The launch parameters for the recording task handler.
	 */
	public TTRecordingTaskHandler(Map<String,String> map)
	{
		// The map is kept by reference and read again in handleTerminate for "SessionID".
		settings = map;
	}

	/**
	 * Executes the given recording task.
	 */
	@Override
	public Map<String,Object> handleTask(String key, Task task)
	{
		if (START_RECORDING.equals(key))
		{
			TTLog.log("Starting a recording.");
			// Only starting a recording receives the launch settings.
			TTRecorder.startRecording(settings, task);
		}
		else if (STOP_RECORDING.equals(key))
		{
			TTLog.log("Stopping the recording.");
			TTRecorder.stopRecording();
		}
		else if (CAPTURE_SCREENSHOT.equals(key))
		{
			TTLog.log("Capture screenshot");
			TTRecorder.captureScreenshot(task);
		}
		else if (TOUCHTEST_LOCATOR.equals(key))
		{
			TTLog.log("Enabling the TouchTest Locator.");
			TTRecorder.activateTouchTestLocator(task);
		}
		else if (UPDATE_SETTING.equals(key))
		{
			TTLog.log("Updating settings.");
			TTRecorder.updateRecordingSetting(task);
		}

		// Every key, known or not, returns null.
		return null; // no response is needed.
	}

	/**
	 * Removes the session from the session dictionary and launches the device agent
	 * when the recording session terminates.
	 */
	@Override
	public void handleTerminate()
	{
		// If "SessionID" is absent, get returns null and null is passed to removeObjectForKey.
		String sessionID = settings.get("SessionID");
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
		sessionDictionary.removeObjectForKey(sessionID);

		TTLog.log("Terminating the recording session. This may cause the app to exit.");

		// The session is removed before the device agent is launched.
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TouchTestDriver.getInstance().getActivity());
	}
}
