/*
 * Starts the sessions named in the launch settings, then polls a controller for tasks and routes
 * each one to the worker thread of its session. initiateSession picks a handler class by session
 * type and builds it by reflection. It wraps the handler in a TTTaskHandlerThread, registers that
 * thread in the shared TTSessionDictionary under the session ID, and starts it on its own thread.
 * run starts the launch session and an optional monitoring session, and acknowledges the launch
 * task. It then loops until TTShutdownEvent reports shutdown, queueing each fetched task on its
 * session's thread and handling "initiate" and "openApp" tasks itself.
 */
package com.dalnonex.android.touchtest.taskhandler;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.TouchTestDriver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/* * ************************************************
*   Class Name : TTGetTasks
* ************************************************ */
public class TTGetTasks
		implements Runnable {

	/**
	 * These type strings are matched case-insensitively in initiateSession, so "recording" and
	 * "RECORDING" both select the recording handler.
	 */
	public static final String TASK_TYPE_RECORDING  = "Recording";
	public static final String TASK_TYPE_AUTOMATION = "Automation";
	public static final String TASK_TYPE_MONITORING = "Monitor";
	/**
	 * Launch settings read by run (SessionID, Task, TaskID, CoordinatorToken, CloudTestURL,
	 * MonitorSessionID); each session gets its own copy of them.
	 */
	private Map<String, String> settings;
	/**
	 * Overwritten by every initiateSession call, so it holds only the most recently created
	 * handler; each session keeps its own handler inside its TTTaskHandlerThread.
	 */
	private TTTaskHandler       taskHandler;

	/**
	 * Instantiates a new tT get tasks.
	 *
	 * @param _settings the settings
	 */
	public TTGetTasks(Map<String, String> _settings) {
		settings = _settings;
	}

	/**
	 * Returns false for an unknown type without registering anything, and throws if a handler
	 * class cannot be loaded or built. Each handler class must have a public constructor that
	 * takes a Map.
	 */
	private boolean initiateSession(String sessionID, String _sessionType)
			throws Exception {
		// Working on a copy keeps the SessionID put below out of the shared settings, so the
		// monitoring session and later sessions each carry their own ID.
		Map<String, String> initSettings = createDeepCopy(settings);
		initSettings.put("SessionID", sessionID);
		if (TASK_TYPE_RECORDING.equalsIgnoreCase(_sessionType)) {
			// The class is loaded by name at run time, so a missing class ends this call with
			// ClassNotFoundException.
			Class<? extends TTTaskHandler> recordingTaskHandlerClass =
					(Class<? extends TTTaskHandler>) Class
							.forName("com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler");
			Constructor<? extends TTTaskHandler> recordingTaskHandlerConstructor =
					recordingTaskHandlerClass.getConstructor(Map.class);
			taskHandler = recordingTaskHandlerConstructor.newInstance(initSettings);
		} else if (TASK_TYPE_AUTOMATION.equalsIgnoreCase(_sessionType)) {
			Class<? extends TTTaskHandler> automationTaskHandlerClass =
					(Class<? extends TTTaskHandler>) Class
							.forName("com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler");
			Constructor<? extends TTTaskHandler> automationTaskHandlerConstructor =
					automationTaskHandlerClass.getConstructor(Map.class);
			taskHandler = automationTaskHandlerConstructor.newInstance(initSettings);
		} else if (TASK_TYPE_MONITORING.equalsIgnoreCase(_sessionType)) {
			Class<? extends TTTaskHandler> monitoringTaskHandlerClass =
					(Class<? extends TTTaskHandler>) Class
							.forName("com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler");
			Constructor<? extends TTTaskHandler> monitoringTaskHandlerConstructor =
					monitoringTaskHandlerClass.getConstructor(Map.class);
			taskHandler = monitoringTaskHandlerConstructor.newInstance(initSettings);
		} else {
			TTLog.log("Received sessionInitiation task for an invalid session: " +
					_sessionType);
			return false;
		}

		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();

		TTTaskHandlerThread taskHandlerThread =
				new TTTaskHandlerThread(taskHandler, initSettings);

		// The thread is registered before it starts, so the poll loop can find it by session ID as
		// soon as tasks for that session arrive.
		sessionDictionary.setObjectForKey(taskHandlerThread, sessionID);
		new Thread(taskHandlerThread).start();

		return true;
	}

	public void run() {
		String token = settings.get("CoordinatorToken");
		String initSessionID = settings.get("SessionID");
		String initiateSessionTaskID = settings.get("TaskID");
		String monitorSessionID = settings.get("MonitorSessionID");
		String controllerURL = settings.get("CloudTestURL");
		TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
		TTControllerClient client = new TTControllerClient(controllerURL, token);
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();

		boolean response = false;

		try {
			// If this call throws, run logs and returns without setting shutdown; an unknown
			// session type is the path that sets the shutdown flag.
			response = initiateSession(initSessionID, settings.get("Task"));
		} catch (Exception e) {
			TTLog.log("Error initiating session in TTGetTasks.", e);
			return;
		}

		if (!response) {
			TTLog.log(
					"Unable to start the new session of type " + settings.get("Task"));
			sharedManager.setSystemShuttingDown(true);
			return;
		}

		TTLog.log("Sending response for session initiate task (ID: " +
				initiateSessionTaskID + ")");

		Collection<Map<String, Object>> initiateSessionResponse =
				constructSessionInitiationTaskResponse(initiateSessionTaskID);

		try {
			// A failed acknowledgement is only logged, and polling still goes ahead.
			client.putTaskResponses(initiateSessionResponse, initSessionID);
		} catch (Exception e) {
			TTLog.log("Error while sending back response for Initiate Session Task.", e);
		}

		// The optional monitoring session is always started as type Monitor, whatever the Task
		// setting says.
		if (monitorSessionID != null) {
			try {
				response = initiateSession(monitorSessionID, TASK_TYPE_MONITORING);
			} catch (Exception e) {
				TTLog.log("Error initiating monitoring session in TTGetTasks.", e);
				sharedManager.setSystemShuttingDown(true);
				return;
			}

			if (!response) {
				TTLog.log("Unable to start the new monitoring session.");
				sharedManager.setSystemShuttingDown(true);
				return;
			} else {
				try {
					// By this point the monitoring thread is already registered, so the lookup by
					// monitorSessionID finds it. If fetching or applying the attributes fails,
					// this is only logged and the session keeps running.
					String sessionAttributes = client.getSessionAttributes(monitorSessionID);
					TTTaskHandlerThread handlerThread = sessionDictionary.getObjectForKey(monitorSessionID);
					handlerThread.getTaskHandler().initWithSessionAttributes(sessionAttributes);
				} catch (Exception e) {
					TTLog.log("Unable to get Session Attributes for Monitoring Task Handler.", e);
				}
			}
		}

		TTLog.log("Starting poll loop (sessionID: " + initSessionID + ") for URL " + controllerURL);

		while (!sharedManager.isSystemShuttingDown()) {
			TTLog.log("Polling for tasks.");

			// When the polled session's thread is gone, polling moves to the first remaining key
			// in the dictionary. When no sessions are left, run returns.
			TTTaskHandlerThread handlerThread = sessionDictionary.getObjectForKey(initSessionID);
			if (handlerThread == null) {
				if (sessionDictionary.getCount() > 0) {
					String[] keyArray = sessionDictionary.getAllKeys();
					initSessionID = keyArray[0];
				} else {
					return;
				}
			}

			try {
				// Each task carries its own session ID, and that ID, not the polled one, decides
				// which thread the task is queued on.
				Collection<Task> tasks = client.getTasks(initSessionID);
				if (tasks != null) {
					TTLog.log("Got " + tasks.size() + " task(s).");
					if (tasks.size() > 0) {
						for (Task theTask : tasks) {
							String taskName = theTask.getName();
							long taskID = theTask.getID();
							String sessionID = theTask.getSessionID();

							TTLog.log("Got " + taskName + " task (ID: " + taskID + ")");
							// An initiate task for a session that already has a thread is skipped,
							// so a repeated initiate cannot start a second worker. The
							// acknowledgement is sent only on success, under the polled session
							// ID, and the continue keeps initiate tasks out of every queue.
							if ("initiate".equalsIgnoreCase(taskName)) {
								handlerThread = sessionDictionary.getObjectForKey(sessionID);
								if (handlerThread != null) {
									continue;
								}

								String sessionType = (String) theTask.getData();

								TTLog.log("Received sessionInitiation task for session "
										+ sessionID + " of type: " + sessionType);

								response = initiateSession(sessionID, sessionType);
								if (response) {
									initiateSessionResponse =
											constructSessionInitiationTaskResponse(String.valueOf(taskID));
									try {
										client.putTaskResponses(initiateSessionResponse,
												initSessionID);
									} catch (Exception e) {
										TTLog.log("Error in TTGetTasks.", e);
									}
								}

								continue;
							} else if ("openApp".equals(taskName)) {
								// The shutdown flag is set first, so this loop and the handler
								// threads stop at their next check. The rest of the current batch
								// is still processed.
								sharedManager.setSystemShuttingDown(true);
                
                /*
                    Generate an object representation of the task data.
                    Create a URL with query parameters for new task.
                    Start the new task.
                 */
								Map<String, Object> taskData =
										(Map<String, Object>) theTask.getData();
								Map<String, Object> params =
										(Map<String, Object>) taskData.get("params");
								String initialURL = (String) params.get("url");
								// The URL carries the same keys run reads from settings, so the
								// relaunched app can read them back. For example, a task ID of 42
								// appends "&TaskID=42". The session type is always Automation.
								String url =
										initialURL + "&SessionID=" + initSessionID + "&Task=" +
												TASK_TYPE_AUTOMATION + "&TaskID=" + theTask.getID() +
												"&CoordinatorToken=" + token + "&CloudTestURL=" + controllerURL;
								if (monitorSessionID != null) {
									url += ("&MonitorSessionID=" + monitorSessionID);
								}
								// Boolean.parseBoolean yields false for a missing value or
								// anything other than "true" (in any case), and the app then stays
								// running.
								boolean exitApp = Boolean.parseBoolean((String) params.get("exit"));

								TTLog.log("Launching URL " + initialURL);

								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                String browserPackageName = "com.android.browser";
                browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, browserPackageName);

                // This needs TouchTestCache to hold a current activity to start the browser from.
                TouchTestCache.getInstance().getActivity().startActivity(browserIntent);
								if (exitApp) {
									System.exit(0);
								}
							}

							// An openApp task also reaches this point, so it too is queued on its
							// session's thread if one exists.
							handlerThread = sessionDictionary.getObjectForKey(sessionID);

							if (handlerThread != null) {
								TTLog.log("Putting task " + taskName + " for sessionID " + sessionID + " in Queue.");
								handlerThread.addTaskToQueue(theTask);
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure in any task ends that batch, but polling goes on. The loop has no
				// sleep of its own.
				TTLog.log("Task processing error.", e);
			}
		}
	}

	/* * ************************************************
*   Function Name : constructSessionInitiationTaskResponse
*   In Args : initiateSessionTaskID
*   Out Args :
*   Description : Constructs the task response collection for session initiation tasks.
* ************************************************* */
	private Collection<Map<String, Object>> constructSessionInitiationTaskResponse(
			String initiateSessionTaskID) {
    
    /*
        Construct the dictionary containing data for the session initiation task and store it in a 
        collection.
    */
		Map<String, Object> taskResponse = new HashMap<String, Object>();
		// The ID must be numeric text, for example "17" becomes 17L; anything else makes
		// Long.valueOf throw.
		taskResponse.put("taskID", Long.valueOf(initiateSessionTaskID));
		// The error the driver prepared at launch (e.g. a version mismatch) goes back as the data.
		Map<String, Object> openAppResponseData = TouchTestDriver.getInstance().getOpenAppResponseData();
		// The "data" key is left out entirely when there is no open-app data.
		if (openAppResponseData != null) {
			taskResponse.put("data", openAppResponseData);
		}

		Collection<Map<String, Object>> responses = new ArrayList<Map<String, Object>>();
		responses.add(taskResponse);

		return responses;
	}

/*****************************************************
Function Name : createDeepCopy
In Args : hashMap
Out Args :

Description : Creates a new dictionary with the contents from the old one.
******************************************************/
	private Map<String, String> createDeepCopy(Map<String, String> hashMap) {
		// Entries go into a new HashMap. Because keys and values are immutable Strings, later puts
		// on the copy leave the source map unchanged.
		Map<String, String> copy = new HashMap<String, String>();
		Iterator<HashMap.Entry<String, String>> iter = hashMap.entrySet().iterator();
		while (iter.hasNext()) {
			HashMap.Entry<String, String> pair = iter.next();
			copy.put(pair.getKey(), pair.getValue());
		}
		return copy;
	}
}
