package com.dalnonex.android.touchtest.monitoring;

public class TTMetricMonitorBase implements TTMetricMonitorProtocol
{
	protected double sampleRate;
	protected long lastPush;

	/**
	 * Constructor
	 * 
	 * @param rate
	 *            The sampling rate. Set to -1 to disable the monitor.
	 */
	public TTMetricMonitorBase (double rate)
	{
		sampleRate = rate;
		// lastPush starts at construction time, not at the first sample.
		lastPush = System.currentTimeMillis ();
	}

	@Override
	public String getMetricData ()
	{
		// Default for monitors that have no metric of their own: an empty string.
		return "";
	}
}
