/*
 * Adds the Window.Callback methods from API level 11 to TTWindowCallback. Each one passes its
 * argument unchanged to the wrapped callback from getCallback and returns that callback's result
 * when there is one, so nothing here alters key shortcuts or action modes.
 */
package com.dalnonex.android.proxy;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Window;

/**
 * A subclass of TTWindowCallback for API level 11 and above.
 */
public class TTWindowCallback11 extends TTWindowCallback implements Window.Callback {
	public TTWindowCallback11(Window window,Window.Callback callback) {
		super(window,callback);
	}
	
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return getCallback().dispatchKeyShortcutEvent(event);
	}
	
	@Override
	public void onActionModeFinished(ActionMode mode) {
		getCallback().onActionModeFinished(mode);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		getCallback().onActionModeStarted(mode);
	}
	
	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return getCallback().onWindowStartingActionMode(callback);
	}
}
