/*
 * A background loop that keeps pulling pending session data and pushing it to the controller. run
 * builds one TTControllerClient from the settings map, then repeats until shutdown is signalled or
 * the session is gone from the shared session dictionary. Each pass fetches recorded actions or
 * monitoring data by reflection, chosen by session type. Non-empty batches are reshaped by
 * translateData into maps and sent with pushTaskData, then the loop sleeps one second. An
 * unrecognised session type makes run return on its first pass.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TTDataTransporter implements Runnable {

	private Map<String, String> settings;
	private String sessionType;

	public TTDataTransporter(Map<String, String> settings, String sessionType) {
		this.settings = settings;
		this.sessionType = sessionType;
	}

	public void run() {

		// These keys are read once, so later changes to the settings map do not reach this loop.
		String token = settings.get("CoordinatorToken");
		String sessionID = settings.get("SessionID");
		String controllerURL = settings.get("CloudTestURL");

		TTLog.log("Starting push loop for URL " + controllerURL);
		TTLog.log("                       Type" + sessionType);
		TTLog.log("                 SessionID " + sessionID);
		// Only whether a token exists is logged, never its value.
		TTLog.log("                     Token " + (token != null ? "<redacted>" : null));

		TTControllerClient controllerClient = new TTControllerClient(controllerURL, token);

		Collection<Object> data;
		TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();
		
		while (!sharedManager.isSystemShuttingDown()) {			
			// Checked before each fetch, so a closed player session stops the thread within about
			// one sleep interval.
			if (null == sessionDictionary.getObjectForKey(sessionID)) {
	            //If the player session has shutdown there is no purpose to continue.
				TTLog.log("Terminating Data Transporter Thread for session " + sessionID);
				break;
			}
			
	        data = null;

	        if (sessionType.equalsIgnoreCase("Recording")) {
	            try{
	                Class<?> ttRecorderClass = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorder");
	                Method getRecordedActionsMethod = ttRecorderClass.getDeclaredMethod("getRecordedActions");
	                // If the class or method cannot be found or the call fails, the exception is
	                // logged, data stays null and this pass pushes nothing, but the loop keeps
	                // running.
	                data = (Collection<Object>) getRecordedActionsMethod.invoke(null);
	            
	                TTLog.log("Found " + data.size() + " recorded actions to be sent to server.");
	            }

	            catch (Exception e) {
	               TTLog.log("Exception trying to get Recorded actions.", e);
	            }
	        }
	        else if (sessionType.equalsIgnoreCase("Monitor")) {
	            try{
	                Class<?> ttMonitorClass = Class.forName("com.dalnonex.android.touchtest.monitoring.TTMonitoringTaskHandler");
	                Method getMonitoringData = ttMonitorClass.getDeclaredMethod("getMonitoringData");
	                data = (Collection<Object>) getMonitoringData.invoke(null);
	            }

	            catch (Exception e) {
	                TTLog.log("Exception trying to get Monitoring data.", e);
	            }
	        }
	        else {
	            // Unknown session type: nothing to push
	            return;
	        }

	        //If data size is greater than zero, post to the webservice
	        if(data != null && data.size() > 0) {
	        
	            try{
	            	Collection<Map<String, Object>> pushData = translateData(data);
	                TTLog.log("Pushing " + pushData.size() + " through TTControllerClient.");
	                // Any failure here is only printed, so the loop goes on to the next pass.
	                controllerClient.pushTaskData(pushData, sessionID);
	            }

	             catch (Exception e) {
	                 e.printStackTrace();
	            }
	        
	        }
	        try {
	            //after sending this data wait for one second before sending 
	            //the next batch of data
	            TTLog.log("waiting for 1 second");
	            // The sleep happens whether or not anything was sent, and an interrupt is printed
	            // without ending the loop.
	            Thread.sleep(1000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }

		}

	}

	private Collection<Map<String, Object>> translateData(Collection<Object> dataObjects){
		Collection<Map<String, Object>> pushData = new ArrayList<Map<String, Object>>();
		// The recording branch replaces this map for each action so entries are never shared; only
		// the monitoring branch fills this first map.
		Map<String, Object> map = new HashMap<String, Object>();
	    if(sessionType.equalsIgnoreCase("Recording")) {
	        for (Object data : dataObjects) {

	            map = new HashMap<String, Object>();
	            String pushActionContent;

	            TTRecordedAction recordedAction = (TTRecordedAction) data;
	            
	            // Each action is wrapped in brackets, so a string value X becomes "[X]".
	            pushActionContent = "[" + recordedAction.getStringValue() + "]";
	           
	            map.put("pushActionContent", pushActionContent);
	            map.put("pushActionName", "appActionRecording");
	            pushData.add(map);
	        }
	    }

	    //monitoring data is sent as a single string
	    else if (sessionType.equalsIgnoreCase("Monitor")){
	            // Concatenation uses the collection's toString, so items a and b become the single
	            // string "[a, b]" in one map.
	            String pushActionContent = "" + dataObjects;
	            map.put("pushActionContent", pushActionContent);
	            map.put("pushActionName", "appActionMonitoring");
	            pushData.add(map);
	    }
	    return pushData;
	}
    
}
