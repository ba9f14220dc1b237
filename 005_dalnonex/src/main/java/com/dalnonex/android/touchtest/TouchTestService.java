/*
 * Bound service whose binder starts a session by running the given TTGetTasks on a new thread;
 * each onBind returns a fresh binder and the service keeps no state.
 */
package com.dalnonex.android.touchtest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;

public final class TouchTestService extends Service {
	
	
    @Override
    public IBinder onBind(Intent intent) {
        return new TouchTestServiceBinder();
    }
    
    
    public static class TouchTestServiceBinder extends Binder {
    	public void startSession(TTGetTasks getTasksThread) {
    		    		
            Log.i("TouchTestService", "Spawning getTasks handler thread.");
    		new Thread(getTasksThread).start();
            
    	}
    }
}
