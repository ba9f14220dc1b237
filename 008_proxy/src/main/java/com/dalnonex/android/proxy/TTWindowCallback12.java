/*
 * Adds forwarding of generic motion events (joystick, mouse hover, trackball) to the object
 * returned by the inherited getCallback().
 */
package com.dalnonex.android.proxy;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.Window;

public class TTWindowCallback12 extends TTWindowCallback11 implements Window.Callback {
    public TTWindowCallback12(Activity wrapped) {
        super(wrapped);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // The callback's boolean, whether the event was consumed, is returned unchanged.
        return getCallback().dispatchGenericMotionEvent(event);
    }
}
