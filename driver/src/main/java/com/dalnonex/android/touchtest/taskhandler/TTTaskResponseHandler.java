/*
 * Wraps a controller client built from a session's CoordinatorToken and CloudTestURL settings. It
 * sends batches of task responses for a given session, and any failure is thrown to the caller.
 */
package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTLog;

import java.util.Collection;
import java.util.Map;

public class TTTaskResponseHandler {
    private TTControllerClient client;

    public TTTaskResponseHandler(Map<String, String> sessionDictionary) {

        String token = sessionDictionary.get("CoordinatorToken");
        String controllerURL = sessionDictionary.get("CloudTestURL");

        TTLog.log("URL: " + controllerURL);

        client = new TTControllerClient(controllerURL, token);
    }

    public void sendTaskResponse(Collection<Map<String, Object>> taskResponse, String sessionID) throws Exception{
        client.putTaskResponses(taskResponse, sessionID);
    }
}
