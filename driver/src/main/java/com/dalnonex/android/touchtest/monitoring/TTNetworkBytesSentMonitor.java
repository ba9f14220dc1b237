/*
 * Reports bytes sent by the device since the previous push, minus the bytes that
 * updateDataSentByTTD recorded for the driver itself. Any excess of driver bytes carries over to
 * later pushes. The first push returns "0" and clears the driver counter.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesSentMonitor extends TTMetricMonitorBase {
	/**
	 * The baseline is the OS counter at construction, so the first delta counts from creation.
	 */
	private long lastPushData  = TrafficStats.getTotalTxBytes();
	private boolean isMonitorStarted = false;
	private static Object dataSentLock = new Object();
	private static long sentDataByTTD ;
	
	public TTNetworkBytesSentMonitor(double sampleRate){
		super(sampleRate);
	}
	
	@Override
	public String getMetricData() {
		long latestData = TrafficStats.getTotalTxBytes();
		long returnVal = latestData - lastPushData ;
		TTLog.log("Bytes Sent by OS since last push: " + returnVal);
		lastPushData  = latestData;
		synchronized(dataSentLock){
			if(isMonitorStarted==false){
				isMonitorStarted = true;
				sentDataByTTD = 0;
				return "0";				
			}							
			// If the OS delta is 3000 and the driver bytes are 500, this returns 2500 and clears
			// the counter. If the delta is 300, it returns 0 and keeps 200 for the next push.
			if(returnVal > sentDataByTTD){
				TTLog.log("Bytes Sent by TTD since last push: " + sentDataByTTD);				
				returnVal = returnVal - sentDataByTTD;
				sentDataByTTD = 0;
			} else{
				sentDataByTTD = sentDataByTTD - returnVal;
				returnVal = 0;
			}
			
		}
		TTLog.log("Bytes Received ReturnData: " + returnVal);
		return String.valueOf(returnVal);
	}
	
	public static void updateDataSentByTTD(Integer bytes){
		synchronized (dataSentLock) {
			TTLog.log("Will subtract data sent by TTD: " + bytes);
			sentDataByTTD = sentDataByTTD + bytes;
		}
	}
	
}
