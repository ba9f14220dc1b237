/*
 * Logs any uncaught exception with its thread name, then calls TTLaunchDeviceAgent.launchAgent
 * with true and the driver's current activity.
 */
package com.dalnonex.android.touchtest;

public class TTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		TTLog.log("Uncaught exception in thread \"" + t.getName() + "\"", e);
		
		launchTouchTestAgentAndExit();
	}

	private void launchTouchTestAgentAndExit()
	{
		TTLaunchDeviceAgent.launchAgent(true, TouchTestDriver.getInstance().getActivity());		
	}

}
