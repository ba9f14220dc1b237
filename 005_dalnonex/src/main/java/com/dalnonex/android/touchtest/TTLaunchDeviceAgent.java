package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.taskhandler.TTShutdownEvent;

import java.util.Map;

public class TTLaunchDeviceAgent {

	public static void launchDeviceAgentOnSessionTerminate(final Map<String, String> sessionMap, final Activity activity)
	{
        TTShutdownEvent sharedManager = TTShutdownEvent.getSharedManager();
        // The shared shutdown flag is set before the launch, so it is already true if the process
        // exits below.
        sharedManager.setSystemShuttingDown(true);
		final String terminate = sessionMap.get("ImplicitTerminationAllowed");
		// Only the exact string true enables exit; a missing key gives null and so false.
		final boolean autoExit = "true".equals(terminate);

		launchDeviceAgent(autoExit, activity);
	}
	
	protected static void launchDeviceAgent(boolean shouldExitApp, Context context)
	{
		TTLog.logInfo("Launching TouchTest Agent.");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("touchtestagent://"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets the launch work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// If terminate app on session terminate is selected. Exit.
		if (shouldExitApp) { 
			TTLog.logInfo("Exiting App.");
			System.exit(0);
		}
	}
}
