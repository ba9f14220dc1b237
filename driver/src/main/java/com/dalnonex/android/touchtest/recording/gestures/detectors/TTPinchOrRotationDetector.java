/*
 * Feeds each touch event to Android's ScaleGestureDetector and to TTRotationDetector. Both report
 * to one shared listener, which tells the owning TTGestureDetector whether the gesture was a pinch
 * or a rotation.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.dalnonex.android.touchtest.TouchTestDriver;

public final class TTPinchOrRotationDetector
{
  private TTOnScaleOrRotationGestureListener m_gestureListener;
  private ScaleGestureDetector m_scaleGestureDetector;
  private TTRotationDetector m_rotationGestureDetector;

  public TTPinchOrRotationDetector(TTGestureDetector detector)
  {
    m_gestureListener = new TTOnScaleOrRotationGestureListener(detector);
    m_rotationGestureDetector = new TTRotationDetector(m_gestureListener);
    // The scale detector's context is whatever activity TouchTestDriver holds when this object is
    // built.
    m_scaleGestureDetector = new ScaleGestureDetector(TouchTestDriver.getInstance().getActivity(), m_gestureListener);
  }

  public void onTouchEvent(MotionEvent e)
  {
    m_scaleGestureDetector.onTouchEvent(e);
    m_rotationGestureDetector.onTouchEvent(e);
  }
}
