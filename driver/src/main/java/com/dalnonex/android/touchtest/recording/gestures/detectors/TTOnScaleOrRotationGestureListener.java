package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.ScaleGestureDetector;

import com.dalnonex.android.touchtest.TTAppAction;

/**
 * {@link ScaleGestureDetector.OnScaleGestureListener} & {@link TTRotationDetector.TTOnRotationGestureListener}
 * implementation for intercepting the pinch(bigger/smaller) and rotate(clockwise/counterclockwise) gestures.
 */
public final class TTOnScaleOrRotationGestureListener implements ScaleGestureDetector.OnScaleGestureListener,
        TTRotationDetector.TTOnRotationGestureListener {

    /**
     * A scale of 1 and an angle of 0 both mean no change.
     */
    private float scale = 1;
    private float angle = 0;
    private boolean rotating;
    private boolean scaling;

    private TTGestureDetector gestureDetector;

    /**
     * Create a new TTOnScaleOrRotationGestureListener
     * 
     * @param m_gestureDetector
     *            Messages will be sent to this detector containing information about any pinch or rotation events
     */
    public TTOnScaleOrRotationGestureListener(TTGestureDetector m_gestureDetector) {
        this.gestureDetector = m_gestureDetector;
    }

    /*************************************************
     * Scale / Pinch
     *************************************************/

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.scale = 1;
        this.scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false keeps ScaleGestureDetector accumulating from the starting span, so this
        // factor is relative to the gesture start.
        this.scale = detector.getScaleFactor();
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only dispatches after a begin. Scale and rotation end separately, so a gesture doing
        // both may dispatch twice; the values are kept until both have ended, so the later call
        // decides on the same values.
        if (this.scaling) {
            this.dispatchPinchOrRotate();
        }
        this.scaling = false;
        if (!this.rotating) {
            this.scale = 1;
            this.angle = 0;
        }
    }

    /*************************************************
     * Rotation
     *************************************************/

    @Override
    public boolean onRotationBegin() {
        this.rotating = true;
        this.angle = 0;
        return false;
    }

    @Override
    public boolean onRotation(float theta) {
        this.angle = theta;
        return false;
    }

    @Override
    public void onRotationEnd() {
        if (this.rotating) {
            this.dispatchPinchOrRotate();
        }
        this.rotating = false;
        if (!this.scaling) {
            this.angle = 0;
            this.scale = 1;
        }
    }

    private void dispatchPinchOrRotate() {
        // Compares the scale change with the angle as a fraction of a quarter turn. Scale 1.3
        // gives 0.3, and 0.4 rad gives about 0.25, so this is a pinch.
        if (Math.abs(this.scale - 1) > (float) (Math.abs(angle) / (Math.PI / 2))) {
            this.gestureDetector.setAction(TTAppAction.PINCH.toString());
            this.gestureDetector.setExtraInfo(this.scale);
        } else {
            this.gestureDetector.setAction(TTAppAction.ROTATE.toString());
            this.gestureDetector.setExtraInfo(this.angle);
        }
    }
}
