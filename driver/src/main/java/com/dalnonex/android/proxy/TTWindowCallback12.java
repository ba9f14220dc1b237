/*
 * Extends TTWindowCallback11 so that generic motion events, such as joystick or mouse hover input,
 * pass straight through unchanged.
 */
package com.dalnonex.android.proxy;

import android.view.MotionEvent;
import android.view.Window;

/*
 * Forwards generic motion events to the wrapped window callback.
 */
public class TTWindowCallback12 extends TTWindowCallback11 implements Window.Callback {	
	public TTWindowCallback12(Window window, Window.Callback callback) {
		super(window, callback);
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The delegate's boolean is returned as is, so it alone decides whether the event counts
		// as consumed.
		return getCallback().dispatchGenericMotionEvent(event);
	}

}
