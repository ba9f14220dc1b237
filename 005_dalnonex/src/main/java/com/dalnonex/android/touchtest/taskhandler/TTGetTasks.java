/*
 * Starts the first test session and then polls the controller once a second for new tasks, until
 * the shared shutdown flag is set or no sessions remain. Each session gets a handler, chosen by
 * session type and built by reflection, plus its own handler thread, which is registered in the
 * shared session dictionary. Later tasks for a known session are queued on that session's thread.
 * Tasks named "initiate" start another session. The controller is told about each accepted
 * initiation by a response carrying the initiating task's numeric ID.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
* TTGetTasks
* Initiates a new session and spawns a new task handler thread
* Continue polling for create session tasks and once received spawns new session task handler threads and continues
* polling for tasks.
*
* */
public class TTGetTasks implements Runnable {
    /**
     * Launch settings read by run(); keys used here include CoordinatorToken, SessionID,
     * CloudTestURL, Task and TaskID.
     */
    private Map<String, String> settings;
    /**
     * Overwritten by every successful initiateSession call, so it holds only the most recently
     * created handler; each handler thread keeps its own reference.
     */
    private TTTaskHandler taskHandler;


    /**
     * Session type names, compared case-insensitively against the launch "Task" setting or an
     * initiate task's data.
     */
    public  final static String TASK_TYPE_RECORDING = "Recording";
    public  final static String TASK_TYPE_AUTOMATION = "Automation";

    public TTGetTasks(Map <String, String> settings) {
        this.settings = settings;
    }

    // Instantiates a new task handler object of type <sessionType> and spawns a new thread
    // (held in a session dictionary for subsequent reference)

    private boolean initiateSession(String sessionID, String sessionType) throws Exception {

         // Entries go into a new map, so adding SessionID never alters the shared settings used by
         // other sessions.
         Map<String, String> initSettings = createDeepCopy(settings);
          // Create a deep copy and add the session ID to this new copy.
         initSettings.put("SessionID", sessionID);

         // An unknown type returns false without registering anything, and the caller then sends
         // no initiation response.
         if (TASK_TYPE_RECORDING.equalsIgnoreCase(sessionType)) {
             // The handler class is looked up by name at runtime and must have a public
             // constructor taking a Map; a missing class or constructor throws, and the exception
             // reaches the caller.
             Class<? extends TTTaskHandler> recordingTaskHandlerClass = (Class<? extends TTTaskHandler>)Class.forName("com.dalnonex.android.touchtest.recording.TTRecordingTaskHandler");
             Constructor<? extends TTTaskHandler> recordingTaskHandlerConstructor = recordingTaskHandlerClass.getConstructor(Map.class);
             taskHandler = recordingTaskHandlerConstructor.newInstance(initSettings);
         }
         else if (TASK_TYPE_AUTOMATION.equalsIgnoreCase(sessionType)) {
             Class<? extends TTTaskHandler>  automationTaskHandlerClass = (Class<? extends TTTaskHandler>)Class.forName("com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler");
             Constructor<? extends TTTaskHandler> automationTaskHandlerConstructor = automationTaskHandlerClass.getConstructor(Map.class);
             taskHandler = automationTaskHandlerConstructor.newInstance(initSettings);
         }
         else {
             TTLog.log("Received sessionInitiation task for an invalid session: " + sessionType);
             return false;
         }

         // The thread is registered under the session ID before it starts, so the poll loop can
         // route tasks to it right away and skip duplicate initiate tasks.
         TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
         TTTaskHandlerThread taskHandlerThread = new TTTaskHandlerThread(taskHandler, initSettings);
         sessionDictionary.setObjectForKey(taskHandlerThread, sessionID);
         new Thread(taskHandlerThread).start();

         return true;
    }

    // This method will be executed in a new thread
    public void run() {
        // These values are read before the loop; initSessionID may later be reassigned to another
        // live session.
        String token = settings.get("CoordinatorToken");
        String initSessionID = settings.get("SessionID");
        String controllerURL = settings.get("CloudTestURL");
        Collection<Map<String, Object>> initiateSessionResponse;

        TTControllerClient client = new TTControllerClient(controllerURL, token);

        // Initalize the session
        boolean response;
        try {
            // The session type comes from the launch "Task" setting; a failed initiation ends
            // polling entirely.
            response = initiateSession(initSessionID, settings.get("Task"));
        }
        catch (Exception e) {
            TTLog.log("Error initiating session in TTGetTasks.", e);
            return;
        }
        if (!response)
            return;

        // Put sessionInitiation task response
        String initiateSessionTaskID = settings.get("TaskID");
        TTLog.log("Sending response for session initiate task (ID: " + initiateSessionTaskID + ")");
        // TaskID must be a numeric string, because the response builder parses it as a long.
        initiateSessionResponse = constructSessionInitiationTaskResponse(initiateSessionTaskID);
        try {
            client.putTaskResponses(initiateSessionResponse, initSessionID);    ;
        }
        catch (Exception e)
        {
            TTLog.log("Error in TTGetTasks.", e);
        }

        TTLog.log("Starting poll loop (sessionID: " + initSessionID + ") for URL " + controllerURL);

        // Poll loop to look for any shutdown or new session tasks
        TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
        TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
        // The flag is shared by all threads, and a session thread sets it when it handles openApp,
        // which also ends this loop.
        while (!sharedManager.isSystemShuttingDown()) {
            TTLog.log("Polling for tasks.");

            // If the current session is no longer in the session dictionary, we'll pick one of the remaining keys.
            // If there are none left, there is nothing to do and polling stops.
            if (sessionDictionary.getObjectForKey(initSessionID) == null) {
                // Polling stops once the dictionary is empty.
                if (sessionDictionary.getCount() <= 0)
                    break;
                String [] keyArray = sessionDictionary.getAllKeys();
                // Key order from a HashMap is unspecified; with sessions "a" and "b" left, either
                // may become the session used for polling.
                initSessionID = keyArray[0];
            }

            // Get tasks from controller
            try {
                // Tasks fetched for the polling session carry their own session IDs, and the loop
                // routes each one by that ID.
                Collection<Task> tasks = client.getTasks(initSessionID);
                if (tasks != null) {
                    TTLog.log("Got " + tasks.size() + " task(s).");
                    if (tasks.size() > 0) {
                        for (Task task : tasks) {
                            String taskName = task.getName();
                            long taskID = task.getID();
                            String sessionID = task.getSessionID();

                            TTLog.log("Got " + taskName + " task (ID: " + taskID + ")");
                            // Initiate tasks start a new session, while all other tasks are queued
                            // for an existing one.
                            if ("initiate".equalsIgnoreCase(taskName)) {

                                // Skip sessions that are already running
                                if (sessionDictionary.getObjectForKey(sessionID) != null)
                                    continue;

                                String sessionType = (String) task.getData();
                                TTLog.log("Received sessionInitiation task for session " + sessionID + " of type: " + sessionType);

                                // Exceptions thrown here are caught by the outer handler, which
                                // logs them and skips the rest of this batch.
                                response =  initiateSession(sessionID, sessionType);

                                // Put sessionInitiation task response
                                if (response) {
                                    initiateSessionResponse = constructSessionInitiationTaskResponse(String.valueOf(taskID));
                                    try {
                                        client.putTaskResponses(initiateSessionResponse, initSessionID);
                                    }
                                    catch (Exception e){
                                        TTLog.log("Error in TTGetTasks.", e);
                                    }
                                }
                            } else {
                                // Tasks for sessions that are not registered are dropped silently.
                                if (sessionDictionary.getObjectForKey(sessionID) == null)
                                    continue;
                                TTLog.log("Putting task " + taskName + " for sessionID " + sessionID + " in Queue.");
                                TTTaskHandlerThread handlerThread = sessionDictionary.getObjectForKey(sessionID);
                                handlerThread.addTaskToQueue(task);


                            }
                        }
                    }
                }
                try {
                    // The one-second pause runs only when the fetch and routing finish without an
                    // exception.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                // The loop keeps going after a logged error.
                TTLog.log("Task processing error.", e);
            }
        }
    }

    private Collection<Map<String, Object>> constructSessionInitiationTaskResponse(String initiateSessionTaskID)
    {
        Map<String, Object> taskResponse = new HashMap<String, Object>();
        // Parses the ID, so "42" becomes 42L, while null or non-numeric text throws
        // NumberFormatException.
        taskResponse.put("taskID", Long.valueOf(initiateSessionTaskID));
        Collection<Map<String, Object>> responses = new ArrayList<Map<String, Object>>();
        responses.add(taskResponse);
        return responses;
    }

    /**
     * Keys and values are copied by reference; since both are immutable Strings, the copy can
     * still be changed on its own.
     */
    private Map<String, String> createDeepCopy(Map<String, String> hashMap){
        Map<String, String> copy = new HashMap<String, String>();
        Iterator iter = hashMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry) iter.next();
            copy.put(pair.getKey(), pair.getValue());
        }
        return  copy;
    };

}
