/*
 * Process-wide singleton that keeps one DecorViewHitTest per decor view and answers lookups of the
 * view at a coordinate. decorViewChanged picks or creates the current hit test and drops entries
 * for detached decor views. start launches a thread that refreshes the current hit test every 250
 * ms unless a touch is in progress; findViewAtTouch sets touching, pausing those refreshes until
 * endTouch clears it. The two position lookups refresh synchronously before searching.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HitTestManager implements DecorViewListener {
    /**
     * Keyed by decor view; entries are added and pruned only in decorViewChanged.
     */
    private Map<View, DecorViewHitTest> hitTests = new HashMap<View, DecorViewHitTest>();
    /**
     * Read by the polling thread without locking, so it may briefly see the previous hit test.
     */
    DecorViewHitTest currentHitTest;

    protected static final long defaultTimeout = 0L;
    private volatile Thread thread;
    private static final long pollIntervalMs = 250L;

    public void start() {
        // The volatile field lets the outer check skip the lock once started; the recheck under
        // the lock stops two callers from both starting a thread.
        if (thread == null) {
            synchronized (this) {
                if (thread == null) {
                    startThread();
                }
            }
        }
    }

    private static final HitTestManager instance = new HitTestManager();

    public static HitTestManager getInstance() {
        return instance;
    }

    private void startThread() {
        this.thread = new Thread(new Runnable() {
            public void run() {
                if (TTLog.s_debug) {
                    TTLog.debug("TTHitTest: started");
                }
                // Loops for the life of the process; an interrupt only cuts one sleep short.
                while (true) {
                    // if not touching
                    if (currentHitTest != null && currentHitTest.getDecorView() != null && currentHitTest.getDecorView().isShown()) {
                        // Skipped while touching, so the snapshot stays fixed between
                        // findViewAtTouch and endTouch.
                        if (!touching) {
                            currentHitTest.refresh();
                        }
                    }

                    try {
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e) {
                    }
                }

            }
        }, "TTHitTestThread");
        this.thread.start();
    }

    volatile boolean touching;

    public View findViewAtTouch(View v, MotionEvent evt) {
        touching = true;

        DecorViewHitTest vht = hitTests.get(v);

        if (vht == null) {
            return null;
        }

        // No refresh here: the lookup uses the last snapshot, and event coordinates are truncated
        // to ints.
        return vht.findViewAt((int) evt.getX(), (int) evt.getY(), FLAG_INTERACTIVE | FLAG_SMART);
    }

    public View findViewAtPosition(View v, int xRel, int yRel) {
        DecorViewHitTest vht = hitTests.get(v);

        if (vht == null) {
            return null;
        }

        vht.refresh();

        // Only visibility is tested, so the topmost visible view is returned whether or not it is
        // interactive or has an id.
        return vht.findViewAt(xRel, yRel, FLAG_VISIBLE);
    }

    /**
     * Distinct bits, so they can be combined with | and tested with &.
     */
    static final int FLAG_VISIBLE = 2;
    static final int FLAG_INTERACTIVE = 4;
    static final int FLAG_SMART = 8;

    public View findInteractiveViewAt(View v, int x, int y) {
        DecorViewHitTest vht = hitTests.get(v);

        if (vht == null) {
            return null;
        }

        vht.refresh();

        return vht.findViewAt(x, y, FLAG_INTERACTIVE | FLAG_SMART);
    }

    @Override
    public void decorViewChanged(View v) {
        if (TTLog.s_debug) {
            TTLog.debug("TTHitTest: decorViewChanged to " + v);
        }
        for (Iterator<View> it = this.hitTests.keySet().iterator(); it.hasNext(); ) {
            View old = it.next();
            // Other decor views are dropped once they have no window token, meaning they are
            // detached; the new view's entry stays even without one.
            if (old != v && old.getWindowToken() == null) {
                it.remove();
            }
        }
        this.currentHitTest = this.hitTests.get(v);
        if (this.currentHitTest == null) {
            // Creating a hit test instruments the tree and adds its overlay. It happens once per
            // decor view and is then cached; entries of detached decor views are dropped on a change.
            this.currentHitTest = new DecorViewHitTest(v);
            this.hitTests.put(v, currentHitTest);
        }
    }

    public void endTouch() {
        touching = false;
    }

    /**
     * Hands a touch received by a decor view to the motion event recorder, which looks the touched
     * view up here. The event is left for the view to handle: the result is always false.
     */
    public boolean handleTouch(View decorView, MotionEvent event) {
        TTMotionEventGestureRecorder.getInstance().processMotionEvent(decorView, event,
                TTMotionEventGestureRecorder.toMultiTouchEvents(event));
        return false;
    }

}
