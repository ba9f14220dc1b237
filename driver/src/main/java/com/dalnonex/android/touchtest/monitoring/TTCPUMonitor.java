package com.dalnonex.android.touchtest.monitoring;

import com.dalnonex.android.touchtest.TTLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class monitors the CPU usage: the share of CPU time, in percent, that was not idle since
 * the previous sample (since construction for the first one), read from /proc/stat.
 */
public class TTCPUMonitor extends TTMetricMonitorBase
{
	private long m_lastTotal;
	private long m_lastIdle;

	/**
	 * Constructor
	 * @param rate The sampling rate.
	 */
	public TTCPUMonitor (double rate)
	{
		super (rate);
		long[] times = readCpuTimes ();
		if (times != null)
		{
			m_lastTotal = times[0];
			m_lastIdle = times[1];
		}
	}

	@Override
	public String getMetricData ()
	{
		long[] times = readCpuTimes ();
		if (times == null)
		{
			return "";
		}
		long total = times[0] - m_lastTotal;
		long idle = times[1] - m_lastIdle;
		m_lastTotal = times[0];
		m_lastIdle = times[1];
		double usage = total > 0 ? 100.0 * (total - idle) / total : 0.0;
		return String.valueOf (usage);
	}

	// total and idle (idle + iowait) jiffies of the "cpu" line of /proc/stat, or null if unreadable
	private static long[] readCpuTimes ()
	{
		try
		{
			BufferedReader reader = new BufferedReader (new FileReader ("/proc/stat"));
			try
			{
				String[] fields = reader.readLine ().trim ().split ("\\s+");
				long total = 0;
				for (int i = 1; i < fields.length; i++)
				{
					total += Long.parseLong (fields[i]);
				}
				long idle = Long.parseLong (fields[4]) + (fields.length > 5 ? Long.parseLong (fields[5]) : 0);
				return new long[] { total, idle };
			}
			finally
			{
				reader.close ();
			}
		}
		catch (IOException e)
		{
			TTLog.log ("Unable to read /proc/stat", e);
			return null;
		}
		catch (RuntimeException e)
		{
			TTLog.log ("Unexpected /proc/stat format", e);
			return null;
		}
	}
}
