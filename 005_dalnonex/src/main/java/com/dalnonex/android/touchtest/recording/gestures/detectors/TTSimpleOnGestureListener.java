/*
 * Turns Android gesture callbacks into names on the given TTGestureDetector. A confirmed single
 * tap, long press, double tap or fling each sets an action string, and a tap also stores its
 * point. Each boolean callback returns false.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TTSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

	private TTGestureDetector m_detector;
	
	public TTSimpleOnGestureListener(TTGestureDetector detector) {
		this.m_detector = detector;
	}

    @Override
    public boolean onSingleTapConfirmed(android.view.MotionEvent event) {
  	   	
    	m_detector.setAction("tap");
        // The float coordinates are cut to whole pixels, so x 12.7 becomes 12.
        Point point = new Point((int) event.getX(), (int) event.getY());
    	m_detector.setExtraInfo(point);
        return false;
    };
    
    @Override
    public void onLongPress(android.view.MotionEvent e) {

    	m_detector.setAction("longPress");
    }
    
    @Override  
    public boolean onDoubleTap(MotionEvent e) {
    	m_detector.setAction("doubleTap");
    	return false;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	m_detector.setAction("swipe");
    	return false;
    }

}
