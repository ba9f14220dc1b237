/*
 * Reports used device memory as a decimal string. The total is read once at construction, and free
 * memory is queried from ActivityManager on each sample.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TouchTestCache;

/**
 * This class monitors the memory usage
 */

public class TTMemoryMonitor extends TTMetricMonitorBase
{
	private long m_totalMemory = 0;
	/**
	 * Constructor
	 * @param rate The sampling rate.
	 */ 
	public TTMemoryMonitor (double rate)
	{
		super (rate);
		m_totalMemory =  TTDevice.deviceMemorySize ();
	}
	
	@Override
	public String getMetricData ()
	{
		// The total is scaled by 1024 before availMem, which is in bytes, is subtracted; a total
		// of 2,000,000 with 1,048,576,000 free gives 2,048,000,000 − 1,048,576,000 = 951,424,000.
		long memUsage = (m_totalMemory * 1024) - getAvailableMemory ();
		return String.valueOf (memUsage);
	}

	// available memory in bytes
	private long getAvailableMemory ()
	{
		Activity activity = TouchTestCache.getInstance ().getActivity ();
		ActivityManager activityManager = (ActivityManager)activity.getSystemService (Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo ();
		// getMemoryInfo fills the passed MemoryInfo in place, so a new one is used per sample.
		activityManager.getMemoryInfo (mi);
		return mi.availMem;
	}	
}
