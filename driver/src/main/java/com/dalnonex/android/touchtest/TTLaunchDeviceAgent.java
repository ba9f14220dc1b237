package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import java.lang.reflect.Method;
import java.util.Map;

public class TTLaunchDeviceAgent {
    public static void launchDeviceAgentOnSessionTerminate(
            Map<String, String> payload, Activity activity) {
        // The shared shutdown flag is set here whatever the payload says, while startAgentActivity
        // sets it only when terminateApp is true.
        TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);

        // Each flag counts as true only for the exact string "true", so a missing key (null),
        // "True" or "1" all give false.
        String implicitTermination =
                payload.get("ImplicitTerminationAllowed");
        String saveStateOnExit =
                payload.get("SaveStateOnExit");

        TouchTestDriver.getInstance().setSessionStarted(false);
        startAgentActivity("true".equals(implicitTermination),
                "true".equals(saveStateOnExit), activity);
    }

    protected static void launchAgent(boolean terminateApp, Activity activity) {
        startAgentActivity(terminateApp, false, activity);
    }

    protected static void startAgentActivity(boolean terminateApp, boolean eraseExistingData,
                                             Activity activity) {
        if (terminateApp) {
            TTShutdownEvent.getSharedManager().setSystemShuttingDown(true);
        }
        SharedPreferences.Editor editor =
                activity.getSharedPreferences("TouchTestDriver_Preferences", android.content.Context.MODE_PRIVATE).edit();
        try {
            // When terminating, an empty string is stored in place of a class name; otherwise the
            // current activity's class name is stored.
            editor.putString("_TTD_LastActivity_",
                    terminateApp ? "" : TTActivityManager.getInstance().getCurrentActivity().getActivity().getClass().getName());
        } catch (Exception e) {
            // Any exception from the lookup chain is only logged, so the editor still commits and
            // the agent is still launched.
            TTLog.log("Unable to store last activity in Shared Preferences", e);
        }
        // commit() writes synchronously, so the value is on disk before shutdownApp can end the
        // process.
        editor.commit();

        TTLog.logInfo("Launching TouchTest Agent.");
        Intent tapAgent = new Intent(Intent.ACTION_VIEW, Uri.parse("touchtestagent://"));
        // CLEAR_TOP and NEW_TASK are added; NEW_TASK lets startActivity run from a context that is
        // not an Activity.
        tapAgent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tapAgent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The agent is started before shutdownApp runs, so the launch request is sent before the
        // service stops or the process exits.
        TTActivityManager.getInstance().getLastContextFound().startActivity(tapAgent);
        shutdownApp(terminateApp, eraseExistingData);
    }

    private static void shutdownApp(boolean terminateApp, boolean saveState) {
        // The service is stopped on every path; when terminateApp is false the app keeps running
        // after this.
        TouchTestDriver.getInstance().terminateService();
        if (!terminateApp) {
            return;
        }
        // This receives startAgentActivity's eraseExistingData argument.
        if (saveState) {
            // Each key of the active-activity map is finished unless it is already finishing or
            // reported destroyed.
            for (Activity activity : TouchTestDriver.getInstance().getActiveActivity().keySet()) {
                TTLog.log("Need to clean activity?: " + activity);
                if (!activity.isFinishing() && ! isActivityDestroyed(activity)) {
                    TTLog.log("Attempting to call finish on activity: " + activity);
                    activity.finish();
                } else {
                    TTLog.log("Detected activity is finishing or already destroyed. No need to clean.");
                }
            }

            // The kill uses this process's own PID, so nothing after it is expected to run.
            TTLog.log("Killing process ID: " + android.os.Process.myPid());
            // Kill the process.
            android.os.Process.killProcess(android.os.Process.myPid());

        } else {
            TTLog.log("Exiting app JVM...");
            // Status 0 is passed to System.exit on this path.
            System.exit(0);
        }
    }

    // Note:
    // Activity.isDestroyed() only available in API level 17 and above.
    // Use reflection to make this method backwards compatible.
    private static boolean isActivityDestroyed(Activity activity){
        // isDestroyed is only looked up at JELLY_BEAN_MR1 and above. Lower levels, and any reflection
        // failure, report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            boolean isDestroyed = false;
            try{
                // getDeclaredMethod is called on Activity.class itself, so the lookup finds
                // Activity's own isDestroyed.
                Method is_destroyed = Activity.class.getDeclaredMethod("isDestroyed");
                Object o = is_destroyed.invoke(activity);
                if(o instanceof Boolean) {
                    // Only a Boolean result is used; any other return value leaves the result
                    // false.
                    isDestroyed = (Boolean) o;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return isDestroyed;

        } else{
            return false;
        }
    }
}
