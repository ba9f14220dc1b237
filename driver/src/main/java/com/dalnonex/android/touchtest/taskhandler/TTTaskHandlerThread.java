/*
 * Runs one session's worker loop. The poller pushes tasks into a lock-guarded queue through
 * addTaskToQueue. run drains the queue in batches through getAllTasks and passes each task to the
 * session's TTTaskHandler. It then posts the whole batch of responses through
 * TTTaskResponseHandler, until TTShutdownEvent reports shutdown.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TTTaskHandlerThread implements Runnable {

  /**
   * A LinkedList is not thread-safe by itself, so every access to it goes through queueLock.
   */
  private Queue<Task> taskQueue;
  private Lock queueLock = new ReentrantLock();
  private Condition queueHasObjects=queueLock.newCondition();
  private TTTaskHandler taskHandler;
  private TTTaskResponseHandler taskResponseHandler;
  /**
   * This is the per-session copy of the settings, not the shared session registry; its SessionID
   * value tags every response batch.
   */
  private Map<String, String> sessionDictionary;
  
  public TTTaskHandlerThread(TTTaskHandler _taskHandler, Map<String, String> _sessionDictionary){
	taskQueue=new LinkedList<Task>();
    taskHandler = _taskHandler;
    sessionDictionary = _sessionDictionary;
    taskResponseHandler = new TTTaskResponseHandler(sessionDictionary);
  }

  public TTTaskHandler getTaskHandler(){
	  return taskHandler;
  }
  
  /**
   * signal wakes one thread waiting in getAllTasks after the task has been added.
   */
  public void addTaskToQueue(Task task) {
    queueLock.lock();
    taskQueue.add(task);
    queueLock.unlock();
    queueLock.lock();
    queueHasObjects.signal();
    queueLock.unlock();
  }
  
  /**
   * Blocks until at least one task is queued, then removes and returns every queued task in
   * arrival order.
   */
  public Task[] getAllTasks() throws InterruptedException {
	queueLock.lock();
	// Only wait when nothing is queued, so tasks added while busy are not missed
	while (taskQueue.isEmpty()) {
	  // await releases queueLock while waiting, so addTaskToQueue can take the lock to add and
	  // signal.
	  queueHasObjects.await();
	}
    queueLock.unlock();
	queueLock.lock();
    List<Task> list = new ArrayList<Task>();
    Iterator<Task> iter = taskQueue.iterator();
    while (iter.hasNext()) {
      list.add(iter.next());
      iter.remove();
    }
    queueLock.unlock();
    return list.toArray(new Task[list.size()]);
  }
  
  public void run(){
  	String initSessionID = sessionDictionary.get("SessionID");
	TTLog.log("Starting poll loop for tasks in Queue.");
	TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
	boolean sessionTerminated = false;
	while (!sharedManager.isSystemShuttingDown())
	{
	  try
	  {
		Task[] tasks = getAllTasks();
		
		Collection<Map<String,Object>> taskResponses = new ArrayList<Map<String,Object>>();
		
        if (tasks.length > 0) {
          for (Task task : tasks) {
            String taskName = task.getName();
        	long taskID = task.getID();
        	
        	TTLog.log("Got " + taskName +" task (ID: " + taskID + ")");
        	
        	Map<String, Object> responseData = null;
        	
            // A terminate task gets a response with null data. handleTerminate runs only after the
            // whole batch's responses are sent, so the terminate is acknowledged first.
            if ("terminate".equals(taskName)) {
              sessionTerminated = true;
            }
            else {
              responseData = taskHandler.handleTask(taskName, task);
            }

            Map<String, Object> taskResponse = new HashMap<String, Object>();
            taskResponse.put("data", responseData);
            taskResponse.put("taskID", task.getID());
            taskResponses.add(taskResponse);
          }
          
          taskResponseHandler.sendTaskResponse(taskResponses, initSessionID);
          
          if (sessionTerminated) {
            TTLog.log("Session terminated.");
            taskHandler.handleTerminate();
          }
        } 
	  } 
	  catch (Exception e) 
	  {
		// An exception in any task skips sending responses for that whole batch, and the loop then
		// waits for the next batch.
		TTLog.log("Task processing error.", e);
	  }
	}  
  }
}
