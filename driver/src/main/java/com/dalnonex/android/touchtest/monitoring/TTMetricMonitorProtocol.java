package com.dalnonex.android.touchtest.monitoring;

/**
 * A device metric that the monitoring task handler samples and pushes.
 */
public interface TTMetricMonitorProtocol
{
	/**
	 * @return the current value of the metric, as text
	 */
	public String getMetricData ();
}
