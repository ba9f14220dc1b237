/*
 * Uses AspectJ advice on activity lifecycle calls to start a test-driver session and to hook
 * recording listeners. Before and after each Activity.onCreate(Bundle) it checks the launch intent
 * for test details. Before the call it prepares the driver for the activity. After the call it
 * initializes the driver and starts a session, unless one is already running, the session is
 * stale, or a single-instance activity was already visited. onNewIntent gives a relaunched
 * activity a similar path, and each setListAdapter call gets listeners injected into the list
 * view.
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

/*
 * Advises the onCreate() method in a user-defined Activity class.
 */
@Aspect
public class ActivityRecorderRecipe {
	
	/**
	 * After advice also runs when setListAdapter throws; the call target is cast to ListActivity,
	 * which the pointcut's call signature provides.
	 */
	@After("Activity_setListAdapter() && args(android.widget.ListAdapter)")
    public void afterSetListAdapter(JoinPoint joinPoint) {
    	System.out.println("after ListActivity_setListAdapter");
        ListActivity activity = (ListActivity) joinPoint.getTarget();
        TTRecorder.getInstance().injectListeners(activity.getListView());
    }


	/**
	 * The within clause keeps calls made from this aspect itself from being advised.
	 */
	@Pointcut("call(* android.app.ListActivity.setListAdapter(..)) && args(android.widget.ListAdapter) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void Activity_setListAdapter() {
	}

	@Before("Activity_onNewIntent() && args(android.content.Intent)")
	public void beforeOnNewIntent(JoinPoint joinPoint) {
		Activity activity = (Activity) joinPoint.getTarget();
		Intent intent = (Intent) joinPoint.getArgs()[0];

		TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();

		Uri launchUrl = intent.getData();

		System.out.println("ActivityRecorder: before onNewIntent() activity: " + activity
				+ ", launchUrl = " + launchUrl);
		// A new intent starts a session only when it carries test details, is not stale, and no
		// session is running. setNewIntent is called first, before the same prepare, initialize
		// and start steps used around onCreate.
		if (touchTestDriver.doesContainTouchTestDetails(intent)
				&& !touchTestDriver.isStaleSession(activity, intent)
				&& !touchTestDriver.isSessionStarted()) {
			touchTestDriver.setNewIntent(activity, intent);

			touchTestDriver.beforeActivityCreate(activity);

			TouchTestDriver.getInstance().initDriver(activity.getApplicationContext());

			touchTestDriver.startSession(activity);
		}
	}

	@Pointcut("execution(* android.app.Activity.onNewIntent(..)) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void Activity_onNewIntent() {
	}

	@Pointcut("(execution(* android.app.Activity.onCreate(..)) && args(android.os.Bundle)) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void Activity_onCreate() {
	}

	// here the above part is advised with before
	// advice
	@Before("Activity_onCreate() && args(android.os.Bundle)")
	public void beforeOnCreate(JoinPoint joinPoint) {
		// The returned evaluator is discarded; only the getInstance call matters here.
		TTAUTJavaScriptEvaluator.getInstance();
		Activity activity = (Activity) joinPoint.getTarget();
		TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();

		Uri launchUrl = activity.getIntent().getData();

		System.out.println("ActivityRecorder: before " + joinPoint.getTarget()
				+ "_onCreate(), launchUrl = " + launchUrl);
		if (touchTestDriver.doesContainTouchTestDetails(activity.getIntent())) {
			touchTestDriver.beforeActivityCreate(activity);
		}
	}

	// here the above part is advised with after
	// advice
	@After("Activity_onCreate() && args(android.os.Bundle)")
	public void afterOnCreate(JoinPoint joinPoint) {
		Activity activity = (Activity) joinPoint.getTarget();
		TouchTestDriver touchTestDriver = TouchTestDriver.getInstance();

		// Unlike the before advice, this one checks for a null intent before reading its data for
		// the log line.
		Uri launchUrl = (activity.getIntent() != null) ? activity.getIntent().getData() : null;
		System.out.println("ActivityRecorder: after " + joinPoint.getTarget()
				+ "_onCreate(), launchUrl = " + launchUrl);

		if (touchTestDriver.doesContainTouchTestDetails(activity.getIntent())) {

			touchTestDriver.initDriver(activity.getApplicationContext());

			// A single-instance activity that was already visited does not start a session again;
			// any other activity goes on to the stale and already-started checks.
			if (!touchTestDriver.isSingleInstance(activity)
					|| !touchTestDriver.isActivityVisited(activity)) {
				System.out
						.println("ActivityRecorder: after onCreate() calling startSession on activity: "
								+ activity);
				if (!touchTestDriver.isStaleSession(activity, activity.getIntent())
						&& !touchTestDriver.isSessionStarted()) {
					touchTestDriver.startSession(activity);
				}
			}
		}
		// Every created activity is registered with the driver, whether or not its intent has test
		// details.
		TouchTestDriver.getInstance().addActivity(activity);
	}
}
