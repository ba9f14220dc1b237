/*
 * Feeds motion events to a platform GestureDetector whose listener writes the recognised gesture
 * names into the given TTGestureDetector.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalnonex.android.touchtest.TouchTestDriver;

public class TTSimpleGestureDetector  {
	
	private TTSimpleOnGestureListener m_gestureListener;
	private GestureDetector m_gestureDetector;
	
	public TTSimpleGestureDetector(TTGestureDetector detector) {
		m_gestureListener = new TTSimpleOnGestureListener(detector);
		// The driver must already hold an activity when this is constructed.
		m_gestureDetector = new GestureDetector(TouchTestDriver.getInstance().getActivity(), m_gestureListener);
	}
	
	public void onTouchEvent(MotionEvent event) {
		// The platform detector's return value is dropped.
		m_gestureDetector.onTouchEvent(event);
	}

}
