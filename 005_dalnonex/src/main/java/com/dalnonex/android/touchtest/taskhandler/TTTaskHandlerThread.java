package com.dalnonex.android.touchtest.taskhandler;

import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Runs one session. Once a second it drains the queue, handles each task, and sends all responses
 * of the batch in one call.
 */
public class TTTaskHandlerThread implements  Runnable {
    private TTTaskHandler taskHandler;                  // Task Handler object assiociated with this task handler thread
    private Queue<Task> taskQueue;                      // Queue for all tasks corresponding to this session
    private TTTaskResponseHandler taskResponseHandler;
    /**
     * This is the per-session settings copy, not the TTSessionDictionary.
     */
    private Map <String, String> sessionDictionary;

    public TTTaskHandlerThread (TTTaskHandler handler, Map <String, String> sessionDict) {
        this.taskQueue = new LinkedList<Task>();
        taskHandler = handler;
        sessionDictionary = sessionDict;
        taskResponseHandler = new TTTaskResponseHandler(sessionDictionary);
    }

    public synchronized void addTaskToQueue(Task task) {
        taskQueue.add(task);
    }

    /**
     * Every returned task is removed from the queue, so each is handled once. An empty queue gives
     * an empty array.
     */
    public synchronized Task[] getAllTasks() {
        List<Task> list = new ArrayList<Task>();
        Iterator<Task> iter = taskQueue.iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
            iter.remove();
        }
        return list.toArray(new Task[list.size()]);
    }

    // Pop tasks from queue and invoke methods of taskHandler

    public void run()
    {
        String token = sessionDictionary.get("CoordinatorToken");
        String initSessionID = sessionDictionary.get("SessionID");
        String controllerURL = sessionDictionary.get("CloudTestURL");
        boolean sessionTerminated = false;

        TTLog.log("Starting poll loop for tasks in Queue.");

        TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
        while (!sharedManager.isSystemShuttingDown()) {

            try {
                Task[] tasks = getAllTasks();
                Collection<Map<String, Object>> taskResponses = new ArrayList<Map<String, Object>>();
                // An empty batch sends nothing.
                if (tasks.length > 0) {
                    for (Task task : tasks) {
                        String taskName = task.getName();
                        long taskID = task.getID();
                        Map<String, Object> responseData = null;

                        TTLog.log("Got " + taskName + " task (ID: " + taskID + ")");

                        // Handle the terminate task
                        if ("terminate".equals(taskName)) {
                            // Do nothing in case of terminate task, just set sessionTerminated to true so that
                            // the session is terminated once the terminate task response is put
                            sessionTerminated = true;

                        } else if ("openApp".equals(taskName)) {

                            // Task is openApp. Handle this task completely within the TouchTest framework
                            // and do not pass it to a task handler.

                            // We've checked the task and are handling it.  So our system is basically "shutting down".
                            sharedManager.setSystemShuttingDown(true);

                            // The data must be a Map whose "params" holds String "url" and "exit".
                            // Anything else throws, and the whole batch is only logged.
                            Map<String, Object> taskData = (Map<String, Object>) task.getData();
                            Map<String, Object> params = (Map<String, Object>) taskData.get("params");

                            // Add session ID, task type, task ID, token, and URL data to the app launch URL using values
                            // from the task data.
                            String initialURL = (String) params.get("url");
                            String url = initialURL + "&SessionID=" + initSessionID + "&Task=Automation&TaskID=" + task.getID() +
                                    "&CoordinatorToken=" + token + "&CloudTestURL=" + controllerURL;
                            // A missing value, or anything but "true" in any case, keeps the app
                            // running.
                            boolean exitApp = Boolean.parseBoolean((String) params.get("exit"));

                            TTLog.log("Launching URL " + initialURL);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browserIntent.putExtra("com.android.browser.application_id", "com.android.browser");
                            TouchTestCache.getInstance().getActivity().startActivity(browserIntent);
                            // Exiting here ends the process before this batch's responses are
                            // sent.
                            if (exitApp)
                                System.exit(0);

                        } else {
                            responseData =  taskHandler.handleTask(taskName, task);
                        }
                        // Every task gets a response, and for terminate and openApp the data is
                        // null.
                        Map<String, Object> taskResponse = new HashMap<String, Object>();
                        taskResponse.put("data", responseData);
                        taskResponse.put("taskID", task.getID());
                        taskResponses.add(taskResponse);
                    }

                    // Send task response
                    taskResponseHandler.sendTaskResponse(taskResponses, initSessionID);

                    // Terminate the session if supposed to
                    if (sessionTerminated) {
                        TTLog.log("Session terminated.");
                        // Skipped if sending the responses threw. The loop keeps polling after
                        // termination.
                        taskHandler.handleTerminate();
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                TTLog.log("Task processing error.", e);
            }
        }
    }
}
