package com.dalnonex.android.touchtest.recording.gestures.detectors;

import android.app.Activity;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.maps.MapView;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.gestures.TTGestureAction;
import com.dalnonex.android.touchtest.recording.gestures.TTMultiGestureAction;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocator;
import com.dalnonex.android.touchtest.touchlocator.TTTouchLocatorCondition;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Class to handle multitouch gestures. Based on multiple instances of {@link TTGestureAction}
 */
public class TTGestureDetector {

    private TTSimpleGestureDetector simpleDetector;
    private TTPinchOrRotationDetector pinchOrRotationDetector;

    /**
     * Completed, valid gestures in completion order. They are filled from addTouchEvent and
     * drained by sendLoop on a separate thread.
     */
    private final Deque<TTGestureAction> actions = new LinkedBlockingDeque<TTGestureAction>();
    /**
     * Starts non-null so listener callbacks arriving before the first ACTION_DOWN still have a
     * target.
     */
    private TTGestureAction currentAction = new TTGestureAction();
    /**
     * Makes sendLoop runs from successive handleQueue threads execute one after another.
     */
    private Object lock = new Object();

    private WeakReference<Activity> activityRef;
    private WeakReference<View> viewRef;

    /**
     * Creates a new TTGestureDetector
     * 
     * @param view The view to bind to this detector
     */
    public TTGestureDetector(View view) {
        simpleDetector = new TTSimpleGestureDetector(this);
        pinchOrRotationDetector = new TTPinchOrRotationDetector(this);

        this.setView(view);
    }

    /**
     * The activity from which the gesture was created
     * 
     * @param activity The activity to bind
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * The activity from which the gesture was created
     * 
     * @return Activity bound to this gesture
     */
    public Activity getActivity() {
        if (this.activityRef == null) {
            return null;
        }
        return this.activityRef.get();
    }

    /**
     * The view to bind to.
     * If provided, the gesture will initially not look for any view, and always bind to this one
     * 
     * @param view The view to bind to
     */
    public void setView(View view) {
        this.viewRef = new WeakReference<View>(view);
    }

    /**
     * View bound to to this gesture
     * 
     * @return The View
     */
    public View getView() {
        if (this.viewRef == null) {
            return null;
        }
        return this.viewRef.get();
    }

    /**
     * Invalidates gesture. Will not be sent
     */
    public void invalidatePrecisionRecording() {
        if (this.currentAction == null) {
            return;
        }
        this.currentAction.setValid(false);
    }

    /**
     * Sets the action name to which the gesture was triggered
     * 
     * @param action Action to set
     */
    public void setAction(String action) {
        if (this.currentAction == null) {
            return;
        }
        this.currentAction.setAction(action);
        if (action.equals(TTAppAction.DOUBLE_TAP.toString()) || action.equals(TTAppAction.LONG_PRESS.toString())
                || action.equals(TTAppAction.TAP.toString())) {
            this.currentAction.setOptionName("tapOffset");
        } else if (action.equals(TTAppAction.SWIPE.toString())) {
            this.currentAction.setOptionName("swipeLocation");
        }
    }

    /**
     * Sets the extra information for this action
     * 
     * @param info The info to set
     */
    public void setExtraInfo(Object info) {
        this.currentAction.setExtraInfo(info);
    }

    /**
     * Stores this event in internal queue
     * 
     * @param motionEvent The {@link MotionEvent} to store
     */
    public void addTouchEvent(MotionEvent motionEvent) {
        // Stores a copy, so the shifted and stored event is separate from the one passed to the
        // detectors.
        MotionEvent event = MotionEvent.obtain(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Every ACTION_DOWN starts a new gesture. An earlier gesture that was already queued
            // keeps its own object, so late listener labels still reach it only while it is
            // current.
            this.currentAction = new TTGestureAction();
            // A bound view leaves the offsets at 0, so events are stored unshifted.
            if (this.getView() != null) {
                this.currentAction.setView(this.getView());
            } else {
                TTLog.log("Inpecting focusable view at " + motionEvent.getRawX() + "," + motionEvent.getRawY());
                // First tries a shown view that is focusable in touch mode, then falls back to any
                // shown view.
                View touchView = TTTouchLocator.findFirstViewAt(motionEvent.getRawX(), motionEvent.getRawY(),
                        new TTTouchLocatorCondition() {

                            @Override
                            public boolean accept(View view) {
                                TTLog.logInfo("Found " + view + " (" + view.isFocusableInTouchMode() + ")");
                                if (view.isShown() && view.isFocusableInTouchMode()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                if (touchView == null) {
                    TTLog.log("Inpecting visible view at " + motionEvent.getRawX() + "," + motionEvent.getRawY());
                    touchView = TTTouchLocator.findFirstViewAt(motionEvent.getRawX(), motionEvent.getRawY(),
                            new TTTouchLocatorCondition() {

                                @Override
                                public boolean accept(View view) {
                                    if (view.isShown()) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                }
                if (touchView != null) {
                    this.currentAction.setView(touchView);
                    int[] viewLocation = new int[2];
                    touchView.getLocationOnScreen(viewLocation);
                    // The offsets are the view's screen position. A touch at x 300 on a view at x
                    // 100 is stored as x 200.
                    this.currentAction.setXOffset(viewLocation[0]);
                    this.currentAction.setYOffset(viewLocation[1]);
                } else {
                    // With no view under the touch, the whole gesture is marked invalid and is
                    // never queued.
                    this.currentAction.setValid(false);
                }
            }
        }
        event.offsetLocation(-this.currentAction.getXOffset(), -this.currentAction.getYOffset());
        // The detectors get the unshifted original. Their callbacks label currentAction, so they
        // must run after a new action is created on ACTION_DOWN and before the completeness check.
        simpleDetector.onTouchEvent(motionEvent);
        pinchOrRotationDetector.onTouchEvent(motionEvent);
        this.currentAction.add(event);
        // Only complete, valid gestures are queued. A tap can still be labeled after this point,
        // because single-tap confirmation arrives later.
        if (this.currentAction.isComplete() && this.currentAction.isValid()) {
            this.actions.add(this.currentAction);
        }
    }

    /**
     * Handles all the events of the queue
     */
    public void handleQueue() {
        if (this.actions.size() == 0) {
            return;
        }
        // Each call starts a new thread. The lock in sendLoop serializes them.
        new Thread(new Runnable() {

            @Override
            public void run() {
                sendLoop();
            }
        }).start();
    }

    /**
     * Handles the recognition
     */
    public synchronized void sendLoop() {
        synchronized (this.lock) {
            try {
                // This first pause gives delayed listener callbacks time to label the queued
                // actions.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
            while (this.actions.size() != 0) {
                if (this.detectInvalid()) {
                    continue;
                }
                if (this.detectPendingPan()) {
                    try {
                        // The lone unidentified gesture may still become a double tap, so wait one
                        // double-tap timeout and re-check.
                        Thread.sleep(ViewConfiguration.getDoubleTapTimeout());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (this.detectDoubleTap()) {
                    continue;
                }
                if (this.detectSimpleGesture()) {
                    continue;
                }
                if (this.detectPan()) {
                    continue;
                }
            }
        }
    }

    /**
     * Returns true while a single unidentified gesture is still recent enough to become part of a double tap
     */
    public boolean detectPendingPan() {
        // With a 300 ms double-tap timeout, this is 550 ms after the gesture's last event.
        long ttTimeout = 250 + ViewConfiguration.getDoubleTapTimeout();
        if (this.actions.size() != 1) {
            return false;
        }
        TTGestureAction action = this.actions.peekFirst();
        if (action.getAction().equals(TTAppAction.UNKNOWN.toString()) &&
                SystemClock.uptimeMillis() - action.getMostRecentEvent().getEventTime() < ttTimeout) {
            return true;
        }
        return false;
    }

    /**
     * Drops the first queued action if it is invalid
     */
    public boolean detectInvalid() {
        // Requires a non-empty queue. sendLoop only calls it inside its size check.
        TTGestureAction curr = this.actions.peekFirst();
        if (!curr.isValid()) {
            this.actions.removeFirst();
            return true;
        }
        return false;
    }

    /**
     * Merges an unidentified action followed by a double tap into one double tap and sends it
     */
    public boolean detectDoubleTap() {
        // The second tap's ACTION_DOWN triggers onDoubleTap, so the first tap is never confirmed
        // and stays UNKNOWN. This pairs the two.
        if (this.actions.size() < 2) {
            return false;
        }
        Iterator<TTGestureAction> actionsIterator = this.actions.iterator();
        TTGestureAction first = actionsIterator.next();
        TTGestureAction second = actionsIterator.next();
        if (first.getAction().equals(TTAppAction.UNKNOWN.toString()) &&
                second.getAction().equals(TTAppAction.DOUBLE_TAP.toString())) {
            TTMultiGestureAction multiAction = new TTMultiGestureAction();
            multiAction.add(this.actions.removeFirst());
            multiAction.add(this.actions.removeFirst());
            multiAction.setAction(TTAppAction.DOUBLE_TAP.toString());
            multiAction.setOptionName("tapOffset");
            this.send(multiAction);
            return true;
        }
        return false;
    }

    /**
     * Sends the first queued action if it was already identified
     */
    public boolean detectSimpleGesture() {
        TTGestureAction action = this.actions.peekFirst();
        // Any labeled gesture is sent as is. Unlabeled ones are left for the pan checks.
        if (!action.getAction().equals(TTAppAction.UNKNOWN.toString())) {
            this.send(this.actions.removeFirst());
            return true;
        }
        return false;
    }

    /**
     * Sends the first unidentified action as a pan once it can no longer be part of a double tap
     */
    public boolean detectPan() {
        long ttTimeout = 250 + ViewConfiguration.getDoubleTapTimeout();
        // A lone unidentified gesture becomes a pan only once it is older than the same timeout
        // used by detectPendingPan.
        if (this.actions.size() == 1) {
            TTGestureAction action = this.actions.peekFirst();
            if (action.getAction().equals(TTAppAction.UNKNOWN.toString()) &&
                    SystemClock.uptimeMillis() - action.getMostRecentEvent().getEventTime() > ttTimeout) {
                action.setAction(TTAppAction.PAN.toString());
                this.send(this.actions.removeFirst());
                return true;
            }
            return false;
        }
        Iterator<TTGestureAction> actionsIterator = this.actions.iterator();
        TTGestureAction first = actionsIterator.next();
        TTGestureAction second = actionsIterator.next();
        // A following gesture that is not a double tap means the first can no longer be half of
        // one.
        if (first.getAction().equals(TTAppAction.UNKNOWN.toString()) &&
                !second.getAction().equals(TTAppAction.DOUBLE_TAP.toString())) {
            first.setAction(TTAppAction.PAN.toString());
            this.send(this.actions.removeFirst());
            return true;
        }
        return false;
    }

    /**
     * Send an event to record.
     * 
     * @param action Action to record
     */
    public void send(TTGestureAction action) {
        if (!action.isValid()) {
            return;
        }
        String type = action.getAction();
        View view = action.getView();

        if (type.equals(TTAppAction.TAP.toString())) {
            // We must offset the point
            Point point = (Point) action.getExtraInfo();
            point.x -= action.getXOffset();
            point.y -= action.getYOffset();
        }

        // For a map view, any non-tap gesture is recorded as a region change, ahead of the pinch
        // and rotate branches.
        if (!type.equals(TTAppAction.TAP.toString()) && TTNativeElement.isMapView(view)) {
            TTRecorder.recordSetMapRegion((MapView) view);
        } else if (type.equals(TTAppAction.PINCH.toString())) {
            // The extra info must be a Float, as set by the scale or rotation listener.
            TTRecorder.recordPinch(view, (Float) action.getExtraInfo(), action.toJSON());
        } else if (type.equals(TTAppAction.ROTATE.toString())) {
            TTRecorder.recordRotate(view, (Float) action.getExtraInfo(), action.toJSON());
        } else if (type.equals(TTAppAction.DOUBLE_TAP.toString())) {
            TTRecorder.recordDoubleTapWithOptions(view, action.getPrecision(action.getOptionName()));
        } else {
            TTLog.log("INVALID ACTION WHILE RECORDING TOUCH EVENTS: " + action.getAction());
        }
    }
}
