/*
 * Records NumberPicker changes once a picker stops moving. Each change stamps the picker's time in
 * a shared map, wakes a single watcher thread, and calls the wrapped listener if there is one. The
 * watcher records the current value of each picker idle longer than the threshold and drops it
 * from the map. It waits on the shared lock whenever the map is empty.
 */
package com.dalnonex.android.touchtest.recording.listener;

import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * @hide
 */
public class TTOnValueChangeListener implements NumberPicker.OnValueChangeListener
{
    /**
     * With 500, a picker changed once at t=0 is recorded on the first pass after t=500; passes
     * come about every 166 ms.
     */
    private static long idleThresholdMillis = 500;

    private static Thread watcherThread;
    private static final Object watcherLock = new Object();
    private static Map<NumberPicker,Long> pendingChanges = new Hashtable<NumberPicker, Long>();
        
    private static class Watcher implements Runnable
    {
    	@Override
    	public void run()
    	{
        	while(true) {
        		// It iterates a copy so that onValueChange can add entries from the UI thread
        		// during the pass.
        		Map<NumberPicker, Long> localCopyOfNumberPickers = new Hashtable<NumberPicker, Long>(pendingChanges);
    			Set<NumberPicker> numberPickerSet =  localCopyOfNumberPickers.keySet();
    			for(NumberPicker np : numberPickerSet) {
    				long npLastChanged = localCopyOfNumberPickers.get(np);
    				if((System.currentTimeMillis() - npLastChanged) > idleThresholdMillis) {
    	        		TTRecorder.recordPicker(np, np.getValue());
    	        		pendingChanges.remove(np);
    				}
    			}
    			
            	if(pendingChanges.size() == 0) {
            		synchronized (watcherLock) {
						try {
							// The size is checked again under the lock because onValueChange
							// notifies under this lock after its put, so a change made between the
							// two checks still wakes the watcher.
							if(pendingChanges.size() == 0) {
								TTLog.log("TTOnValueChangeListener.Watcher on hold");
								watcherLock.wait();
							}
						} catch (InterruptedException e) {
							TTLog.log("TTOnValueChangeListener.Watcher.wait interrupted");
						}
			        }
            	} else {
            		try {
						Thread.sleep(idleThresholdMillis / 3);
					} catch (InterruptedException e) {
						TTLog.log("TTOnValueChangeListener.Watcher.sleep interrupted");
					}
            	}
        	}
    	}
    }
	
    private NumberPicker.OnValueChangeListener innerListener;
    
    public TTOnValueChangeListener(NumberPicker.OnValueChangeListener inner)
    {
    	startWatcher();
    	innerListener = inner;
    }

    private static void startWatcher()
    {
    	// The watcher is started at most once, on the first construction or change while
    	// recording (a listener the app set before the recording started has none yet); the
    	// check is repeated under the lock so that two callers cannot both start it.
    	if(TTRecorder.isRecording() && watcherThread == null) {
    		synchronized(watcherLock) {
	        	if(watcherThread == null) {
	        		watcherThread = new Thread(new Watcher(), "TTThread-2");
	        		watcherThread.start();
	        	}
	        }
    	}
    }
    
	@Override
	public void onValueChange(NumberPicker npView, int oldValue, int newValue)
	{
		startWatcher();
		// Each change overwrites the time, so a picker stepped quickly several times is recorded
		// once, with its final value.
		pendingChanges.put(npView, System.currentTimeMillis());
		synchronized (watcherLock) {
			watcherLock.notify();
			TTLog.log("TTOnValueChangeListener.Watcher resumed");
		}
		
		if(innerListener != null) {
			innerListener.onValueChange(npView, oldValue, newValue);
		}
	}
}
