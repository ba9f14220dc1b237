package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

/**
 * Sums per-event rotation between two tracked fingers and reports it once its size passes 5
 * degrees.
 */
public class TTRotationDetector {

	
	private MotionEvent.PointerCoords lastStart;
	private MotionEvent.PointerCoords lastEnd;
	
	private int pointerId1;
	private int pointerId2;
	private boolean tracking;
	private float currentAngle;
	private boolean didDetectRotation = false;
	
	private TTOnRotationGestureListener m_rotationGestureListener;

	public interface TTOnRotationGestureListener {

		public boolean onRotationBegin();
		public boolean onRotation(float angle);
		public void onRotationEnd();
	}

	protected TTRotationDetector(TTOnRotationGestureListener rotationGestureListener) {
		m_rotationGestureListener = rotationGestureListener;
	}
	
	/**
	 * Always returns false, so this detector never claims the event.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		PointerCoords newStart;
		PointerCoords newEnd;

		int pointerCount = event.getPointerCount();
		switch (event.getActionMasked()) {
		    case MotionEvent.ACTION_DOWN:
		    	
		    	PointerCoords start = new PointerCoords();
		    	event.getPointerCoords(0, start);
		    	
		    	//Setup our gesture detection
		    	didDetectRotation = false;
		    	currentAngle = 0;
		    	// Keeps the first finger's position as the start of the first line.
		    	lastStart = start;
		    	pointerId1 = event.getPointerId(0);
		    	tracking = true;
		        break;

		    // Fires on every final lift, whether or not onRotationBegin was called.
		    case MotionEvent.ACTION_UP:
		    	m_rotationGestureListener.onRotationEnd();
		    	break;
	
		    case MotionEvent.ACTION_POINTER_UP:
	
		    	//Stop tracking once one of the tracked pointers is lifted
		    	int pointerIndex = event.getActionIndex();
		        int pointerId = event.getPointerId(pointerIndex);
		        if (pointerId == pointerId1 || pointerId == pointerId2) {
		        	// Tracking stays off until the next ACTION_DOWN, even if another finger lands.
		        	tracking = false;
		        }
		        break;
		        
		    case MotionEvent.ACTION_POINTER_DOWN:
		    	// Only the second finger sets pointerId2 and lastEnd; a third or later finger is
		    	// ignored.
		    	if (pointerCount == 2) {
			        PointerCoords end = new PointerCoords();
			    	event.getPointerCoords(event.getActionIndex(), end);
			    	
			        lastEnd = end;
			        PointerCoords currentStart = new PointerCoords();
			        event.getPointerCoords(1 - event.getActionIndex(), currentStart);
			        lastStart = currentStart;
			        pointerId2 = event.getPointerId(event.getActionIndex());
		    	}
				break;		    	
		        
	
		    case MotionEvent.ACTION_MOVE:
				if (pointerCount >= 2) {
					if (tracking) {
						newStart = new PointerCoords();
                        // Pointers are looked up by id because indices shift as fingers lift.
                        event.getPointerCoords(event.findPointerIndex(pointerId1), newStart);

                        newEnd = new PointerCoords();
                        event.getPointerCoords(event.findPointerIndex(pointerId2), newEnd);
						
						//find the current angle.
                        float angle = angleBetweenLines(lastStart, lastEnd, newStart, newEnd);
                        // Each move adds only the change since the previous move, so the total
                        // keeps growing past 180.
                        currentAngle += angle;
                        
                        if (Math.abs(currentAngle) > 5) {
                        	
                        	//Only publish a "rotation-start" once the gesture crosses the 5 degree mark.
                        	if (!didDetectRotation)	{
                            	m_rotationGestureListener.onRotationBegin();
                            	didDetectRotation = true;
                        	}
                        	System.out.println("Angle: " + currentAngle);
                        	// Converts degrees to radians, e.g. 90 degrees gives about 1.571.
                        	m_rotationGestureListener.onRotation((float) (currentAngle / 180.0f * Math.PI));
                        } 
                        
                        // Updating every move keeps each delta small, so wrapping at plus or minus
                        // 180 stays correct.
                        lastStart = newStart;
                        lastEnd = newEnd;
					}
				}
				break;
		    }
		return false;

	}	
	
	/**
	 * Finds the angle between two lines.
	 * @param pA the first point of the first line
	 * @param pB the second point of the first line
	 * @param pC the first point of the second line
	 * @param pD the second point of the second line
	 * @return the angle in degrees from the first line to the second line
	 */
	private float angleBetweenLines (PointerCoords pA, PointerCoords pB, PointerCoords pC, PointerCoords pD)
	{
	    float angle1 = (float) Math.atan2 ( (pA.y - pB.y), (pA.x - pB.x) );
	    float angle2 = (float) Math.atan2 ( (pC.y - pD.y), (pC.x - pD.x) );
	    
	    // Order gives new minus old, e.g. old line at 350 and new at 10 gives +20, not -340.
	    return getAngularDelta(
	    		(float) Math.toDegrees(angle2),
	    		(float) Math.toDegrees(angle1)
	    );
	}

	/**
	 * Given two angles, compute the angular delta between them
	 * 
	 * @param pAngle1
	 * @param pAngle2
	 * @return an angle between -180 and 180
	 */
	private float getAngularDelta(float pAngle1, float pAngle2) {
		pAngle2 = clipAngleTo360(pAngle2);
		pAngle1 = clipAngleTo360(pAngle1);
		float angle = pAngle1 - pAngle2;
		if (angle < -180) {
			angle += 360;
		} else if (angle > 180) {
			angle = angle - 360;
		}
		return angle;
	}
	
	/**
	 * Get a 360 degree range from a given angle
	 * 
	 * @param pAngle
	 * @return the angle in the range [0, 360)
	 */
	private float clipAngleTo360(float pAngle) 
	{
		// Input from atan2 in degrees lies within [-180, 180], so each loop runs at most once,
		// e.g. -30 becomes 330.
		while (pAngle < 0) {
			pAngle += 360;
		}
		while (pAngle >= 360) {
			pAngle -= 360;
		}
		return pAngle;
	}

}
