/*
 * Runs as a background loop that pushes a session's recorded actions to the controller about once
 * a second. Each pass first ends the loop if shutdown has begun or the session is gone from the
 * shared session dictionary. For "Recording" sessions it then fetches the recorder's actions by
 * reflection, turns each one into a map, and posts them through one TTControllerClient built at
 * the start of run.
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
	
	
	public TTDataTransporter( Map<String, String> settings, String sessionType ) {
		this.settings = settings;
		this.sessionType = sessionType;
	}
	
	@Override
	public void run( ) {
        // A missing key gives null, which string concatenation turns into "null" inside the
        // controller URLs.
        String token = settings.get("CoordinatorToken");
        String sessionID = settings.get("SessionID");
        String controllerURL = settings.get("CloudTestURL");
        
        TTLog.log( "Starting push loop for URL " + controllerURL );
        TTLog.log( "                       Type" + sessionType         );
        TTLog.log( "                 SessionID " + sessionID           );
        TTLog.log( "                     Token <redacted>"             );
		TTControllerClient controllerClient = new TTControllerClient(controllerURL, token);
		
		TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
		TTSessionDictionary sessionDictionary = TTSessionDictionary.getSharedManager();

		while ( true ) {
			if( sharedManager.isSystemShuttingDown() ){
				/* Exit gracefully */
				break;
			}
			if ( sessionDictionary.getObjectForKey( sessionID ) == null ) {
				/* Session is gone.  Exit gracefully */
				TTLog.log("Terminating Data Transporter Thread for session " + sessionID );
				break;
			}
			
			Collection<TTRecordedAction> actions = null;
			
			if ( sessionType.equalsIgnoreCase("Recording") ) {
				try {
					// Looked up by name and invoked as a static method with a null target; any
					// failure is printed and leaves actions null, so that pass pushes nothing.
					Class<?> ttrecorderClass = Class.forName("com.dalnonex.android.touchtest.recording.TTRecorder");
					Method getRecordedActionsMethod = ttrecorderClass.getDeclaredMethod("getRecordedActions");
					actions = (Collection<TTRecordedAction>) getRecordedActionsMethod.invoke(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			

			// Push failures are printed and the loop carries on to the next pass.
			if ( actions != null && actions.size() > 0 ) {
				try {
					Collection<Map<String,Object>> pushData = translateData(actions);
					TTLog.log("Pushing " + pushData.size() + " through TTControllerClient.");
					controllerClient.pushTaskData(pushData, sessionID);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			try {
				TTLog.log("waiting for 1 second");
				// An interrupt is printed and swallowed, so it neither ends the loop nor leaves
				// the interrupt flag set.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		
		}
	}
	
	
	private Collection<Map<String,Object>> translateData( Collection<TTRecordedAction> actions ){
		
		Collection<Map<String,Object>> pushData = new ArrayList<Map<String,Object>>();
		
		// Other session types produce an empty list, although run only fetches actions for
		// "Recording" sessions.
		if (sessionType.equalsIgnoreCase("Recording") ) {
			
			for (TTRecordedAction action : actions ) {
				Map<String,Object> map = new HashMap<String, Object>();
				
				// Each action becomes a map with pushActionContent "[value]" and pushActionName
				// "appActionRecording"; for example, a value "tap" becomes "[tap]".
				String pushActionContent = "[" + action.getStringValue() + "]"; 
				map.put( "pushActionContent" , pushActionContent );
				map.put( "pushActionName" , "appActionRecording" );
				
				pushData.add(map);
			}
		}
		

		
		return pushData;
	}

}
