/*
 * Routes task names from the task queue to static TTRecorder operations, with one name constant
 * for each operation. The settings map given at construction is passed to startRecording and also
 * supplies the session ID on termination. Termination removes that session from the shared
 * dictionary and then launches the device agent.
 */
package com.dalnonex.android.touchtest.recording;

import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.util.Map;

/**
 * This class acts as the glue between the task queue and the recording
 * tasks for TouchTest Mobile recording on the Android platform.
 *
 */
public class TTRecordingTaskHandler implements TTTaskHandler {
  public static final String START_RECORDING = "startRecording";
  public static final String STOP_RECORDING = "stopRecording";
  public static final String CAPTURE_SCREENSHOT = "captureScreenshot";
  public static final String TOUCHTEST_LOCATOR = "touchTestLocator";
  public static final String UPDATE_SETTING = "updateSetting";
  /**
   * Held by reference rather than copied, so later changes made by the caller are seen by both
   * startRecording and handleTerminate.
   */
  private Map<String,String> settings;

  public TTRecordingTaskHandler(Map<String,String> settings) {
    this.settings = settings;
  }


  @Override
  public void initWithSessionAttributes(String sessionAttributes) {
    // ignored for Android
  }

  @Override
  public Map<String, Object> handleTask(String taskName, Task task) {
    // Unknown task names fall through and do nothing; every path returns null.
    if (START_RECORDING.equals(taskName)) {
      TTLog.log("Starting a recording.");
      TTRecorder.startRecording(this.settings, task);
    } else if (STOP_RECORDING.equals(taskName)) {
      TTLog.log("Stopping the recording.");
      TTRecorder.stopRecording();
    } else if (CAPTURE_SCREENSHOT.equals(taskName)) {
      TTLog.log("Capture screenshot");
      TTRecorder.captureScreenshot(task);
    } else if (TOUCHTEST_LOCATOR.equals(taskName)) {
      TTLog.log("Enabling the TouchTest Locator.");
      TTRecorder.activateTouchTestLocator(task);
    } else if (UPDATE_SETTING.equals(taskName)) {
      TTLog.log("Updating settings.");
      TTRecorder.updateRecordingSetting(task);
    }
    return null;
  }

  @Override
  public void handleTerminate() {
    String sessionID = settings.get("SessionID");
    TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
    // The session entry is removed before the device agent is launched, since the launch may end
    // the app.
    sessionDictionary.removeObjectForKey(sessionID);

    TTLog.log("Terminating the recording session. This may cause the app to exit.");
    TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings, TouchTestDriver.getInstance().getActivity());
  }
}
