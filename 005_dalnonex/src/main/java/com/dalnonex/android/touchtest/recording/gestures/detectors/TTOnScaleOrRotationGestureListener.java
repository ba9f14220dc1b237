/*
 * Collects scale and rotation values for one two-finger gesture. When either gesture ends, it
 * tells the owning TTGestureDetector whether the gesture was a pinch or a rotation, and passes the
 * value.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.ScaleGestureDetector;

public final class TTOnScaleOrRotationGestureListener implements ScaleGestureDetector.OnScaleGestureListener, TTRotationDetector.TTOnRotationGestureListener
{
  private TTGestureDetector m_detector;
  private float m_scaleFactor = 1.0f;
  private float m_angleOfRotation = 0;
  private boolean m_scaleBegan;
  private boolean m_rotationBegan;

  public TTOnScaleOrRotationGestureListener(TTGestureDetector detector)
  {
    m_detector = detector;
  }

  public boolean onScaleBegin(ScaleGestureDetector detector)
  {
    m_scaleFactor = 1.0f;
    m_scaleBegan = true;
    return true;
  }

  public boolean onScale(ScaleGestureDetector detector)
  {
    m_scaleFactor = detector.getScaleFactor();
    // Returning false tells ScaleGestureDetector the event was not consumed, so its scale factor
    // keeps building from the gesture start rather than resetting each step.
    return false;
  }

  public void onScaleEnd(ScaleGestureDetector detector)
  {
    if (m_scaleBegan)
    {
      detectProminentGesture();
    }
    m_scaleBegan = false;
    // Values are kept while the other gesture is still running, so that gesture's end compares the
    // same pair.
    if (!m_rotationBegan)
    {
      m_scaleFactor = 1.0f;
      m_angleOfRotation = 0;
    }
  }

  public boolean onRotationBegin()
  {
    m_rotationBegan = true;
    m_angleOfRotation = 0;
    return false;
  }

  public boolean onRotation(float angle)
  {
    m_angleOfRotation = angle;
    return false;
  }

  public void onRotationEnd()
  {
    if (m_rotationBegan)
    {
      detectProminentGesture();
    }
    m_rotationBegan = false;
    if (!m_scaleBegan)
    {
      m_angleOfRotation = 0;
      m_scaleFactor = 1.0f;
    }
  }

  private void detectProminentGesture()
  {
    // Compares the scale change with the rotation measured in quarter turns. Example: a scale of
    // 1.3 gives 0.3, and 0.5 rad gives 0.5/1.571 ≈ 0.318, so the gesture is recorded as a
    // rotation.
    float scaleDiff = Math.abs(m_scaleFactor - 1);
    float radianDiff = (float) (Math.abs(m_angleOfRotation) / (Math.PI / 2));

    if (scaleDiff > radianDiff)
    {
      m_detector.setAction("pinch");
      m_detector.setExtraInfo(m_scaleFactor);
    }
    else
    {
      m_detector.setAction("rotate");
      m_detector.setExtraInfo(m_angleOfRotation);
    }
  }
}
