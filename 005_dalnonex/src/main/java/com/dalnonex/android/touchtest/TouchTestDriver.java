/*
 * Tracks the app's activities and starts a test session when an activity's launch URI contains the
 * driver prefix. beforeActivityCreate stores each launching intent's data URI in a weak map.
 * startSession later removes that URI, parses the query text after the prefix into sessionSettings
 * and checks the Version and SessionID entries. It then binds TouchTestService, whose binder
 * starts a TTGetTasks thread. An activity stack records activities as startSession makes them
 * current, and popActivity keeps the current activity in line with the stack's top.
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
class TouchTestDriver

This class is an singleton owned by the application when the TouchTest aspect is instantiated.
*/
public class TouchTestDriver
{
    /**
     * startSession goes on only when the Version parameter equals this string exactly; an absent,
     * empty or different value shows an update dialog and stops the launch.
     */
    private static final String DRIVER_COMPATIBILITY_VERSION = "39";
    /**
     * Marker searched for in the launch URI; the driver parameters are taken from the query text
     * that follows its first occurrence.
     */
    private final String TTD_PREFIX = "??TTD?";
    private Activity activity;
    /**
     * Holds launch URIs until startSession takes them. Keys are held weakly, so an activity
     * collected before its session starts loses its entry. Guarded by activityUriLock.
     */
    private Map<Activity, Uri> activityUris = new WeakHashMap<Activity, Uri>();
    private Object activityUriLock = new Object();
    /**
     * Activities pushed by startSession, most recent on top; popActivity uses it to restore the
     * previous activity.
     */
    private Stack<Activity> activityStack;
    /**
     * Uptime in milliseconds at the first initDriver call; zero until then.
     */
    private long initTimestamp;
    private final Object initLock = new Object();
    /**
     * Set once under initLock so later initDriver calls keep the first context and timestamp.
     */
    private boolean initialized;
    // Use a single shared instance of TTOnOrientationChangedListener across activities.
	private static TTOnOrientationChangedListener s_orientationChangedListener = null;
    
    /**
     * Parsed parameters of the last launch URI that contained the prefix; null until one arrives.
     */
    private Map<String, String> sessionSettings;
    
    private static TouchTestDriver p_touchTestDriver;
    static {
        // Created eagerly in the static initializer, so getInstance never returns null.
        p_touchTestDriver = new TouchTestDriver();
    }

    private TouchTestDriver()
    {
        activityStack = new Stack<Activity>();
    }
    
    public static TouchTestDriver getInstance()
    {
        return p_touchTestDriver;
    }
    
    public Activity getActivity()
    {
        return this.activity;
    } 

    public long getInitTimestamp()
    {
        return this.initTimestamp;
    }
        
    /**
     * Removes the top activity and makes the next one current, or null once the stack is empty; on
     * an already empty stack Stack.pop throws EmptyStackException.
     */
    public Activity popActivity()
    {
        Activity poppedActivity = activityStack.pop();
        this.activity = activityStack.isEmpty() ? null : activityStack.peek();
        TTLog.log("====> stack.pop:"+poppedActivity+", peek:"+activity);
        return poppedActivity;
    }   
    
    public Activity peekActivity()
    {
        return activityStack.peek();
    }   
    
    public Map<String, String> getSessionSettings()
    {
        return this.sessionSettings;
    }
    
    public void beforeActivityCreate(Activity activity, Bundle savedInstanceState)
    {
        // The launching intent's data URI carries the session parameters; an activity started
        // without data gets no map entry.
        final Uri uri = activity.getIntent().getData();
        if (uri == null)
        {
            TTLog.log("Activity " + activity + " launched without a URI.");
        }
        else
        {
            TTLog.log("Storing URI " + uri + " for activity " + activity);
            synchronized (this.activityUriLock)
            {
                this.activityUris.put(activity, uri);
            }
        }
    
        // Sets the handler on the thread that runs activity creation, replacing any handler set on
        // that thread before.
        Thread.currentThread().setUncaughtExceptionHandler(new TTUncaughtExceptionHandler());
    }
    
    /**
     * Sets the current activity without pushing it; because startSession returns at once for the
     * current activity, a later startSession for this same activity does nothing.
     */
    public void beforeActivityCreateView(Activity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Only the first call records the timestamp and passes the context to TTRecorder; later calls
     * do nothing, even with a different context.
     */
    public void initDriver(Context applicationContext)
    {
        synchronized (this.initLock)
        {
            if (!this.initialized)
            {
                this.initTimestamp = SystemClock.uptimeMillis();
                
                TTRecorder.getInstance().setApplicationContext(applicationContext);
                
                this.initialized = true;
            }
        }
    }

    /**
     * Get the latest activity URI and if the activity was started
     * by TouchTest agent, start a TouchTest session.
     * 
     * @param activity
     */
    public void startSession(Activity activity)
    {
        // Only a repeat call for the current activity is skipped; an activity that returns after
        // another one became current is pushed again.
        if (activity == this.activity)
        {
            //This activity has already been seen
            return;
        }
            
        this.activity = activity;

        // Track previous and current activities
        TTLog.log("====> stack.push:"+activity);
        activityStack.push(activity);

        // Enable orientation changed listener automatically
		TouchTestCache.getInstance().setActivity(activity);
		// The listener is fetched and enabled on the first call only, then shared by every later
		// activity.
		if (s_orientationChangedListener == null)
        {
    	    s_orientationChangedListener = TTOnOrientationChangedListener.getInstance() ;
            s_orientationChangedListener.enable();
        }

        Uri uri;
        synchronized (this.activityUriLock)
        {
            // Removing the entry means a later call for the same activity, after another became
            // current, takes the no-URI path.
            uri = this.activityUris.remove(activity);
            if (uri != null)
            {
                TTLog.log("Found URI " + uri + " for activity " + activity + "; removed from the map.");
            }
        }        
        
        if (uri == null)
        {
            // With no URI, a non-empty session dictionary means a session is already running, so
            // the activity is reported as a view change instead of starting another session.
            if (TTSessionDictionary.getSharedManager().getCount() > 0)
            {
                TTLog.log("taskHandler already instantiated => this means another activity got created!");
                TTViewChange.getInstance().notifyViewChange(activity);
            }
            else
            {
                TTLog.log("URL is missing.  Assuming activity was not launched by TouchTest Agent.");
            }
            return;
        }
        
        // Check if we should launch the touch test
        if (!uri.toString().contains(this.TTD_PREFIX))
        {
            return;
        }

        TTLog.log("TouchTestDriver.startSession(uri=" + uri + ", activity=" + activity + ")");
    	
        //First get the UDID of this device
        String udid = TTDevice.getDeviceIdentifier(activity);
        TTLog.log("UDID: "+udid);

        String paramsList = uri.getQuery();
        // Example: a query x=1??TTD?Version=39&SessionID=7 has the prefix at index 3; 3+6 gives 9,
        // so the driver string is Version=39&SessionID=7, which getLaunchParams splits on & and =
        // into a map.
        String driverParams = paramsList.substring(paramsList.indexOf(this.TTD_PREFIX)+this.TTD_PREFIX.length());   // skip "??TTD?
        TTLog.log("Driver param string: "+driverParams);
        // Settings are stored before the ID and version checks, so a rejected launch still
        // replaces the previous settings.
        this.sessionSettings = TouchTestHelper.getLaunchParams(driverParams);
        String version = this.sessionSettings.get("Version");
        String sessionId = this.sessionSettings.get("SessionID");
        String sessionType = this.sessionSettings.get("Task");
        
        // A missing or empty SessionID ends the launch before the version is checked, and no
        // dialog is shown.
        if ( sessionId == null || sessionId.isEmpty() )
        {
        	TTLog.log ( "Uri is missing Session ID. TouchTestDriver session ends now." ) ;
        	return ;
        }

        if (version == null || version.isEmpty() || !DRIVER_COMPATIBILITY_VERSION.equals(version))
        {
            TTLog.log("Version " + version + " does not match expected (" + DRIVER_COMPATIBILITY_VERSION + ").  Exiting.");
           
            // If building or showing the dialog fails, the error is only logged; the launch is
            // rejected either way.
            try
            {
            	// Build alert dialog
                AlertDialog dialog =  new AlertDialog.Builder(TouchTestDriver.getInstance().getActivity())
                                        .setTitle("App Update Required")
                                        .setMessage("This app needs to be re-built using the latest version of TouchTest Driver.")
                                        .create();
                // show
                dialog.show();
            }
            catch (Exception e)
            {
            	TTLog.log("Failed to show alert.", e);
            }
            
            return;
        }
        
        // Recording is set up only when Task equals Recording, ignoring case; other tasks go
        // straight to the task thread.
        if ( "Recording".equalsIgnoreCase(sessionType) ) 
        {
            TTRecorder.initializeRecording();
        }
        
        // The task thread is created here but is started only by the service binder once the bind
        // completes.
        TTGetTasks getTasksThread = new TTGetTasks(this.sessionSettings);

        // Reset the shutdown flag before spawning the getTasks thread.
        TTShutdownEvent.getSharedManager().setSystemShuttingDown (false);

        // Initiate service connection        
        Intent intent = new Intent(this.activity, TouchTestService.class);
        final TTGetTasks t = getTasksThread;
        // The binder is cast to TouchTestServiceBinder, so the bound service's onBind must return
        // that type; its startSession runs t on a new thread.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
            	TouchTestService.TouchTestServiceBinder myBinder = (TouchTestService.TouchTestServiceBinder)service;
            	myBinder.startSession(t);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                TTLog.log("TouchTest service is no longer available.");
            }
        };
      
      // BIND_AUTO_CREATE creates the service if it is not already running; onServiceConnected then
      // starts the task thread.
      activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        
    }
    

    
    /**
     * Starts the intent from the current activity, so one must have been set by startSession,
     * popActivity or beforeActivityCreateView.
     */
    public void startActivity(Intent your_intent)
    {
        this.activity.startActivity(your_intent);
    }
}
