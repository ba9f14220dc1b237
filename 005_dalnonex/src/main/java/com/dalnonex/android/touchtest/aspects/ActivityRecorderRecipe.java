/*
 * Hooks AspectJ advice into every Activity's onCreate and onNewIntent and into calls to
 * ListActivity.setListAdapter, and hands the work to the TouchTestDriver and TTRecorder
 * singletons. Driver work happens only when the activity's intent carries TouchTest details. For
 * onCreate, the driver is prepared before the method and then initialised after it, with a session
 * started at that point. For onNewIntent, all of these steps run in one pass before the method.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ActivityRecorderRecipe {
	/**
	 * Injects the TTRecorder listeners into the list view when the list adapter is set.
	 */
	@Pointcut("call(* android.app.ListActivity.setListAdapter(..)) && args(android.widget.ListAdapter) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void pointcutSetListAdapter() {}

	@After("(pointcutSetListAdapter() && args(android.widget.ListAdapter))")
	public void afterSetListAdapter(JoinPoint thisJoinPoint) {
		System.out.println("after ListActivity_setListAdapter");
		// The call target is the ListActivity whose adapter was just set, so listeners are
		// injected only after its list view has the adapter.
		ListActivity listActivity = (ListActivity) thisJoinPoint.getTarget();
		TTRecorder.getInstance().injectListeners(listActivity.getListView());
	}

	/**
	 * On new intent, prepare the activity and start a session if the intent carries TouchTest details.
	 */
	@Pointcut("execution(* android.app.Activity.onNewIntent(..)) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void pointcutOnNewIntent() {}
	@Before("(pointcutOnNewIntent() && args(android.content.Intent))")
	public void beforeOnNewIntent(JoinPoint thisJoinPoint) {
		Activity activity = (Activity)thisJoinPoint.getTarget();
		// The advice only matches when the single argument is an Intent, so index 0 is always that
		// intent.
		Intent intent = (Intent)thisJoinPoint.getArgs()[0];
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = intent.getData();
		System.out.println("ActivityRecorder: " + "before onNewIntent() activity: " + activity + ", launchUrl = " + launchUrl);

		// The guards run in this order so that stale or already started sessions return before any
		// driver state changes, and a repeated onNewIntent does not start a second session.
		if (!driver.doesContainTouchTestDetails(intent)) return;
		if (driver.isStaleSession(activity, intent)) return;
		if (driver.isSessionStarted()) return;

		// The same preparation, initialisation and start order as the onCreate path, with the new
		// intent recorded first.
		driver.setNewIntent(activity, intent);
		driver.beforeActivityCreate(activity);
		TouchTestDriver.getInstance().initDriver(activity.getApplicationContext());
		driver.startSession(activity);
	}

	/**
	 * Prepares the TouchTest driver around the creation of an activity and starts a session afterwards.
	 */
	@Pointcut("execution(* android.app.Activity.onCreate(..))"
			+ " && args(android.os.Bundle)"
			+ " && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)")
	void pointcutOnCreate() {}
	@Before("(pointcutOnCreate() && args(android.os.Bundle))")
	public void beforeOnCreate(JoinPoint thisJoinPoint) {
		Activity activity = (Activity)thisJoinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = activity.getIntent().getData();

		System.out.println("ActivityRecorder: " + "before " + thisJoinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);

		if (!driver.doesContainTouchTestDetails(activity.getIntent())) return;
		// Only preparation happens before onCreate; initialisation and the session start wait
		// until after the activity is created.
		driver.beforeActivityCreate(activity);
	}
	@After("(pointcutOnCreate() && args(android.os.Bundle))")
	public void afterOnCreate(JoinPoint thisJoinPoint) {
		Activity activity = (Activity)thisJoinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = activity.getIntent().getData();

		System.out.println("ActivityRecorder: " + "after " + thisJoinPoint.getTarget() + "_onCreate(), launchUrl = " + launchUrl);

		if (!driver.doesContainTouchTestDetails(activity.getIntent())) return;
		// The driver is initialised even when the next check returns without starting a session.
		driver.initDriver(activity.getApplicationContext());

		// A single-instance activity that was already visited does not start a new session on
		// re-creation.
		if (driver.isSingleInstance(activity) && driver.isActivityVisited(activity)) return;

		System.out.println("ActivityRecorder: " + "after onCreate() calling startSession on activity: " + activity);
		// Same stale and already-started guard as onNewIntent, checked against the activity's own
		// launch intent.
		if (!driver.isStaleSession(activity, activity.getIntent()) && !driver.isSessionStarted()) {
			driver.startSession(activity);
		}
	}
}
