/*
 * Reports bytes received by the device since the previous push, minus the bytes that
 * updateDataRecvdByTTD recorded for the driver itself. Any excess of driver bytes carries over to
 * later pushes. The first push returns "0" and clears the driver counter.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.net.TrafficStats;

import com.dalnonex.android.touchtest.TTLog;

public class TTNetworkBytesRecvdMonitor extends TTMetricMonitorBase {
	/**
	 * The baseline is the OS counter at construction, so the first delta counts from creation.
	 */
	private long lastPushData  = TrafficStats.getTotalRxBytes();
	private boolean isMonitorStarted = false;
	private static Object dataReceivedLock = new Object();
	private static long recvdDataByTTD;
	
	public TTNetworkBytesRecvdMonitor(double sampleRate){
		super(sampleRate);
	}
	
	@Override
	public String getMetricData() {
		long latestData  = TrafficStats.getTotalRxBytes();
		long returnVal = latestData - lastPushData ;
		TTLog.log("Bytes Received by OS since last push: " + returnVal);
		lastPushData  = latestData;
		
		synchronized(dataReceivedLock){
			if(isMonitorStarted==false){
				isMonitorStarted = true;
				recvdDataByTTD = 0;
				return "0";				
			}			
			// If the OS delta is 5000 and the driver bytes are 1200, this returns 3800 and clears
			// the counter. If the delta is 800, it returns 0 and keeps 400 for the next push.
			if(returnVal > recvdDataByTTD){
				TTLog.log("Bytes Received by TTD since last push: " + recvdDataByTTD);				
				returnVal = returnVal - recvdDataByTTD;	
				recvdDataByTTD = 0;
			} else{
				recvdDataByTTD = recvdDataByTTD - returnVal;
				returnVal = 0;
			}
		}
		
		TTLog.log("Bytes Received ReturnData: " + returnVal);
		return String.valueOf(returnVal);
	}
	
	public static void updateDataRecvdByTTD(Integer bytes){
		synchronized (dataReceivedLock) {
			TTLog.log("Will subtract data received by TTD: " + bytes);
			recvdDataByTTD = recvdDataByTTD + bytes;
		}
	}
}
