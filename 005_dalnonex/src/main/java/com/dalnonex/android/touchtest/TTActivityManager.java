package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache to hold references to instrumented activities
 */
public class TTActivityManager {

    // synchronization aid
    private final static Object INSTANCE_LOCK = new Object();
    // singleton instance
    private static TTActivityManager instance;

    /**
     * Created lazily on first call. Creation is guarded by INSTANCE_LOCK so only one instance is
     * built.
     */
    public static TTActivityManager getInstance() {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new TTActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Map containing sets of activities, which were seen during our instrumentation.
     * For each activity class we have a set of instances, which allows us to affect only current resumed activity if there are several of them
     */
    private Map<String, Set<Activity>> activitiesByClass;
    // last known current Activity instance
    private Activity currentActivity;
    // first instrumented activity
    private Activity firstActivity;

    // synchronization aid
    private final Object activityLock = new Object();

    private TTActivityManager() {
        activitiesByClass = new HashMap<String, Set<Activity>>();
    }

    /**
     * Adds an activity into the map
     * @param activity activity instance to add
     */
    public void addActivity(Activity activity) {
        // Every added activity becomes current. The first one is kept for package-name and
        // system-service lookups. Instances are grouped in a HashSet per class name, so adding the
        // same instance again has no effect.
        synchronized (activityLock) {
            TTLog.log("Discovered " + activity + " in " + activity.getPackageName());
            if (firstActivity == null) {
                firstActivity = activity;
            }
            currentActivity = activity;
            if (activitiesByClass.get(activity.getClass().getName()) == null) {
                activitiesByClass.put(activity.getClass().getName(), new HashSet<Activity>());
            }
            activitiesByClass.get(activity.getClass().getName()).add(activity);
        }
    }

    /**
     * Returns current activity instance, which is visible to User.
     *
     * This method works by querying OS's task manager for running tasks and trying to match top task activity
     * with our cache of active instances.
     *
     * @return current instance of visible Activity
     */
    public Activity getCurrentActivity() {

        // get current top-most task activity
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) firstActivity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo runningTask : runningTasks) {

            // check if task corresponds to our package
            if (firstActivity.getPackageName().equals(runningTask.topActivity.getPackageName())) {
                // try to find instrumented activity class
                if (activitiesByClass.get(runningTask.topActivity.getClassName()) != null) {
                    // and current instance of activity
                    Set<Activity> activities = activitiesByClass.get(runningTask.topActivity.getClassName());
                    // Among instances of the top task's class, the one holding window focus wins
                    // and becomes current.
                    synchronized (activityLock) {
                        for (Activity activity : activities) {
                            TTLog.log("Found activity " + activity + " in " + activity.getPackageName() + " " + activity.hasWindowFocus());
                            if (activity.hasWindowFocus()) {
                                currentActivity = activity;
                                TTLog.log("Current activity is " + currentActivity + " in " + currentActivity.getPackageName());
                                return currentActivity;
                            }
                        }
                    }
                }
            }
        }

        // With no match, this falls back to the last activity added or resolved.
        TTLog.log("Could not resolving current activity, will return the latest active " + currentActivity + " in " + currentActivity.getPackageName());

        return currentActivity;

    }

}
