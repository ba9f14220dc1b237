/*
 * Hooks Activity lifecycle methods and ListActivity.setListAdapter so the touch-test driver and
 * recorder attach to the app under test. State is shared only through the TouchTestDriver and
 * TTRecorder singletons. When the launching intent carries touch-test details, the before-onCreate
 * advice prepares the driver and the after-onCreate advice initialises it and may start a session.
 * A new intent delivered through onNewIntent runs setNewIntent, beforeActivityCreate, initDriver
 * and startSession in that order. Every pointcut excludes join points inside this aspect, so the
 * aspect's own calls never trigger its advice.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
@SuppressWarnings("UnusedDeclaration")
public class ActivityRecorderRecipe {
    @Pointcut("(call(* android.app.ListActivity.setListAdapter(..)) && " +
    		"(args(ListAdapter) && " +
         "!within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)"+
        "))")
    void Activity_setListAdapter() {
    	
    }
    
    /**
     * Runs after the call returns, so the listeners are injected into the ListView of the activity
     * that has just received its adapter.
     */
    @After("(Activity_setListAdapter() && " +
    		"args(ListAdapter))")
    public void afterSetListAdapter(JoinPoint thisJoinPoint) {
    	System.out.println("after ListActivity_setListAdapter");
    	// For a call join point the target is the receiver of setListAdapter, which the pointcut
    	// limits to a ListActivity.
    	ListActivity listActivity = (ListActivity) thisJoinPoint.getTarget();
    		
    	TTRecorder.getInstance().injectListeners(listActivity.getListView());
    }
    
	@Pointcut("(execution(* android.app.Activity.onNewIntent(..)) && "+
              "!within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)"+
              ")")
    void Activity_onNewIntent() {}

    /**
     * Runs before the activity's own onNewIntent body, so the driver already holds the new intent
     * when the app handles it.
     */
    @Before("(Activity_onNewIntent() && args(Intent))")
    public void beforeOnNewIntent(JoinPoint thisJoinPoint) {
        Activity recordedActivity = (Activity)thisJoinPoint.getTarget();
        // The args(Intent) binding guarantees that the first argument is the Intent.
        Intent   newIntent = (Intent)thisJoinPoint.getArgs()[0];
        
        TouchTestDriver touchDriver = TouchTestDriver.getInstance();
        // Used only for the log line, and it is null when the intent carries no data URI.
        Uri launchUrl    = newIntent.getData();
        System.out.println("ActivityRecorder: before onNewIntent() activity: " + recordedActivity + ", launchUrl = " + launchUrl);
       
        
        if (touchDriver.doesContainTouchTestDetails(newIntent))
        {
			// A session starts only if the intent is not stale and none is running, so a repeated
			// intent during a live session changes nothing.
			if (!touchDriver.isStaleSession(recordedActivity, newIntent) && !touchDriver.isSessionStarted())
			{
		        touchDriver.setNewIntent(recordedActivity, newIntent);
		 		touchDriver.beforeActivityCreate(recordedActivity);
				TouchTestDriver.getInstance().initDriver(recordedActivity.getApplicationContext());
				touchDriver.startSession(recordedActivity);			
			}
        }
    }
	
	@Pointcut("(execution(* android.app.Activity.onCreate(..)) && "+
              "(args(Bundle) && "+
               "!within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)"+
              "))")
    void Activity_onCreate() {}
	
	/**
	 * Fetches the TTAUTJavaScriptEvaluator singleton only for the side effect of creating it
	 * before any activity body runs; the returned value is discarded.
	 */
	@Before("(Activity_onCreate() && args(Bundle))")
    public void beforeOnCreate(JoinPoint thisJoinPoint) {
		TTAUTJavaScriptEvaluator.getInstance();
		Activity recordedActivity = (Activity)thisJoinPoint.getTarget();
		TouchTestDriver touchDriver = TouchTestDriver.getInstance();
        Uri launchUrl = recordedActivity.getIntent().getData();
        
        System.out.println("ActivityRecorder: before "+ thisJoinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);
       
        // Only activities launched with touch-test details are prepared, so ordinary launches pass
        // through with just the log line.
        if (touchDriver.doesContainTouchTestDetails(recordedActivity.getIntent()))
        {
			touchDriver.beforeActivityCreate(recordedActivity);			
        }		
    }

    /**
     * Runs after the activity's onCreate body, so initDriver and startSession see a fully created
     * activity.
     */
    @After("(Activity_onCreate() && args(Bundle))")
    public void afterOnCreate(JoinPoint thisJoinPoint) {
        Activity recordedActivity = (Activity)thisJoinPoint.getTarget();
        
        TouchTestDriver touchDriver = TouchTestDriver.getInstance();
        // The intent is null-checked here so the log line cannot fail when an activity has no
        // intent.
        Uri launchUrl = recordedActivity.getIntent()!=null? recordedActivity.getIntent().getData(): null;
        System.out.println("ActivityRecorder: after "+ thisJoinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);
        
      
        if (touchDriver.doesContainTouchTestDetails(recordedActivity.getIntent()))
        {
	        touchDriver.initDriver(recordedActivity.getApplicationContext());
	        
	        // A single-instance activity that was already visited skips the session start here;
	        // any other activity goes on to the stale and already-started checks.
	        if (!touchDriver.isSingleInstance(recordedActivity) || !touchDriver.isActivityVisited(recordedActivity))
	        {				
				System.out.println("ActivityRecorder: after onCreate() calling startSession on activity: " + recordedActivity);
				if (!touchDriver.isStaleSession(recordedActivity, recordedActivity.getIntent()) && !touchDriver.isSessionStarted())
				{
					touchDriver.startSession(recordedActivity);
				}
	        }	
        }
    }
}
