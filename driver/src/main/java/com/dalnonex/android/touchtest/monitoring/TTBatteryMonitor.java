package com.dalnonex.android.touchtest.monitoring;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dalnonex.android.touchtest.TouchTestCache;

/**
 * This class monitors the battery status
 */

public class TTBatteryMonitor extends TTMetricMonitorBase
{
	/**
	 * Constructor
	 * @param rate The sampling rate.
	 */ 
	public TTBatteryMonitor (double rate)
	{
		super (rate);

		IntentFilter ifilter = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and returns the current sticky battery intent;
		// it is read again on each sample.
		m_batteryStatus = TouchTestCache.getInstance ().getActivity ().registerReceiver (null, ifilter);
	}
	
	private Intent m_batteryStatus = null;
	
	@Override
	public String getMetricData ()
	{
		m_batteryStatus = TouchTestCache.getInstance ().getActivity ().registerReceiver (null, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
		int level = m_batteryStatus.getIntExtra (BatteryManager.EXTRA_LEVEL, -1);
		int scale = m_batteryStatus.getIntExtra (BatteryManager.EXTRA_SCALE, -1);

		// Percentage from level over scale, e.g. level 45 of scale 100 gives 45.0.
		float batteryPct = (float)level / scale * 100;

		return String.valueOf (batteryPct);
	}
}
