/*
 * Turns tap, long-press, double-tap and fling callbacks into action names on the shared
 * TTGestureDetector, which applies them to the gesture currently being recorded.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalnonex.android.touchtest.TTAppAction;

/**
 * An {@link android.view.GestureDetector.OnGestureListener} callback that will
 * be notified when a tap, long press, double tap or fling gesture occurs.
 */
public class TTSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

    private TTGestureDetector detector;

    public TTSimpleOnGestureListener(TTGestureDetector m_detector) {
        this.detector = m_detector;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        this.detector.setAction(TTAppAction.TAP.toString());
        // TTGestureDetector.send casts this extra info to Point for taps and subtracts the view
        // offset from it in place.
        this.detector.setExtraInfo(new Point((int) e.getX(), (int) e.getY()));
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        this.detector.setAction(TTAppAction.LONG_PRESS.toString());
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The detector's send loop merges a preceding unidentified gesture with this one into a
        // single double tap.
        this.detector.setAction(TTAppAction.DOUBLE_TAP.toString());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are recorded under the swipe action, which gets the "swipeLocation" option name.
        this.detector.setAction(TTAppAction.SWIPE.toString());
        return false;
    }
}
