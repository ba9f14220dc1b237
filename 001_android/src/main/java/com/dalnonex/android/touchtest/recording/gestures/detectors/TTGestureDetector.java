/*
 * Turns raw touch events into recorded gestures. addTouchEvent starts a new TTGestureAction on
 * each ACTION_DOWN and attaches the view it belongs to and that view's screen offset. It stores an
 * offset-shifted copy of every event and passes the original event to two helper detectors, which
 * both hold a reference back to this object. setAction, setExtraInfo and
 * invalidatePrecisionRecording label the current action. Complete, valid actions go onto a deque
 * shared with the sending thread. handleQueue starts a thread running sendLoop, which drains the
 * deque through a fixed order of rules (drop invalid, wait, merge double tap, send labelled, label
 * pan) and hands each result to send, which calls the matching TTRecorder method.
 */
package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureAction;
import com.dalnonex.android.touchtest.recording.gestures.TTMultiGestureAction;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class TTGestureDetector 
{
    /**
     * Written by addTouchEvent on the event thread and drained by sendLoop on a background thread;
     * a concurrent deque lets each single add, peek, size or remove come from either thread.
     */
    private final Deque<TTGestureAction> m_completedActionQueue = new LinkedBlockingDeque<TTGestureAction>();
    /**
     * Weak references do not keep the activity or view alive; the getters return null once they
     * are collected or were never set.
     */
    private WeakReference<Activity> m_activity;
    private WeakReference<View> m_view;
        
    /**
     * Replaced on every ACTION_DOWN; later events and the setAction, setExtraInfo and
     * invalidatePrecisionRecording calls all apply to whichever action is current.
     */
    private TTGestureAction m_currentAction = new TTGestureAction( );
    private TTSimpleGestureDetector m_simpleDetector = new TTSimpleGestureDetector(this);
    private TTPinchOrRotationDetector m_pinchOrRotateDetector = new TTPinchOrRotationDetector(this);
    
    /**
     * Held for a whole sendLoop pass, so threads started by repeated handleQueue calls drain the
     * queue one at a time.
     */
    private Object m_sendLock = new Object();
    
    public TTGestureDetector (View view) {
        setView(view);
    }
     
    public void setActivity (Activity activity) {
        m_activity = new WeakReference<Activity>(activity);
    }        

    public Activity getActivity ( ) {
    	if (m_activity == null) {
    		return null;
    	}
    	
        return m_activity.get();
    }
    
    public void setView (View view) {
        m_view = new WeakReference<View>(view);
    }

    public View getView ( ) {
        if (m_view == null) {
            return null;
        }
        
        return m_view.get();
    }
    
    /**
     * An invalid action is never queued by addTouchEvent, and detectInvalid and send both drop it.
     */
    public void invalidatePrecisionRecording ( ) {
    	if (m_currentAction == null) {
    		return;
    	}
    	m_currentAction.setValid(false);
    }
    
    public void setAction (String action) {
    	if (m_currentAction == null) {
    		return;
    	}
    	
    	m_currentAction.setAction(action);
    	// The option name becomes the key send uses for the tap location or for getPrecision; any
    	// other action name leaves the existing option name unchanged.
    	if (action.equals("doubleTap") || action.equals("longPress") || action.equals("tap")) {
    		m_currentAction.setOptionName("tapOffset");
    	} else if (action.equals("swipe")) {
    		m_currentAction.setOptionName("swipeLocation");
    	}
    }
    
    public void setExtraInfo (Object extraInfo) {
    	m_currentAction.setExtraInfo(extraInfo);
    }

    public void addTouchEvent (MotionEvent ev) {    
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            m_currentAction = new TTGestureAction();
            // With a fixed view the offsets stay at the action's defaults; otherwise the first
            // shown view under the raw touch point is located and its screen position becomes the
            // offset.
            if (getView() != null) {
                m_currentAction.setView(getView());
            } else {
                TTLog.log("Inpecting view at " + ev.getRawX() + "," + ev.getRawY());
                View view = TTTouchLocator.findFirstViewAt(ev.getRawX(), ev.getRawY(), new TTTouchLocatorCondition() {
					@Override
					public boolean accept(View view) {
						return (view.isShown());
					}
                });
                m_currentAction.setView(view);
                
                // Example: a view at screen (0,200) gives offsets 0 and 200, so an event at
                // (50,300) is stored as (50,100), relative to that view.
                final int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                int xOffset = loc[0];
                int yOffset = loc[1];
                
                m_currentAction.setXOffset(xOffset);
                m_currentAction.setYOffset(yOffset);
            }
        }
        
        // The event is copied so the caller's event is not shifted; only the copy goes into the
        // action, and the unshifted original goes to the helper detectors.
        MotionEvent workingEvent = MotionEvent.obtain(ev);
        workingEvent.offsetLocation(-m_currentAction.getXOffset(), -m_currentAction.getYOffset());
    	
    	m_simpleDetector.onTouchEvent(ev);
        m_pinchOrRotateDetector.onTouchEvent(ev);
         
        m_currentAction.add(workingEvent);
        
        // This check runs on every event, so the action is queued only once it reports itself
        // complete and has not been invalidated.
        if ( m_currentAction.isComplete( ) && m_currentAction.isValid() ) {
            m_completedActionQueue.add (m_currentAction);
        }      
    }

    /**
     * Does nothing on an empty queue; otherwise every call starts a new thread.
     */
    public void handleQueue () {            
        if (m_completedActionQueue.size() == 0) {
            return;
        }
            
        new Thread(new Runnable() {
            @Override
            public void run ( ) {
               sendLoop( );
            } 
        }).start();
    }
        
    public synchronized void sendLoop ( ) {        
        synchronized (m_sendLock) {
            try { 
                // Grace period for the most recent event
                Thread.sleep(250);
            } catch (InterruptedException e) { }
    
            // The loop ends only when the queue is empty. Each rule returns true after consuming
            // or waiting, which restarts the checks from the top. Order matters: invalid heads go
            // first so later rules see valid actions; a young lone unknown waits before detectPan
            // can call it a pan; and an unknown followed by doubleTap is merged before
            // detectSimpleGesture could send the doubleTap alone.
            while (m_completedActionQueue.size() != 0) {                        
                if (detectInvalid()) {
                    continue;
                }

                // After sleeping one double-tap timeout, either a second action has arrived or the
                // lone action is old enough for detectPan.
                if (detectPendingPan()) {
                    try {
                        Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                if (detectDoubleTap()) {
                    continue;
                }

                if (detectSimpleGesture()) {
                    continue;
                }

                if (detectPan()) {
                    continue;
                }
            }
        }
    }
       
    public boolean detectPendingPan ( ) {
        // This method detects if a single action is pending if there is only an unknown action waiting
        final long MAX_PENDING_PAN_THRESHOLD = 250 + ViewConfiguration.getDoubleTapTimeout();

        if (m_completedActionQueue.size() != 1) {
            return false;
        }

        TTGestureAction firstAction = m_completedActionQueue.peekFirst();
        if (firstAction.getAction().equals("unknown") && (SystemClock.uptimeMillis() - firstAction.getMostRecentEvent().getEventTime()) < MAX_PENDING_PAN_THRESHOLD) {
            return true;
        }
        
        return false;
    }
    
    public boolean detectInvalid ( ) {
        // This method detects a single action that is invalid and removes it from the queue

        TTGestureAction firstAction = m_completedActionQueue.peekFirst();        
        // Precondition: a non-empty queue, since peekFirst returns null on an empty deque;
        // sendLoop calls this only after checking the size.
        if (firstAction.isValid() == false) {
            m_completedActionQueue.removeFirst();
            return true;
        }
        
        return false;
    }
	
    
    public boolean detectDoubleTap ( ) {       
        // This method detects a double tap when there are two events in the queue,
        // and it is defined as a single unknown action followed by a single doubleTap action
        // e.g. tap, tap
        if (m_completedActionQueue.size() < 2) {
            return false;
        }

        // The iterator runs from the head, so these are the two oldest queued actions.
        Iterator<TTGestureAction> iter = m_completedActionQueue.iterator( );
        TTGestureAction firstAction = iter.next();
        TTGestureAction secondAction = iter.next();

        if (firstAction.getAction().equals("unknown") && secondAction.getAction().equals("doubleTap")) {            
            TTMultiGestureAction action = new TTMultiGestureAction( );
            // Both are removed in queue order, so the multi action holds the first tap and then
            // the second.
            action.add(m_completedActionQueue.removeFirst());
            action.add(m_completedActionQueue.removeFirst());
            action.setAction("doubleTap");
            action.setOptionName("tapOffset");
            
            send(action);

            return true;
        }
        
        return false;
    }	

    public boolean detectSimpleGesture ( ) {
        // This method detects simple gestures such as a swipe, tap, long press
        TTGestureAction firstAction = m_completedActionQueue.peekFirst();
        // Any head already labelled by the helper detectors is sent unchanged, including a
        // doubleTap with no unknown action before it.
        if (firstAction.getAction().equals("unknown") == false) {
            send(m_completedActionQueue.removeFirst());
            return true;
        }

        return false;
    }
    
    public boolean detectPan ( ) { 
        // This method detects a pan action, either if it's just on the queue by itself,
        // or if it is followed by another action. Singles need to be there for a period
        // of time before we know it's a pan, but when a pan is followed by any action
        // registered with the queue, it is a pan.
        final long MAX_PENDING_PAN_THRESHOLD = 250 + ViewConfiguration.getDoubleTapTimeout();

        // A lone unknown action is labelled a pan only after it is older than the threshold; a
        // younger one stays queued.
        if (m_completedActionQueue.size() == 1) {
            TTGestureAction firstAction = m_completedActionQueue.peekFirst();
            if (firstAction.getAction ( ).equals("unknown") && SystemClock.uptimeMillis() - firstAction.getMostRecentEvent().getEventTime() > MAX_PENDING_PAN_THRESHOLD) {
                firstAction.setAction("pan");
                send (m_completedActionQueue.removeFirst());
                return true;
            }

            return false;
        }

        Iterator<TTGestureAction> iter = m_completedActionQueue.iterator( );
        TTGestureAction firstAction = iter.next();
        TTGestureAction secondAction = iter.next();

        // An unknown head followed by anything other than doubleTap is a pan; the
        // unknown-then-doubleTap pair has already been merged by detectDoubleTap.
        if (firstAction.getAction( ).equals("unknown") && secondAction.getAction( ).equals("doubleTap") == false) {
            firstAction.setAction("pan");
            send (m_completedActionQueue.removeFirst());
            return true;
        }

        return false;
    }
        
    public void send (TTGestureAction action) {
        // Also catches a merged double tap whose parts were never checked individually.
        if (action.isValid() == false) {
            return;
        }

        String type = action.getAction( );        
        View view = action.getView();
        
        if (type.equals("tap")) {
        	// Moves the tap point in place by subtracting the view offset, changing the Point
        	// object stored on the action, which the tap branch below reads again.
        	Point offset = (Point)action.getExtraInfo();
        	offset.x -= action.getXOffset();
        	offset.y -= action.getYOffset();
        }
        
        // Any gesture other than a tap on a map view records the map region instead of the
        // gesture; taps on a map view fall through to the tap branch.
        if (type.equals("tap") == false && TTNativeElement.isMapView(view)) {
            TTRecorder.recordSetMapRegion((MapView)view);
        } else if (type.equals("pan")) {
            TTRecorder.recordPan(view, action.toJSON());
        } else if (type.equals("pinch")) {
            TTRecorder.recordPinch(view, (Float)action.getExtraInfo(), action.toJSON());
        } else if (type.equals("rotate")) {
            TTRecorder.recordRotate(view, (Float)action.getExtraInfo(), action.toJSON());
        } else if (type.equals("tap")) {
        	Point offset = (Point)action.getExtraInfo();
            // Example: a point (120,340) with offsets 0 and 200 becomes "120,140", stored under
            // the option name, normally "tapOffset".
            String tapLocation = offset.x + "," + offset.y;
            Map<String, String> options = new HashMap<String, String>();
            options.put(action.getOptionName(), tapLocation);
            
            TTRecorder.recordTapWithOptions(view, options);
        } else if (type.equals("doubleTap")) {
        	TTRecorder.recordDoubleTapWithOptions(view, action.getPrecision(action.getOptionName()));
        } else if (type.equals("longPress")) {
        	TTRecorder.recordLongPressWithOptions(view, action.getPrecision(action.getOptionName()));
        } else if (type.equals("swipe")) {
        	TTRecorder.recordSwipeWithPrecision(view, action.getPrecision(action.getOptionName()));
        } else {    	
        	TTLog.log("INVALID ACTION WHILE RECORDING TOUCH EVENTS: " + action.getAction());
        }
    }
}
