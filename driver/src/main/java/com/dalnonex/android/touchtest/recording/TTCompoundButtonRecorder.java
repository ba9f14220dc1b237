package com.dalnonex.android.touchtest.recording;

import android.view.View;

public class TTCompoundButtonRecorder {

    private Object lock = new Object();

    /**
     * Set by a real touch, so checked changes made without a preceding touch are not recorded.
     */
    private boolean touchPending = false;

    private static class Singleton {
        private static final TTCompoundButtonRecorder INSTANCE = new TTCompoundButtonRecorder();
    }

    public static TTCompoundButtonRecorder getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * When a touch event has been received by the recording code.
     */
    public void receivedTouchEvent () {
        synchronized (lock) {
            touchPending = true;
        }
    }

    /**
     * The touch event has been finished handling
     */
    public void touchEventHandled () {
        synchronized (lock) {
            touchPending = false;
        }
    }

    /**
     * Records the switch change only when it follows a received touch event.
     */
    public void recordSetSwitch(View switchView, boolean isChecked) {
        synchronized (lock) {
            if (touchPending) {
                // Cleared before recording so one touch yields at most one switch record.
                touchPending = false;
                TTRecorder.recordSetSwitch(switchView, isChecked);
            }
        }
    }

}
