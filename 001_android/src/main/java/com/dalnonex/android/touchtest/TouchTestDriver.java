/*
 * Tracks the app's activities and starts a test session when an activity opened with a driver link
 * becomes current. beforeActivityCreate stores each new activity's intent data URI in a weak map.
 * startSession then pushes the activity on a stack, takes its URI out of the map, reads the query
 * text after the driver marker into session settings, checks the session ID and version, and binds
 * the service that is given the task-fetching thread. popActivity makes the previous stack entry
 * current again. One instance exists, built lazily through a holder class.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTOnOrientationChangedListener;
import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;

import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * This is class contains agent driver implementation specific for the native Android platform.
 * For experience operation refer to {@link TouchTestWebDriver} which is common among agent drivers.
 * 
 */
@SuppressWarnings("nls")
public class TouchTestDriver extends TouchTestWebDriver {

    /**
     * The "Version" launch setting must equal this string exactly; a missing, empty or different
     * value shows an update alert and ends startSession.
     */
    private static final String DRIVER_COMPATIBILITY_VERSION = "41";

    /**
     * Marker looked for in the launch URI; all query text after it is taken as the driver
     * parameter string.
     */
    private final String TTD_PREFIX = "??TTD?";

    /**
     * The holder class is only initialised on first access, so the JVM builds the single instance
     * lazily and once, with no explicit locking.
     */
    public static TouchTestDriver getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Singleton; use {@link #getInstance()}.
     */
    private TouchTestDriver() {
    	// The stack starts empty, so peekActivity or popActivity called before any startSession
    	// throws EmptyStackException.
    	activityStack = new Stack<Activity>();
    }
    
    /**
     * @return timestamp of TouchTest driver initialization
     */
    public long getInitTimestamp() {
        return initTimestamp;
    }
    
    public Activity popActivity() {
    	Activity act = activityStack.pop();
    	// After the pop the new top becomes current, or null once the stack is empty, keeping the
    	// current activity in step with the stack.
    	this.activity = activityStack.isEmpty() ? null : activityStack.peek();
    	TTLog.log("====> stack.pop:" + act + ", peek:" + activity);
    	return act;
    }
    
    public Activity peekActivity() {
    	return activityStack.peek();
    }

    /**
     * Makes the given activity the current one and, if it was launched
     * by the agent, starts the session it was launched with.
     */
    public void startSession(final Activity act) {
    	TTLog.log("startSession(" + act + ") <start>");
        // ensures unique instance of activity is threaded into this.
    	if (act == this.activity) {
    		return;
    	}            	    
    	this.activity = act;
    	TTLog.log("====> stack.push:" + act);
    	activityStack.push(act);
    	// The cache copy is what toBitmapAccordingScreen reads to find the window to crop against.
    	TouchTestCache.getInstance().setActivity(activity);

        // The listener is static, so it is created and enabled once for the whole process, not
        // once per activity.
        if (s_orientationChangedListener == null) {
            s_orientationChangedListener = TTOnOrientationChangedListener.getInstance();
            s_orientationChangedListener.enable();
        }

        Uri uri;
        synchronized (activityUriLock) {
            // Removing rather than reading means each stored URI starts at most one session; a
            // later startSession for the same activity finds nothing.
            uri = activityUris.remove(activity);
            if (uri!=null) {
                TTLog.log("Found URI "+uri+" for activity "+activity+"; removed from the map.");
            }
        }

        // With no URI, an existing session means this is just another screen of a running test, so
        // its view change is reported instead.
        if (uri == null) {
        	if (TTSessionDictionary.getSharedManager().getCount() > 0) {
        		TTLog.log("taskHandler already instantiated => this means another activity got created!");
        		TTViewChange.getInstance().notifyViewChange(activity);
        	} else {
        		TTLog.log("URL is missing.  Assuming activity was not launched by TouchTest Agent.");
        	}
            return;
        }
        if (!uri.toString().contains(TTD_PREFIX)) {
        	// No driver parameters: no tasks are run
        	return;
        }
        
        TTLog.log("TouchTestDriver.startSession(uri="+uri+", activity="+activity+")");

        String udid = TTDevice.getDeviceIdentifier(activity);
        TTLog.log("UDID: " + udid);
        
        String paramsList = uri.getQuery();
        // Example: query "id=7&??TTD?Version=41" has the marker at index 5; 5 + 6 = 11, so
        // driverParams is "Version=41".
        String driverParams = paramsList.substring(paramsList.indexOf(TTD_PREFIX)+TTD_PREFIX.length());
        TTLog.log("Driver param string: "+driverParams);
        
        launchParams = driverParams;
        
        sessionSettings = TouchTestHelper.getLaunchParams(driverParams);
        
        String version = sessionSettings.get("Version");
        String sessionID = sessionSettings.get("SessionID");
        String sessionType = sessionSettings.get("Task");
        
        // Session ID is checked before the version, so a link with neither ends silently without
        // the update alert.
        if (sessionID == null || sessionID.isEmpty()) {
            TTLog.log("Uri is missing Session ID. TouchTestDriver session ends now.");        	
        	return;
        }
        
        if((version == null) || (version.isEmpty()) || (!DRIVER_COMPATIBILITY_VERSION.equals(version))) {
            TTLog.log("Version "+version+" does not match expected ("+DRIVER_COMPATIBILITY_VERSION+").  Exiting.");
            try {
                // Uses the activity just made current; any failure to build or show the alert is
                // only logged.
                AlertDialog alert = new AlertDialog.Builder(TouchTestDriver.getInstance().getActivity())
                        .setTitle("App Update Required")
                        .setMessage("This app needs to be re-built using the latest version of TouchTest Driver.")
                        .create();
                alert.show();
            } catch (Exception ex) {
                TTLog.log("Failed to show alert.", ex);
            }
            return;
        }
        
        // Start the session in the TouchTest service once it is bound
        
        if ("Recording".equalsIgnoreCase(sessionType)) {
    	    // Recording is set up before the task thread is built, so it is ready when recording
    	    // tasks arrive.
    	    TTRecorder.initializeRecording();	
        }
    	TTGetTasks getTasksThread = new TTGetTasks(sessionSettings);
    	// The shutdown flag is cleared before the service is bound, so a session ended earlier
    	// does not block this new one.
    	TTShutdownEvent.getSharedManager().setSystemShuttingDown(false);
    	
        Intent intent = new Intent(activity, TouchTestService.class);
        ServiceConnection serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                TouchTestService.TouchTestServiceBinder binder = (TouchTestService.TouchTestServiceBinder) service;
                // The task thread is handed over only once the binding is up; until then
                // startSession has already returned.
                binder.startSession(getTasksThread);                
            }

            public void onServiceDisconnected(ComponentName className) {
                TTLog.log("TouchTest service is no longer available.");  
            }
        };
        
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);      
    }

    /**
     * Starts the given intent from the current activity.
     * 
     * @param intent
     *            the intent being launched in this application
     */
    public void startActivity(final Intent intent) {
        // launch intent on the very activity from which this call is made.
        activity.startActivity(intent);
    }

    public void suspendRecording(final View view){
    	// Suspension is per view and held weakly, so a view that is garbage-collected drops out of
    	// the map by itself.
    	recordingSuspendedViews.put(view, String.valueOf(true));    	
    }    
    
    public boolean isRecordingSuspended(final View view){
    	// A view never suspended or already resumed maps to null, and Boolean.valueOf(null) yields
    	// false.
    	return Boolean.valueOf(recordingSuspendedViews.get(view));
    }
    
    public void resumeRecording(final View view){
    	recordingSuspendedViews.remove(view);
    }        
    
    /**
     * Runs before the activity's own creation, so its URI is stored before startSession looks for
     * it.
     */
    public void beforeActivityCreate(Activity instance, Bundle savedInstanceState) {
        setActivityDuringCreation(instance);
        Uri uri = instance.getIntent().getData();
        if (uri == null) {
            TTLog.log("Activity "+instance+" launched without a URI.");
            // no activity URI
        } else {
            // Store URI under activity in a weak hash map
            TTLog.log("Storing URI "+uri+" for activity "+instance);
            synchronized (activityUriLock) {
                // The map holds activities weakly, so a URI is lost if its activity is collected
                // before startSession runs.
                activityUris.put(instance, uri);                
            }
        }
        // Install our default uncaught exception handler
        Thread.currentThread().setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());
    }
       
    private Stack<Activity> activityStack;

    public Activity getActivity() {
        return activity;
    }

    public Map<String, String> getSessionSettings() {
        return sessionSettings;
    }

    public void initDriver(Context app) {
        // The lock and flag make only the first call record the timestamp and context;
        // getInitTimestamp returns 0 before that.
        synchronized (initLock) {
            if (!initialized) {
                initTimestamp = SystemClock.uptimeMillis();
                TTRecorder.getInstance().setApplicationContext(app);
                initialized = true;
            }
        }
    }

    /**
     * Only activityUris is read and written under activityUriLock; recordingSuspendedViews is used
     * without a lock.
     */
    private Map<Activity, Uri> activityUris = new WeakHashMap<Activity, Uri>();    
    private Map<View, String> recordingSuspendedViews = new WeakHashMap<View, String>();
    private Object activityUriLock = new Object();    
    private final Object initLock = new Object();
    private boolean initialized;
    private long initTimestamp;
    
    private static class LazyHolder {
        private static final TouchTestDriver INSTANCE = new TouchTestDriver();
    }
    
	private static TTOnOrientationChangedListener s_orientationChangedListener = null;
	
}
